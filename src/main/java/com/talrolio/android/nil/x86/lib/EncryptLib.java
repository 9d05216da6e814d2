package com.talrolio.android.nil.x86.lib;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the operation log with AES (CBC, PKCS5 padding) under a key made from the password
 * (the first 16 bytes of its SHA-256).
 * encrypt gives one record: the ciphertext length (4 bytes), a random IV (16 bytes), the ciphertext.
 * OperationLog appends the records of several sessions to one file and decrypts them in one call,
 * so decrypt reads records one after another and joins their texts.
 */
public class EncryptLib {
	private static final String transformation = "AES/CBC/PKCS5Padding";
	private static final int ivLength = 16;

	private SecretKeySpec key = null;

	public EncryptLib(String password) throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	public byte[] encrypt(String text) throws GeneralSecurityException {
		byte[] iv = new byte[ivLength];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return ByteBuffer.allocate(4 + ivLength + data.length).putInt(data.length).put(iv).put(data).array();
	}

	public String decrypt(byte[] records) throws GeneralSecurityException {
		StringBuilder sb = new StringBuilder();
		ByteBuffer buffer = ByteBuffer.wrap(records);
		Cipher cipher = Cipher.getInstance(transformation);
		while(buffer.hasRemaining()){
			byte[] data = new byte[buffer.getInt()];
			byte[] iv = new byte[ivLength];
			buffer.get(iv).get(data);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			sb.append(new String(cipher.doFinal(data), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
