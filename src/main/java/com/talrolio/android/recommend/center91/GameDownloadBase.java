/*
 * Shared request plumbing for game center downloads, run as a Runnable. A subclass overrides run
 * and getRequestString. connectToServer POSTs that string as UTF-8 to apiUrl plus an action code,
 * with a Checksum header cut from an MD5 of the body plus ProductKey, and returns the reply text
 * or an empty string. sendMessage hands results to the Handler given at construction.
 */
package com.talrolio.android.recommend.center91;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GameDownloadBase implements Runnable {

	public final String apiUrl = "http://uniongamecenter.sj.91.com/service/action2/";
	public final String characterEncoding = "UTF-8";
	public final String Content_Type = "application/octet-stream";

	public final String ProductKey = "YOUR_PRODUCT_KEY";
	public final int PlatForm = 8;
	public final int ProductId = 0;
	public final int Encrypt = 1;
	public final String Checksum = "";
	public String PlatformName = "Android";
	String FirmwareVersion = "";
	public String ChannelUri = "YOUR_CHANNEL_URI";

	public static final int msg_download_finished = 1;
	/**
	 * May be null, in which case sendMessage silently drops messages.
	 */
	Handler mHandler = null;

	/**
	 * serializableData is not kept here; subclasses store their own typed reference.
	 */
	public GameDownloadBase(Serializable serializableData, Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * Does nothing; subclasses supply the work.
	 */
	@Override
	public void run() {

	}

	public String connectToServer(int Act) {
		URL url = null;
		HttpURLConnection connection = null;
		OutputStream postDataStream = null;
		InputStream content = null;
		ByteArrayOutputStream bao = null;
		String result = "";
		// Act is appended as decimal text, so each subclass picks its endpoint by number alone.
		String str_url = apiUrl + Act;
		try {
			url = new URL(str_url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestProperty("Charset", characterEncoding);
			connection.setRequestProperty("Content-Type", Content_Type);
			String jsonstr = getRequestString();
			// The checksum covers the body plus ProductKey, but only the body is sent.
			String beforecheckstr = jsonstr + ProductKey; // ProductKey
			byte[] bait = jsonstr.getBytes(characterEncoding);

			String checksumstr = MD5Encode(beforecheckstr, "");
			// Keeps the four hex characters at indices 14 to 17 of the 32-character digest. A null
			// from MD5Encode throws here and ends in the catch, returning an empty string.
			checksumstr = checksumstr.substring(14, 18);
			connection.setRequestProperty("Content-Length", Integer.toString(bait.length));
			connection.setRequestProperty("Platform", PlatForm + "");
			connection.setRequestProperty("ProductId", ProductId + "");
			// the request body is always sent uncompressed
			connection.setRequestProperty("Encrypt", "0");
			connection.setRequestProperty("Checksum", checksumstr);

			connection.connect();
			postDataStream = connection.getOutputStream();
			postDataStream.write(bait, 0, bait.length);
			postDataStream.flush();
			postDataStream.close();

			String reslutCode = connection.getHeaderField("ResultCode");
			// A missing or non-zero ResultCode returns an empty string before the body is read. A
			// non-numeric value throws NumberFormatException, which is also caught and returns an
			// empty string.
			if (reslutCode == null || Integer.parseInt(reslutCode) != 0) {
				return "";
			}
			String ecodeHeader = connection.getHeaderField("Encrypt");
			content = connection.getInputStream();

			int l = 0;
			byte[] bufs = new byte[1024];
			bao = new ByteArrayOutputStream();
			// Copies the whole body in 1024-byte chunks until read returns -1.
			while ((l = content.read(bufs, 0, bufs.length)) != -1) {
				bao.write(bufs, 0, l);
			}

			// An Encrypt reply header of exactly "1" sends the bytes through GzipLib.unZipByte.
			// Otherwise they are decoded with the platform default charset, not characterEncoding.
			if (ecodeHeader != null && ecodeHeader.equals("1")) {
				GzipLib unReader = new GzipLib();
				result = unReader.unZipByte(bao.toByteArray());
			} else {
				result = new String(bao.toByteArray());
			}
			bao.close();
		} catch (final Exception e) {
			e.printStackTrace();
			result = "";
		} finally {
			// Runs on every path, including the early empty return for ResultCode, so the
			// connection and any opened streams are released.
			if (null != connection)
				connection.disconnect();
			if (postDataStream != null) {
				try {
					postDataStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bao != null) {
				try {
					bao.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Subclasses must override this. A null here makes getBytes throw, and connectToServer then
	 * returns an empty string.
	 */
	public String getRequestString() {
		return null;
	}

	/**
	 * MD5转换函数
	 * 
	 * @param strSrc
	 *            要转换的字符串
	 * @param key
	 *            密钥
	 * @return 小写十六进制摘要
	 */
	public static String MD5Encode(String strSrc, String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			byte[] bt = strSrc.getBytes("UTF8");
			md.update(bt);

			// digest(key bytes) appends the key before finishing, so the hash is over strSrc
			// followed by key; with an empty key it is plain MD5 of strSrc.
			byte[] tmp = md.digest(key.getBytes("UTF8"));
			StringBuffer result = new StringBuffer(32);
			for (int i = 0; i < tmp.length; i++) {
				// two lowercase hex digits per byte
				result.append(Integer.toHexString(tmp[i] & 0xff | 0xffffff00).substring(6));
			}
			return result.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned after any failure, so callers must handle null.
		return null;
	}

	public void sendMessage(int what, Object obj) {
		// A new Message is built on each call and is delivered on the handler's own thread.
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		if (null != mHandler) {
			mHandler.sendMessage(msg);
		}
	}
}
