package com.talrolio.android.nil.x86.subtitle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Downloads a search result's SubDownloadLink and unpacks the gzip into the video's folder under
 * the result's file name, then reports that path (or the error) on this thread.
 */
public class SubtitleDownloadThread extends Thread {
	private String downloadLink;
	private String videoPath;
	private String subFileName;
	private OpenSubtitleListener listener;

	public SubtitleDownloadThread(String downloadLink, String videoPath, String subFileName) {
		this.downloadLink = downloadLink;
		this.videoPath = videoPath;
		this.subFileName = subFileName;
	}

	public void setOpenSubtitleListener(OpenSubtitleListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			File file = new File(new File(videoPath).getParentFile(), new File(subFileName).getName());
			InputStream in = new GZIPInputStream(new URL(downloadLink).openStream());
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			listener.onDecompressFinished(file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(e.getMessage() + "");
		}
	}
}
