package com.talrolio.android.recommend.lib;

import com.talrolio.android.nil.x86.FileUtils;
import com.talrolio.android.nil.x86.Global;

import java.io.File;

public class RecommendData {

	/**
	 * The cache file for an image URL: rootPath/images/<md5 of the URL>, as the online ImageSource
	 * names its cache. The folder is created; the file may not exist yet.
	 */
	public static String getImagePathByUrl(String url) {
		File folder = new File(Global.rootPath + File.separator + "images");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, FileUtils.getStringMD5(url == null ? "" : url)).getPath();
	}
}
