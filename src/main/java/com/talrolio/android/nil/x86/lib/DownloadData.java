package com.talrolio.android.nil.x86.lib;

import java.io.Serializable;

/**
 * One download of DownloadService, also the row data of DownloadContentAdapter.
 */
public class DownloadData implements Serializable{
	public String fileName = null;				// name shown, also the key in the download list
	public String format = null;				// the part of the name after its first dot
	public String downloadUrl = null;
	public String savePath = null;				// local file, set by the download
	public long size = 0;						// total bytes, 0 while unknown
	public long finished_size = 0;				// bytes downloaded so far
	public boolean downloading = false;
}
