/*
 * A SurfaceView that plays one video ad at half the screen size and reports its show and click
 * events. playCurrentADweiqian records the ad and its URL and makes the view visible. When the
 * surface is created, a worker thread builds or resets the MediaPlayer and prepares it
 * synchronously, and onPrepared starts playback, sends the "show" statistic and turns clicks back
 * on. playFlag links these steps: close clears it and releases the player on a background thread,
 * so a later preparation does not start playback.
 */
package com.talrolio.android.nil.x86.weiqian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class WeiqianVideoView extends SurfaceView implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
	
	MediaPlayer mMediaPlayer = null;
	int videoWidth = 0;
	int videoHeight = 0;
	private Context context = null;
	String currentUrl = null;
	String nextUrl = null;
	boolean playFlag = false;
	DisplayMetrics dm = null;
	ADweiqian currentADweiqian = null;
	/**
	 * Passed unchanged to AdStatisticsLib with both the "show" and "click" requests.
	 */
	int ad_type = 0;
	RecordLib mRecordLib = null;
	
	MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			videoWidth = width;
			videoHeight = height;
			
			if(getHolder() != null){
				dm = new DisplayMetrics();
				((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);  
				int  tempWidth = dm.widthPixels;
				int tempHeight = dm.heightPixels;
				int showWidth = 0,showHeight = 0;
				
				// Fits the video into half the screen while keeping its aspect ratio: on a
				// 1080x1920 screen, a 640x1280 video becomes 480x960, and a 1920x1200 video first
				// becomes 1536x960, then is clamped to 540x337.
				if(videoHeight > tempHeight / 2){
					showHeight = tempHeight / 2;
					showWidth = videoWidth * showHeight / videoHeight;
				}
				if(showWidth > tempWidth / 2){
					showWidth = tempWidth / 2;
					showHeight = videoHeight * showWidth / videoWidth;
				}
				
				getHolder().setFixedSize(showWidth, showHeight);
			}
			
		}

	};
	
	MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

		// Returning true marks the error as handled, so the completion listener is not called; the
		// view is hidden instead.
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mMediaPlayer = null;
			WeiqianVideoView.this.setVisibility(View.GONE);
			return true;
		}
	};

	MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {
			WeiqianVideoView.this.setVisibility(View.GONE);
		}
	};
	
	OnClickListener mOnClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Only acts once an ad has been set; sends the click statistic, records code 2 where
			// onPrepared records 1, then opens clickUrl and hides the view.
			if(currentADweiqian != null){
				try{
					new AdStatisticsLib(currentADweiqian).sendRequest("click", ad_type, currentADweiqian);
					if(mRecordLib != null){
						mRecordLib.insertData(1, 2);
					}
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(currentADweiqian.clickUrl));
					context.startActivity(it);
					WeiqianVideoView.this.setVisibility(View.GONE);
				}catch(Exception e){e.printStackTrace();}
			}
		}
		
	};
	
	/**
	 * The context is cast to Activity elsewhere, so this view must be created from an Activity.
	 */
	public WeiqianVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}
	
	public void setLib(RecordLib lib){
		mRecordLib = lib;
	}
	
	private void initView() {

		videoWidth = 0;
		videoHeight = 0;
		
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setOnClickListener(mOnClickListener);
	}
	
	public void playCurrentADweiqian(ADweiqian adWeiqian){
		playFlag =true;
		currentADweiqian = adWeiqian;
		playVideoOf(currentADweiqian.url);
	}
	
	public void setType(int type){
		ad_type = type;
	}

	private void playVideoOf(String path) {
		// currentUrl must be set before the view becomes visible, because surfaceCreated reads it
		// to start the player.
		this.setVisibility(View.GONE);
		currentUrl = path;
		this.setVisibility(View.VISIBLE);
		// Clicks stay off until onPrepared restores the listener, so no click is counted before
		// the ad is shown.
		this.setOnClickListener(null);
	}

	public void close() {

		// Clearing playFlag makes initMediaPlayer return early and onPrepared skip starting
		// playback.
		playFlag = false;
		new Thread() {

			@Override
			public void run() {
				try {
					if (mMediaPlayer != null) {
						if (mMediaPlayer.isPlaying())
							mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					mMediaPlayer = null;
				}
			}

		}.start();
	}

	/**
	 * Ignores the parent's measure specs and always takes half the screen width and height.
	 */
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		setMeasuredDimension(width / 2, height / 2);

	}

	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}

	public void surfaceCreated(SurfaceHolder arg0) {

		// Runs on a worker thread because initMediaPlayer calls the blocking prepare().
		new Thread() {

			public void run() {

				initMediaPlayer(currentUrl);
			}

		}.start();

	}

	public void surfaceDestroyed(SurfaceHolder arg0) {

	}

	public void onPrepared(MediaPlayer mp) {

		if (playFlag) { // 确保广告播放时没有被用户切换，不再显示
			if (mp != null) {
				videoHeight = mp.getVideoHeight();
				videoWidth = mp.getVideoWidth();
				new AdStatisticsLib(currentADweiqian).sendRequest("show", ad_type, currentADweiqian);
				this.setOnClickListener(mOnClickListener);
				mp.start();
				if(mRecordLib != null){
					mRecordLib.insertData(1, 1);
				}
			}
		}

	}

	private void initMediaPlayer(String path) {
		// Does nothing after close, or before any ad has been set.
		if(!playFlag){
			return;
		}
		try {
			// An existing player is reset and reused rather than replaced.
			if (mMediaPlayer == null)
				mMediaPlayer = new MediaPlayer();
			else {
				mMediaPlayer.reset();
			}

			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDisplay(getHolder());
			mMediaPlayer.setOnErrorListener(mOnErrorListener);
			mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
			mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			((Activity)context).runOnUiThread(new Runnable(){

				@Override
				public void run() {
					WeiqianVideoView.this.setVisibility(View.GONE);
				}
				
			});
			try {
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception ee) {
				ee.printStackTrace();
			}

		}
	}

}
