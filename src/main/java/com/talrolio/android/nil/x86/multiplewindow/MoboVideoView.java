/*
 * Plays one video file in a SurfaceView with MediaPlayer and reports start, progress, size and
 * finish to a listener, with each callback carrying indexFlag, which is read from the view's tag.
 * setVideoPath stores the path, and surface creation builds and asynchronously prepares the
 * player. When preparation completes, onPrepared records duration and video size, sizes the view
 * through initSize, and starts playback and a one-second timer. The timer posts to mHandler, which
 * reports percent progress. hasCompleted keeps onFinished from firing twice for one playback, and
 * stop releases the player, so the next startPlay rebuilds it.
 */
package com.talrolio.android.nil.x86.multiplewindow;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.talrolio.android.nil.x86.R;

import java.util.Timer;
import java.util.TimerTask;

public class MoboVideoView extends SurfaceView{

	/**
	 * Zero means not yet known; onPrepared and onVideoSizeChanged only fill viewWidth and
	 * viewHeight while they are still zero.
	 */
	int videoWidth;
	int videoHeight;
	int viewWidth;
	int viewHeight;
	int maxWidth;
	int maxHeight;
	/**
	 * Position in milliseconds, saved by pause and stop and restored by the seekTo in startPlay;
	 * the int constructor presets it so playback resumes there.
	 */
	int currentPosition = 0;
	
	
	SurfaceHolder mSurfaceHolder = null;
	String moviePath = null;
	MediaPlayer mMediaPlayer = null;
	OnVideoPlayedStateChangedListener mOnVideoPlayedStateChangedListener = null;
	/**
	 * Identifies this view in every listener callback; it is parsed from the tag in setVideoPath.
	 */
	int indexFlag = 0;
	
	Context mContext = null;
////////////playing rate
	int duration = 0;
	Timer mTimer = null;
	TimerTask task = null;
	/**
	 * Set by stop, completion and error, and cleared by startPlay, so at most one finish
	 * notification follows each start.
	 */
	boolean hasCompleted = false;
	
	/**
	 * The timer thread only posts here, so listener progress calls run on the thread that created
	 * this handler; e.g. position 30000 of duration 120000 gives rate 25.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			try{
					if(mOnVideoPlayedStateChangedListener != null){
						currentPosition = mMediaPlayer.getCurrentPosition();
						int rate = mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration();
						mOnVideoPlayedStateChangedListener.onProgressChanged(indexFlag,rate);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
		};
	};
	
	SurfaceHolder.Callback callBack = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {
		}
		@Override
		public void surfaceCreated(SurfaceHolder arg0) {
			// The player is built here because setDisplay needs a live surface.
			reInitedMediaPlayer();
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int arg1, int arg2,int arg3) {
		}
	};

	
	public MoboVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(callBack);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Pre-measures at the 320x180 default until the video size is known.
		measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(180, MeasureSpec.EXACTLY));
	}
	
	public MoboVideoView(Context context) {
		this(context,null);
	}
	public MoboVideoView(Context context,int position){
		this(context,null);
		currentPosition = position;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// A zero-sized spec falls back to the same 320x180 default.
		if(width == 0 || height == 0){
			setMeasuredDimension(320, 180);
		}else{
			setMeasuredDimension(width, height);
		}
	}
	public boolean isPlaying(){
		if(mMediaPlayer != null){
			try{
			return mMediaPlayer.isPlaying();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * With no player, this only rebuilds it; onPrepared then calls startPlay again with a player
	 * present.
	 */
	public void startPlay(){
		hasCompleted = false;
		if(mMediaPlayer != null){
			startTimer();
			try{
				mMediaPlayer.start();
				// Seeking after start resumes at the position saved by pause, stop or the
				// constructor.
				mMediaPlayer.seekTo(currentPosition);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			reInitedMediaPlayer();
		}
	}
	
	public void pause(){
		if(mMediaPlayer != null){
			try{
				currentPosition = mMediaPlayer.getCurrentPosition();
				mMediaPlayer.pause();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public void stop(){
		hasCompleted = true;
		if(mMediaPlayer != null){
			cancelTimer();
			try{
				currentPosition = mMediaPlayer.getCurrentPosition();
				// The display is detached before stop and release, and the player is nulled so
				// later calls take the rebuild path.
				mMediaPlayer.setDisplay(null);
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}

	public void seekTo(int percent){
		if(mMediaPlayer != null){
			try{
				// Percent maps onto duration, e.g. 40 percent of 200000 ms seeks to 80000 ms.
				int current = mMediaPlayer.getDuration() * percent / 100;
				mMediaPlayer.seekTo(current);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public void setVideoPath(String path){
		setVisibility(View.GONE);
		moviePath = path;
		setVisibility(View.VISIBLE);
		Object tag = getTag();
		if(tag != null){
			// The tag's text must be an integer, or parseInt throws out of this method.
			indexFlag = Integer.parseInt(tag.toString());
		}
	}
	public void setOnVideoPlayedStateChangedListener(OnVideoPlayedStateChangedListener listener){
		mOnVideoPlayedStateChangedListener = listener;
	}
	public MediaPlayer getMediaPlayer(){
		return mMediaPlayer;
	}
	public int getCurrent(){
		return currentPosition;
	}
	
	/**
	 * Any old player is reset and released first. On failure the listener still gets onStart
	 * followed by onFinished, so it sees a matched pair.
	 */
	private void reInitedMediaPlayer(){
		try{
			if(mMediaPlayer != null){
				try{
					mMediaPlayer.reset();
					mMediaPlayer.release();
				}catch(Exception e){
				}
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDataSource(moviePath);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
			mMediaPlayer.setOnErrorListener(mOnErrorListener);
			mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
			mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
		}catch(Exception e){
			try{
				mMediaPlayer.release();
			}catch(Exception ee){
				ee.printStackTrace();
			}
			mMediaPlayer = null;
			e.printStackTrace();
			Toast.makeText(mContext, String.format(mContext.getString(R.string.multiple_play_failed),moviePath), Toast.LENGTH_SHORT).show();;
			if(mOnVideoPlayedStateChangedListener != null){
				mOnVideoPlayedStateChangedListener.onStart();
				mOnVideoPlayedStateChangedListener.onFinished(indexFlag);
			}
		}
	}
	
	
	
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer arg0) {
			// Guards against stop having released the player before preparation finished.
			if(mMediaPlayer != null){
				duration = mMediaPlayer.getDuration();
				videoWidth = mMediaPlayer.getVideoWidth();
				videoHeight = mMediaPlayer.getVideoHeight();
				if(videoWidth > 0 && videoHeight > 0){
					if(viewWidth == 0 || viewHeight == 0){
						viewWidth = 320;
						// Keeps the aspect ratio at width 320, e.g. 1280x720 gives 320x180.
						viewHeight = viewWidth * videoHeight / videoWidth;
						initSize(viewWidth, viewHeight);
					}
				}
				startPlay();
				if(mOnVideoPlayedStateChangedListener != null){
					mOnVideoPlayedStateChangedListener.onStart();
				}
			}
		}
	};
	
	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false makes MediaPlayer also call the completion listener, which stays
			// silent because hasCompleted is already true.
			if(hasCompleted == false){
				Toast.makeText(mContext, String.format(mContext.getString(R.string.multiple_play_failed),moviePath), Toast.LENGTH_SHORT).show();
				if(mOnVideoPlayedStateChangedListener != null){
					mOnVideoPlayedStateChangedListener.onFinished(indexFlag);
				}
			}
			hasCompleted = true;
			return false;
		}
	};
	
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(hasCompleted == false){
				Toast.makeText(mContext, String.format(mContext.getString(R.string.multiple_play_finished),moviePath), Toast.LENGTH_SHORT).show();
				if(mOnVideoPlayedStateChangedListener != null){
					mOnVideoPlayedStateChangedListener.onFinished(indexFlag);
				}
			}
			hasCompleted = true;
		}
	};
	
	private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// The buffer always takes the video size, but the view size is taken only if still
			// unknown.
			if(mSurfaceHolder != null && width > 0 && height > 0){
				mSurfaceHolder.setFixedSize(width, height);
				if(videoWidth == 0 || videoHeight == 0){
					videoWidth = mp.getVideoWidth();
					videoHeight = mp.getVideoHeight();
				}
				if(viewWidth == 0 || viewHeight == 0){
					viewWidth = width;
					viewHeight = height;
					if(viewWidth != 0 && viewHeight != 0){
						initSize(viewWidth, viewHeight);
					}
				}
			}
		}
	};
	

	
	
	public void initSize(int originWidth,int originHeight){
		if(originWidth > 0 && originHeight > 0){
			// The context must be a MultipleWindowActivity or this cast throws; 6 pixels are kept
			// off the screen width.
			int screenWidth = ((MultipleWindowActivity)mContext).screenWidth -6;
			int screenHeight = ((MultipleWindowActivity)mContext).screenHeight;
			int width = 0;
			int height = 0;
			
			// only rescale when the width is outside [320, screenWidth]
			if(originWidth > screenWidth || originWidth < 320){
				if(originWidth > screenWidth){
					width = screenWidth;
				}else if(originWidth < 320){
					width = 320;
				}
				// Aspect ratio is kept, e.g. 1920x1080 with screenWidth 1074 gives 1074x604.
				height = width * originHeight / originWidth;
			}
			
			// Caps height at the screen and rescales width, e.g. height 604 on a 540-pixel screen
			// gives 540 and width 960.
			if(height > screenHeight){
				height = screenHeight;
				width = height * originWidth / originHeight;
			}
			// A width already inside the range leaves both values zero, so the original size is
			// used.
			if(width == 0 || height == 0){
				width = originWidth;
				height = originHeight;
			}
			viewWidth = width;
			viewHeight = height;
			if(mOnVideoPlayedStateChangedListener != null){
				mOnVideoPlayedStateChangedListener.onSizeChanged(indexFlag, width, height);
			}
			measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	
	public void increase(){
		// Grows by 10 percent with truncation, e.g. 320x180 becomes 352x198, then initSize clamps
		// it to the screen.
		viewWidth = (int)(viewWidth * 1.1 );
		viewHeight = (int)(viewHeight * 1.1);
		initSize(viewWidth,viewHeight);
	}
	public void decrease(){
		// Shrinks by the same factor, e.g. 352 becomes 320, though truncation can drift after
		// repeated steps.
		viewWidth = (int)(viewWidth / 1.1);
		viewHeight = (int)(viewHeight / 1.1 );
		initSize(viewWidth,viewHeight);
	}
	
	
	private void startTimer(){
		// Only one timer runs at a time; the first tick comes after one second, then one each
		// second.
		if(mTimer == null){
			mTimer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(0);
				}
			};
			mTimer.schedule(task, 1000,1000);
		}
	}
	/**
	 * Cancels both the timer and its task and nulls them so startTimer can create new ones.
	 */
	private void cancelTimer(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		if(task != null){
			task.cancel();
			task = null;
		}
		
	}
}
