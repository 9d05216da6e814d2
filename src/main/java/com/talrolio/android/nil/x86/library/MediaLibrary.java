/*
 * Keeps the app's video library in static state: a list of root folders to scan, a map from file
 * path to MediaItem records, and side maps for play times, password-protected folders and files
 * excluded after an unfinished native probe. A scan starts at findAllMediaFile, which walks the
 * roots with getMediaFileList, reconciles the found paths against the map in genMediaItem, fills
 * in stream details through the native scanMediaFile, drops entries not seen again, and reports
 * progress as Messages to createThumbHandler. scanAll and scanIntelligent build the root list,
 * while encyptedFilter and delete trim it. The remaining methods save and load these structures
 * with Java serialization, either under the app's files directory or under the play-list root
 * directory.
 */
package com.talrolio.android.nil.x86.library;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.PlayListActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.Setting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaLibrary {
	/**
	 * Keyed by full file path. It is null until findAllMediaFile creates it or a caller assigns
	 * it, for example from readMediaMapInfo. Each item's tag records whether the current scan
	 * found that file again.
	 */
	public static HashMap<String,MediaItem> mediaHashMap;
	private static Context mContext = null;
	/**
	 * Root folders to scan. When this is null, findAllMediaFile only reports completion (what 2)
	 * and does not scan. seliFilelist saves it to disk.
	 */
	public static List<String> mediaPath;
	/**
	 * Each path is stored as both key and value. getMediaFileList skips any file whose absolute
	 * path is a key. getVideoInfo adds a path just before the native probe and removes it
	 * afterwards.
	 */
	public static HashMap<String,String> excludedMap = new HashMap<String, String>();
	/**
	 * Receives only the items that genMediaItem creates for files it had not recorded before.
	 * Items that already existed and were re-created after a change are not added here.
	 */
	public static HashMap<String,MediaItem> newMediaHashMap = new HashMap<String, MediaItem>();
	
	/**
	 * Per-key TimeItem records. seliMediaTimeList saves them to mediatimemap.dat.
	 */
	public static HashMap<String,TimeItem> mediaPlayTimeMap;
	/**
	 * Maps a folder path to its password string. Any path that contains a key counts as inside a
	 * protected folder for hasBeenEncypted and getPassword, and getMediaFileList does not descend
	 * into such a folder.
	 */
	public static HashMap<String,String> encryptMap=new HashMap<String,String>();
	/**
	 * Holds signature keys built from size, base name and modification time. genMediaItem rebuilds
	 * it on every call, so the same file reached through two different paths yields only one
	 * entry.
	 */
	public static HashMap<String,String> existedFileMap = null;
	public static HashMap<String,Integer> decodeTypeMap = null;
	
	
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',};
	/**
	 * Cached by getThumbPath after its first call. It holds the thumbnail directory, not a single
	 * file.
	 */
	public static String thumb_path = null;
	public static void init(Context context) {
		mContext = context;
	}
	
	/**
	 * Default extensions, used when Global.typeList is absent and as the fallback in
	 * readScanTypeList and getSelectType. readTypeChecked builds one selection flag per entry by
	 * index, so the order of this list matters.
	 */
	static String[] fileEndings = {"avi", "mp3","rmvb","rm","3gp","wmv","mp4","mov","mkv","flv","3gpp","mpg","mlv","mpeg","m2v","vob","tp","ts","asf","ra","ram","hlv","ogg","f4v","m4v","divx"};
	/**
	 * Returns newline-separated text. The last line holds "format;…;duration" fields, and each
	 * earlier line starts with v, a or s for a video, audio or subtitle stream. The second
	 * argument is the thumbnail destination, or null for no thumbnail.
	 */
	private native static String scanMediaFile(String sdcardPath,String thumbPath);
	public static String testScan(){
		Log.v("testScan","begin test");
		String temp = scanMediaFile("/sdcard/1.avi");
		Log.v("testScan",temp);
		return temp;
	}
	
	/**
	 * When Setting.createThumb is set, a thumbnail file name derived from the path is passed to
	 * the native probe. Otherwise null is passed.
	 */
	private static String scanMediaFile(String sdcardPath){
		if(Setting.createThumb){
			return scanMediaFile(sdcardPath,getThumbPath(sdcardPath));
		}
		else{
			return scanMediaFile(sdcardPath,null);
		}
	}
	
	/**
	 * Cleared elsewhere to cancel a scan. findAllMediaFile checks it between root folders and
	 * after the info pass, and sends what 3 when it finds it false.
	 */
	public static boolean Is_Run = true;
	/**
	 * On the first call it creates a hidden folder on external storage and a thumbs folder inside
	 * it, creating one level per mkdir. It then caches that directory. The result is that
	 * directory plus path.hashCode() plus MainActivity.Video_Thumb_Suffixes, so a hash of -123
	 * gives ".../thumbs/-123" followed by the suffix.
	 */
	public static String getThumbPath(String path){
		if(thumb_path==null){
			thumb_path = Environment.getExternalStorageDirectory().getPath()+File.separator+".mobo";
			File f = new File(thumb_path);
			if(!f.exists()){
				f.mkdir();
			}
			thumb_path+=File.separator+"thumbs";
			f = new File(thumb_path);
			if(!f.exists()){
				f.mkdir();
			}
		}
		return thumb_path+File.separator+path.hashCode()+MainActivity.Video_Thumb_Suffixes;
	}
	/**
	 * Thumbnail names come from the hash of the video path, so after a video is renamed its
	 * thumbnail must be moved to the name derived from the new path. Nothing happens when no
	 * thumbnail exists for the old path. Exceptions are printed, not thrown.
	 */
	public static void renameThumbName(String newPath,String oldPath){
		try{
			String oldTempPath = getThumbPath(oldPath);
			File oldTempF = new File(oldTempPath);
			String newTempPath = getThumbPath(newPath);
			File newTempF = new File(newTempPath);
			if(oldTempF.exists()){
				oldTempF.renameTo(newTempF);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns null for a null path, a missing file, a file under 5,000,000 bytes while
	 * Global.scanFilter is on, or a path with no usable base name. Otherwise it returns an item
	 * holding the size, the modification time, the full name and the base name.
	 */
	public static MediaItem getItem(String filefullpath){
		MediaItem item = null;
		if(filefullpath==null){
			return null;
		}
		File f = new File(filefullpath);
		if(!f.exists()){
			return null;
		}
		item = new MediaItem();
		item.filefullpath = filefullpath;
		item.fileSize = f.length();
		// fileSize is assigned before this test, so the size filter uses the real file length.
		if(Global.scanFilter&&item.fileSize<5000000){
			return null;
		}
		item.lastModifyTime = f.lastModified();
		System.out.println("currentPath="+filefullpath);
		// For "/sdcard/Movies/clip.mp4", startIndex is 15 and endIndex is 19, so fileName becomes
		// "clip" and name becomes "clip.mp4".
		int startIndex = filefullpath.lastIndexOf("/")+1;
		int endIndex = filefullpath.lastIndexOf(".");
		
		if(startIndex<0){
			startIndex = 0;
		}
		// When there is no dot at all, the end index falls back to the index of the last
		// character.
		if(endIndex<0){
			endIndex = filefullpath.length()-1;
		}
		// When the last dot sits before the last slash, as in "/sd.card/movie" (start 9, end 3),
		// or the name begins with the dot, as in "/x/.avi" (start 3, end 3), the item is rejected.
		if(startIndex>=endIndex){
			return null;
		}
		try{
			item.name = f.getName();
			item.fileName = filefullpath.substring(startIndex,endIndex);
		}
		catch(Exception e){
			item.fileName = "";
		}
		
		return item;
	}
	
	/**
	 * Runs the native probe on the item's path and copies the parsed fields into the item. It
	 * returns early, leaving the item untouched, for a null item, a null path, or a null or empty
	 * probe result.
	 */
	private static void addMoreInfoToItem(MediaItem item) {
		if(item==null){
			return ;
		}
		if(item.filefullpath==null){
			return ;
		}
		String path = item.filefullpath;
		String info = scanMediaFile(path);
		if(info==null||info.equals("")){
			return;
		}
		String[] infos = info.split("\n");
		if(infos==null){
			return;
		}
		// On the last line, field 0 becomes fileFormat and field 2, when non-empty, becomes
		// videoFullTime through Global.parseLong. Field 1 is not read.
		String[] info_last = infos[infos.length-1].split(";");
		if(info_last!=null){
		for(int j=0;j<info_last.length;j++){
			if(j==0){
				item.fileFormat = info_last[0];
			}
			if(j==2){
				if(info_last[2]!=null&&!info_last[2].equals("")){
					item.videoFullTime = Global.parseLong(info_last[2]);
				}
			}
			
		} 
		
		// Every line except the last is routed by its first character. Lines that start with
		// anything other than v, a or s are ignored.
		for(int i=0;i<infos.length-1;i++){
			String s = infos[i];
			if(s.startsWith("v")){
				readVinfo(s,item);
			}
			else if(s.startsWith("a")){
				readAinfo(s,item);
			}
			else if(s.startsWith("s")){
				item.hasSubTitle = true;
				readInnerSubtitle(s,item);
			}
		}
		}
	}
	
	/**
	 * Parses a line of the form "s;type;name". A type that fails to parse leaves the type at 0. A
	 * Subtitle is appended even when fields are missing, so a bare "s" adds one with type 0 and
	 * name "".
	 */
	private static void readInnerSubtitle(String str, MediaItem item) {
		if(str==null||"".equals(str)){
			return ;
		}
		MediaItem.Subtitle tempSubtitle = new MediaItem.Subtitle();;
		String[] subtitles = str.split(";");
		if(subtitles!=null&&subtitles.length>=2){
			for(int i=1;i<subtitles.length;i++){
				if(i==1){
					try{
						tempSubtitle.type = Global.parseInt(subtitles[1]);
					}
					catch(Exception e){
						
					}
				}
				if(i==2){
					tempSubtitle.name=""+subtitles[2];
				}
			}
		}
		item.subtitleList.add(tempSubtitle);
	}

	/**
	 * Parses a line of the form "a;rate;track" into one AudioInfo, so "a;A;B" gives sampleRate "A"
	 * and soundTrack "B". An entry is appended for every audio line, even one with no fields.
	 */
	private static void readAinfo(String str, MediaItem item) {
		if(str==null){
			return ;
		}
		MediaItem.AudioInfo tempAudioInfo = new MediaItem.AudioInfo();
		String[] infos = str.split(";");
		if(infos!=null&&infos.length>=2){
			for(int i=1;i<infos.length;i++){
				if(i==1){
					tempAudioInfo.sampleRate = ""+infos[1];
				}
				if(i==2){
					tempAudioInfo.soundTrack = ""+infos[2];
				}
			}
		}
		item.audioInfoList.add(tempAudioInfo);
	}

	/**
	 * Parses a line of the form "v;width;height;…;bitrate;profile". Field 3 becomes maxBitrate and
	 * field 4 becomes videoProfile. Field 2 is only read as part of the resolution.
	 */
	private static void readVinfo(String str, MediaItem item) {
		if(str==null){
			return ;
		}
		String[] infos = str.split(";");
		if(infos==null||infos.length<2){
			return;
		}
		for(int i=1;i<infos.length;i++){
			if(i==1){
				// "v;1280;720" gives resolution "1280x720" and isHD true, because 720 >= 720. A
				// height of 480 also counts as HD when Global.screenHeight is 320.
				item.resolution = ""+infos[1]+"x"+infos[2];
				if(infos[2]!=null
						&&(Global.parseInt(infos[2])>=720||Global.parseInt(infos[2])>Global.screenHeight)){
					item.isHD = true;
				}
				else{
					item.isHD = false;
				}
				
			}
			if(i==3){
				item.maxBitrate = ""+infos[3];
			}
			if(i==4){
				item.videoProfile = Global.parseInt(infos[4]);
			}
		}
			
	}
	public static void createThumbImg() {
		
	}
	/**
	 * genMediaItem resets both counters at the start of each scan. addfile_count counts newly
	 * recorded files and delfile_count counts entries removed by clearOldMediaFile. They travel to
	 * the handler as arg1 and arg2.
	 */
	static int addfile_count = 0;
	static int delfile_count= 0;
	
	/**
	 * Message codes sent here: 4 after the found paths are reconciled into the map, 1 for each
	 * file during the info pass, 3 on cancellation and 2 on completion. The order matters:
	 * genMediaItem must run first because getVideoInfo looks items up in the map by path, and
	 * clearOldMediaFile runs last so that only entries tagged in this run survive.
	 */
	public static void findAllMediaFile(Context context){
		if(mediaPath==null){
			sendMsg(2,null,addfile_count,delfile_count);
		}
		else{
			if(mediaHashMap==null){
				mediaHashMap = new HashMap<String,MediaItem>();
			}
			else{
				try {
					// Clears every tag so that any entry not found again in this scan can be
					// recognised and removed at the end.
					Iterator<Map.Entry<String, MediaItem>> iter = mediaHashMap.entrySet().iterator();
					while(iter.hasNext()){
						Map.Entry<String, MediaItem> entry = iter.next();
						String key = entry.getKey();
						MediaItem val = entry.getValue();
						val.tag = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			List<String> mediaFileList = new ArrayList<String>();
			File tempFile = null;
			for(int i=0;i<mediaPath.size()&&Is_Run;i++){
				if(mediaPath.get(i)!=null){
					tempFile =  new File(mediaPath.get(i));
					getMediaFileList(tempFile,mediaFileList);
				}
			}
			// A cancelled walk discards the gathered paths and leaves the map entries as they
			// were, apart from their cleared tags.
			if(!Is_Run){
				mediaFileList.clear();
				sendMsg(3,null,addfile_count,delfile_count);
				return;
			}
			genMediaItem(mediaFileList);
			sendMsg(4,null,addfile_count,delfile_count);
			getVideoInfo(mediaFileList,context);
			// When the scan is cancelled during the info pass, clearOldMediaFile is not reached,
			// so untagged entries stay in the map until a later full run.
			if(!Is_Run){
				sendMsg(3,null,addfile_count,delfile_count);
				return;
			}
			clearOldMediaFile();
			sendMsg(2,null,addfile_count,delfile_count);
		}
		
	}
	/**
	 * Probes every listed path that has a map entry. Each probed item produces one what-1 message,
	 * with arg1 set to the 0-based index and arg2 set to the list size.
	 */
	private static void getVideoInfo(List<String> mediaFileList,Context context) {
		if(mediaHashMap==null||mediaFileList==null){
			return;
		}
		for(int i=0;i<mediaFileList.size();i++){
			String tempPath = mediaFileList.get(i);
			if(tempPath==null||!mediaHashMap.containsKey(tempPath)){
				continue;
			}
			MediaItem tempItem = mediaHashMap.get(tempPath);
			if(tempItem!=null){
				// items that already carry media info are skipped without a message
				if(tempItem.resolution!=null||tempItem.videoFullTime>0){
					continue;
				}
				// the file stays excluded from later scans if the native scan never returns
				excludedMap.put(tempPath, tempPath);
				writeExcludeMap(context);
				addMoreInfoToItem(tempItem);
				// After a normal return, the path is removed and the file is written again, so the
				// next scan includes that file once more.
				excludedMap.remove(tempPath);
				writeExcludeMap(context);
			}
			sendMsg(1,tempItem,i,mediaFileList.size());
		}
		
	}

	/**
	 * Removes every entry whose tag is still false and counts each one in delfile_count. Keys are
	 * collected first and removed afterwards, because removing from a HashMap while its entry
	 * iterator is open would throw ConcurrentModificationException on the next step.
	 */
	public static void clearOldMediaFile(){
		if(mediaHashMap==null||mediaHashMap.size()==0){
			return;
		}
		try {
			Iterator<Map.Entry<String, MediaItem>> iter = mediaHashMap.entrySet().iterator();
			List<String> list = new ArrayList<String>();
			while(iter.hasNext()){
				Map.Entry<String, MediaItem> entry = iter.next();
				String key = entry.getKey();
				MediaItem val = entry.getValue();
				if(val.tag==false){
					list.add(key);
					delfile_count+=1;
				}
			}
			for(int i=0;i<list.size();i++){
				mediaHashMap.remove(list.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives all scan progress messages. While it is null, sendMsg builds each message and drops
	 * it.
	 */
	public static Handler createThumbHandler = null;
	/**
	 * The parameter named delfile_count hides the field. arg2 carries whatever the caller passes,
	 * which for what 1 is the total number of files.
	 */
	private static void sendMsg(int what,Object obj,int pos,int delfile_count){
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = pos;
		msg.arg2 = delfile_count;
		msg.obj = obj;
		if(createThumbHandler!=null){
			createThumbHandler.sendMessage(msg);	
		}
	}
	
	/**
	 * When the root itself is a file, it is added with no size or extension check. A directory is
	 * skipped entirely when its path contains either of the two QQ cache folders or lies inside a
	 * protected folder. Otherwise each readable, non-hidden subfolder whose name does not start
	 * with a dot is walked recursively.
	 */
	private static void getMediaFileList(File parent,List<String> array){
		if(parent==null||!parent.exists()||array==null){
			return;
		}
		if(parent.isFile()){
			array.add(parent.getPath());
		}
		else{
			String parentPath = parent.getPath();
			if(parentPath.contains("/MobileQQ/diskcache")
					||parentPath.contains("/MobileQQ/head")
					||encryptMap.containsKey(parentPath)
					||hasBeenEncypted(parentPath)
      				){
				return;
			}
			File[] files = parent.listFiles();
			if(files!=null){
				for(File child : files){
					if(child.isDirectory()&&child.canRead()&&!child.isHidden()
							&&!child.getName().startsWith(".")){
						getMediaFileList(child,array);
					}
					else{
						// Hidden or unreadable folders also fall into this branch, and the isFile
						// test keeps them out of the list. Files must exceed 2,000,000 bytes and
						// have a media extension.
						if(child.length()>2000000&&child.isFile()){
							if(checkIsMedia(child)){
								if(excludedMap.containsKey(child.getAbsolutePath())){
									continue;
								}
								array.add(child.getPath());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reconciles a scan's paths with mediaHashMap. Unchanged files keep their existing item and
	 * its probed details. Changed files get a fresh item. New files get a new item and are
	 * counted. Every item kept or created is tagged for this scan.
	 */
	public static void genMediaItem(List<String> mediaFileList) {
		if(mediaFileList==null){
			return;
		}
		delfile_count=0;
		addfile_count=0;
		existedFileMap = new HashMap<String,String>();
		for(int i=0;i<mediaFileList.size();i++){
			File f = new File(mediaFileList.get(i));
			String fileName = mediaFileList.get(i);
			// the same file may be recorded with or without the "/mnt" prefix
			String altName = "";
			// "/mnt/sdcard/a.avi" gets the alternate "/sdcard/a.avi", and "/sdcard/a.avi" gets
			// "/mnt/sdcard/a.avi". replace removes every occurrence of "/mnt", not just the
			// leading one.
			if(fileName.contains("/mnt")){
				altName = fileName.replace("/mnt", "");
			}
			else{
				altName = "/mnt"+fileName;
			}
			if(mediaHashMap!=null&&(mediaHashMap.containsKey(fileName)||mediaHashMap.containsKey(altName))){
				//if has been logged 
				MediaItem item = null;
				if(mediaHashMap.containsKey(fileName)){
					item  = mediaHashMap.get(fileName);
				}
				else{
					item = mediaHashMap.get(altName);
				}
				// When the size and modification time match, the stored item is reused, so
				// getVideoInfo will not probe it again.
				if(item.fileSize==f.length()&&item.lastModifyTime==f.lastModified()){
					item.tag = true;
					existedFileMap.put(""+item.fileSize+item.fileName+item.lastModifyTime, null);
				}
				else{
					// A changed file gets a fresh item stored under fileName, without the earlier
					// probe results, so getVideoInfo probes it again. An old entry stored under
					// the alternate path keeps tag false and is removed later. When getItem
					// returns null, the old item also stays untagged.
					item = getItem(fileName);
					if(item!=null&&!existedFileMap.containsKey(""+item.fileSize+item.fileName+item.lastModifyTime)){
						item.tag = true;
						existedFileMap.put(""+item.fileSize+item.fileName+item.lastModifyTime, null);
						mediaHashMap.put(fileName, item);
					}
				}
			}
			else{
				//create a new log
				MediaItem item = getItem(mediaFileList.get(i));
				if(item!=null){
					// For a 7340032-byte file with base name "clip" and modification time 1000,
					// the signature is "7340032clip1000". A second path with the same signature is
					// neither added nor counted.
					String fileInfo = ""+item.fileSize+item.fileName+item.lastModifyTime;
					Log.e("MoboPlayer",fileInfo);
					if(!existedFileMap.containsKey(fileInfo)){
						existedFileMap.put(fileInfo, null);
						addfile_count+=1;
						item.tag = true;
						if(mediaHashMap!=null){
							mediaHashMap.put(f.getPath(), item);
						}
						newMediaHashMap.put(f.getPath(),item);
					}
				}
			}
		}
	}
	/**
	 * Empty at first. containsKeyWords fills it from string resources on its first call.
	 */
	static String[] keyWordsOfVideoFold = new String[0];
	/**
	 * Compares the text after the last dot, ignoring case, with Global.typeList when that is
	 * non-null, and with fileEndings otherwise. A name with no dot is compared whole, because
	 * lastIndexOf returns -1 and the start index becomes 0. A non-null but empty Global.typeList
	 * matches nothing here, whereas the String overload falls back to fileEndings in that case.
	 */
	public static boolean checkIsMedia(File f){
		boolean ismedia = false;
		if(f==null){
			return ismedia;
		}
		try{
			String name = f.getName();
			int startIndex = name.lastIndexOf(".")+1;
			if(startIndex<0){
				startIndex = name.length()-1;
			}
			String sub = name.substring(startIndex);
			if(Global.typeList==null){
				for(int i=0;i<fileEndings.length;i++){
					if(fileEndings[i].equalsIgnoreCase(sub)){
						ismedia = true;
						break;
					}
				}
			}
			else{
				for(int i=0;i<Global.typeList.length;i++){
					if(Global.typeList[i].equalsIgnoreCase(sub)){
						ismedia = true;
						break;
					}
				}
			}
			
		}
		catch(Exception x){
			
		}
		return ismedia;
	}
	
	/**
	 * Same test applied to a whole path string. The last dot in the path is used, so "/a.b/movie"
	 * compares "b/movie", which matches no extension.
	 */
	public static boolean checkIsMedia(String path){
		boolean ismedia = false;
		if(path==null||"".equals(path)){
			return false;
		}
		try {
			int startIndex = path.lastIndexOf(".")+1;
			if(startIndex<0){
				startIndex = path.length()-1;
			}
			String sub = path.substring(startIndex);
			if(Global.typeList==null||Global.typeList.length==0){
				for(int i=0;i<fileEndings.length;i++){
					if(fileEndings[i].equalsIgnoreCase(sub)){
						ismedia = true;
						break;
					}
				}
			}
			else{
				for(int i=0;i<Global.typeList.length;i++){
					if(Global.typeList[i].equalsIgnoreCase(sub)){
						ismedia = true;
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		
		return ismedia;
	}
	static ContentResolver mContentResolver=null;
	/**
	 * Path-to-Bitmap cache filled by LocalImageThread and read by getThumbPathFromLocal.
	 */
	static HashMap<String,Bitmap> thumbnailMap = new HashMap<String, Bitmap>();
	
	
	/**
	 * Returns the cached bitmap, or null on a miss. On a miss with SDK_INT above 4, it starts a
	 * background lookup that fills the cache, so the bitmap is only available on a later call. The
	 * first context passed here supplies the ContentResolver that every later lookup uses.
	 */
	public static Bitmap getThumbPathFromLocal(String path,Context context){
		
		Bitmap tempBitmap = thumbnailMap.get(path);
		if(tempBitmap==null){
			if(mContentResolver==null){
				mContentResolver =context.getContentResolver();
			}
			if(Build.VERSION.SDK_INT>4){
				new LocalImageThread(path).start();
			}		
		}
		
		
		return tempBitmap;
	}
	public static class TimeItem implements Serializable{
		public long totalTime;
		public long startTime;
	}
	
	/**
	 * Serializable, so the whole map can be saved in mediamap.dat. getItem fills the file facts,
	 * and addMoreInfoToItem fills the format, duration and stream fields.
	 */
	public static class MediaItem implements Serializable{
		public int type = 0;
		public long fileSize;
		public String fileFormat;
		public String fileName;
		public String filefullpath;
		
		public long videoFullTime;
		public String resolution;
		public boolean isHD;
		public String maxBitrate;
		public int videoProfile;
		public String sampleRate;
		public String soundTrack;
		public String name = "";
		public long  lastModifyTime;
		public boolean hasSubTitle = false;
		public int subtitleSelectedIndex = 0;
		public int soundTrackSelectedIndex = 0;
		public boolean hasAlert = false;
		public boolean decodeAudioBySoft = false;
		/**
		 * Set true when the current scan finds the file. Entries still false when
		 * clearOldMediaFile runs are removed.
		 */
		public boolean tag;
		public boolean iflastPlay;
		/**
		 * One Subtitle for each "s" line of the probe output.
		 */
		public ArrayList<Subtitle> subtitleList = new ArrayList<Subtitle>();
		/**
		 * One AudioInfo for each "a" line of the probe output.
		 */
		public ArrayList<AudioInfo> audioInfoList = new ArrayList<AudioInfo>();
		
		public static class Subtitle implements Serializable{
			public int type = 0;
			public String name = "";
		}
		
		public static class AudioInfo implements Serializable{
			public String sampleRate;
			public String soundTrack;
		}
	}
	/**
	 * Finds the MediaStore video row whose DATA column equals the path. It then asks MediaStore
	 * for that row's micro thumbnail and stores it in thumbnailMap under the path. Nothing is
	 * stored when no row matches, and exceptions are printed.
	 */
	static class LocalImageThread extends Thread{
		String path = null;
		public LocalImageThread(String path){
			this.path = path;
		}
		public void run(){
			try{
			Cursor cursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Video.Media._ID},MediaStore.Video.Media.DATA+"=?", new String[]{path}, null);
				if(cursor!=null&&cursor.getCount()>0){
					cursor.moveToFirst();
					long id = Global.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
					Bitmap tempBitmap = MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, id, MediaStore.Video.Thumbnails.MICRO_KIND,null);
					thumbnailMap.put(path, tempBitmap);
					cursor.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public static String getPathByUri(String uriPath, Context con) {
		if(uriPath==null||!uriPath.startsWith("content://")){
			return null;
		}
		String path = null;
		String id = uriPath.substring(uriPath.lastIndexOf("/")+1);
		if(id!=null){
			long videoID = 0;
			try{
				videoID = Global.parseLong(id);
			}
			catch(Exception x){
				x.printStackTrace();
			}
			if(videoID>0){
				ContentResolver mContentResolver = con.getContentResolver();
				try{
					Cursor mCursor = mContentResolver.query(
				 			MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				 			new String[] { MediaStore.Video.Media.DATA },
				 			MediaStore.Video.Media._ID + "=?",
				 			new String[]{id},
				 			null);
					if(mCursor!=null&&mCursor.getCount()>0){
						mCursor.moveToFirst();
				 		int mDataIdx = mCursor.getColumnIndex(MediaStore.Video.Media.DATA);
				 		path = mCursor.getString(mDataIdx);
				 		mCursor.close();
				 		return path;
					}
				}
				catch(Exception x){
					x.printStackTrace();
				}
				
			}
		}
		return null;
	}
	/**
	 * Recursively adds every folder, at any depth, that directly holds a media file and is not
	 * already listed, not matched by compareDirectory and not protected. mediaPath must be
	 * non-null.
	 */
	public static void scanAll(File file){
		if(file==null||!file.exists()||!file.isDirectory()){
			return;
		}
		String parentPath = file.getPath();
		if(containsVideoFile(parentPath)&&!mediaPath.contains(parentPath)&&!compareDirectory(file)&&!hasBeenEncypted(parentPath)){
			mediaPath.add(parentPath);
		}
		
		File[] childrenFiles = file.listFiles();
		if(childrenFiles==null){
			return;
		}
		for(int i=0;i<childrenFiles.length;i++){
			scanAll(childrenFiles[i]);
		}
	}
	
	/**
	 * Same test as scanAll, but applied only to the given folder and its immediate subfolders,
	 * with no deeper recursion.
	 */
	public static void scanIntelligent(File file, Context con) {
		if(file==null||!file.exists()||!file.isDirectory()){
			return;
		}
		String parentPath = file.getPath();
		if(containsVideoFile(parentPath)&&!mediaPath.contains(parentPath)&&!compareDirectory(file)&&!hasBeenEncypted(parentPath)){
			mediaPath.add(parentPath);
		}
		
		File[] childrenFiles = file.listFiles();
		if(childrenFiles==null){
			return;
		}
		for(int i=0;i<childrenFiles.length;i++){
			File tempF = childrenFiles[i];
			if(tempF.isDirectory()){
				String tempPath = tempF.getPath();
				// && binds tighter than ||, so this reads as containsVideoFile(p) ||
				// (containsKeyWords(p) && containsVideoFile(p)).
				if(containsVideoFile(tempPath)||containsKeyWords(tempPath,con)&&containsVideoFile(tempPath)){
					if(!mediaPath.contains(tempPath)&&!compareDirectory(tempF)
							&&!hasBeenEncypted(tempPath)){
						
						mediaPath.add(tempPath);
					}
				}
			}
		}
	}

	/**
	 * Lowercases the path and returns true when it contains any keyword. The keywords are loaded
	 * from resources once, the first time this finds the array empty.
	 */
	private static boolean containsKeyWords(String path, Context con) {
		if(path==null||"".equals(path)){
			return false;
		}
		if(keyWordsOfVideoFold==null||keyWordsOfVideoFold.length==0){
			Resources mResources = con.getResources();
			keyWordsOfVideoFold = new String[]{mResources.getString(R.string.key_words_dian_shi_ju),
					mResources.getString(R.string.key_words_dian_ying),
					mResources.getString(R.string.key_words_film),
					mResources.getString(R.string.key_words_movie),
					mResources.getString(R.string.key_words_mtv),
					mResources.getString(R.string.key_words_video)}; 
		}
		String tempPath = path.toLowerCase();
		for(int i=0;i<keyWordsOfVideoFold.length;i++){
			if(tempPath.contains(keyWordsOfVideoFold[i])){
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks only at direct children, skips subfolders, and returns on the first child that passes
	 * checkIsMedia.
	 */
	public static boolean containsVideoFile(String foldPath){
		if(foldPath==null||"".equals(foldPath)){
			return false;
		}
		File f = null;
		f = new File(foldPath);
		if(!f.exists()||!f.isDirectory()){
			return false;
		}
		File[] childFiles = f.listFiles();
		if(childFiles==null){
			return false;
		}
		for(int i=0;i<childFiles.length;i++){
			File tempFile = childFiles[i];
			if(tempFile==null||!tempFile.isFile()){
				continue;
			}
			if(checkIsMedia(tempFile)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Treats a folder as already listed when, ignoring case, one path ends with the other and both
	 * have the same length() and lastModified(). For example, "/sdcard/movies" against
	 * "/mnt/sdcard/movies" reaches the size and time check.
	 */
	public static boolean compareDirectory(File childFold){
		if(mediaPath==null||mediaPath.size()==0){
			return false;
		}
		if(childFold!=null&&childFold.exists()){
			String childPath = childFold.getPath().toLowerCase();
			for(int i=0;i<mediaPath.size();i++){
				String filePath = mediaPath.get(i).toLowerCase();
				File tempF = new File(filePath);
				if(childPath.endsWith(filePath)||filePath.endsWith(childPath)){
					if(tempF.length()==childFold.length()&&tempF.lastModified()==childFold.lastModified()){
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Uses containment, not a prefix test, so a key matches any path that includes it anywhere.
	 * path must be non-null.
	 */
	public static boolean hasBeenEncypted(String path){
		boolean result = false;
		for(Iterator<String> i = encryptMap.keySet().iterator();i.hasNext(); ){
			String keyPath = i.next();
			if(path.contains(keyPath)){
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * Returns the value of the first key, in HashMap iteration order, that the path contains, or
	 * null when no key matches. With nested protected folders, which password is returned depends
	 * on that iteration order.
	 */
	public static String getPassword(String hiddenVideoParentPath) {
		String result = null;
		for(Iterator<String> i = encryptMap.keySet().iterator();i.hasNext(); ){
			String keyPath = i.next();
			if(hiddenVideoParentPath.contains(keyPath)){
				result = encryptMap.get(keyPath);
				break;
			}
		}
		return result;
	}

	/**
	 * Removes every root that contains the folder path or its "/mnt" twin. The loop runs backwards
	 * so that each removal does not shift roots that have not been visited yet.
	 */
	public static void encyptedFilter(String encyptedItem) {
		String altItem;
		if(encyptedItem.contains("/mnt")){
			altItem = encyptedItem.replace("/mnt", "");
		}
		else{
			altItem = "/mnt"+encyptedItem;
		}
		if(mediaPath==null||mediaPath.size()<=0||encyptedItem==null){
			return;
		}
		for(int i=mediaPath.size()-1;i>=0;i--){
			String mediaItem = mediaPath.get(i);
			if(mediaItem.contains(encyptedItem)||mediaItem.contains(altItem)){
				mediaPath.remove(i);
			}
		}
	}

	/**
	 * Removes at most one root: the first whose path contains the file's path, or is contained in
	 * it, and matches its length and modification time. The loop breaks after the removal because
	 * removing an element shifts the later indexes.
	 */
	public static void delete(File file) {
		if(mediaPath==null||mediaPath.size()==0){
			return ;
		}
		if(file==null||!file.exists()){
			return;
		}
		if(file==null||!file.exists()){
			return;
		}
		for(int i=0;i<mediaPath.size();i++){
			String filePath = mediaPath.get(i)+"";
			String deletePath = file.getPath();
			File filePathFile = new File(filePath);
			if(deletePath.contains(filePath)||filePath.contains(deletePath)){
				if(filePathFile.length()==file.length()&&filePathFile.lastModified()==file.lastModified()){
					mediaPath.remove(i);
					break;
				}
			}
			
		}
	}
	/**
	 * Writes mediaPath to files/data/filelist.dat. It returns false only when the list is null.
	 * Caught write errors are printed and true is still returned.
	 */
	public static boolean seliFilelist(Context con) {
		if(MediaLibrary.mediaPath==null){
			return false;
		}
		String path = con.getFilesDir().getPath()+File.separator+"data";
		File dirFile = new File(path);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		ObjectOutputStream out = null;
		try {
			
			out = new ObjectOutputStream(new FileOutputStream(path+File.separator+"filelist.dat"));
			out.writeObject(MediaLibrary.mediaPath);
			Log.v("item", "write filelist success!");
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	/**
	 * Writes mediaPlayTimeMap to files/data/mediatimemap.dat and flushes it, then pauses 10 ms
	 * after closing. The return rule is the same as in seliFilelist.
	 */
	public static boolean seliMediaTimeList(Context con) {
		if(MediaLibrary.mediaPlayTimeMap==null){
			return false;
		}
		String path = con.getFilesDir().getPath()+File.separator+"data";
		File dirFile = new File(path);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		ObjectOutputStream out = null;
		try {
			
			out = new ObjectOutputStream(new FileOutputStream(path+File.separator+"mediatimemap.dat"));
			out.writeObject(MediaLibrary.mediaPlayTimeMap);
			out.flush();
			Log.v("item", "write "+" success!");
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			try {
				if(out!=null){
					out.close();
				}
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Returns null when the data folder or the file is missing or cannot be deserialized. Each
	 * exception is printed, not thrown.
	 */
	public static HashMap<String,TimeItem> readMediaTimeMap(Context con) {
		HashMap<String,TimeItem> map = null;
		String path = con.getFilesDir().getPath()+File.separator+"data";
		File dirFile = new File(path);
		if(!dirFile.exists()){
			return map;
		}
		ObjectInputStream in = null;
		try{
			in = new ObjectInputStream(new FileInputStream(path+File.separator+"mediatimemap.dat"));
			map = (HashMap<String,TimeItem>)in.readObject();
			Log.v("item", "read "+" success!");
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}
	
	/**
	 * Saves the whole mediaHashMap, including the probed stream details, so a later scan can reuse
	 * items for unchanged files.
	 */
	public static boolean seliMediaList(Context con) {
		if(MediaLibrary.mediaHashMap==null){
			return false;
		}
		String path = con.getFilesDir().getPath()+File.separator+"data";
		File dirFile = new File(path);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		ObjectOutputStream out = null;
		try {
			
			out = new ObjectOutputStream(new FileOutputStream(path+File.separator+"mediamap.dat"));
			out.writeObject(MediaLibrary.mediaHashMap);
			Log.v("item", "write "+" success!");
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	/**
	 * Reads the map stored next to a given file, with the extension replaced: "/x/y/a.b" becomes
	 * "/x/y/a_pl.dat". It returns null when the path lacks a slash or a dot, when the file is
	 * missing, or when the file is unreadable.
	 */
	public static HashMap<String,TimeItem> readMediaTimeMap(Context con, String dataFilePath) {
		HashMap<String,TimeItem> map = null;
		if(dataFilePath==null||!dataFilePath.contains("/")||!dataFilePath.contains(".")){
			return map;
		}
		String path = dataFilePath.substring(0,dataFilePath.lastIndexOf("."))+"_pl.dat";
		File dirFile = new File(path);
		if(!dirFile.exists()){
			return map;
		}
		ObjectInputStream in = null;
		try{
			in = new ObjectInputStream(new FileInputStream(path));
			map = (HashMap<String,TimeItem>)in.readObject();
			Log.v("item", "read "+" success!");
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}
	
	/**
	 * Writer paired with readMediaTimeMap(con, path). It creates the parent folder taken from the
	 * last slash and writes to the same "_pl.dat" name. It returns false only for invalid
	 * arguments.
	 */
	public static boolean seliMediaList(Context con, HashMap<String,TimeItem> hashmap, String dataFilePath) {
		if(hashmap==null||dataFilePath==null||!dataFilePath.contains("/")||!dataFilePath.contains(".")){
			return false;
		}
		String path_dir = dataFilePath.substring(0,dataFilePath.lastIndexOf("/"));
		String path = dataFilePath.substring(0,dataFilePath.lastIndexOf("."))+"_pl";
		File dirFile = new File(path_dir);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		ObjectOutputStream out = null;
		try {
			
			out = new ObjectOutputStream(new FileOutputStream(path+".dat"));
			out.writeObject(hashmap);
			Log.v("item", "write "+" success!");
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	/**
	 * Null when indexList.dat does not exist.
	 */
	public static HashMap<String,Integer> playIndexRecord;
	/**
	 * Reads indexList.dat from the play-list root. On a read error, the previous value of
	 * playIndexRecord is kept.
	 */
	public static void readPlayIndexMap(Context con) {
		String path = PlayListActivity.getRootPath(con);
		path += File.separator+"indexList.dat";
		ObjectInputStream in = null;
		File f = new File(path);
		
		if(!f.exists()){
			playIndexRecord = null;
			return ;
		}
		try{
			in = new ObjectInputStream(new FileInputStream(path));
			playIndexRecord = (HashMap<String,Integer>)in.readObject();
			Log.v("item", "read "+" success!");
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if(in!=null)in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Writes playIndexRecord to the play-list root, creating that folder when needed. It returns
	 * false only when the record is null.
	 */
	public static boolean seliPlayIndex(Context con) {
		if(MediaLibrary.playIndexRecord==null){
			return false;
		}
		String path = PlayListActivity.getRootPath(con);
		ObjectOutputStream out = null;
		File dirFile = new File(path);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		try {
			
			out = new ObjectOutputStream(new FileOutputStream(path+File.separator+"indexList.dat"));
			out.writeObject(MediaLibrary.playIndexRecord);
			Log.v("item", "write "+" success!");
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	/**
	 * Reader paired with seliFilelist. It returns null when the folder or the file is missing or
	 * cannot be read as an ArrayList.
	 */
	public static ArrayList<String> readFilePathList(Context con) {
		ArrayList<String> list = null;
		String path = con.getFilesDir().getPath()+File.separator+"data";
		File dirFile = new File(path);
		if(!dirFile.exists()){
			return list;
		}
		ObjectInputStream in = null;
		try{
			in = new ObjectInputStream(new FileInputStream(path+File.separator+"filelist.dat"));
			list = (ArrayList<String>)in.readObject();
			Log.v("item", "read file success!");
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	public static HashMap<String,MediaItem> readMediaMapInfo(Context con) {
		HashMap<String,MediaItem> map = null;
		String path = con.getFilesDir().getPath()+File.separator+"data";
		File dirFile = new File(path);
		if(!dirFile.exists()){
			return map;
		}
		ObjectInputStream in = null;
		try{
			in = new ObjectInputStream(new FileInputStream(path+File.separator+"mediamap.dat"));
			map = (HashMap<String,MediaItem>)in.readObject();
			Log.v("item", "read "+" success!");
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}
	/**
	 * Reads existedmediamap.dat from files/data and returns null under the same conditions as the
	 * other readers.
	 */
	public static HashMap<String,Object> readExistedMediaMapInfo(Context con) {
		HashMap<String,Object> map = null;
		String path = con.getFilesDir().getPath()+File.separator+"data";
		File dirFile = new File(path);
		if(!dirFile.exists()){
			return map;
		}
		ObjectInputStream in = null;
		try{
			in = new ObjectInputStream(new FileInputStream(path+File.separator+"existedmediamap.dat"));
			map = (HashMap<String,Object>)in.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}
	/**
	 * Joins the extensions with newlines, for example "avi\nmp3\n…\ndivx". It uses
	 * Global.typeArray when that list is non-empty and fileEndings otherwise. The result is stored
	 * as one serialized String, not as plain text, and write errors are dropped without a message.
	 */
	public static void writeScanTypeList(Context con) {
		String types = "";
		//if typeArray is empty
		if(Global.typeArray==null||Global.typeArray.size()==0){
			StringBuffer tempSb = new StringBuffer();
			for(int i=0;i<fileEndings.length;i++){
				tempSb.append(fileEndings[i]);
				if(i!=fileEndings.length-1){
					tempSb.append("\n");	
				}
			}
			types = tempSb.toString();
		}
		else{
			StringBuffer tempSb = new StringBuffer();
			for(int i=0;i<Global.typeArray.size();i++){
				tempSb.append(Global.typeArray.get(i));
				if(i!=Global.typeArray.size()-1){
					tempSb.append("\n");	
				}
			}
			types = tempSb.toString();
		}
		String path = PlayListActivity.getRootPath(con);
		File dirFile = new File(path);
		if(!dirFile.exists()){
			dirFile.mkdir();
		}
		path += File.separator+"ScanFileTypes.txt";
		ObjectOutputStream out = null;
		File f = new File(path);
		try{
			if(!f.exists()){
				f.createNewFile();
			}
			out = new ObjectOutputStream(new FileOutputStream(f));
			out.writeObject(types);
		}
		catch(Exception e){
			
		}
		finally{
			try{
				out.close();
			}
			catch(Exception x){
				x.printStackTrace();
			}
		}
	}

	/**
	 * Joins the Global.typeSelectArray flags with newlines, so [0,1,2] becomes "0\n1\n2". The
	 * result is stored as a serialized String in the same way as writeScanTypeList.
	 */
	public static void writeTypeChecked(Context con) {
		String types = "";
		for(int i=0;i<Global.typeSelectArray.size();i++){
			types+=Global.typeSelectArray.get(i);
			if(i!=Global.typeSelectArray.size()-1){
				types+="\n";
			}
		}
		String path = PlayListActivity.getRootPath(con);
		File dirFile = new File(path);
		if(!dirFile.exists()){
			dirFile.mkdir();
		}
		
		path += File.separator+"ScanFileTypesChecked.txt";
		ObjectOutputStream out = null;
		File f = new File(path);
		try{
			if(!f.exists()){
				f.createNewFile();
			}
			out = new ObjectOutputStream(new FileOutputStream(f));
			out.writeObject(types);
		}
		catch(Exception e){
			
		}
		finally{
			try{
				out.close();
			}
			catch(Exception x){
				x.printStackTrace();
			}
		}
	}
	/**
	 * Returns fileEndings when the file is missing, empty, unreadable or free of newlines. A saved
	 * list with a single entry therefore also falls back to the defaults.
	 */
	public static String[] readScanTypeList(Context con) {
		String[] tempList=null;
		String path = PlayListActivity.getRootPath(con);
		path+=File.separator+"ScanFileTypes.txt";
		ObjectInputStream in = null;
		File f = new File(path);
		if(!f.exists()){
			return fileEndings;
		}
		try{
			in = new ObjectInputStream(new FileInputStream(f));
			String temp = (String)in.readObject();
			if(temp==null||temp.length()==0||!temp.contains("\n")){
				tempList = fileEndings;
				return tempList;
			}
			tempList = temp.split("\n");
			if(tempList==null||tempList.length==0){
				tempList = fileEndings;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			tempList = fileEndings;
		}
		finally{
			try{
				in.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return tempList;
	}
	/**
	 * Keeps the entries whose flag at the same index is not 1. For example, {avi, mp3, rmvb} with
	 * flags [0,1,2] gives {avi, rmvb}. When the lengths differ, it returns fileEndings.
	 */
	public static String[] getSelectType(String[] temp) {
		if(temp==null){
			return null;
		}
		String[] tempList = null;
		if(temp.length==Global.typeSelectArray.size()){
			//count un-selected item;
			int count = 0;
			for(int i=0;i<Global.typeSelectArray.size();i++){
				if(Global.typeSelectArray.get(i)!=1){
					count++;
				}
			}
			tempList = new String[count];
			int pos = 0;
			for(int i=0;i<temp.length;i++){
				if(Global.typeSelectArray.get(i)!=1){
					tempList[pos++]=temp[i];
				}
			}
			return tempList;
		}
		else{
			Log.e("", "Length of typeSelected don't march typeList");
			return fileEndings;
		}
	}
	/**
	 * Clears the flags and refills one per extension. With no file, "mp3" gets 1, "rmvb" gets 0
	 * when MainActivity.libName is "armv5te" and 2 otherwise, and every other extension gets 0.
	 * Content that is empty or has no newline gives "rmvb" 2 and every other extension 0. If an
	 * exception occurs, the list keeps only the flags added before it.
	 */
	public static void readTypeChecked(Context con) {
		Global.typeSelectArray.clear();
		String path = PlayListActivity.getRootPath(con);
		path+=File.separator+"ScanFileTypesChecked.txt";
		ObjectInputStream in = null;
		File f = new File(path);
		if(!f.exists()){
			for(int i=0;i<fileEndings.length;i++){
				if("mp3".equals(fileEndings[i])){
					Global.typeSelectArray.add(1);
				}
				else if("rmvb".equals(fileEndings[i])){
					if("armv5te".equals(MainActivity.libName)){
						Global.typeSelectArray.add(0);
					}
					else{
						Global.typeSelectArray.add(2);
					}
				}
				else{
					Global.typeSelectArray.add(0);
				}
			}
			return ;
		}
		try{
			String[] tempList =null;
			in = new ObjectInputStream(new FileInputStream(f));
			String temp = (String)in.readObject();
			if(temp==null||temp.length()==0||!temp.contains("\n")){
				for(int i=0;i<fileEndings.length;i++){
					if(!"rmvb".equals(fileEndings[i])){
						Global.typeSelectArray.add(0);
					}
					else{
						Global.typeSelectArray.add(2);
					}
				}
				return ;
			}
			tempList = temp.split("\n");
			for(int i=0;i<tempList.length;i++){
				Global.typeSelectArray.add(Global.parseInt(tempList[i]));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				in.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Serializes encryptMap to files/data/EncryptMap.txt, creating one folder level when needed.
	 * Write errors are dropped without a message.
	 */
	public static void writeEncryptMap(Context con) {
		String path = con.getFilesDir().getPath()+File.separator+"data";
		File dirFile = new File(path);
		if(!dirFile.exists()){
			dirFile.mkdir();
		}
		path += File.separator+"EncryptMap.txt";
		ObjectOutputStream out = null;
		File f = new File(path);
		try{
			if(!f.exists()){
				f.createNewFile();
			}
			out = new ObjectOutputStream(new FileOutputStream(f));
			out.writeObject(MediaLibrary.encryptMap);
		}
		catch(Exception e){
			
		}
		finally{
			try{
				out.close();
			}
			catch(Exception x){
				x.printStackTrace();
			}
		}
	}
	/**
	 * Replaces encryptMap with the stored map, or with an empty map if the stored object is null.
	 * When the file is missing, the current map is left unchanged.
	 */
	public static void readEncryptMap(Context con) {
		String path = con.getFilesDir().getPath()+File.separator+"data"+File.separator+"EncryptMap.txt";
		ObjectInputStream in = null;
		File f = new File(path);
		if(!f.exists()){
			return ;
		}
		try{
			in = new ObjectInputStream(new FileInputStream(f));
			MediaLibrary.encryptMap = (HashMap<String,String>)in.readObject();
			if(MediaLibrary.encryptMap==null){
				MediaLibrary.encryptMap = new HashMap<String, String>();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				in.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * getVideoInfo calls this before and after each native probe, so the copy on disk lists a path
	 * only while its probe is running or after a probe that never finished.
	 */
	public static void writeExcludeMap(Context context){
		String path = context.getFilesDir().getPath()+File.separator+"data";
		File dirFile = new File(path);
		if(!dirFile.exists()){
			dirFile.mkdir();
		}
		path += File.separator+"ExcludeMap.txt";
		ObjectOutputStream out = null;
		File f = new File(path);
		try{
			if(!f.exists()){
				f.createNewFile();
			}
			out = new ObjectOutputStream(new FileOutputStream(f));
			out.writeObject(MediaLibrary.excludedMap);
		}
		catch(Exception e){
			
		}
		finally{
			try{
				out.close();
			}
			catch(Exception x){
				x.printStackTrace();
			}
		}
	}
	/**
	 * Loading this before a scan makes getMediaFileList skip the files whose earlier probe never
	 * finished. A missing file leaves the current map unchanged, and a null stored object becomes
	 * an empty map.
	 */
	public static void readExcludeMap(Context context){
		String path = context.getFilesDir().getPath()+File.separator+"data"+File.separator+"ExcludeMap.txt";
		ObjectInputStream in = null;
		File f = new File(path);
		if(!f.exists()){
			return ;
		}
		try{
			in = new ObjectInputStream(new FileInputStream(f));
			MediaLibrary.excludedMap = (HashMap<String,String>)in.readObject();
			if(MediaLibrary.excludedMap==null){
				MediaLibrary.excludedMap = new HashMap<String, String>();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				in.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
