package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.talrolio.android.nil.x86.library.MediaLibrary;
import com.talrolio.android.view.BackgroundAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Static state shared by the players, the browsers and the settings screen. The settings mirrors
 * start at the defaults Setting.loadSetting reads them with, so they hold the same values before
 * the first load.
 */
public class Global {
	// settings mirrors (Setting.loadSetting / onSharedPreferenceChanged)
	/** true: the player follows the sensor instead of staying in landscape */
	public static boolean screen_ratation = false;
	public static boolean screenTips = true;
	public static boolean showBatteryInfo = true;
	public static boolean bgColorRandom = false;
	public static boolean playNext = true;
	public static boolean save_brightness_volume = false;
	public static boolean double_click_to_quit = false;
	public static boolean seek_by_percent = false;
	public static boolean setting_thumb_animation = false;
	public static boolean exitCompletely = false;
	public static boolean displayFileNameCircular = true;
	public static boolean playWhileScreenOff = false;
	public static boolean hasRemovedAd = false;
	public static boolean saveProportionAuto = false;
	public static boolean saveDecodeMode = false;
	public static boolean showCloseAdDialog = true;
	/** true: the scan also drops files under 5,000,000 bytes */
	public static boolean scanFilter = false;
	/** "Auto" or a charset name for embedded subtitles */
	public static String characterSet = "Auto";
	/** "volume_key_valume" or "volume_key_progress" */
	public static String volumeKeySetting = "volume_key_valume";
	/** "1" mini window, "2" exit, "3" nothing */
	public static String operation_of_home_key = "1";
	/** -1 means none saved */
	public static float defaultVolume = -1;
	/** -1 means none saved */
	public static float defaultLight = -1;
	/** #676C81, Setting's and ActivityPicker's default colour */
	public static int backgroundColor = 0xff676c81;
	/** the confirmed colour that a cancelled picker restores */
	public static int tempBgColor = 0xff676c81;
	/** 0 is the plain colour, other values index BackgroundAdapter.resourceId */
	public static int bgImgIndex = 0;
	public static int lastProportion = 0;
	public static int lastCustomProportionWidth = 16;
	public static int lastCustomProportionHeight = 9;
	/** MainActivity.imageBgs[bgImgIndex], or null while none is loaded */
	public static Drawable currentBitmapDrawable = null;

	// screen
	/** the longer side, set by WelcomeActivity */
	public static int screenWidth = 0;
	/** the shorter side, set by WelcomeActivity */
	public static int screenHeight = 0;
	/** set by getRealSize: the full display in its current orientation */
	public static int realScreenWidth = 0;
	public static int realScreenHeight = 0;
	public static boolean isPad = false;

	// play next
	/** the media files of the folder being played, in order */
	public static List<String> teleplayList = new ArrayList<String>();
	/** index of the playing file in teleplayList, -1 for none */
	public static int currentIndex = -1;

	// scan types
	/** the selected scan extensions; null means MediaLibrary's defaults */
	public static String[] typeList = null;
	/** every scan extension, in the stored order */
	public static List<String> typeArray = new ArrayList<String>();
	/** decode mode per entry of typeArray: 0 auto, 1 off, 2 soft, 3 hard */
	public static List<Integer> typeSelectArray = new ArrayList<Integer>();

	/** the running players; set and cleared by them, never read */
	public static Activity mSystemPlayer = null;
	public static Activity mCMPlayer = null;

	/** the app folder on external storage */
	public static String rootPath = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + ".mobo";
	/** XML-RPC endpoint of the beta-user register server */
	public static String serverAddress = "http://register.player.example/xmlrpc";
	/** XML-RPC endpoint of the online subtitle search (OpensubtitleLib) */
	public static String subtitleServerAddress = "http://subtitles.player.example/xml-rpc";
	/** the operation log's password (its encryption and the log server's upload); the first commit holds no value */
	public static String logPassword = "";


	/** Throws on a string that is not a number; callers catch where they have a fallback. */
	public static int parseInt(String str) {
		return Integer.parseInt(str);
	}

	public static long parseLong(String str) {
		return Long.parseLong(str);
	}

	public static float parseFloat(String str) {
		return Float.parseFloat(str);
	}

	/** Null when the path is null or the file is missing or not an image. */
	public static Bitmap getBitmap(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/** Null in, null out. */
	public static Bitmap getScaledBitmap(Bitmap src, int width, int height) {
		if (src == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * Paints the chosen background image (bgImgIndex > 0) or else backgroundColor. The drawable
	 * has no orientation variants, so orientation does not change the choice; callers repaint
	 * after a rotation.
	 */
	public static void setBackground(View view, int orientation) {
		if (view == null) {
			return;
		}
		if (bgImgIndex > 0 && bgImgIndex < BackgroundAdapter.resourceId.length) {
			if (currentBitmapDrawable != null) {
				// each view gets its own copy; one drawable cannot hold the bounds of two views
				Drawable.ConstantState state = currentBitmapDrawable.getConstantState();
				view.setBackgroundDrawable(state != null ? state.newDrawable() : currentBitmapDrawable);
			} else {
				view.setBackgroundResource(BackgroundAdapter.resourceId[bgImgIndex]);
			}
		} else {
			view.setBackgroundColor(backgroundColor);
		}
	}

	/** mp3 and ogg count as music, as in the grid adapters. */
	public static boolean checkIsMusic(String path) {
		if (path == null) {
			return false;
		}
		String lower = path.toLowerCase();
		return lower.endsWith("mp3") || lower.endsWith("ogg");
	}

	/** The time stamp of the operation log, e.g. "2013-05-01 20:15:00". */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static boolean hasInstalledGooglePlay(Context con) {
		try {
			con.getPackageManager().getPackageInfo("com.android.vending", 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Fills realScreenWidth and realScreenHeight with the whole display, system bars included. */
	public static void getRealSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= 17) {
			Point size = new Point();
			display.getRealSize(size);
			realScreenWidth = size.x;
			realScreenHeight = size.y;
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			realScreenWidth = dm.widthPixels;
			realScreenHeight = dm.heightPixels;
		}
	}

	/**
	 * Fills teleplayList with the media files of filePath's folder, by name ignoring case (the
	 * browser's default order), and sets currentIndex to filePath's place, -1 if it is not there.
	 */
	public static void initVideoList(String filePath, Context con) {
		List<String> list = new ArrayList<String>();
		currentIndex = -1;
		if (filePath != null) {
			File file = new File(filePath);
			File parent = file.getParentFile();
			File[] files = parent == null ? null : parent.listFiles();
			if (files != null) {
				List<File> media = new ArrayList<File>();
				for (File f : files) {
					if (f.isFile() && MediaLibrary.checkIsMedia(f.getName())) {
						media.add(f);
					}
				}
				Collections.sort(media, new Comparator<File>() {
					@Override
					public int compare(File f1, File f2) {
						return f1.getName().compareToIgnoreCase(f2.getName());
					}
				});
				for (File f : media) {
					list.add(f.getPath());
				}
				currentIndex = list.indexOf(file.getPath());
			}
		}
		teleplayList = list;
	}
}
