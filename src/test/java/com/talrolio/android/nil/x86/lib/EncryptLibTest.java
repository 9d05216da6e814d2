package com.talrolio.android.nil.x86.lib;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class EncryptLibTest {

	@Test
	public void recordsWrittenOneAfterAnotherDecryptToTheJoinedText() throws Exception {
		// on mobile data OperationLog appends each session's record to those of the sessions before
		byte[] first = new EncryptLib("pass").encrypt("operationTime:1\r\n");
		byte[] second = new EncryptLib("pass").encrypt(" movieName:片名\r\n");
		byte[] both = ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
		assertEquals("operationTime:1\r\n movieName:片名\r\n", new EncryptLib("pass").decrypt(both));
	}
}
