/*
 * Shows a splash screen, then routes to the help screen on first open or to MainActivity. It
 * records screen size and tablet status in Global, shows a cached background image, and shows an
 * ad view when the saved ad settings allow it. Two threads start from onCreate. One downloads the
 * background and ad settings for later starts. The other waits one second and then tries to load
 * the native FFmpeg library. If loading fails, PluginManager.DownloadThread gets unzipHandler,
 * whose message with what 2 retries the load, and onActivityResult completes the help and plugin
 * paths.
 */
package com.talrolio.android.nil.x86.entrance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.Version;
import com.talrolio.android.nil.x86.library.NativeLibrary;
import com.talrolio.android.nil.x86.weiqian.WeiqianImageView;
import com.talrolio.android.nil.x86.weiqian.WeiqianUtil;
import com.talrolio.android.recommend.lib.DataSaveLib;
import com.talrolio.android.recommend.lib.RecommendAdData;
import com.talrolio.android.recommend.lib.RecommendLib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WelcomeActivity extends Activity{
	
	RelativeLayout welcomeLayout = null;
	WeiqianImageView mWeiqianImageView = null;
	TextView welcomeVersion = null;
	ImageView bg = null;
	ImageView welcomeBg = null;
	/**
	 * The scaled cached background; the download thread reads it to decide whether the cached file
	 * can be kept.
	 */
	Bitmap background = null;
	/**
	 * Written from ImageDownloadThread: the target path, or null when the download failed.
	 */
	String path = "";
	RecommendAdData mRecommendAdData = null;
	
	DisplayMetrics dm = null; 
	SharedPreferences sp = null;
	SharedPreferences.Editor edit = null;
	/**
	 * True until startHelpActivity stores false under "first_open".
	 */
	boolean firstOpen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = this.getSharedPreferences("open_manager", 0);
		edit = sp.edit();
		sp = this.getSharedPreferences("open_manager", 0);
		edit = sp.edit();
		// A missing key reads as true, so a fresh install shows help.
		firstOpen = sp.getBoolean("first_open", true);
		// Must run before the background is scaled, because Global.getScaledBitmap is given the
		// Global screen sizes set here.
		initSize();
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.welcome_layout);
		welcomeLayout = (RelativeLayout)findViewById(R.id.welcome_layout);
		mWeiqianImageView = (WeiqianImageView)findViewById(R.id.welcome_ad_view);
		welcomeVersion = (TextView)findViewById(R.id.mobo_version);
		welcomeVersion.setText(Version.getVersionName());
		bg = (ImageView)findViewById(R.id.mobo_welcome_logo);
		welcomeBg = (ImageView)findViewById(R.id.mobo_welcome_bg);
		bg.setVisibility(View.GONE);
		welcomeVersion.setVisibility(View.GONE);
		
		// Ad settings saved by downloadAdSetting on an earlier start; a null result skips the ad.
		mRecommendAdData = (RecommendAdData)new DataSaveLib(WelcomeActivity.this, "", "welcome_ad_setting.tmp").getData();
		
		// Shows the image cached by an earlier run; decodeFile returns null when the file is
		// absent or unreadable.
		String str = getPath("welcome_background.png");
		if(str != null){
			Bitmap temp = BitmapFactory.decodeFile(str);
			background = Global.getScaledBitmap(temp, Global.screenHeight, Global.screenWidth);
			if(background != null){
				welcomeBg.setImageBitmap(background);	
				// Clears the layout's default background so only the cached image shows.
				welcomeBg.setBackgroundResource(0);				
			}
		}
		// Started after background is set, since the download thread checks it.
		new ImageDownloadThread().start();
		new FinishThread().start();
		
		// The current wifi and mobile connection states are passed to needShowAd.
		if(mRecommendAdData != null && mRecommendAdData.needShowAd(checkWifi(), checkMobile(), false, -1)){
			mWeiqianImageView.initOneAddView(mRecommendAdData.weiqian_flag, mRecommendAdData.ad_flag);	
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mWeiqianImageView != null)
			mWeiqianImageView.release();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing here makes FinishThread see isFinishing after its sleep and not open another
		// screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stores the longer side as screenWidth and the shorter as screenHeight whatever the
	 * orientation, so 1080x1920 becomes 1920x1080.
	 */
	void initSize(){
		dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if(width > height){
        	Global.screenWidth = width;
        	Global.screenHeight = height;
        }else{
        	Global.screenWidth = height;
        	Global.screenHeight = width;
        }
        // Diagonal inches are pixels over density*160; 1920x1200 at density 1.5 gives 2264/240,
        // about 9.4, so a pad. 1920x1080 at density 3 gives about 4.6. The density check avoids
        // dividing by zero.
        if(Global.screenHeight >= 720 && Global.screenWidth >= 1000 && dm.density > 0){ 
        	double x = Global.screenWidth * Global.screenWidth + Global.screenHeight * Global.screenHeight;
			double d = java.lang.Math.sqrt(x);
			d = d/(dm.density*160); 
			if(d > 7)
				Global.isPad = true;
        }
	}
	
	/**
	 * Creates the cache directory if needed and returns the file path inside it; the file itself
	 * may not exist.
	 */
	String getPath(String imgname) {
		String root = WeiqianUtil.getPath(this);
		File f = new File(root);
		if (!f.exists())
			f.mkdirs();
		return root + java.io.File.separator + imgname;
	}

	/**
	 * Returns null for an empty URL or an I/O failure, otherwise the target path even when the
	 * file was kept or not replaced.
	 */
	String downloadImage(String sPage, String imgFileName) throws Exception {
		if (null == sPage || sPage.equalsIgnoreCase("")) {
			return null;
		}
		String str = getPath(imgFileName);
		String tempStr = getPath("temp_file.png");
		String result = str;
		File file = new File(str);
		long length = 0;
		if (file.exists()) {
			length = file.length();
		}
		URL url;
		try {
			url = new URL(sPage);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			int net_length = conn.getContentLength();
			// Keeps the cached file only when it exists, the server length is nonzero and equal to
			// the local size, and the cached image decoded.
			if (file.exists() && net_length != 0 && net_length == length
					&& background != null) {
				// 当前图片空文件或者和从网络获取的图片大小不等则删除文件
			} else {
				// The old file is removed before the new bytes arrive.
				file.delete();
				InputStream openStream = conn.getInputStream();
				// Bytes go to a temp file first so a partial download never sits under the real
				// name.
				FileOutputStream fos = new FileOutputStream(tempStr);
				int byteread = 0;
				int total = 0;
				byte[] buffer = new byte[5000];

				try {
					while ((byteread = openStream.read(buffer)) > 0) {
						fos.write(buffer, 0, byteread);
						total += byteread;
					}
					fos.flush();
					File tempFile = new File(tempStr);
					// Renames only when the received count matches Content-Length; for example,
					// 12000 bytes arrive as reads of 5000, 5000 and 2000 and total 12000.
					if (total == net_length) {
						tempFile.renameTo(file);
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					result = null;
				} catch (IOException e) {
					e.printStackTrace();
					result = null;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Runs off the UI thread because it does network I/O. Ad settings are fetched even when the
	 * image download throws, since that exception is caught first.
	 */
	class ImageDownloadThread extends Thread {
		public void run() {
			try {
				path = downloadImage("http://www.media-player-updates.example/update/image/welcome_background.png", "welcome_background.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// the ad settings that the next start and the players read
			new RecommendLib(null).downloadAdSetting(WelcomeActivity.this);
		}
	}
	
	/**
	 * Holds the splash for at least one second before routing.
	 */
	class FinishThread extends Thread{
		int time = 0;		
		public void run() {
			boolean loaded = true;
			try {
				Thread.sleep(1000);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (isFinishing()) {	// left with back during the splash
				return;
			}
			// A false result means an unpack was started; routing then continues in unzipHandler.
			loaded = loadNativeLibrary();
			if(loaded){
				if (firstOpen) {
					startHelpActivity();
				} else {
					startMainActivity();
				}
			}
		}
	}

	/**
	 * Built in a field initializer on the main thread, so handleMessage runs there and may start
	 * activities.
	 */
	Handler unzipHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only message code 2 is handled; any other code is ignored.
			if (msg.what == 2) {
				// If loading still fails after unpacking, PluginNotifyActivity is shown and its
				// result is handled in onActivityResult.
				if (NativeLibrary.loadNativeLibrary() == false) {
					Intent mPluginNotifyIntent = new Intent(WelcomeActivity.this, PluginNotifyActivity.class);
					startActivityForResult(mPluginNotifyIntent, MainActivity.requestCode_getLib);
				} else {
					if (firstOpen) {	// 检测是否第一次进入
						startHelpActivity();	// 第一次进入，显示帮助界面
					} else {	// 非第一次进入，直接显示资源管理界面
						startMainActivity();
					}
				}
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from help always goes on to MainActivity; request codes other than these two
		// are ignored.
		if (MainActivity.requestCode_help == requestCode) {	// 初次进入帮助界面
			startMainActivity();
		} else if (MainActivity.requestCode_getLib == requestCode) {
			// After the plugin screen, a failed load closes the splash.
			if (NativeLibrary.loadNativeLibrary() == true) {
				startMainActivity();
			} else {
				finish();
			}
		}
	}

	/**
	 * Returns true when the library already loads. Otherwise it picks the first existing file
	 * under .mobo/library: the release apk name, then its libffmpeg_ prefixed name, then the zip
	 * name. The zip is chosen even if absent.
	 */
	private boolean loadNativeLibrary() {
		boolean isLoadOk = true;
		final String soLibraryName = NativeLibrary.getNativeFFmpegLibName();
		final String archPostfix = "-release.apk";
		final String soLibraryRealName = soLibraryName + archPostfix;
		final String soLibraryTmpName = "libffmpeg_" + soLibraryRealName;
		final String zipNmae = NativeLibrary.getNativeFFmpegLibFileName().replace(".so", ".zip");
		String sdcard = Environment.getExternalStorageDirectory().getPath();
        // Falls back to the relative path "sdcard" when external storage gives an empty path.
        if(  sdcard == null || "".equals(sdcard)) sdcard = "sdcard";
		final File downLoadFile = new File(sdcard + File.separator + ".mobo" + File.separator + "library" + File.separator + soLibraryRealName);
		final File downLoadFile2 = new File(sdcard + File.separator + ".mobo" + File.separator + "library" + File.separator + soLibraryTmpName);
		final File downLoadFile3 = new File(sdcard + File.separator + ".mobo" + File.separator + "library" + File.separator + zipNmae);

		// MainActivity.libName is set before any unpack starts.
		MainActivity.libName = NativeLibrary.getNativeFFmpegLibName();	// 记录解压lib库名称
		if (!NativeLibrary.loadNativeLibrary()) {
			isLoadOk = false;

			if (downLoadFile.exists()) {
				new PluginManager.DownloadThread(this, downLoadFile, PluginManager.FLAG_UPZIP_APK, unzipHandler);				
			} else if (downLoadFile2.exists()) {
				new PluginManager.DownloadThread(this, downLoadFile2, PluginManager.FLAG_UPZIP_APK, unzipHandler);				
			} else {
				new PluginManager.DownloadThread(this, downLoadFile3, PluginManager.FLAG_UPZIP_APK, unzipHandler);
			}
		}
		
		return isLoadOk;
	}
	
	/**
	 * Finishing the splash keeps back on MainActivity from returning to it.
	 */
	private void startMainActivity() {
		Intent transferIntent = new Intent(WelcomeActivity.this,MainActivity.class);
		startActivity(transferIntent);
		finish();
	}
	
	private void startHelpActivity() {
		// 设置下次不启动帮助界面
		edit.putBoolean("first_open", false);
		edit.commit();

		Intent mUserHelpIntent = new Intent(WelcomeActivity.this, UserHelpActivity.class);
		startActivityForResult(mUserHelpIntent, MainActivity.requestCode_help);
	}
	
	/**
	 * True only when the wifi NetworkInfo reports CONNECTED; a null info or state gives false.
	 */
	public boolean checkWifi(){
    	ConnectivityManager cwjManager = (ConnectivityManager)getSystemService(WelcomeActivity.this.CONNECTIVITY_SERVICE);
    	NetworkInfo info = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if(info != null){
    		NetworkInfo.State mWifi = info.getState();
        	if(mWifi != null)
        		return mWifi.equals(NetworkInfo.State.CONNECTED);
    	}
    	return false;
    }
    /**
     * Same test as checkWifi, for the mobile network type.
     */
    public boolean checkMobile(){
    	ConnectivityManager cwjManager = (ConnectivityManager)getSystemService(WelcomeActivity.this.CONNECTIVITY_SERVICE);
    	NetworkInfo info = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	if(info != null){
    		NetworkInfo.State mWifi = info.getState();
        	if(mWifi != null)
        		return mWifi.equals(NetworkInfo.State.CONNECTED);
    	}
    	return false;
    }
}
