package com.talrolio.android.nil.x86.subtitle;

/** One search result, with the field names of the server's SearchSubtitles answer. */
public class OpenSubtitleData {
	public String SubFileName;
	public String LanguageName;
	/** the gzip of the subtitle file */
	public String SubDownloadLink;
	public String SubDownloadsCnt;
}
