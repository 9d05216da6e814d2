package com.talrolio.android.nil.x86.lib;

import java.security.GeneralSecurityException;

/**
 * The log password as it is sent in the upload URL: encrypted with EncryptLib under itself, in
 * hex so that it needs no URL encoding. The log server, which knows the user's password,
 * decrypts it with that password to check it.
 */
public class LogCipherPassword {

	public static String encrypt(String password) throws GeneralSecurityException {
		byte[] data = new EncryptLib(password).encrypt(password);
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<data.length;i++){
			sb.append(String.format("%02x", data[i]));
		}
		return sb.toString();
	}
}
