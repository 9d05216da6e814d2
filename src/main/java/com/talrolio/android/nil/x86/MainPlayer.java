/*
 * Full-screen activity that plays the file named by the "fileName" intent extra through a native
 * library. onCreate loads the library, starts native playback, holds a dim wake lock, schedules a
 * one-second timer that updates an FPS label on the UI thread, sizes the surface once the native
 * video size is known and then creates an AudioThread. Pausing, stopping or pressing HOME sets the
 * static needExit flag, finishes the activity and kills the whole process.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MainPlayer extends Activity {
	public static String libraryName = "player";
	private PowerManager.WakeLock wakeLock;
	public static String SHAREDP_REGISTER_NAME = "SharepRegister2";
	public static String SHAREDP_REGISTER_KEYNAME = "REDISTER_KEY";
	public static boolean needExit = false;
	private AudioThread mAudioThread;
	private TextView tvFps;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The library must be loaded before nativePlay and the other native methods are called.
		System.loadLibrary(libraryName);
		final String fileName = getIntent().getStringExtra("fileName");
		setContentView(R.layout.main);
		tvFps = (TextView) findViewById(R.id.Text01);
		mSurfaceView = (NativeSurfaceView) findViewById(R.id.swPlay);

		nativePlay(fileName);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A dim wake lock keeps the screen on while the video plays.
		wakeLock = pm
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MainPlayer");
		wakeLock.acquire();

		Timer myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}
		}, 0, 1000);

		// Poll for up to 80 * 50 ms until the native side reports the video size
		for (int i = 80; i > 0; i--) {
			// This runs inside onCreate on the main thread. If neither size becomes positive, the
			// surface keeps its size from the layout file.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			int height = NativeSurfaceView.getVideoHeight();
			int width = NativeSurfaceView.getVideoWidth();
			if (height > 0 && width > 0) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						width, height, Gravity.CENTER);
				mSurfaceView.setLayoutParams(lp);

				break;
			}
		}

		mAudioThread = new AudioThread(this);

	}

	private void TimerMethod() {
		// This method is called directly by the timer
		// and runs in the same thread as the timer.

		// We call the method that will work with the UI
		// through the runOnUiThread method.
		this.runOnUiThread(Timer_Tick);
	}

	private Runnable Timer_Tick = new Runnable() {
		public void run() {

			// This method runs in the same thread as the UI.
			int iFps = nativeGetFPS();
			// The native value is in hundredths of a frame per second: 2997 is shown as
			// "FPS:29.97". Zero or negative values leave the label unchanged.
			if (iFps > 0)
				tvFps.setText(String.format("FPS:%d.%d", iFps / 100,
						iFps % 100));
		}
	};

	protected void onPause() {
		super.onPause();

		onStop();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = true;
		// The flag is set for every key, even keys that are not handled here.
		needExit = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			onStop();
		} else
			bHandled = false;

		return bHandled;
	}

	protected void onStop() {
		super.onStop();
		// needExit is set before the process is killed, because nothing in this process runs after
		// killProcess.
		needExit = true;
		finish();
		Process.killProcess(Process.myPid());
	}

	static native int nativeGetFPS();

	public static native void nativePlay(String file);

	NativeSurfaceView mSurfaceView;

}
