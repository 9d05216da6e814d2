/*
 * Picks and loads the app's native player library and an FFmpeg library that match the device CPU
 * and SDK level, appending progress text to MainActivity.content. loadNativeLibrary first loads
 * the player library through System.loadLibrary. It then passes the FFmpeg file name to the native
 * nativeLoadFFmpegLib, so the player library must be loaded before that native method is called.
 * The static inited flag makes later calls return true without loading again. showFirst shows a
 * register dialog, then runs a date check that can open an update page and close the activity.
 */
package com.talrolio.android.nil.x86.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrolio.android.nil.x86.FileUtils;
import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.Version;

import java.io.RandomAccessFile;
import java.util.Date;

public class NativeLibrary {
	/**
	 * Cached SDK level. 0 means it has not been read yet or could not be parsed, so a failed parse
	 * is tried again on the next call.
	 */
	private static int mSdkVersion = 0;
	
	public static boolean inited = false;
	
	/**
	 * The key text is formatted from the email, the count and nowTime plus 42, and the result is
	 * its MD5 digest from FileUtils.
	 */
	public static String genKey(String email, int times, long nowTime){
		
		
		String key = String.format("", email, times, nowTime + 42);
		
		return FileUtils.getStringMD5(key);
	}

	public static int getSDKVersionNumber() {
		// Build.VERSION.SDK is the API level as a string, so it is parsed only once and then read
		// from the cache.
		if (mSdkVersion != 0)
			return mSdkVersion;
		try {
			mSdkVersion = Integer.valueOf(Build.VERSION.SDK)
					.intValue();
		} catch (NumberFormatException localNumberFormatException) {
			mSdkVersion = 0;
		}

		return mSdkVersion;
	}

	/**
	 * The result goes to System.loadLibrary, so it has no "lib" prefix or ".so" suffix. For
	 * example, x86 on API 16 gives "cmplayer_14", and x86 below 14 keeps plain "cmplayer". On ARM
	 * the level suffix is _18, _14 or _8, and level 7 or lower gets none.
	 */
	private static String getNativeLibName() {
		String libName = "cmplayer";
		if (CPUInfo.isX86) {
			if (getSDKVersionNumber() >= 18) {
				libName += "_18";
			} else if (getSDKVersionNumber() >= 14) {
				libName += "_14";
			}
		} else {
			if ((CPUInfo.armVersion == 7) && (CPUInfo.hasNeon())) {
				libName += "";
			} else {
				if (getSDKVersionNumber() == 4) {
					libName += "";
				} else {
					libName += "";
				}
			}

			if (getSDKVersionNumber() >= 18) {
				libName += "_18";
			} else if (getSDKVersionNumber() >= 14) {
				libName += "_14";
			} else if (getSDKVersionNumber() > 7) {
				libName += "_8";
			}
		}
		return libName;
	}
	
	/**
	 * Reads one byte at offset pos. On any exception, including a failed open, it prints the stack
	 * trace and returns 0.
	 */
	public static byte getDataOf(String path, int pos){
	    byte value = 0;
		try{
            RandomAccessFile readfile = new RandomAccessFile(path, "");
            readfile.seek(pos);
            byte[] data = new byte[1];
            readfile.read(data);
            readfile.close();
            value = data[0];
		}catch(Exception e){
			e.printStackTrace();
		}
		return value;
	}
	
	
	/**
	 * Unlike getNativeLibName, this returns a full file name with the "lib" prefix, because it is
	 * handed to native code rather than to System.loadLibrary.
	 */
	public static String getNativeFFmpegLibFileName(){
		if(CPUInfo.isX86){
			return "libffmpeg.so";
		}else {
			
			return  "libffmpeg_" + getNativeFFmpegLibName() + "";
		}
	}
	
	public static String getNativeFFmpegLibName(){
		String ffmpegName = "";
		if(CPUInfo.armVersion == 5){
			ffmpegName += "";
		}else if(CPUInfo.armVersion == 6){
			ffmpegName += "";
		}else if(CPUInfo.armVersion == 7){
			ffmpegName += "";
		}
		
		// These are else-if checks, so NEON takes precedence over VFPv3, and VFPv3 over VFP.
		if (CPUInfo.hasNeon()) {
			ffmpegName += "_neon";
		} else if (CPUInfo.hasVfpv3()) {
			ffmpegName += "";
		} else if (CPUInfo.hasVfp()) {
			ffmpegName += "";
		}
		
		return ffmpegName;
	}

	public static boolean loadNativeLibrary() {
		
		// If loading fails, inited stays false, so a later call tries again.
		if(!inited){

			try {
				MainActivity.content += getNativeLibName() + "\n\r";
				System.loadLibrary(getNativeLibName());
			} catch (Exception e) {
				Log.e("MativeLibrary", "error", e);
				MainActivity.content += "load native lib Exception" + e.getMessage() + "\n\r";
				return false;
			}catch(Error e1){
				Log.e("MativeLibrary", "error", e1);
				MainActivity.content += "load native lib Error" + e1.getMessage() + "\n\r";
				return false;
			}
			String FFmpegLibName = getNativeFFmpegLibFileName();
			MainActivity.content += FFmpegLibName + "\n\r";
			int ret = 0;
			MainActivity.content += FFmpegLibName + "\n\r";
			Log.v("MoboPlayer", "FFmpegLibName = " + FFmpegLibName);
			try{
			// This native method becomes callable only after the player library has loaded above.
			// A non-zero result counts as failure.
			ret = nativeLoadFFmpegLib(FFmpegLibName);	
			} catch (Error e1) {
				Log.e("MativeLibrary", "error", e1);
				e1.printStackTrace();
				return false;
			}
			if (ret != 0) {
				return false;
			} else {
				inited = true;

			}

		
			
		}
		return true;
	}
	
    
    static boolean checked;
    /**
     * Date.getMonth is zero-based, so the check fails after April (index above 3) or after 15
     * March. For example, 20 March gives month 2 and date 20, so checked becomes false and the
     * user is redirected.
     */
    public static void getFileName(Activity activityMain){
		
		checked = true;
		
		// Outside the allowed date range the user is sent to the update page
		Date date = new Date();
		if(date.getMonth() > (4 - 1)){
			checked = false;
		}
		if(date.getMonth() == (3 - 1) && date.getDate() > 15){
			checked = false;
		}
		
		if(!checked){
			gotoNext(activityMain);
		}
		
		
	}
    
    /**
     * The version string goes into the query parameter, and finish() closes the activity once the
     * browser is launched.
     */
    private static void gotoNext(Activity activityMain){
		
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://update.player.example/?v=" + activityMain.getResources().getString(R.string.verdion_code)));
		activityMain.startActivity(intent);
		activityMain.finish();
	}
	
	/**
	 * show() returns at once, so the date check in getFileName runs right after the dialog
	 * appears, not after a button is pressed.
	 */
	public static void showFirst(final Activity activity) {

		AlertDialog.Builder dialogActive = new AlertDialog.Builder(activity);
		dialogActive.setTitle("Mobo");
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View registerView = layoutInflater.inflate(R.layout.dialog_register,
				null);
		TextView tvMSG = (TextView) registerView.findViewById(R.id.tvMsg);
		tvMSG.setText(String.format("", Version.getVersionName(), ""));
		((TextView) registerView.findViewById(R.id.tvIMEI))
				.setText("");
		dialogActive.setView(registerView);
		dialogActive.setNeutralButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri buyUri = Uri.parse("");
				Intent buyIntent = new Intent(Intent.ACTION_VIEW, buyUri);
				activity.startActivity(buyIntent);
			}
		});
		dialogActive.setPositiveButton("",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String[] mailto = { "" };
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						String subject = "[MoboPlayer]Suggest";
						String msgText = "";
						sendIntent.setType("text/plain");
						// This second setType replaces text/plain, so the chooser offers apps that
						// handle message/rfc822.
						sendIntent.setType("message/rfc822");
						sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
						sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
						activity.startActivity(sendIntent);
					}
				});
		dialogActive.setNegativeButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialogActive.show();
		
		getFileName(activity);
	}

	private static native int nativeLoadFFmpegLib(String FFmpegLibcmp);

}
