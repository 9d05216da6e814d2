package com.talrolio.android.nil.x86.subtitle;

import java.util.ArrayList;

/**
 * Results of OpensubtitleLib and SubtitleDownloadThread, called on their own threads; the players
 * post to the UI thread themselves.
 */
public interface OpenSubtitleListener {
	/** the subtitles found online for the video */
	void onSearchFinished(ArrayList<OpenSubtitleData> list);

	/** a downloaded subtitle unpacked to the local file at path */
	void onDecompressFinished(String path);

	void onError(String msg);
}
