package com.talrolio.android.nil.x86;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

import com.talrolio.mobo.android.nil.online.utils.ImageSource;

public class FileUtils {

	/**
	 * MD5 of the string, as 32 lowercase hex digits (the online image cache's rule).
	 */
	public static String getStringMD5(String str) {
		return ImageSource.getMD5(str);
	}

	/**
	 * MD5 of everything left in the stream, as 32 lowercase hex digits. The stream is read to its
	 * end but not closed. Returns null for a null stream or a read error.
	 */
	public static String getInputStreamMD5(InputStream is) {
		if (is == null)
			return null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return ImageSource.getHashString(digest);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The children of dir sorted by name, ignoring case; an empty array when dir cannot be listed.
	 */
	public static File[] dirListByName(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		return files;
	}
}
