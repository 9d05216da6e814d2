package com.talrolio.android.nil.x86.subtitle;

import android.content.Context;

import com.talrolio.android.nil.x86.Global;

import org.xmlrpc.android.XMLRPCClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Online subtitles over XML-RPC at Global.subtitleServerAddress, in the shape of the OpenSubtitles
 * API: after LogIn, mode 1 searches subtitles for the video by its movie hash and byte size and by
 * its name (SearchSubtitles) and reports the list, or onError when there is none; mode 2 hands a
 * local subtitle that matched the video to the server with the video's hash (UploadSubtitles). The
 * listener, which mode 2 goes without, is called on this thread.
 */
public class OpensubtitleLib extends Thread {
	private Context ctx;
	private String subtitlePath;
	private String videoPath;
	private int mode;
	private OpenSubtitleListener listener = null;

	public OpensubtitleLib(Context ctx, String videoPath, int mode) {
		this(ctx, null, videoPath, mode);
	}

	public OpensubtitleLib(Context ctx, String subtitlePath, String videoPath, int mode) {
		this.ctx = ctx;
		this.subtitlePath = subtitlePath;
		this.videoPath = videoPath;
		this.mode = mode;
	}

	public void setOpenSubtitleListener(OpenSubtitleListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			XMLRPCClient client = new XMLRPCClient(URI.create(Global.subtitleServerAddress));
			if (mode == 1) {
				ArrayList<OpenSubtitleData> list = search(client, logIn(client));
				if (listener != null) {
					if (list.isEmpty()) {
						listener.onError("no subtitle found");
					} else {
						listener.onSearchFinished(list);
					}
				}
			} else if (mode == 2 && subtitlePath != null && !subtitlePath.equals("")) {
				upload(client, logIn(client));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onError(e.getMessage() + "");
			}
		}
	}

	private String logIn(XMLRPCClient client) throws Exception {
		Map<?, ?> result = call(client, "LogIn", new Object[] {"", "", Locale.getDefault().getLanguage(),
				ctx.getPackageName()});
		return (String) result.get("token");
	}

	private ArrayList<OpenSubtitleData> search(XMLRPCClient client, String token) throws Exception {
		File video = new File(videoPath);
		Map<String, Object> byHash = new HashMap<String, Object>();
		byHash.put("moviehash", movieHash(video));
		byHash.put("moviebytesize", String.valueOf(video.length()));
		Map<String, Object> byName = new HashMap<String, Object>();
		String name = video.getName();
		byName.put("query", name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')));
		Map<?, ?> result = call(client, "SearchSubtitles", new Object[] {token, new Object[] {byHash, byName}});
		ArrayList<OpenSubtitleData> list = new ArrayList<OpenSubtitleData>();
		// "data" is false when nothing matched
		if (result.get("data") instanceof Object[]) {
			for (Object o : (Object[]) result.get("data")) {
				Map<?, ?> item = (Map<?, ?>) o;
				OpenSubtitleData data = new OpenSubtitleData();
				data.SubFileName = (String) item.get("SubFileName");
				data.LanguageName = (String) item.get("LanguageName");
				data.SubDownloadLink = (String) item.get("SubDownloadLink");
				data.SubDownloadsCnt = (String) item.get("SubDownloadsCnt");
				list.add(data);
			}
		}
		return list;
	}

	private void upload(XMLRPCClient client, String token) throws Exception {
		File video = new File(videoPath);
		File subtitle = new File(subtitlePath);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(content);
		InputStream in = new FileInputStream(subtitle);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		out.close();
		Map<String, Object> cd1 = new HashMap<String, Object>();
		cd1.put("subfilename", subtitle.getName());
		cd1.put("moviehash", movieHash(video));
		cd1.put("moviebytesize", String.valueOf(video.length()));
		cd1.put("moviefilename", video.getName());
		cd1.put("subcontent", content.toByteArray());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cd1", cd1);
		call(client, "UploadSubtitles", new Object[] {token, params});
	}

	/** The answer's struct, when its status is "200 OK". */
	private static Map<?, ?> call(XMLRPCClient client, String method, Object[] params) throws Exception {
		Map<?, ?> result = (Map<?, ?>) client.callEx(method, params);
		String status = (String) result.get("status");
		if (status == null || !status.startsWith("200")) {
			throw new IOException(method + ": " + status);
		}
		return result;
	}

	/**
	 * The OpenSubtitles movie hash: the file size plus the first and the last 64 KiB read as
	 * little-endian longs, as 16 hex digits.
	 */
	private static String movieHash(File file) throws IOException {
		long size = file.length();
		int chunk = (int) Math.min(65536, size);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			long hash = size + sum(in, 0, chunk) + sum(in, size - chunk, chunk);
			return String.format("%016x", hash);
		} finally {
			in.close();
		}
	}

	private static long sum(RandomAccessFile in, long offset, int length) throws IOException {
		byte[] buf = new byte[length];
		in.seek(offset);
		in.readFully(buf);
		ByteBuffer longs = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
		long sum = 0;
		while (longs.remaining() >= 8) {
			sum += longs.getLong();
		}
		return sum;
	}
}
