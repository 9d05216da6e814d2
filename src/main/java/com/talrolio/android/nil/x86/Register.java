package com.talrolio.android.nil.x86;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The licence server's client: the purchase page, and the activation that asks the server for the
 * key of a device id. While it asks, the wait dialog of the activity whose handler is set here is
 * shown (message 0) and then dismissed (message 1).
 */
public class Register {
	public static String URL_FOR_BUY = "http://licence.player.example/buy";
	private static String URL_FOR_REGISTER = "http://licence.player.example/register";

	public static Handler handler = null;

	/**
	 * The key the server gives for the device id; "" when it gives none, null when it can't be
	 * reached.
	 */
	public static String registerOnServer(String imei) {
		if (handler != null)
			handler.sendEmptyMessage(0);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(URL_FOR_REGISTER
					+ "?phoneImei=" + imei).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8").trim();
		} catch (IOException e) {
			return null;
		} finally {
			if (handler != null)
				handler.sendEmptyMessage(1);
		}
	}
}
