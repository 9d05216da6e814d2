package com.talrolio.android.nil.x86.library;

import android.app.Activity;
import android.media.MediaPlayer;

import com.talrolio.android.nil.x86.CMPlayer;
import com.talrolio.android.nil.x86.Global;

import java.util.HashMap;

public class MediaChecker {

	/** 判断是否采用系统解码 */
	public static boolean isUsedSystemPlayer(String filepath) {
		boolean useSys = true;
		// A cached decode type short-circuits the probe; 9515 means the system decoder and any
		// other cached value means another decoder.
		if (Global.saveDecodeMode) {
			int decodeType = getDecodeType(filepath);
			if (decodeType != -1) {
				// 9515 marks the system decoder
				if (decodeType != 9515) {
					useSys = false;
				}
				return useSys;
			}
		}

		MediaPlayer mSysMp1 = new MediaPlayer();
		try {
			mSysMp1.setDataSource(filepath);
			mSysMp1.prepare();
			int h = mSysMp1.getVideoHeight();
			// A file without a picture or a length is left to the native player.
			if (h <= 0 || mSysMp1.getDuration() <= 0) {
				useSys = false;
			}
			mSysMp1.release();
			mSysMp1 = null;
		} catch (Exception e) {
			// Any failure to open or prepare the file means the system player is not used.
			useSys = false;
			mSysMp1.release();
			mSysMp1 = null;
		}
		return useSys;
	}
	
	public static int getMediaProcess(String filepath){
		int vidtypelength = Global.typeArray.size();
		int mediaProcess = 0;
		String vidtype;
		for (int i = 0; i < vidtypelength; i++) {
			vidtype = Global.typeArray.get(i);
			if (vidtype != null
					&& filepath.endsWith(vidtype)) {
				// Matches by file suffix in typeArray order; the first match with a selection
				// index wins, and 0 is returned when nothing matches.
				if(i<Global.typeSelectArray.size()){
					mediaProcess = Global.typeSelectArray.get(i);
					break;
				}
			}
		}
		return mediaProcess;
		
	}

	public static boolean isUsedSystemPlayer(MediaLibrary.MediaItem item) {
		// Unlike the path overload, this never probes the file and defaults to true.
		boolean isSystemPlayer = true;
		if (Global.saveDecodeMode) {
			int decodeType = getDecodeType(item.filefullpath);

			if (decodeType != -1) {
				if (decodeType != 9515) {
					isSystemPlayer = false;
				}
			}

		}

		return isSystemPlayer;
	}

	private static int getDecodeType(String filepath) {
		if(MediaLibrary.decodeTypeMap==null){
			// Creates the cache lazily; a cache miss returns -1, meaning no decode type is cached.
			MediaLibrary.decodeTypeMap = new HashMap<String, Integer>();
		}else if(MediaLibrary.decodeTypeMap.containsKey(filepath)){
			return MediaLibrary.decodeTypeMap.get(filepath);
		}
		return -1;
	}
	
	/**
	 * 调试用：直接播放固定的测试视频
	 * @param context 上下文
	 */
	public static void testPlay(Activity context){
		String openVideoPath = "/sdcard/102.rmvb";
		CMPlayer.startPlayer(context, 0L, openVideoPath, "");
	}

}
