package com.talrolio.android.nil.x86.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class LogCipherPasswordTest {

	@Test
	public void sentPasswordIsHexThatThePasswordDecrypts() throws Exception {
		String sent = LogCipherPassword.encrypt("pass");
		assertTrue(sent.matches("[0-9a-f]+"));
		byte[] data = new BigInteger("1" + sent, 16).toByteArray();
		assertEquals("pass", new EncryptLib("pass").decrypt(Arrays.copyOfRange(data, 1, data.length)));
	}
}
