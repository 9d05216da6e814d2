/*
 * Full-screen media player Activity that plays one path with the platform MediaPlayer, drawing
 * into a SurfaceView. onCreate reads the path and start time from the Intent and restores per-file
 * volume, brightness, aspect and subtitle settings from Setting. It then builds the controls and
 * adds the SurfaceView; surfaceCreated creates and prepares a new MediaPlayer, and onPrepared
 * starts it and seeks. A one-second Timer posts Timer_Tick to the UI thread to refresh times, seek
 * bar, subtitles and battery and to count down panel auto-hiding. On the home key playback can
 * move into a floating WindowManager window, and an optional native decoder can play another audio
 * track while the MediaPlayer is muted.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.ad.AdCreateLib;
import com.talrolio.android.nil.x86.ad.AdCreateLibBase;
import com.talrolio.android.nil.x86.ad.TableScreenAdData;
import com.talrolio.android.nil.x86.lib.DownloadData;
import com.talrolio.android.nil.x86.lib.DownloadService;
import com.talrolio.android.nil.x86.lib.LogData;
import com.talrolio.android.nil.x86.library.MediaLibrary;
import com.talrolio.android.nil.x86.library.NativeLibrary;
import com.talrolio.android.nil.x86.subtitle.OpenSubtitleData;
import com.talrolio.android.nil.x86.subtitle.OpenSubtitleListener;
import com.talrolio.android.nil.x86.subtitle.OpensubtitleLib;
import com.talrolio.android.nil.x86.subtitle.SubtitleDownloadThread;
import com.talrolio.android.nil.x86.weiqian.RecordLib;
import com.talrolio.android.nil.x86.weiqian.WeiqianImageView;
import com.talrolio.android.nil.x86.weiqian.WeiqianUtil;
import com.talrolio.android.nil.x86.weiqian.WeiqianVideoViewLib;
import com.talrolio.android.recommend.lib.DataSaveLib;
import com.talrolio.android.recommend.lib.MoboShareTo;
import com.talrolio.android.recommend.lib.RecommendAdData;
import com.talrolio.android.view.AudioTrackDialogLib;
import com.talrolio.android.view.PlayerScaleViewLib;
import com.google.ads.AdView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SystemPlayer extends Activity implements
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
		MediaPlayer.OnVideoSizeChangedListener {
	/**
	 * Cached real screen size used by onScroll to split the screen into gesture zones;
	 * onConfigurationChanged zeroes them so the next scroll fetches the rotated size.
	 */
	int w, h;
	/**
	 * Video frame size reported by onVideoSizeChanged; both stay 0 until the player reports a
	 * size, and changeScale, setSurfaceVideoSize and the mini-window sizing all check for that.
	 */
	private int videoWidth, videoHeight;
	private static int mSensorRotation = 0;
	/**
	 * Millisecond position that onPrepared seeks to; it starts as the EXT_START_TIME extra and is
	 * overwritten with the current position each time the player is released so the next player
	 * can resume there.
	 */
	private long mStartTime = 0;
	/**
	 * Display name (text after the last '/') set by startPlayer before the Activity exists, which
	 * is why it is static; used as the title, download name and log name.
	 */
	private static String filename = "";
	/**
	 * Path or URL handed to MediaPlayer.setDataSource in surfaceCreated and to nativeOpen for soft
	 * audio decoding.
	 */
	private String mCurrentPath;
	private TextView tvCurrTime, tvInfo, tvFps, tvDtime, tvMidCurrentTime;
	SeekBar playerSeekBar;
	ImageButton btnInfo, btnPlay, btnSeek, btnSeekBack, btnFullScreen,
			btnClose, btnOption;
	private TextView tvSubtitle;
	private FrameLayout flMain, flSeekPanel;
	private LinearLayout llMid;
	TextView tvMessage;
	TextView tvFileName;
	private Subtitle mSubtitle;
	private TextView tvSeekingTime;
	AudioManager audioManager;
	private RelativeLayout flVoice;
	private FrameLayout flLight;
	private ImageView iviewHeavy, iviewLight;
	/**
	 * currenVolume is in music-stream steps (0 up to the stream maximum held in volume) and
	 * currentLight is window brightness from 0.01 to 1; both are saved per file when the player
	 * closes.
	 */
	float currenVolume, currentLight;
	private RelativeLayout flLockPanel;
	private TextView tvLight;
	LinearLayout mPlayContollerPanel, mTopMessagePanel;
	/**
	 * Non-null only while the floating window is being built or shown; stopSmallVideo and the
	 * close button reset it to null.
	 */
	public static WindowManager mWindowManager = null;
	Toast toast = null;
	int lastVideoWidth = 0;
	int lastVideoHeight = 0;
	LinearLayout llSlideBarLeft;
	TextView tv_path, tv_info, tv_play_next;
	private BatteryInfo mBatteryInfo;
	int mSdkVersion = 0;
	private float X, Y, Z;
	/**
	 * Orientation band 1 to 4 from initInterval; lastInterval holds the previous band so the
	 * listener re-requests orientation only when the band changes, and -1 means no reading yet.
	 */
	int interval = -1;
	int lastInterval = -1;
	public String strPath = null;
	ImageView batteryBg, batteryValue, batteryCharging;
	/**
	 * The current MediaPlayer; surfaceCreated replaces it with a new instance each time a surface
	 * appears, so code must read the field each time rather than keep a reference.
	 */
	public static MediaPlayer mSysMp;
	public static MediaPlayer mMediaPlayer = null;
	FrameLayout videoLayout = null;
	private ImageView musicLogo = null;
	boolean isPlayerSeekBarTracking = false;
	/**
	 * Scaled music background for the floating window, built once per process in
	 * initSmallViewLayout and reused by later instances because the field is static.
	 */
	public static Bitmap musicBitmap = null;
	private Button btnSeekingCancel, btnSeekingOk;
	/**
	 * One of the three PLAY_STATE constants; switchPlayState only moves between PLAY and PAUSE,
	 * and STOP is only the value before onCreate sets PLAY.
	 */
	int playerState = PLAY_STATE_STOP;
	private static final int PLAY_STATE_PAUSE = 0;
	private static final int PLAY_STATE_PLAY = 1;
	private static final int PLAY_STATE_STOP = 2;
	SurfaceView mSysSufView = null;
	SurfaceHolder surfaceHolder;
	WindowManager.LayoutParams lp;
	GestureDetector mGestureDetector;
	static Context mContext = null;
	/**
	 * Static counter so the decode-failure toast in onError shows only for the first error in the
	 * process.
	 */
	static int flag = 0;
	boolean mShownPlayContollerPanel = true;
	/**
	 * Index into the scale options 0 to 5, matching the popup order; changeScale adds one and
	 * wraps after CUSTOM back to NORMAL, so callers that want to apply a given mode set it one
	 * lower first.
	 */
	int displayMode = PLAY_DISPLAY_MODE_FULL_SCREEN;
	final private static int PLAY_DISPLAY_MODE_NORMAL = 0;
	final private static int PLAY_DISPLAY_MODE_FULL_SCREEN = 1;
	final private static int PLAY_DISPLAY_MODE_FILL = 2;
	final private static int PLAY_DISPLAY_MODE_NINE = 3;
	final private static int PLAY_DISPLAY_MODE_Four = 4;
	final private static int PLAY_DISPLAY_MODE_CUSTOM = 5;
	/**
	 * Custom aspect ratio entered in showScaleDialog; 0 means no ratio has been set, in which case
	 * the CUSTOM branch of changeScale computes no size.
	 */
	int displayCustomScaleWidth = 0, displayCustomScaleHeight = 0;
	LinearLayout playerLayout = null;
	Timer mTimer;
	private static final int PANEL_ANM_TIME = 500;
	private static final int ANM_HIDE_TIME = 8;
	boolean isBackKeyPressed = false;
	/**
	 * Each click builds a new popup of scale choices and passes the current displayMode so the
	 * popup can mark it; the reference is kept so switchPlayContollerPanel can dismiss it.
	 */
	View.OnClickListener mFullScreenOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mPlayerScaleViewLib = new PlayerScaleViewLib(SystemPlayer.this, R.array.player_scale);
			mPlayerScaleViewLib.showDialog(v, displayMode, mOnPopwindowSelectedListener);
		}
	};
	PlayerScaleViewLib mPlayerScaleViewLib = null;
	/**
	 * Callback for a choice in the scale popup; i is the chosen mode index.
	 */
	PlayerScaleViewLib.OnPopwindowSelectedListener mOnPopwindowSelectedListener = new PlayerScaleViewLib.OnPopwindowSelectedListener() {
        
        @Override
        public void selectItem(int i, PopupWindow pop) {
            if (pop != null) {
                pop.dismiss();
            }
            displayMode = i;
            // Choosing CUSTOM pauses playback before the ratio dialog, and every button or cancel
            // path of that dialog resumes it.
            if (i == PLAY_DISPLAY_MODE_CUSTOM) {
                try {
                    if (playerState == PLAY_STATE_PLAY) {
                        mSysMp.pause();
                        playerState = PLAY_STATE_PAUSE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showScaleDialog();
                
            } else {
                // The decrement offsets changeScale's increment: picking FILL (2) sets 1 here, and
                // changeScale moves it back to 2.
                displayMode --;
                changeScale();
            }
        }
        
        @Override
        public void onScrolling() {
            // Scrolling the popup restarts the auto-hide count so Timer_Tick does not hide the
            // controls while the list is in use.
            bottomBarTime = 0;
        }
    };
	/**
	 * Pixel width limits for pinch zoom in resizeVideoView.
	 */
	int minVideoWidth = 240, maxVideoWidth = 2160;
	/**
	 * Ticks left before the seek preview panel hides; procPanelHide counts it down once per
	 * second.
	 */
	private int seekingPanelTime;
	/**
	 * seekIngTime is the pending offset in seconds shown in the seek panel; seekStartTime is the
	 * playback position captured at touch-down by onDown.
	 */
	private int seekIngTime = 0;
	private int seekStartTime = 0;
	ImageView unLockScreen = null;
	private static final int MSG_ID_HIDE_CONTROLLPANEL_AUTO = 0;
	/**
	 * Lock-screen display choice read in onCreate: "display_nothing" hides both bars,
	 * "display_progress" shows bars without titles, any other value shows bars and titles.
	 */
	String screenLockSetting = "";
	FrameLayout.LayoutParams batteryParams = null;
	TextView batterInfo = null;
	LinearLayout batteryInfoLayout = null;
	String fileName = "";
	LinearLayout llSlide = null;
	FrameLayout llSlideBarRight = null;
	/**
	 * Media library entry for this path; null when the path is not in MediaLibrary.mediaHashMap,
	 * and every use checks for that before touching subtitles or audio tracks.
	 */
	MediaLibrary.MediaItem currentItem = null;
	boolean fromPlaylist = false;
	OrientationEventListener mOrientationEventListener = null;
	int angulation = 0;
	/**
	 * Whether the device's natural orientation is portrait; setIsVerticleDefault sets it false for
	 * SDK 11 to 13, and every angle-to-orientation mapping flips on it.
	 */
	boolean isVerticleDefault = true;
	boolean hasChecked = false;
	Display mDisplay = null;
	/**
	 * Layout of the floating window; initSmallViewLayout puts it at x 0, y 50, and
	 * onVideoSizeChanged uses exactly that pair to detect the first placement.
	 */
	WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	public RelativeLayout smallVideoView = null;
	FrameLayout smallVideoViewLayout = null;
	ImageView small_video_window_contraller = null;
	ImageView smallVideoMusic = null;
	ImageView smallPlay = null;
	SeekBar smallSeek = null;
	LinearLayout bottomBar = null;
	/**
	 * When true, a home-key onStop may move playback into the floating window; every deliberate
	 * exit path clears it first so onStop instead reports the result and finishes.
	 */
	boolean needMiniVideoWindow = true;
	/**
	 * True while the floating window is attached; error, completion, call and screen handlers
	 * switch to the small-window variants while it is set.
	 */
	boolean showingVideoWindow = false;
	/**
	 * Set when sharing is launched so the onStop that follows does not open the floating window;
	 * cleared by that onStop or by onActivityResult.
	 */
	public boolean needResumeToStart = false;
	ImageView smallLogo = null;
	/**
	 * Set when the player cannot be prepared or reports an error; onStop then adds
	 * hard_decode_failed and the file name to its broadcast.
	 */
	boolean decodeError = false;
	PhoneScreenReceiver mPhoneScreenReceiver = null;
	TelephonyManager mTelephonyManager = null;
	PhoneCommingListener mPhoneCommingListener = null;
	IntentFilter filter = null;
	LinearLayout downloadLayout = null;
	ImageView downloadImage = null;
	ImageView screenShot = null;
	boolean isStreaming = false;
	/**
	 * Subtitle offset in milliseconds added to the playback time on each lookup; the calibration
	 * buttons change it by 500 and onDestroy saves it per file.
	 */
	long subtitleLoadDely = 0;
	TextView subtitleCalibration = null;
	LinearLayout subtitleCalibratLayout = null;
	ProgressBar searchProgress = null;
	/**
	 * Mark a temporary leave for the subtitle file picker or an incoming call: onStop then
	 * releases the player but keeps the Activity, and onRestart re-adds the surface.
	 */
	boolean isGotSubtitle = false;
	boolean isRingCame = false;
	/**
	 * Number of entries at the start of currentItem.subtitleList that are not loadable subtitle
	 * files; the subtitle chooser offsets its indexes by this count.
	 */
	int innerSubtitleCount = 0;
	LogData mLogData = null;

	WeiqianImageView mWeiqianImageView = null;
	RecommendAdData mRecommendAdData = null;
	TableScreenAdData pauseStopAdData = null;
	LinearLayout weiqianVideoLayout = null;
	WeiqianVideoViewLib mWeiqianVideoViewLib = null;
	RecordLib mRecordLib = null;
	/**
	 * Rotates through 1, 2, 3 on each launch and is saved in onDestroy; a stored 3 becomes 4 and
	 * wraps to 1.
	 */
	public int lastType = 0;

	/**
	 * Toggles the battery percentage text; a view that is INVISIBLE is left as it is because only
	 * VISIBLE and GONE are handled.
	 */
	View.OnClickListener batteryInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (batterInfo.getVisibility() == View.VISIBLE) {
				batterInfo.setVisibility(View.GONE);
			} else if (batterInfo.getVisibility() == View.GONE) {
				batterInfo.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Runs instead of recreation when the configuration changes; only acts once playback has
	 * begun.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (playerState != PLAY_STATE_STOP) {
			// Zeroing the cached size makes the next onScroll read the rotated screen size.
			w = 0;
			h = 0;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				btnSeek.setVisibility(View.VISIBLE);
				btnSeekBack.setVisibility(View.VISIBLE);
				// Decrementing and calling changeScale reapplies the same mode for the new screen
				// size; a NORMAL mode (0) goes to -1, is reset to 0, and comes out of changeScale
				// as FULL_SCREEN.
				displayMode--;
				if (displayMode == -1) {
					displayMode = PLAY_DISPLAY_MODE_NORMAL;
				}
				changeScale();
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				btnSeek.setVisibility(View.GONE);
				btnSeekBack.setVisibility(View.GONE);
				displayMode--;
				if (displayMode == -1) {
					displayMode = PLAY_DISPLAY_MODE_NORMAL;
				}
				changeScale();
			}
		}
	}

	/**
	 * Reuses one Toast so a new message replaces the previous one; the view is rebuilt each call
	 * with a shadowed TextView.
	 */
	private void showToast(String content) {
		if (toast == null) {
			toast = new Toast(this);
		}
		toast.setDuration(Toast.LENGTH_SHORT);
		LinearLayout layout = new LinearLayout(this);
		TextView textView = new TextView(this);
		textView.setText(content);
		textView.setShadowLayer(1, 1, 1, Color.BLACK);
		layout.addView(textView);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Calls setSystemUiVisibility through reflection so the call is looked up at run time, and
	 * only on SDK 11 to 13 or devices without a hardware menu key; all failures are ignored.
	 */
	void controlSystemBar(int visiblity) {
		try {
			View parentView = getWindow().getDecorView();
			if ((mSdkVersion >= 11 && mSdkVersion < 14)
					|| (!hasPermanentMenuKey())) {
				Method mSetShowView = parentView.getClass().getMethod(
						"setSystemUiVisibility", int.class);
				mSetShowView.invoke(parentView, visiblity);
				// After hiding navigation, the last zoom size is applied again so the surface
				// keeps the size set by resizeVideoView or setSurfaceVideoSize.
				if (visiblity == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
					if (lastVideoWidth != 0 && lastVideoHeight != 0) {
						FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(lastVideoWidth,
								lastVideoHeight, Gravity.CENTER);
						mSysSufView.setLayoutParams(lp1);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads ViewConfiguration.hasPermanentMenuKey through reflection.
	 */
	boolean hasPermanentMenuKey() {
		ViewConfiguration configuration = ViewConfiguration.get(this);
		try {
			Method mHasPermanentMenuKey = configuration.getClass().getMethod(
					"hasPermanentMenuKey");
			Object result = mHasPermanentMenuKey.invoke(configuration);
			if ((result != null) && (result instanceof Boolean)) {
				return Boolean.parseBoolean(result.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When the method is missing or returns something else, true is assumed, which makes
		// controlSystemBar act only on SDK 11 to 13.
		return true;
	}

	/**
	 * Parses the legacy SDK string; a value that cannot be parsed gives 0, which leaves the
	 * portrait-natural default and disables the system bar calls.
	 */
	void setIsVerticleDefault() {
		try {
			mSdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			mSdkVersion = 0;
		}
		if ((mSdkVersion > 10) && (mSdkVersion < 14)) {
			isVerticleDefault = false;
		}
	}

	/**
	 * Locks the screen to the orientation the device is held in; bands are 45 to 135, over 135 to
	 * under 225, 225 to 315, and everything else including the unknown reading -1 counts as
	 * upright.
	 */
	void setOrientation() {
		if ((angulation >= 45) && (angulation <= 315)) {
			if ((angulation >= 45) && (angulation <= 135)) {
				if (isVerticleDefault) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else if ((angulation > 135) && (angulation < 225)) {
				if (isVerticleDefault) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			} else if ((angulation >= 225) && (angulation <= 315)) {
				if (isVerticleDefault) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
			}
		} else {
			if (isVerticleDefault) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	/**
	 * Maps the angle to the same bands as setOrientation (1 upright, 2 at 45-135, 3 at 135-225, 4
	 * at 225-315); the first call also sets lastInterval so the first reading does not count as a
	 * change.
	 */
	public void initInterval() {
		if ((angulation >= 45) && (angulation <= 315)) {
			if ((angulation >= 45) && (angulation <= 135)) {
				interval = 2;
			} else if ((angulation > 135) && (angulation < 225)) {
				interval = 3;
			} else if ((angulation >= 225) && (angulation <= 315)) {
				interval = 4;
			}
		} else {
			interval = 1;
		}
		if (lastInterval == -1) {
			lastInterval = interval;
		}
	}

	/**
	 * Only ever requests one of the two landscape orientations: on a portrait-natural device band
	 * 2 gives reverse landscape and band 4 landscape, on a landscape-natural device band 3 gives
	 * reverse landscape and band 1 landscape; other bands request nothing.
	 */
	void changeOrientation() {
		if ((angulation >= 45) && (angulation <= 315)) {
			if ((angulation >= 45) && (angulation <= 135)) {
				if (isVerticleDefault) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			} else if ((angulation > 135) && (angulation < 225)) {
				if (!isVerticleDefault) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			} else if ((angulation >= 225) && (angulation <= 315)) {
				if (isVerticleDefault) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		} else {
			if (!isVerticleDefault) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	/**
	 * Handles keys before normal dispatch; the local flag shadows the static one and stays true,
	 * so volume keys and keys pressed while locked are consumed here.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		// Menu toggles the screen lock; with the rotation setting on, locking fixes the current
		// orientation and unlocking returns to the user orientation.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (action == KeyEvent.ACTION_DOWN)) {
			if (mLockScreen) {
				if (Global.screen_ratation) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
				if (Global.screenTips) {
					showToast(getResources().getString(R.string.unlock_screen));
				}
				unlockPanel();
			} else {
				if (Global.screen_ratation) {
					setOrientation();
				}
				if (Global.screenTips) {
					showToast(getResources().getString(R.string.lock_screen));
				}
				lockPanel();
			}
		} else {
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				// volume caches the stream maximum and is the upper clamp used by
				// changeVolumeView.
				volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
				if ("volume_key_valume".equals(Global.volumeKeySetting)) {
					// When the volume panel was hidden, the level is reread first so steps start
					// from the real stream volume and not a stale value.
					if (flVoice.getVisibility() == View.GONE) {
						flVoice.setVisibility(View.VISIBLE);
						currenVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					}
					if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) && (action == KeyEvent.ACTION_DOWN)) {
						currenVolume += 1;
					} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (action == KeyEvent.ACTION_DOWN)) {
						currenVolume -= 1;
					}
					changeVolumeView();
				} else if ("volume_key_progress".equals(Global.volumeKeySetting) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
						seekOnClickListener.onClick(btnSeekBack);
					} else {
						seekOnClickListener.onClick(btnSeek);
					}
				}
			} else if (mLockScreen) {
				// While locked, other keys only bring back the lock tips and are not passed on.
				showLockTips();
			} else {
				flag = super.dispatchKeyEvent(event);
			}
		}
		return flag;
	}

	public static boolean checkPlayerSystemMode(String path) {
		return true;
	}

	/**
	 * Advances displayMode by one (wrapping after CUSTOM), computes the surface size for that mode
	 * from the real screen size, and applies it through setSurfaceVideoSize.
	 */
	void changeScale() {
		// With videoHeight 0 this ratio is not finite, but setSurfaceVideoSize returns before
		// using any size in that case.
		float f = (float) videoWidth / (float) videoHeight;
		displayMode++;
		Log.e("SystemPlayer", "mFullScreenOnClickListener-->displayMode=" + displayMode);
		// Restarts the auto-hide count so the controls stay visible after a scale change.
		bottomBarTime = 0;
		if (displayMode > PLAY_DISPLAY_MODE_CUSTOM) {
			displayMode = PLAY_DISPLAY_MODE_NORMAL;
		}
		int dstWidth = 0, dstHeight = 0;
		Global.getRealSize(this);
		int h = Global.realScreenHeight;
		int w = Global.realScreenWidth;
		if (displayMode == PLAY_DISPLAY_MODE_CUSTOM) {
			if ((displayCustomScaleWidth != 0) && (displayCustomScaleHeight != 0)) {
				// Fits the custom ratio inside the screen: on 1920x1080 with 4:3, 1.777 is above
				// 1.333, so the size is 4*1080/3 = 1440 by 1080.
				float x = (float) w / h;
				if (x > (float) (displayCustomScaleWidth) / (float) (displayCustomScaleHeight)) {
					dstWidth = displayCustomScaleWidth * h / displayCustomScaleHeight;
					dstHeight = h;
				} else {
					dstWidth = w;
					dstHeight = displayCustomScaleHeight * w / displayCustomScaleWidth;
				}
			}
		} else if (displayMode == PLAY_DISPLAY_MODE_NORMAL) {
			// NORMAL uses the video's own pixel size; setSurfaceVideoSize shrinks it only when it
			// exceeds the screen.
			dstWidth = videoWidth;
			dstHeight = videoHeight;
		} else if (displayMode == PLAY_DISPLAY_MODE_FULL_SCREEN) {
			// Largest size with the video's aspect: a 1280x720 video (f 1.777) on 2400x1080 gives
			// 1080*1.777 = 1920 < 2400, so 1920x1080.
			if (w > (int) (h * f)) {
				dstWidth = (int) (h * f);
				dstHeight = h;
			} else {
				dstWidth = w;
				dstHeight = (int) (w / f);
			}
		} else if (displayMode == PLAY_DISPLAY_MODE_FILL) {
			// FILL stretches to the whole screen and ignores the video aspect.
			dstWidth = w;
			dstHeight = h;
		} else if (displayMode == PLAY_DISPLAY_MODE_NINE) {
			// A 1920x1080 screen gives 1.777, so the comparison is true and this branch sets a
			// width of 1920 and a height of 1920*9/16 = 1080. Wider screens keep the full height.
			if ((float) w / h <= 16.0f / 9.0f) {
				dstWidth = w;
				dstHeight = w * 9 / 16;
			} else {
				dstWidth = h * 16 / 9;
				dstHeight = h;
			}
		} else if (displayMode == PLAY_DISPLAY_MODE_Four) {
			// 4:3 letterbox: on 1920x1080 the ratio 1.777 exceeds 1.333, so the size is 1080*4/3 =
			// 1440 by 1080.
			if ((float) w / h <= 4.0f / 3.0f) {
				dstWidth = w;
				dstHeight = w * 3 / 4;
			} else {
				dstWidth = h * 4 / 3;
				dstHeight = h;
			}
		}
		// Arguments go height first to match setSurfaceVideoSize's parameter order.
		setSurfaceVideoSize(dstHeight, dstWidth);
	}

	/**
	 * Pinch-zoom step: scales the surface's current on-screen size by scale, clamps the width to
	 * minVideoWidth..maxVideoWidth while keeping the surface's aspect, and shows the result as a
	 * percentage of the video width.
	 */
	void resizeVideoView(float scale) {
		if ((videoHeight <= 0) || (videoWidth <= 0)) {
			return;
		}
		try {
			int width = mSysSufView.getWidth();
			int height = mSysSufView.getHeight();
			if ((width == 0) || (height == 0)) {
				return;
			}
			// Example: a 1000x562 surface with scale 1.05 becomes 1050x590; a width under 240 is
			// raised to 240 and the height recomputed from the old aspect.
			int newWidth = (int) (width * scale);
			int newHeight = (int) (height * scale);
			if (newWidth < minVideoWidth) {
				newWidth = minVideoWidth;
				newHeight = newWidth * height / width;
			} else if (newWidth > maxVideoWidth) {
				newWidth = maxVideoWidth;
				newHeight = newWidth * height / width;
			}
			// Remembered so controlSystemBar can restore this size after hiding navigation.
			lastVideoWidth = newWidth;
			lastVideoHeight = newHeight;
			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER);
			mSysSufView.getHolder().setFixedSize(newWidth, newHeight);
			mSysSufView.setLayoutParams(lp1);
			videoLayout.updateViewLayout(mSysSufView, lp1);
			// Percentage relative to the video's own width: 1050 against a 1280-wide video shows
			// 82%; it reuses the brightness panel for three ticks.
			int scaleText = (int) ((float) newWidth / (float) videoWidth * 100);
			lightShowTime = 3;
			flLight.setVisibility(View.VISIBLE);
			tvLight.setText(scaleText + "%");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dialog with two numeric fields for a custom width:height ratio; the current values are the
	 * hints and stand in for an empty field.
	 */
	void showScaleDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(getString(R.string.player_scale_custom));
		final EditText scale1 = new EditText(this), scale2 = new EditText(this);
		scale1.setInputType(InputType.TYPE_CLASS_NUMBER);
		scale1.setHint(String.valueOf(displayCustomScaleWidth));
		scale2.setHint(String.valueOf(displayCustomScaleHeight));
		scale2.setInputType(InputType.TYPE_CLASS_NUMBER);
		TextView tv = new TextView(SystemPlayer.this);
		tv.setText(" : ");
		LinearLayout.LayoutParams pamras = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		pamras.leftMargin = 15;
		pamras.rightMargin = 15;
		pamras.topMargin = 10;
		pamras.bottomMargin = 10;
		pamras.weight = 1;
		LinearLayout ll = new LinearLayout(SystemPlayer.this);
		ll.addView(scale1, pamras);
		ll.addView(tv);
		ll.addView(scale2, pamras);
		dialog.setView(ll);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String customWidth = null, customHeight = null;
				Editable editable1 = scale1.getEditableText();
				Editable editable2 = scale2.getEditableText();
				// An empty field falls back to its hint, so leaving both empty keeps the previous
				// ratio.
				if ((editable1 != null) && (!"".equals(editable1.toString()))) {
					customWidth = editable1.toString();
				} else if (scale1.getHint() != null) {
					customWidth = scale1.getHint().toString();
				}
				if ((editable2 != null) && (!"".equals(editable2.toString()))) {
					customHeight = editable2.toString();
				} else if (scale2.getHint() != null) {
					customHeight = scale2.getHint().toString();
				}
				// A value that does not parse leaves the previous field value, so the checks below
				// see the old number.
				try {
					displayCustomScaleWidth = Integer.parseInt(customWidth);
					displayCustomScaleHeight = Integer.parseInt(customHeight);
				} catch (Exception e) {
				}
				// When the width is not positive and playback is paused, the method returns before
				// resuming or saving; when playing it goes on to the height check.
				if (displayCustomScaleWidth <= 0) {
					showToast(getString(R.string.player_invalid_width));
					if (playerState != PLAY_STATE_PLAY) {
						return;
					}
				}
				if (displayCustomScaleHeight <= 0) {
					showToast(getString(R.string.player_invalid_height));
					if (playerState != PLAY_STATE_PLAY) {
						switchPlayState();
					}
				} else {
					// Decrementing lets changeScale land on CUSTOM, which selectItem already
					// stored.
					displayMode--;
					changeScale();
					if (playerState != PLAY_STATE_PLAY) {
						switchPlayState();
					}
					Global.lastCustomProportionHeight = displayCustomScaleHeight;
					Global.lastCustomProportionWidth = displayCustomScaleWidth;
					// Saved both for this file and as the last ratio, which onCreate uses for
					// files with no ratio of their own.
					Setting.saveSetting(SystemPlayer.this, fileName + ":custom_proportion_width", displayCustomScaleWidth);
					Setting.saveSetting(SystemPlayer.this, fileName + ":custom_proportion_height", displayCustomScaleHeight);
					Setting.saveSetting(SystemPlayer.this, "player_last_proportion_height", Global.lastCustomProportionHeight);
					Setting.saveSetting(SystemPlayer.this, "player_last_proportion_width", Global.lastCustomProportionWidth);
				}
			}
			});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// selectItem paused playback before opening this dialog, so cancel resumes it.
				if (playerState != PLAY_STATE_PLAY) {
					switchPlayState();
				}
			}
			});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (playerState != PLAY_STATE_PLAY) {
					switchPlayState();
				}
			}
			});
		dialog.show();
	}

	/**
	 * Sets up the whole player; the surface callback, not this method, creates and starts the
	 * MediaPlayer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long time1 = System.currentTimeMillis();
		Log.e("SystemPlayer", "onCreate() start......");

		// Static handle to the running instance, cleared in onDestroy.
		Global.mSystemPlayer = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey" sets isHomeKeyPressed, which decides
		// the onStop and onRestart behaviour.
		mHomeKeyBroadCastReceiver = new HomeKeyBroadCastReceiver();
		registerReceiver(mHomeKeyBroadCastReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		WeiqianUtil.formatURl(this);


		// Screen-off pauses and unlock (user present) resumes when playback is not meant to
		// continue with the screen off.
		mPhoneScreenReceiver = new PhoneScreenReceiver();
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mPhoneScreenReceiver, screenFilter);

		// Call-state changes pause playback; the listener is removed in onDestroy.
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneCommingListener = new PhoneCommingListener();
		mTelephonyManager.listen(mPhoneCommingListener, PhoneStateListener.LISTEN_CALL_STATE);

		setIsVerticleDefault();
		// Sensor angle listener; it always records the angle but only re-requests orientation when
		// neither the rotation setting nor the lock is on, and only when the band changes.
		mOrientationEventListener = new OrientationEventListener(SystemPlayer.this, SensorManager.SENSOR_DELAY_UI) {

			@Override
			public void onOrientationChanged(int arg0) {
				angulation = arg0;
				if (!hasChecked) {
					hasChecked = true;
				}
				if (Global.screen_ratation || mLockScreen) {
					return;
				}
				initInterval();
				if (lastInterval != interval) {
					lastInterval = interval;
					changeOrientation();
				}
			}
		};
		mOrientationEventListener.enable();
		// Full screen hides the status bar over the video.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		screenLockSetting = Setting.getByKey("setting_key_screen_lock", "display_progress").toString();
		// With rotation off, landscape is forced and then the mirrored landscape is chosen from
		// the sensor angle known at this point.
		if (!Global.screen_ratation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			initInterval();
			changeOrientation();
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		// Gives mSysMp a value before the surface exists; surfaceCreated replaces it with the
		// player that is actually prepared.
		mSysMp = new MediaPlayer();

		fromPlaylist = getIntent().getBooleanExtra("EXT_PLAY_LIST", false);
		fileName = getIntent().getStringExtra("EXT_FILE_PATH");

		// A missing path ends the Activity; clearing needMiniVideoWindow makes onStop report and
		// finish rather than open the floating window, and the rest of setup is in the else
		// branch.
		if (fileName == null) {
			needMiniVideoWindow = false;
			finish();
		} else {
			if (MediaLibrary.mediaHashMap != null) {
				currentItem = MediaLibrary.mediaHashMap.get(fileName);
			}
			try {
				// Per-file subtitle offset, stored under "path:subtitle_dely"; a bad value keeps
				// 0.
				subtitleLoadDely = Global.parseLong(Setting.getByKey(fileName + ":subtitle_dely", 0L).toString());
			} catch (Exception e) {
			}
			if (lp == null) {
				lp = getWindow().getAttributes();
			}
			// With saving on, per-file values under "path:vol" and "path:lig" are restored; -1
			// means nothing saved for this file and falls back to the global defaults.
			if (Global.save_brightness_volume) {
				if (audioManager == null) {
					audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

				}
				try {
					Object f = Setting.getByKey(fileName + ":vol", -1f);
					// Getting a non-Float here throws and is swallowed, leaving the system volume
					// unchanged.
					if (((Float) f).floatValue() == -1f) {
						if (Global.defaultVolume != -1) {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Global.defaultVolume,
									AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
							currenVolume = Global.defaultVolume;
						}
					} else {
						currenVolume = Global.parseFloat(f.toString());
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currenVolume,
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					}
				} catch (Exception e) {
				}

				try {
					Object mFloat = Setting.getByKey(fileName + ":lig", -1f);
					// A saved or default brightness of 0 or below becomes 0.4 so the window never
					// starts dark.
					if (((Float) mFloat).floatValue() == -1f) {
						if (Global.defaultLight != -1) {
							if (Global.defaultLight > 0) {
								lp.screenBrightness = Global.defaultLight;

							} else {
								lp.screenBrightness = (float) 0.4;
							}
						}
					} else {
						currentLight = Global.parseFloat(mFloat.toString());
						if (currentLight <= 0) {
							currentLight = (float) 0.4;
						}
						lp.screenBrightness = currentLight;
					}
				} catch (Exception e) {
				}
				getWindow().setAttributes(lp);
				currentLight = lp.screenBrightness;
			} else {
				// With saving off, every file starts at brightness 0.4.
				lp.screenBrightness = (float) 0.4;
				getWindow().setAttributes(lp);
			}

			// Per-file custom ratio; -1 means none saved for this file and takes the last ratio
			// used in any file.
			Object mWidth = Setting.getByKey(fileName + ":custom_proportion_width", -1);
			if ((mWidth != null) && (mWidth instanceof Integer)) {
				displayCustomScaleWidth = Global.parseInt(mWidth.toString());
				if (displayCustomScaleWidth == -1) {
					displayCustomScaleWidth = Global.lastCustomProportionWidth;
				}
			}
			Object mHeight = Setting.getByKey(fileName + ":custom_proportion_height", -1);
			if ((mHeight != null) && (mHeight instanceof Integer)) {
				displayCustomScaleHeight = Global.parseInt(mHeight.toString());
				if (displayCustomScaleHeight == -1) {
					displayCustomScaleHeight = Global.lastCustomProportionHeight;
				}
			}
			// Per-file scale mode saved by onDestroy; onVideoSizeChanged later reapplies it by
			// decrementing before changeScale.
			if (Global.saveProportionAuto) {
				Object proportion = Setting.getByKey(fileName + ":proportion", -1);
				if ((proportion != null) && (proportion instanceof Integer)) {
					displayMode = Global.parseInt(proportion.toString());
					if (displayMode == -1) {
						displayMode = Global.lastProportion;
					}
				}
			}

			setContentView(R.layout.systemplayer);
			tvCurrTime = (TextView) findViewById(R.id.tvCurrTime);
			tvDtime = (TextView) findViewById(R.id.tvDTime);
			tvInfo = (TextView) findViewById(R.id.tvInfo);
			tvFps = (TextView) findViewById(R.id.tvFps);
			btnInfo = (ImageButton) findViewById(R.id.BtnInfo);
			flMain = (FrameLayout) findViewById(R.id.FLMain);
			llMid = (LinearLayout) findViewById(R.id.llMid);
			llMid.setVisibility(View.GONE);
			tvMidCurrentTime = (TextView) findViewById(R.id.tvMidCurrentTime);
			tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);
			tvSubtitle.setVisibility(View.VISIBLE);
			// Subtitle text size and colour come from settings; an unparseable size or colour
			// falls back to 14 and white.
			try {
				String size = Setting.getByKey(getResources()
						.getString(R.string.setting_key_subtitle_textsize),
						"14").toString();
				tvSubtitle.setTextSize(Float.valueOf(size));
			} catch (Exception e) {
				tvSubtitle.setTextSize(14);
			}

			try {
				String c = Setting.getByKey(getResources()
						.getString(R.string.setting_key_fontcolor_test),
						"#FFFFFF").toString();
				tvSubtitle.setTextColor(Color.parseColor(c));
			} catch (Exception e) {
				tvSubtitle.setTextColor(Color.WHITE);
			}

			tvMessage = (TextView) findViewById(R.id.tvMessage);

			tvFileName = (TextView) findViewById(R.id.tvfilename);

			mTopMessagePanel = (LinearLayout) findViewById(R.id.llTopMid);
			mBatteryInfo = new BatteryInfo(this);
			mBatteryInfo.initBatteryInfo();

			tvSubtitle.setText("");

			// Tries to load a subtitle found from the video path; on success the loaded path is
			// registered in the item's subtitle list, otherwise initSubtitle loads the entry
			// already selected in the list.
			if (Setting.bShowSubtitleOrNot) {
				Subtitle sub = new Subtitle();
				if (sub.loadSubTitleByVideo(fileName)) {
					initInnerSubtitleCount();
					mSubtitle = sub;
					tvSubtitle.setVisibility(View.VISIBLE);
					String subtitlePath = sub.subtitlePath;
					// On Wi-Fi an OpensubtitleLib is started with the loaded path and mode 2.
					if (checkWifi()) {
						new OpensubtitleLib(SystemPlayer.this, subtitlePath, fileName, 2).start();
					}
					// Selects the list entry equal to the loaded path, or appends it on the last
					// pass: a two-entry list with no match adds it and selects 2; an empty list is
					// left unchanged.
					if ((subtitlePath != null) && (!subtitlePath.equals("")) && (currentItem != null)
							&& (currentItem.subtitleList != null)) {
						String subtitleName;
						for (int i = 0; i < (currentItem.subtitleList.size()); i++) {
							subtitleName = currentItem.subtitleList.get(i).name + "";
							if (subtitlePath.equals(subtitleName)) {
								currentItem.subtitleSelectedIndex = i;
								break;
							} else if (i == currentItem.subtitleList.size() - 1) {
								MediaLibrary.MediaItem.Subtitle tempSubtitle = new MediaLibrary.MediaItem.Subtitle();
								tempSubtitle.name = subtitlePath;
								tempSubtitle.type = -1;
								currentItem.subtitleList.add(tempSubtitle);
								currentItem.subtitleSelectedIndex = i + 1;
							}
						}
					}
				} else {
					initSubtitle();
				}
			} else {
				tvSubtitle.setVisibility(View.GONE);
			}
			flSeekPanel = (FrameLayout) findViewById(R.id.llSeekPanel);
			tvSeekingTime = (TextView) findViewById(R.id.tvSeekingTime);
			btnSeekingOk = (Button) findViewById(R.id.btnSeekingOK);
			tvSeekingTime.setOnClickListener(seekOnClickListener);
			btnSeekingCancel = (Button) findViewById(R.id.btnSeekingCancel);
			// Cancelling the seek preview drops the pending offset and brings back the title and
			// message.
			btnSeekingCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					flSeekPanel.setVisibility(View.GONE);
					seekIngTime = 0;
					tvFileName.setVisibility(View.VISIBLE);
					tvMessage.setVisibility(View.VISIBLE);
				}
				});

			mGestureDetector = new GestureDetector(this, new MyGestureListener());
			playerLayout = (LinearLayout) findViewById(R.id.player_layout);
			flVoice = (RelativeLayout) findViewById(R.id.flvolume);
			flLight = (FrameLayout) findViewById(R.id.fllight);
			iviewLight = (ImageView) findViewById(R.id.iviewlight);
			iviewHeavy = (ImageView) findViewById(R.id.iviewheavy);
			tvLight = (TextView) findViewById(R.id.tvlight);
			flLockPanel = (RelativeLayout) findViewById(R.id.flLockPanel);
			// The lock overlay takes every touch and only brings the tips back.
			flLockPanel.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					showLockTips();
					return true;
				}
			});
			// The info button leaves without asking for the next item.
			btnInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setPlayerResult(false);
					needMiniVideoWindow = false;
					finish();
				}

			});

			mStartTime = getIntent().getLongExtra("EXT_START_TIME", 0);
			mCurrentPath = getIntent().getStringExtra("EXT_FILE_PATH");
			videoLayout = (FrameLayout) findViewById(R.id.player_video_layout);
			musicLogo = (ImageView) findViewById(R.id.music_logo);
			mWeiqianImageView = (WeiqianImageView) findViewById(R.id.mobo_weiqian_add);
			weiqianVideoLayout = (LinearLayout) findViewById(R.id.weiqian_video_layout);
			mWeiqianImageView.setVisibility(View.GONE);
			mWeiqianVideoViewLib = new WeiqianVideoViewLib(this, weiqianVideoLayout);
			image_ad_layout = (LinearLayout) findViewById(R.id.image_ad_layout);
			image_ad_close = (ImageView) findViewById(R.id.image_ad_close);
			image_ad_close.setVisibility(View.GONE);
			image_ad_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					hideAd(1);
				}
			});
			// Ad settings are read from saved files and may be null; showAd and hideAd check for
			// null.
			mRecommendAdData = (RecommendAdData) new DataSaveLib(this, "",
					"recommend_ad_setting.tmp").getData();
			pauseStopAdData = (TableScreenAdData) new DataSaveLib(
					SystemPlayer.this, "", "duomeng_banner_ad_setting.tmp")
					.getData();
			mRecordLib = new RecordLib();
			mRecordLib.read();
			// Rotates lastType: a stored 2 becomes 3, a stored 3 becomes 4 and wraps to 1.
			Object mObject = Setting.getByKey("lastType", 1);
			if (mObject != null && !"".equals(mObject.toString())) {
				lastType = Integer.parseInt(mObject.toString());
			}
			lastType++;
			if (lastType > 3) {
				lastType = 1;
			}
			mWeiqianImageView.setLib(mRecordLib);
			mWeiqianVideoViewLib.setLib(mRecordLib);
			// Stream on mobile data only asks first (the dialog's OK calls initVideoView); with no
			// network it finishes; on Wi-Fi it registers for connectivity changes before starting.
			if (isStreaming(fileName)) {

				if (!checkWifi()) {
					if (checkMobile()) {
						showDialogs(dialog_msg_no_wifi);
					} else {
						showToast(getString(R.string.no_net));
						needMiniVideoWindow = false;
						finish();
					}

				} else {
					// A non-null filter also tells onDestroy that networkListener was registered.
					filter = new IntentFilter(
							ConnectivityManager.CONNECTIVITY_ACTION);
					registerReceiver(networkListener, filter);
					initVideoView();
				}
			} else {
				initVideoView();
			}
			mPlayContollerPanel = (LinearLayout) findViewById(R.id.LLControllerPanel);
			btnPlay = (ImageButton) findViewById(R.id.BtnPlay);

			// While playing, the pause ad is requested before pausing; the resume path hides it
			// again.
			btnPlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (mSysMp.isPlaying()) {
							sendMessage(msg_show_ad, 1);
						}
						switchPlayState();
					} catch (Exception e) {
					}
				}
			});

			btnSeek = (ImageButton) findViewById(R.id.BtnSeek);
			btnSeek.setOnClickListener(seekOnClickListener);
			playerSeekBar = (SeekBar) findViewById(R.id.seek);
			// The seek bar counts seconds; dragging only updates the time labels and the seek
			// happens once on release, at progress*1000 ms.
			playerSeekBar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						private int currentprogress = 0;

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							currentprogress = progress;
							String currText = CMPlayer
									.playtime2Display(progress * 1000);
							tvCurrTime.setText(currText);
							tvMidCurrentTime.setText(currText);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// While tracking, Timer_Tick skips its updates so it does not move the
							// thumb under the finger.
							isPlayerSeekBarTracking = true;
							llMid.setVisibility(View.VISIBLE);
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							isPlayerSeekBarTracking = false;
							playerSeek(currentprogress * 1000);
							currentprogress = 0;
							llMid.setVisibility(View.GONE);
						}
					});

			btnSeekBack = (ImageButton) findViewById(R.id.BtnSeekBack);
			btnSeekBack.setOnClickListener(seekOnClickListener);

			btnFullScreen = (ImageButton) findViewById(R.id.BtnFullScreen);
			btnFullScreen.setOnClickListener(mFullScreenOnClickListener);
			// Ticks every second after half a second on the Timer thread; TimerMethod hands each
			// tick to the UI thread, and onDestroy cancels it.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					TimerMethod();
				}

			}, 500, 1000);
			CMPlayer.addHeader(flMain, SystemPlayer.this);
			topBg = findViewById(R.id.viewLockTopBackgrand);
			topValue = findViewById(R.id.viewLockTopValue);
			bottomBg = findViewById(R.id.viewLockBottomBackgrand);
			bottomValue = findViewById(R.id.viewLockBottomValue);
			unLockScreen = (ImageView) findViewById(R.id.ivLockIcon);
			unLockScreen.setOnClickListener(small_click_listener);
			switch_audio_track = (ImageView) findViewById(R.id.switch_audio_track);
			switch_audio_track.setOnClickListener(small_click_listener);
			topTitle = (TextView) findViewById(R.id.top_title);
			bottomTitle = (TextView) findViewById(R.id.bottom_title);
			// Seek buttons show in landscape, or whenever rotation is off because landscape is
			// then forced.
			if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					|| (!Global.screen_ratation)) {
				btnSeek.setVisibility(View.VISIBLE);
				btnSeekBack.setVisibility(View.VISIBLE);
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				btnSeek.setVisibility(View.GONE);
				btnSeekBack.setVisibility(View.GONE);
			}

			batteryBg = (ImageView) findViewById(R.id.battery_change_bg);
			batteryValue = (ImageView) findViewById(R.id.battery_change_value);
			batteryCharging = (ImageView) findViewById(R.id.battery_charging);
			batterInfo = (TextView) findViewById(R.id.battery_info);
			batteryCharging.setVisibility(View.GONE);
			tvMessage.setText("");
			batterInfo.setText("");
			batteryInfoLayout = (LinearLayout) findViewById(R.id.battery_info_layout);
			batteryInfoLayout.setOnClickListener(batteryInfoListener);
			tvMessage.setOnClickListener(batteryInfoListener);
			batteryBg.setOnClickListener(batteryInfoListener);

			// PLAY is set before the player is prepared so onConfigurationChanged and the first
			// switchPlayState treat playback as running.
			playerState = PLAY_STATE_PLAY;

			if (Setting.bShowBettoryMsg) {
			} else {
				mTopMessagePanel.setVisibility(View.GONE);
			}
			enableScreenOnSetting();
			llSlideBarRight = (FrameLayout) findViewById(R.id.llSiderBarRight);
			llSlideBarLeft = (LinearLayout) findViewById(R.id.llSiderBarLeft);
			llSlideBarLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					llSlide.setVisibility(View.GONE);
				}
			});
			llSlide = (LinearLayout) findViewById(R.id.LLSider);
			llSlide.setVisibility(LinearLayout.GONE);
			llSlide.setOnClickListener(null);
			tv_path = (TextView) findViewById(R.id.slide_video_name);
			tv_info = (TextView) findViewById(R.id.slide_video_info);
			tv_play_next = (TextView) findViewById(R.id.slide_play_next);

			// With at most one queued item and no playlist, "play next" becomes a stop button.
			if ((Global.teleplayList.size() <= 1) && (!fromPlaylist)) {
				tv_play_next.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setPlayerResult(false);
						needMiniVideoWindow = false;
						finish();
					}
				});
				tv_play_next.setText(R.string.sto_play);
			} else {
				// Moves the shared index forward; running past the end outside a playlist only
				// shows a toast, otherwise the result asks the caller for the next item.
				tv_play_next.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((++Global.currentIndex >= Global.teleplayList.size())
								&& (!fromPlaylist)) {
							showToast(getResources().getString(R.string.no_next));
						} else {
							setPlayerResult(true);
							needMiniVideoWindow = false;
							finish();
						}
					}
				});

			}
			if ((Global.teleplayList.size() > 1) && (Global.currentIndex >= 0)
					&& (Global.currentIndex < Global.teleplayList.size() - 1)) {
				tv_play_next.setClickable(true);
			}
			// The side panel shows name, size, duration and resolution, with a blank resolution
			// when unknown.
			if (currentItem != null) {
				String resolution = currentItem.resolution;
				if (resolution == null) {
					resolution = " ";
				}
				tv_path.setText((currentItem.fileName));
				tv_info.setText(MainActivity.formatFileSize(currentItem.fileSize) + " "
						+ MainActivity.formatTime(currentItem.videoFullTime) + " "
						+ resolution);
			}

			btnOption = (ImageButton) findViewById(R.id.BtnOptionPannel);
			btnOption.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					llSlide.setVisibility(LinearLayout.VISIBLE);
					switchPlayContollerPanel();
				}
			});

			downloadLayout = (LinearLayout) findViewById(R.id.mbo_download_layout);
			downloadImage = (ImageView) findViewById(R.id.mbo_download_img);
			// Queues the stream for download; the format is everything after the first dot of the
			// display name, so "a.b.mp4" gives "b.mp4", and the URL is the full path.
			downloadImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SystemPlayer.this,
							DownloadService.class);
					DownloadData data = new DownloadData();
					data.fileName = (SystemPlayer.filename);
					if (SystemPlayer.filename.contains(".")) {
						data.format = (SystemPlayer.filename
								.substring(SystemPlayer.filename.indexOf(".") + 1));
					} else {
						data.format = ("");
					}
					data.downloadUrl = (SystemPlayer.this.fileName);
					intent.putExtra(DownloadService.msg_download_data, data);
					intent.putExtra(DownloadService.msg_download_key, DownloadService.msg_start_download);
					startService(intent);
				}
			});

			screenShot = (ImageView) findViewById(R.id.screen_shot);
			screenShot.setOnClickListener(mOnClickListener);
			screenShot.setVisibility(View.VISIBLE);
			// The download entry is only offered for streams.
			if (!isStreaming) {
				downloadLayout.setVisibility(View.GONE);
			}

			searchSubtitleOnline = (LinearLayout) findViewById(R.id.subtitle_search_online);
			searchSubtitleLocal = (LinearLayout) findViewById(R.id.subtitle_search_local);
			switchSubtitle = (LinearLayout) findViewById(R.id.subtitle_switch);
			localSubtitleBut = (Button) findViewById(R.id.subtitle_search_local_but);
			onLineSubtitleBut = (Button) findViewById(R.id.subtitle_search_online_but);
			switchSubtitleBut = (Button) findViewById(R.id.subtitle_switch_but);
			subtitlePrev = (Button) findViewById(R.id.subtitle_calibrat_prev);
			subtitleAfter = (Button) findViewById(R.id.subtitle_calibrat_after);

			subtitleCalibration = (TextView) findViewById(R.id.subtitle_calibration);
			subtitleCalibratLayout = (LinearLayout) findViewById(R.id.subtitle_calibrat_layout);
			searchProgress = (ProgressBar) findViewById(R.id.search_progres);
			searchProgress.setVisibility(View.GONE);

			flMain.setOnTouchListener(mFlMainOnTouchListener);
			// Online subtitle search needs Wi-Fi.
			if (!checkWifi()) {
				onLineSubtitleBut.setVisibility(View.GONE);
			}
			if (mSubtitle == null) {
				subtitleCalibratLayout.setVisibility(View.GONE);
			}
			// Offset shown in seconds with a sign: -1500 shows "-1.5", 500 shows "+0.5".
			String dely;
			if (subtitleLoadDely < 0) {
				dely = String.valueOf((float) subtitleLoadDely / (float) 1000);
			} else {
				dely = "+"
						+ String.valueOf(((float) subtitleLoadDely / (float) 1000));
			}
			subtitleCalibration.setText(String.format(getString(R.string.subtitle_calibration),
					dely));

			localSubtitleBut.setOnClickListener(mOnClickListener);
			onLineSubtitleBut.setOnClickListener(mOnClickListener);
			switchSubtitleBut.setOnClickListener(mOnClickListener);
			searchSubtitleLocal.setOnClickListener(mOnClickListener);
			searchSubtitleOnline.setOnClickListener(mOnClickListener);
			switchSubtitle.setOnClickListener(mOnClickListener);
			subtitlePrev.setOnClickListener(mOnClickListener);
			subtitleAfter.setOnClickListener(mOnClickListener);
			subtitleCalibration.setOnClickListener(mOnClickListener);
			// The switch entry appears only when the list holds more entries than inner ones, so
			// at least one loadable file exists.
			if ((currentItem != null) && (currentItem.subtitleList != null)
					&& (currentItem.subtitleList.size() > innerSubtitleCount)) {
				switchSubtitle.setVisibility(View.VISIBLE);
			} else {
				switchSubtitle.setVisibility(View.GONE);
			}
			long time2 = System.currentTimeMillis();
			Log.e("SystemPlayer", "onCreate() end......duration=" + (time2 - time1));
		}
	}

	/**
	 * Handles returns from sharing and from the subtitle file picker (request code 9515).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from sharing clears the flag that kept onStop from opening the floating
		// window.
		if (requestCode == MoboShareTo.result_code_share_to) {
			needResumeToStart = false;
		}

		else if (requestCode == 9515) {
			// The picker can return without data when cancelled.
			if (data == null) {
				return;
			}
			String path = data.getStringExtra("subtitlePath");
			if ((path != null) && (!path.equals(""))) {
				if ((currentItem != null) && (currentItem.subtitleList != null)) {
					MediaLibrary.MediaItem.Subtitle tempSubtitle = new MediaLibrary.MediaItem.Subtitle();
					tempSubtitle.name = path;
					tempSubtitle.type = -1;
					// Same select-or-append rule as in onCreate; an empty list gets the path as
					// entry 0, and initSubtitle then loads the selected entry.
					if (currentItem.subtitleList.size() > 0) {
						String subtitleName = null;
						for (int i = 0; i < currentItem.subtitleList.size(); i++) {
							subtitleName = currentItem.subtitleList.get(i).name + "";
							if (path.equals(subtitleName)) {
								currentItem.subtitleSelectedIndex = i;
								break;
							} else if (i == currentItem.subtitleList.size() - 1) {
								currentItem.subtitleList.add(tempSubtitle);
								currentItem.subtitleSelectedIndex = i + 1;
							}
						}
					} else {
						currentItem.subtitleList.add(tempSubtitle);
						currentItem.subtitleSelectedIndex = 0;
					}
					initSubtitle();
				} else {
					// With no library entry the path is loaded directly on a background thread.
					new SubtitleThread(path).start();
				}
			}
		}
	}

	/**
	 * Adds a new SurfaceView at index 0 so it sits under the other children; its surfaceCreated
	 * callback builds and prepares the player, so nothing plays until this runs.
	 */
	void initVideoView() {
		mSysSufView = new SurfaceView(SystemPlayer.this);
		videoLayout.addView(mSysSufView, 0);
		surfaceHolder = mSysSufView.getHolder();
		// Push buffers are needed for the MediaPlayer to draw into the surface on older platform
		// versions.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		// arg1 0 selects the video ad.
		sendMessage(msg_show_ad, 0);
	}

	/**
	 * Sizes the battery fill in proportion to charge: scale 100, current 40 and a 60-pixel-wide
	 * frame give a 24-pixel fill.
	 */
	public void changeBattery(int scale, int current) {
		if (batteryBg == null || batteryValue == null) {
			return;
		}
		android.util.Log.v("tag", "system:changeBattery" + scale + ":"
				+ current);
		// A scale of 0 is treated as 100 so the division stays defined.
		if (scale == 0) {
			scale = 100;
		}
		int W = 100;
		int H = 100;
		if (batteryBg.getDrawable() != null) {
			W = batteryBg.getDrawable().getIntrinsicWidth();
			H = batteryBg.getDrawable().getIntrinsicHeight();
		}
		batteryBg.setLayoutParams(new FrameLayout.LayoutParams(W, H));
		int w1 = (int) ((float) current / (float) scale * W);
		Log.e("", w1 + "");
		batteryParams = new FrameLayout.LayoutParams(w1, H);
		batteryValue.setLayoutParams(batteryParams);
		batterInfo.setText(current + "%");
	}

	/**
	 * Sets the lock-screen bars from screenLockSetting, then hides all of them when visible is
	 * false, and otherwise sizes them from playback position and battery.
	 */
	private void progressOnLock(boolean visible) {
		if ("display_nothing".equals(screenLockSetting)) {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);
			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);
			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);
		} else if ("display_progress".equals(screenLockSetting)) {
			topBg.setVisibility(View.VISIBLE);
			topValue.setVisibility(View.VISIBLE);
			bottomBg.setVisibility(View.VISIBLE);
			bottomValue.setVisibility(View.VISIBLE);
			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);
		} else {
			topBg.setVisibility(View.VISIBLE);
			topValue.setVisibility(View.VISIBLE);
			bottomBg.setVisibility(View.VISIBLE);
			bottomValue.setVisibility(View.VISIBLE);
			topTitle.setVisibility(View.VISIBLE);
			bottomTitle.setVisibility(View.VISIBLE);
		}

		// Hiding overrides the setting; the unlock icon is hidden too only while locked.
		if (!visible) {
			topBg.setVisibility(View.GONE);
			topValue.setVisibility(View.GONE);
			bottomBg.setVisibility(View.GONE);
			bottomValue.setVisibility(View.GONE);
			topTitle.setVisibility(View.GONE);
			bottomTitle.setVisibility(View.GONE);
			if (mLockScreen) {
				unLockScreen.setVisibility(View.GONE);
			}
		} else {
			if (mLockScreen) {
				unLockScreen.setVisibility(View.VISIBLE);
			}
			// Any failure reading the player leaves the bars at their previous sizes.
			try {
				int topWidth = topBg.getWidth();
				int bottomWidth = bottomBg.getWidth();
				long currentTime = mSysMp.getCurrentPosition();
				long duration = mSysMp.getDuration();

				topTitle.setText(getResources().getString(
						R.string.battery_lock)
						+ mBatteryInfo.getCurrentBattery() + "%");
				bottomTitle.setText(getResources().getString(
						R.string.progress_lock)
						+ CMPlayer.playtime2Display(currentTime));
				// Progress fill: 300 px wide at 30 s of 120 s gives 75 px; duration 0 skips it.
				if (duration != 0) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							(int) (bottomWidth * currentTime / duration),
							bottomBg.getHeight());
					bottomValue.setLayoutParams(params);

				}
				// Battery fill on the same rule; scale 0 skips it.
				if (mBatteryInfo.getBatteryScale() != 0) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							mBatteryInfo.getCurrentBattery() * topWidth
									/ mBatteryInfo.getBatteryScale(),
							topBg.getHeight());
					topValue.setLayoutParams(params);
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Return 0 when the player throws (not yet prepared or already released), so the timer and
	 * listeners can call them at any time.
	 */
	private int mgetCurrentPosition() {
		int i = 0;
		try {
			i = mSysMp.getCurrentPosition();
		} catch (Exception e) {
		}
		return i;
	}

	private int mgetDuration() {
		int i = 0;
		try {
			i = mSysMp.getDuration();
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Timer runs on its own thread, so view work is handed to the UI thread.
	 */
	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}

	/**
	 * Seconds since the last interaction; reaching 7 hides the controls.
	 */
	int bottomBarTime = 0;
	/**
	 * Runs once per second on the UI thread; the whole tick is skipped while the main seek bar is
	 * being dragged.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			if (!isPlayerSeekBarTracking) {
				bottomBarTime++;
				// With the controls already hidden, isVisible is set true so
				// switchSoftKeyBarVisiblity flips it and hides the system bar again.
				if (bottomBarTime >= 7) {
					bottomBarTime = 0;
					if (mShownPlayContollerPanel) {
						switchPlayContollerPanel();
					} else {
						isVisible = true;
						switchSoftKeyBarVisiblity();
					}
				}
				// Counts down the lock tips and the brightness, volume and seek panels.
				procPanelHide();
				long currentTimt = mgetCurrentPosition();
				long durationTime = mgetDuration();
				if (Setting.bShowSubtitleOrNot) {
					procTitle(currentTimt);
				} else {
					tvSubtitle.setVisibility(View.GONE);
					subtitleCalibratLayout.setVisibility(View.GONE);
				}
				// Once the position reaches the duration while still playing, the player is
				// stopped and released.
				if ((durationTime > 0) && (currentTimt >= durationTime)) {
					Log.e("SystemPlayer", currentTimt + " >=" + durationTime);
					boolean isPlaying = false;
					try {
						isPlaying = mSysMp.isPlaying();
					} catch (Exception e) {
					}
					if (isPlaying) {
						release(mSysMp);
					}
				}
				tvCurrTime.setText(CMPlayer.playtime2Display(currentTimt));
				tvDtime.setText(CMPlayer.playtime2Display(durationTime));
				// Bar units are seconds, e.g. 125400 ms shows as 125.
				playerSeekBar.setMax((int) durationTime / 1000);
				playerSeekBar.setProgress((int) currentTimt / 1000);
				if (smallSeek != null) {
					if (durationTime != 0) {
						// The floating window's bar is in percent: 30000 of 120000 ms gives 25.
						int progress = (int) (100 * currentTimt / durationTime);
						smallSeek.setProgress(progress);
					}
				}
				// Battery and title are refreshed only while the top panel is visible.
				if (mTopMessagePanel.getVisibility() == View.VISIBLE) {
					changeBattery(mBatteryInfo.getBatteryScale(),
							mBatteryInfo.getCurrentBattery());
					tvFileName.setText(filename);
					tvMessage.setText(mBatteryInfo.getBatteryInfoText());
					if (mBatteryInfo.getIsCharging()) {
						batteryCharging.setVisibility(View.VISIBLE);
					} else {
						batteryCharging.setVisibility(View.GONE);
					}
				}
				if (!Setting.bShowBettoryMsg) {
					mTopMessagePanel.setVisibility(View.GONE);
				}
				// Drives the floating window's resize and toolbar hiding once per tick.
				if (showingVideoWindow) {
					myHandler.sendEmptyMessage(0);
				}
			}
		}
	};

	private boolean mLockScreen = false;
	private int mLockTipsHideTime = 0;

	/**
	 * Locking shows the overlay that takes all touches and the progress/battery bars.
	 */
	private void lockPanel() {
		mLockScreen = true;
		progressOnLock(true);
		flLockPanel.setVisibility(View.VISIBLE);
	}

	private void unlockPanel() {
		mLockScreen = false;
		progressOnLock(false);
		flLockPanel.setVisibility(View.GONE);
	}

	/**
	 * Shows the lock overlay children for three ticks.
	 */
	private void showLockTips() {
		mLockTipsHideTime = 3;
		for (int i = 0, count = flLockPanel.getChildCount(); i < count; i++) {
			flLockPanel.getChildAt(i).setVisibility(View.VISIBLE);
		}
		progressOnLock(true);
	}

	private void hideLockTips() {
		for (int i = 0, count = flLockPanel.getChildCount(); i < count; i++) {
			flLockPanel.getChildAt(i).setVisibility(View.GONE);
		}
		progressOnLock(false);
	}

	private void procPanelHide() {
		// Once the count reaches 0, hideLockTips runs again on every tick.
		if (mLockTipsHideTime == 0) {
			hideLockTips();
		} else if (mLockTipsHideTime > 0) {
			mLockTipsHideTime--;
		}
		// Each panel hides once its count is 0 or less; the counts keep falling while hidden.
		if ((lightShowTime <= 0) && (flLight.getVisibility() == View.VISIBLE)) {
			flLight.setVisibility(View.GONE);
		} else {
			lightShowTime--;
		}
		if ((volumeShowTime <= 0) && (flVoice.getVisibility() == View.VISIBLE)) {
			flVoice.setVisibility(View.GONE);
		} else {
			volumeShowTime--;
		}
		if ((seekingPanelTime <= 0) && (flSeekPanel.getVisibility() == View.VISIBLE)) {
			flSeekPanel.setVisibility(View.GONE);
			seekIngTime = 0;
			tvFileName.setVisibility(View.VISIBLE);
			tvMessage.setVisibility(View.VISIBLE);
		} else {
			seekingPanelTime--;
		}
	}

	/**
	 * SUBTITLE_DEFER_TIME shifts lookups 500 ms ahead of playback.
	 */
	private String lastSubtitleText;
	public long SUBTITLE_DEFER_TIME = 500;

	/**
	 * Looks up the subtitle for the current time plus the lead and the user offset, and updates
	 * the text only when a different String instance comes back.
	 */
	private void procTitle(long currTime) {
		if (mSubtitle != null) {
			// Example: at 10000 ms with an offset of -500 the lookup time is 10000.
			String text = mSubtitle.getSubtitleText(SUBTITLE_DEFER_TIME
					+ currTime + subtitleLoadDely);
			// Reference comparison, so the same String object returned twice does not reset the
			// text.
			if (lastSubtitleText != text) {
				subtitleCalibratLayout.setVisibility(View.VISIBLE);
				lastSubtitleText = text;
				if (text != null) {
					tvSubtitle.setText(Html.fromHtml(lastSubtitleText));
				} else {
					tvSubtitle.setText("");
				}
			}
		}
	}

	/**
	 * Shared by the seek buttons, the seek preview text, volume keys in progress mode and DPAD or
	 * media keys; the view passed in chooses forward, apply-preview or backward.
	 */
	OnClickListener seekOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int currentTime = mgetCurrentPosition();
			int durationTime = mgetDuration();
			if (v == btnSeek) {
				// Fixed steps move SEEK_INTERVAL_MIN seconds; percent steps move that many
				// percent, e.g. a 10-percent step on a 600000 ms file is 60000 ms.
				if (!Global.seek_by_percent) {
					currentTime += CMPlayer.SEEK_INTERVAL_MIN * 1000;
				} else {
					currentTime += CMPlayer.SEEK_INTERVAL_MIN * durationTime
							/ 100;
					if (currentTime > durationTime) {
						currentTime = durationTime;
					}
				}
			} else if (v == tvSeekingTime) {
				// Applies the offset built by the seek gesture and closes the preview.
				currentTime += seekIngTime * 1000;
				seekIngTime = 0;
				flSeekPanel.setVisibility(View.GONE);
				tvFileName.setVisibility(View.VISIBLE);
				tvMessage.setVisibility(View.VISIBLE);
			} else {
				if (!Global.seek_by_percent) {
					currentTime -= CMPlayer.SEEK_INTERVAL_MIN * 1000;
				} else {
					currentTime -= CMPlayer.SEEK_INTERVAL_MIN * durationTime
							/ 100;
					if (currentTime < 0) {
						currentTime = 0;
					}
				}
			}
			// A fixed forward step past the end stops 1 ms before it, and anything below 0 becomes
			// 0.
			if (currentTime > durationTime) {
				currentTime = durationTime - 1;
			}
			if (currentTime < 0) {
				currentTime = 0;
			}
			playerSeek(currentTime);
		}
	};


	/**
	 * Casts to int for MediaPlayer.seekTo; errors from a player not yet prepared are only logged.
	 */
	public void playerSeek(long seekTime) {
		try {
			mSysMp.seekTo((int) seekTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whether the system bar is currently shown; switchSoftKeyBarVisiblity flips it.
	 */
	boolean isVisible = true;

	/**
	 * Toggles the controls: hiding slides the panel down by its own height and the download entry
	 * left and sets them GONE when the animations end, while showing is immediate.
	 */
	void switchPlayContollerPanel() {
		mShownPlayContollerPanel = !mShownPlayContollerPanel;
		switchSoftKeyBarVisiblity();
		if (!mShownPlayContollerPanel) {
			Animation ai = new TranslateAnimation(Animation.ABSOLUTE,
					0, Animation.ABSOLUTE, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1.0f);
			ai.setDuration(PANEL_ANM_TIME);
			ai.setAnimationListener(mAnmHideListener);
			// Slides left by the layout's own width and hides it at the end.
			Animation downloadAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			downloadAnimation.setDuration(PANEL_ANM_TIME);
			downloadAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					downloadLayout.setVisibility(View.GONE);
				}
			});
			// An open scale popup is dismissed with the controls.
			if (mPlayerScaleViewLib != null) {
			    mPlayerScaleViewLib.dismiss();
			    mPlayerScaleViewLib = null;
			}
			downloadLayout.startAnimation(downloadAnimation);
			screenShot.setVisibility(View.GONE);
			unLockScreen.setVisibility(View.GONE);
			switch_audio_track.setVisibility(View.GONE);
			mPlayContollerPanel.startAnimation(ai);
		} else {
			// Showing restarts the auto-hide count.
			mPlayContollerPanel.setVisibility(View.VISIBLE);
			bottomBarTime = 0;
			if (Setting.bShowBettoryMsg) {
				mTopMessagePanel.setVisibility(View.VISIBLE);
			} else {
				mTopMessagePanel.setVisibility(View.GONE);
			}
			if (isStreaming) {
				downloadLayout.setVisibility(View.VISIBLE);
			}
			screenShot.setVisibility(View.VISIBLE);
			unLockScreen.setVisibility(View.VISIBLE);
			switch_audio_track.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Flips the system bar: SDK 11 to 13 use low profile, 14 and later hide navigation; below 11
	 * only the flag changes.
	 */
	void switchSoftKeyBarVisiblity() {
		if (isVisible) {
			isVisible = false;
			if ((mSdkVersion >= 11) && (mSdkVersion < 14)) {
				controlSystemBar(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} else if (mSdkVersion >= 14) {
				controlSystemBar(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		} else {
			isVisible = true;
			if ((mSdkVersion >= 11) && (mSdkVersion < 14)) {
				controlSystemBar(View.SYSTEM_UI_FLAG_VISIBLE);
			} else if (mSdkVersion >= 14) {
				controlSystemBar(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
	}

	/**
	 * Puts the controller and top panel back when a show animation ends; the top panel follows the
	 * battery setting.
	 */
	Animation.AnimationListener mAnmShowListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			mPlayContollerPanel.setVisibility(View.VISIBLE);
			if (Setting.bShowBettoryMsg) {
				mTopMessagePanel.setVisibility(View.VISIBLE);
			} else {
				mTopMessagePanel.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	};

	/**
	 * Ends the hide slide by making both panels GONE so they stop taking touches.
	 */
	Animation.AnimationListener mAnmHideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			mPlayContollerPanel.setVisibility(View.GONE);
			mTopMessagePanel.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	};

	/**
	 * Static entry point; the caller must be an Activity because it is cast to start for result
	 * with request code 9515, and the display name is stored before the Activity starts.
	 */
	public static void startPlayer(Context c, long beginTime, String filePath) {
		filename = filePath.substring(filePath.lastIndexOf("/") + 1);
		Intent i = new Intent(c, SystemPlayer.class);
		i.putExtra("EXT_START_TIME", beginTime);
		i.putExtra("EXT_FILE_PATH", filePath);
		// Launches from the playlist screen are flagged so next-item logic continues past the
		// queue end.
		if (c.getClass() == PlayListActivity.class) {
			i.putExtra("EXT_PLAY_LIST", true);
		}
		mContext = c;
		((Activity) c).startActivityForResult(i, 9515);
	}

	private boolean hasNext = false;
	boolean isFromSmallToNormal = false;

	/**
	 * Each start schedules one check that hides the controls after 8 seconds if they are still
	 * showing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		new HideControllPanelThread().start();
		Log.e("CMPlayer", "onStart()");
	}

	/**
	 * Maps DPAD, space, back and media keys; every branch returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			seekOnClickListener.onClick(btnSeekBack);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			seekOnClickListener.onClick(btnSeek);
		} else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            try {
                switchPlayState();
            } catch (Exception e) {
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the side panel; a second back leaves the player.
			if (llSlide.getVisibility() == View.VISIBLE) {
				llSlide.setVisibility(View.GONE);
			} else {
				isBackKeyPressed = true;
				setPlayerResult(false);
				// Volume and brightness are saved per file and as defaults unless gestures are
				// turned off.
				if (!Setting.CLOSE_GUESTURE) {
					if (fileName != null) {
						if (currenVolume != -1) {
							Setting.saveSetting(this, fileName + ":vol", currenVolume);
							Setting.saveSetting(this, "CMVolume", currenVolume);
							Global.defaultVolume = currenVolume;
						}
						if (currentLight != -1) {
							Setting.saveSetting(this, fileName + ":lig", currentLight);
							Setting.saveSetting(this, "CMLight", currentLight);
							Global.defaultLight = currentLight;
						}
					}
				}
				needMiniVideoWindow = false;
				finish();
			}
		} else if ((keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)) {
			// Same next-item rule as the side panel's play-next entry.
			if (Global.teleplayList.size() > 1 || fromPlaylist) {
				if ((++Global.currentIndex >= Global.teleplayList.size())
						&& (!fromPlaylist)) {
					showToast(getResources().getString(R.string.no_next));
				} else {
					setPlayerResult(true);
					needMiniVideoWindow = false;
					finish();
				}
			}
		} else if ((keyCode == KeyEvent.KEYCODE_CHANNEL_UP)
				|| (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {

		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
			seekOnClickListener.onClick(btnSeek);
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
			seekOnClickListener.onClick(btnSeekBack);
		}
		return false;
	}

	/**
	 * Fills the result Intent for the caller and returns it so onStop can reuse it as a broadcast.
	 */
	Intent setPlayerResult(boolean aflag) {
		hasNext = aflag;
		Intent i = new Intent();
		long current = mgetCurrentPosition();
		long duration = mgetDuration();
		i.putExtra("next", aflag);
		i.putExtra("video_path", fileName);

		// Resume point rewinds 5 s once past 10 s: 65000 becomes 60000, while 8000 stays 8000.
		long start_time = current;
		if (start_time > 10000)
			start_time -= 5000;

		// The play log entry is closed with the resume point.
		if (mLogData != null && MainActivity.mOperationLog != null) {
			mLogData.setEndTime(MainActivity.formatTime(start_time));
			MainActivity.mOperationLog.addLog(mLogData);
		}
		i.putExtra("EXT_START_TIME", start_time);
		i.putExtra("EXT_TOTAL_TIME", duration);

		setResult(Activity.RESULT_OK, i);
		return i;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("SystemPlayer", "onResume()");
	}

	/**
	 * Handles coming back to the Activity after it was stopped.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Home-key return with the floating window on: the small window is taken down and the
		// player released so a fresh surface and player resume at mStartTime.
		if (needMiniVideoWindow == true) {
			if (isHomeKeyPressed) {
				isHomeKeyPressed = false;
				// "1" means the floating window was used; "2" finishes instead.
				if (Global.operation_of_home_key.equals("1")) {
					isFromSmallToNormal = true;
					if (mWindowManager != null) {
						stopSmallVideo();
					}
					// The position is read before release so onPrepared can seek back to it.
					try {
						mStartTime = mSysMp.getCurrentPosition();
						if (mSysMp != null) {
							mSysMp.stop();
							mSysMp.release();
						}
					} catch (Exception e) {
					}
					// Stops native audio; surfaceCreated's seek-complete callback starts it again
					// when soft decoding is chosen.
					stopDecodeAudio();
					if (mSysSufView != null) {
						int width, height;
						// Unknown video size gives 240 by 240*9/16 = 135.
						if ((videoWidth == 0) || (videoHeight == 0)) {
							width = minWidth;
							height = width * 9 / 16;
						} else {
							width = videoWidth;
							height = videoHeight;
						}
						FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
						mSysSufView.setLayoutParams(lp1);
					}
				} else if (Global.operation_of_home_key.equals("2")) {
					finish();
				} else if (Global.operation_of_home_key.equals("3")) {
				}
			}
		} else {
			// Return from the subtitle picker or a call: the surface removed in onStop is added
			// back, and its callback builds a new player.
			if (isGotSubtitle || isRingCame) {
				isGotSubtitle = false;
				needMiniVideoWindow = true;
				videoLayout.addView(mSysSufView, 0);
				surfaceHolder = mSysSufView.getHolder();
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				surfaceHolder.addCallback(this);
				if (mSysSufView != null) {
					int width, height;
					if ((videoWidth == 0) || (videoHeight == 0)) {
						width = minWidth;
						height = width * 9 / 16;
					} else {
						width = videoWidth;
						height = videoHeight;
					}
					FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(width, height,
							Gravity.CENTER);
					mSysSufView.setLayoutParams(lp1);
				}
			}
		}
	}

	/**
	 * Keeps getIntent in step with the latest launch, e.g. when the floating window reorders this
	 * Activity to the front.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Decides what leaving the screen means: floating window, reporting and finishing, or a
	 * temporary release; exceptions are swallowed so super.onStop always runs.
	 */
	@Override
	protected void onStop() {
		try {

			// Home key with the floating window on: unless a share is pending, option "1" moves
			// playback into an overlay window.
			if (needMiniVideoWindow == true) {
				if (isHomeKeyPressed) {
					isFromSmallToNormal = false;
					try {
						mStartTime = mSysMp.getCurrentPosition();
					} catch (Exception e) {
						mStartTime = 0;
					}
					// Sharing also stops this Activity, so that stop is skipped once.
					if (needResumeToStart == true) {
						needResumeToStart = false;
					} else if (Global.operation_of_home_key.equals("1")) {
						// Continue playback in a floating mini window
						initSmallViewLayout();
						// Fixed 240-pixel width with height from the video aspect, e.g. 1920x1080
						// gives 135; an unknown size gives 2160/16 = 135.
						int width = 240;
						int height;
						if ((videoWidth == 0) || (videoHeight == 0)) {
							height = 2160 / 16;
						} else {
							height = videoHeight * width / videoWidth;
						}
						wmParams.width = width;
						wmParams.height = height;
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height,
								Gravity.CENTER);
						// The old player is released with its surface; the new SurfaceView in the
						// overlay triggers surfaceCreated, which builds a new player resuming at
						// mStartTime.
						videoLayout.removeView(mSysSufView);
						mSysMp.stop();
						mSysMp.release();
						mSysSufView = new SurfaceView(SystemPlayer.this);
						surfaceHolder = mSysSufView.getHolder();
						surfaceHolder
								.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
						surfaceHolder.addCallback(this);
						smallVideoViewLayout.addView(mSysSufView, 0);
						mSysSufView.setLayoutParams(lp);
						// Adding to WindowManager is what puts the overlay on screen.
						mWindowManager.addView(smallVideoView, wmParams);
						showingVideoWindow = true;
					} else if (Global.operation_of_home_key.equals("2")) {
						// Option "2" sends the result as a broadcast, since the caller may not get
						// onActivityResult while this leaves in the background.
						Intent intent = setPlayerResult(false);
						intent.setAction("PLAY_NEXT_ACTION");
						intent.putExtra("result", Activity.RESULT_OK);
						intent.putExtra("requestCode", 9515);
						sendBroadcast(intent);
						finish();
					} else if (Global.operation_of_home_key.equals("3")) {
					}
				}
			} else {
				// Temporary leave: release the player but keep the Activity for onRestart.
				if (isGotSubtitle || isRingCame) {
					try {
						mStartTime = mSysMp.getCurrentPosition();
					} catch (Exception e) {
						mStartTime = 0;
					}
					videoLayout.removeView(mSysSufView);
					mSysMp.stop();
					mSysMp.release();
				} else {
					// Any other stop reports the result by broadcast with the same extras as
					// setResult, plus the decode-failure flags, and finishes.
					Intent intent = setPlayerResult(hasNext);
					intent.setAction("PLAY_NEXT_ACTION");
					intent.putExtra("result", Activity.RESULT_OK);
					intent.putExtra("requestCode", 9515);
					if (decodeError) {
						intent.putExtra("hard_decode_failed", true);
						intent.putExtra("file_name", fileName);
						intent.putExtra("video_path", fileName);
					}
					sendBroadcast(intent);
					finish();
				}
			}
		} catch (Exception e) {
		}
		super.onStop();
	}

	/**
	 * Size changes need no work because sizing is done through layout params.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.e("tag", String.format("surfaceChanged width = %d,height=%d", width, height));
	}

	/**
	 * Builds a new MediaPlayer for every new surface, wires its listeners, and prepares it
	 * synchronously; any failure marks a decode error and finishes.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			decodeError = false;
			mSysMp = new MediaPlayer();
			// After each seek the native audio is moved to the same position, or, when soft
			// decoding was chosen but is not running, a decoder thread is started.
			mSysMp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer arg0) {
					if (decode_audio_state == decode_audio_state_play) {
						seekAudio(arg0.getCurrentPosition());
					} else if ((currentItem != null)
							&& (currentItem.decodeAudioBySoft == true)) {
						new AudioDecoderThread(currentItem.soundTrackSelectedIndex)
								.start();
					}
				}
				});
			mSysMp.setScreenOnWhilePlaying(true);
			mSysMp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mSysMp.setDisplay(surfaceHolder);
			// Returning true keeps MediaPlayer from calling the completion listener after an
			// error.
			mSysMp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (!isBackKeyPressed) {
						// In the floating window with more items queued, the next entry plays in
						// place; otherwise the Activity finishes with decodeError set.
						if ((showingVideoWindow)
								&& (((Global.teleplayList.size() > 1) && (Global.currentIndex < Global.teleplayList
										.size() - 1)) || fromPlaylist)) {
							Global.currentIndex++;
							if (Global.currentIndex <= Global.teleplayList.size() - 1) {
								mCurrentPath = Global.teleplayList
										.get(Global.currentIndex);
							}
							playMiniVideo(mCurrentPath);
						} else {
							decodeError = true;
							needMiniVideoWindow = false;
							finish();
							if (showingVideoWindow) {
								stopSmallVideo();
							} else {
								// The static counter limits this toast to the first error in the
								// process.
								if (flag++ < 1) {
									Toast.makeText(
											SystemPlayer.this,
											getResources().getString(
													R.string.select_cmplayer),
											Toast.LENGTH_SHORT).show();
								}

							}
						}
					}
					return true;
				}
			});
			// At the end, asks the caller for the next item when more are queued or the launch
			// came from a playlist, removes the overlay, and finishes.
			mSysMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.e("System", "Has finished()");
					if (((Global.teleplayList.size() > 1)
							&& (Global.currentIndex >= 0) && (Global.currentIndex < Global.teleplayList
							.size() - 1)) || fromPlaylist) {
						Global.currentIndex++;
						setPlayerResult(true);
					} else {
						setPlayerResult(false);
					}
					if ((showingVideoWindow) && (mWindowManager != null)
							&& (smallVideoView != null)) {
						mWindowManager.removeView(smallVideoView);
					}
					needMiniVideoWindow = false;
					finish();
				}
			});
			mSysMp.setOnPreparedListener(this);
			mSysMp.setOnVideoSizeChangedListener(this);
			mSysMp.setDataSource(mCurrentPath);
			mSysMp.prepare();
		} catch (Exception e) {
			// Failures in setDataSource or prepare end the Activity; onStop then reports
			// hard_decode_failed.
			decodeError = true;
			needMiniVideoWindow = false;
			finish();
		}
	}

	/**
	 * Posts to mHandler so ad views change on the UI thread; arg1 0 is the start ad and 1 the
	 * pause ad.
	 */
	void sendMessage(int action, int flag) {
		Message msg = new Message();
		msg.what = action;
		msg.arg1 = flag;
		mHandler.sendMessage(msg);
	}

	private final int msg_show_ad = 1;
	private final int msg_hide_ad = 2;
	/**
	 * Dispatches ad show and hide requests on the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_show_ad:
				showAd(msg.arg1);
				break;
			case msg_hide_ad:
				hideAd(msg.arg1);
				break;
			}
		}

	};

	/**
	 * The player is not released here; the code that removes or replaces the surface releases it.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Hides the start ad, starts playback, seeks to mStartTime, and restores a paused state where
	 * the previous player was paused.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		sendMessage(msg_hide_ad, 0);
		try {
			if (Global.checkIsMusic(fileName)) {
				musicLogo.setVisibility(View.VISIBLE);
			}
			// Starting before seeking makes the first frame appear at the resume point.
			if (mStartTime > 0) {
				if (!mSysMp.isPlaying()) {
					playerState = PLAY_STATE_PLAY;
					mSysMp.start();
				}
				playerSeek(mStartTime);
			} else {
				playerState = PLAY_STATE_PLAY;
				mSysMp.start();
			}
			btnPlay.setBackgroundResource(R.drawable.video_player_control_pause_h);
			enableScreenOnSetting();
			// After a call or the subtitle picker, a previously paused player is paused again:
			// PLAY is set first so switchPlayState flips it to PAUSE.
			if (isRingCame || isGotSubtitle) {
				isRingCame = false;
				if (lastState == PLAY_STATE_PAUSE) {
					playerState = PLAY_STATE_PLAY;
					switchPlayState();
				}

			} else if (lastState == PLAY_STATE_PAUSE) {
				// After returning from the floating window the main player is paused; otherwise
				// the new player is the floating one and pauseSmallVideo is used.
				if (isFromSmallToNormal) {
					playerState = PLAY_STATE_PLAY;
					switchPlayState();
				} else {
					pauseSmallVideo();
				}
			}
			// One log entry per Activity, created on the first prepare with path, name, start
			// time, size and duration.
			if (mLogData == null) {
				mLogData = new LogData();
				mLogData.setMoviePath(fileName);
				mLogData.setMovieName(filename);
				mLogData.setOperationTime(Global.getCurrentTime());
				mLogData.setStartTime(MainActivity.formatTime(mStartTime));
				if (currentItem != null) {
					mLogData.setSize(MainActivity.formatFileSize(currentItem.fileSize));
					mLogData.setDuration(MainActivity.formatTime(currentItem.videoFullTime));
				} else {
					File file = new File(fileName);
					if (file.exists()) {
						mLogData.setSize(MainActivity.formatFileSize(file.length()));
					} else {
						mLogData.setSize("0MB");
					}
					mLogData.setDuration("0");
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Applies a surface size, shrinking it to fit the screen with the video's aspect when it is
	 * too large; returns while the video size is unknown.
	 */
	void setSurfaceVideoSize(int height, int width) {
		if ((videoWidth < 1) || (videoHeight < 1)) {
			return;
		}
		float f = ((float) videoWidth / (float) videoHeight);
		Global.getRealSize(this);
		int h = Global.realScreenHeight;
		int w = Global.realScreenWidth;
		// Example: 3840x2160 on 1920x1080 with a 16:9 video becomes 1920x1080; sizes already
		// within the screen pass through unchanged.
		if ((height > h) || (width > w)) {
			if (w > (int) (h * f)) {
				width = (int) (h * f);
				height = h;
			} else {
				width = w;
				height = (int) (w / f);
			}
		}
		// Remembered for controlSystemBar.
		lastVideoWidth = width;
		lastVideoHeight = height;
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
		mSysSufView.setLayoutParams(lp1);
	}

	/**
	 * Applies the new video size to the surface buffer, then reapplies the scale mode, then
	 * resizes the floating window if it is in use.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.e("SystemPlayer", "onVideoSizeChanged()-->width=" + width + ";height="
				+ height);
		videoHeight = height;
		videoWidth = width;
		// The buffer matches the video's pixel size, and the view scales it to the layout size.
		surfaceHolder.setFixedSize(width, height);
		if (mSysSufView != null) {
			setSurfaceVideoSize(videoHeight, videoWidth);
		}
		// When full screen play is set, displayMode is set one below FULL_SCREEN so changeScale
		// advances it to FULL_SCREEN. Otherwise the decrement reapplies the current mode.
		if (MainActivity.full_screen_play) {
			displayMode = PLAY_DISPLAY_MODE_FULL_SCREEN - 1;
			changeScale();
		} else {
			displayMode--;
			changeScale();
		}

		// Floating window sizing when the small window exists.
		if ((needMiniVideoWindow == true) && (smallVideoView != null)
				&& (mSysSufView != null) && (smallVideoViewLayout != null)) {
			// At the initial (0, 50) the window is enlarged 1.7 times and moved to (1, 1), so
			// later size changes take the other branch and keep the user's position.
			if ((wmParams.x == 0) && (wmParams.y == 50)) {
				rescaleVideoView(1.7f);
				updateViewPosition(1, 1);
			} else {
				rescaleVideoView(1);
				updateViewPosition(wmParams.x, wmParams.y);
			}
		}
	}

	/**
	 * When playback must stop with the screen off, the state is recorded in lastState and playback
	 * paused; onPrepared and the screen receiver use lastState to resume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (Global.playWhileScreenOff == false) {
			lastState = playerState;
			try {
				if (playerState == PLAY_STATE_PLAY) {
					switchPlayState();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves per-file settings, unregisters receivers and listeners, and releases the player,
	 * native audio and timer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWeiqianImageView != null) {
			mWeiqianImageView.release();
		}
		// Saves the scale mode for this file and as the default for files without one.
		Setting.saveSetting(SystemPlayer.this, "lastType", lastType);
		if (Global.saveProportionAuto) {
			Setting.saveSetting(this, fileName + ":proportion", displayMode);
			Global.lastProportion = displayMode;
		}
		if (mRecordLib != null) {
			mRecordLib.write();
		}
		Global.mSystemPlayer = null;
		// networkListener is only registered when filter was set in onCreate.
		if (this.filter != null) {
			try {
				unregisterReceiver(networkListener);
			} catch (Exception e) {
			}
		}
		unregisterReceiver(mPhoneScreenReceiver);
		if ((mTelephonyManager != null) && (mPhoneCommingListener != null)) {
			mTelephonyManager.listen(mPhoneCommingListener, PhoneStateListener.LISTEN_NONE);
		}
		try {
			mOrientationEventListener.disable();
		} catch (Exception e) {
		}
		try {
			if (mSysMp.isPlaying()) {
				mSysMp.stop();
			}
		} catch (Exception e) {
		}
		try {
			releaseScreenOnSetting();
		} catch (Exception e) {
		}
		// Releases the player and clears the static field so later callbacks see null.
		release(mSysMp);
		mSysMp = null;
		try {
			if (mTimer != null) {
				mTimer.cancel();
			}
		} catch (Exception e) {
		}
		// Same per-file volume and brightness save as the back key.
		if (!Setting.CLOSE_GUESTURE) {
			if (fileName != null) {
				if (currenVolume != -1) {
					Setting.saveSetting(this, fileName + ":vol", currenVolume);
					Setting.saveSetting(this, "CMVolume", currenVolume);
					Global.defaultVolume = currenVolume;
				}
				if (currentLight != -1) {
					Setting.saveSetting(this, fileName + ":lig", currentLight);
					Setting.saveSetting(this, "CMLight", currentLight);
					Global.defaultLight = currentLight;
				}
			}
		}
		try {
			mBatteryInfo.uninitBatteryInfo();
		} catch (Exception e) {
		}
		Setting.saveSetting(this, fileName + ":subtitle_dely", subtitleLoadDely);
		if (mHomeKeyBroadCastReceiver != null) {
			unregisterReceiver(mHomeKeyBroadCastReceiver);
		}
		// Native audio is stopped only when it was opened.
		if ((decode_audio_state != decode_audio_state_null) && (decode_audio_state != decode_audio_state_stoped)) {
			stopDecodeAudio();
		}
	}

	/**
	 * Toggles between play and pause, keeping native audio, the keep-screen-on flag and the button
	 * icon in step; if start or pause throws, the state and icon keep their old values.
	 */
	void switchPlayState() {
		try {
			if (playerState != PLAY_STATE_PLAY) {
				enableScreenOnSetting();
				mSysMp.start();
				if (decode_audio_state == decode_audio_state_pause) {
					startDecodeAudio();
				}
				playerState = PLAY_STATE_PLAY;
				btnPlay.setBackgroundResource(R.drawable.video_player_control_pause_h);
				// Resuming hides the pause ad requested by the play button.
				sendMessage(msg_hide_ad, 1);
			} else {
				releaseScreenOnSetting();
				mSysMp.pause();
				if (decode_audio_state == decode_audio_state_play) {
					pauseDecodeAudio();
				}
				playerState = PLAY_STATE_PAUSE;
				btnPlay.setBackgroundResource(R.drawable.video_player_control_play_h);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the screen on only while playing.
	 */
	void enableScreenOnSetting() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void releaseScreenOnSetting() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Horizontal seek gesture: converts the scroll distance since touch-down into a seconds
	 * offset, clamps it to the file, shows the preview and seeks at once.
	 */
	private void changeTime(int distanceX, int startY, int w, int h) {
		if (flSeekPanel.getVisibility() == View.GONE) {
			flSeekPanel.setVisibility(View.VISIBLE);
		}
		tvFileName.setVisibility(View.GONE);
		tvMessage.setVisibility(View.GONE);
		seekingPanelTime = 5;
		// distanceX is measured from touch-down, so the offset applies to the position at that time.
		int currentTime = seekStartTime;
		// Works only when the duration is known; an unprepared player gives 0.
		int durationTime = mgetDuration();
		if (durationTime > 0) {
			// The volume sensitivity setting is reused for seeking: 400 px gives 57 s at HIGH, 8 s
			// at MODEL and 0 s at LOW.
			if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_HIGH) {
				seekIngTime += (distanceX / 7);
			} else if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_MODEL) {
				seekIngTime += (distanceX / 50);
			} else if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_LOW) {
				seekIngTime += (distanceX / 500);
			}
			int destTime = currentTime + seekIngTime * 1000;
			// Clamped at both ends, and the shown offset is recomputed: 20 s from a 60000 ms start
			// on a 70000 ms file gives 70000 and +10 s.
			if (destTime > durationTime) {
				destTime = durationTime;
				seekIngTime = (durationTime - currentTime) / 1000;
			}
			if (destTime < 0) {
				destTime = 0;
				seekIngTime = (currentTime * -1) / 1000;
			}

			// Text shows the target time, its percentage of the duration and the signed offset;
			// the "+" is added only for positive offsets.
			String text = String.format(getResources().getString(R.string.seekto),
					CMPlayer.playtime2Display(destTime), destTime * 100 / durationTime, seekIngTime > 0 ? "+": "", seekIngTime);
			tvSeekingTime.setText(text);
			flSeekPanel.setVisibility(View.VISIBLE);
			currentTime = destTime;
			// The offset is reset because the next scroll event passes the whole distance from
			// touch-down again.
			seekIngTime = 0;
			playerSeek(currentTime);
		}
	}

	/**
	 * Converts a vertical drag into stream steps: 100 px with an interval of 50 adds 2 steps; each
	 * scroll event adds the whole drag since touch-down.
	 */
	private void changeVolume(float disy) {
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		}
		if (flVoice.getVisibility() == View.GONE) {
			flVoice.setVisibility(View.VISIBLE);
			currenVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		// Fractional steps are kept in currenVolume and truncated when applied.
		currenVolume += (disy / Setting.volumeChangeInterval);
		changeVolumeView();
	}

	/**
	 * Clamps the volume to 0..max, sizes the bar in proportion, and applies it to the music
	 * stream.
	 */
	private void changeVolumeView() {
		volumeShowTime = 3;
		int outRect = iviewLight.getDrawable().getIntrinsicHeight();
		int outRectW = iviewLight.getDrawable().getIntrinsicWidth();
		iviewLight.setLayoutParams(new RelativeLayout.LayoutParams(outRectW, outRect));
		if (currenVolume > volume) {
			currenVolume = volume;
		}
		if (currenVolume < 0) {
			currenVolume = 0;
		}
		// Fill width: 6 of 15 steps on a 150 px bar gives 60 px.
		iviewHeavy.setLayoutParams(new RelativeLayout.LayoutParams(
				(int) (currenVolume / volume * outRectW), outRect));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currenVolume, AudioManager.FLAG_VIBRATE);
	}

	/**
	 * Changes window brightness by the drag distance divided by the light interval, clamped from
	 * 0.01 to 1, and shows it as a percentage.
	 */
	private void changeLight(float disy) {
		if (flLight.getVisibility() == View.GONE) {
			flLight.setVisibility(View.VISIBLE);
		}
		lightShowTime = 3;
		if (lp == null) {
			lp = getWindow().getAttributes();
		}
		// Reading the current value each call makes repeated events build on the last result.
		currentLight = lp.screenBrightness;
		currentLight = currentLight + disy / Setting.lightChangeInterval;
		if (currentLight > 1) {
			currentLight = 1;
		}
		// The floor of 0.01 keeps the window from going fully dark.
		if (currentLight <= 0.01) {
			currentLight = (float) 0.01;
		}
		lp.screenBrightness = currentLight;
		getWindow().setAttributes(lp);
		tvLight.setText(String.format(getResources().getString(R.string.light),
				(int) (lp.screenBrightness * 100)));
	}

	/**
	 * Translates taps and drags on the video area into playback actions.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Captures the position at touch-down so changeTime measures seeks from the point
			// where the drag began.
			seekStartTime = mgetCurrentPosition();
			return super.onDown(e);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}

		/**
		 * Double tap toggles playback and brings the controls back if hidden.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			try {
				switchPlayState();
			} catch (Exception e2) {
			}
			if (!mShownPlayContollerPanel) {
				switchPlayContollerPanel();
			}
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		/**
		 * A confirmed single tap toggles the controls and restarts the auto-hide count.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			bottomBarTime = 0;
			switchPlayContollerPanel();
			return super.onSingleTapConfirmed(e);
		}

		/**
		 * Splits drags by slope and position: vertical on the left quarter sets brightness,
		 * vertical on the right quarter sets volume, horizontal in the middle half seeks.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			int y = (int) e1.getY();
			int i = (int) e1.getX();
			int disx = (int) (e2.getX() - e1.getX());
			float disy = e2.getY() - e1.getY();
			// Slope is |dy/dx|; a purely vertical drag divides by 0 and gives infinity, which
			// counts as vertical.
			float slop = Math.abs((e1.getY() - e2.getY()) / (e1.getX() - e2.getX()));
			// On 1920 wide, the left zone is up to 480 and the right zone starts after 1440.
			if ((h == 0) || (w == 0)) {
				Global.getRealSize(SystemPlayer.this);
				h = Global.realScreenHeight;
				w = Global.realScreenWidth;
			}
			// Vertical swipes on the left/right edges change brightness/volume, horizontal swipes seek
			if (slop > 1) {
				if (e2.getX() <= w / 4) {
					if (!Setting.CLOSE_GUESTURE) {
						changeLight(-disy);
					}
				} else if (e2.getX() > w * 3 / 4.0f) {
					if (!Setting.CLOSE_GUESTURE) {
						changeVolume(-disy);
					}
				}
			} else {
				if ((e2.getX() > w / 4) && (e2.getX() < w * 3 / 4.0f)) {
					changeTime(disx, y, w, h);
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * Sleeps 8 s on its own thread and posts to handler, since views may only change on the UI
	 * thread.
	 */
	public class HideControllPanelThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(8000);
				if (mShownPlayContollerPanel) {
					Message msg = new Message();
					msg.what = MSG_ID_HIDE_CONTROLLPANEL_AUTO;
					handler.sendMessage(msg);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the delayed controller hide on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_ID_HIDE_CONTROLLPANEL_AUTO:
				switchPlayContollerPanel();
				break;

			default:
				break;
			}
		}

	};

	View topBg, topValue, bottomBg, bottomValue;
	TextView topTitle, bottomTitle;
	/**
	 * Handles the share button and all subtitle controls, then refreshes the offset label.
	 */
	View.OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shares the thumbnail and a message naming the file; needResumeToStart keeps the stop
			// caused by sharing from opening the floating window, and returning skips the label
			// refresh.
			if (v == screenShot) {
				String sharedName = null;
				if (currentItem != null) {
					sharedName = currentItem.fileName;
				} else {
					sharedName = fileName;
				}
				new MoboShareTo(SystemPlayer.this).sharedTo(MediaLibrary.getThumbPath(fileName), "MoboPlayer", String.format(getString(R.string.share_content), sharedName, "https://play.google.com/store/apps/details?id=com.talrolio.android.nil"));
				needResumeToStart = true;
				return;
			} else if ((v == searchSubtitleLocal) || (v == localSubtitleBut)) {
				// The picker stops this Activity; these flags make onStop release the player but
				// keep the Activity, and the result arrives in onActivityResult with code 9515.
				isGotSubtitle = true;
				needMiniVideoWindow = false;
				Intent intent = new Intent(SystemPlayer.this, ActivitySDCardFileExplorer.class);
				intent.putExtra("from_activity", 0);
				startActivityForResult(intent, 9515);
			} else if ((v == searchSubtitleOnline) || (v == onLineSubtitleBut)) {
				// Buttons stay disabled and the spinner shows until the search callback returns.
				searchSubtitleOnline.setEnabled(false);
				onLineSubtitleBut.setEnabled(false);
				searchProgress.setVisibility(View.VISIBLE);
				OpensubtitleLib openSubtitleLib = new OpensubtitleLib(SystemPlayer.this, fileName, 1);
				openSubtitleLib.setOpenSubtitleListener(openSubtitleListener);
				openSubtitleLib.start();
			} else if (v == subtitlePrev) {
				// Each tap moves subtitles 500 ms; tapping the label resets to 0.
				subtitleLoadDely += -500;
			} else if (v == subtitleAfter) {
				subtitleLoadDely += 500;
			} else if (v == subtitleCalibration) {
				subtitleLoadDely = 0;
			} else if ((v == switchSubtitle) || (v == switchSubtitleBut)) {
				showDialogs(dialog_msg_change_subtitle);
			}
			// Offset label uses the same signed-seconds format as onCreate.
			String dely;
			if (subtitleLoadDely < 0) {
				dely = String.valueOf((float) subtitleLoadDely / (float) 1000);
			} else {
				dely = "+"+ String.valueOf(((float) subtitleLoadDely / (float) 1000));
			}
			subtitleCalibration.setText(String.format(getString(R.string.subtitle_calibration), dely));
		}
	};
	/**
	 * Results of the last online search, read by the result dialog, its click listener and
	 * SubtitleAdapter.
	 */
	ArrayList<OpenSubtitleData> subtitleList = new ArrayList<OpenSubtitleData>();

	/**
	 * UI-thread step after online subtitle work; flag 2 shows the search results, flag 1 refreshes
	 * the switch entry.
	 */
	class OpensubtitleRunnable implements Runnable {
		int flag = 0;

		public OpensubtitleRunnable(int flag) {
			this.flag = flag;
		}

		@Override
		public void run() {
			// Restores the search controls and lists results as "name" and language on separate
			// lines.
			if (flag != 1) {
				searchSubtitleOnline.setEnabled(true);
				onLineSubtitleBut.setEnabled(true);
				searchProgress.setVisibility(View.GONE);
				String[] subtitleArray = new String[subtitleList.size()];
				for (int i = 0; i < subtitleList.size(); i++) {
					OpenSubtitleData tempData = subtitleList.get(i);
					subtitleArray[i] = tempData.SubFileName + "\r\n" + tempData.LanguageName;
				}
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(SystemPlayer.this);
					builder.setTitle(getString(R.string.app_name));
					builder.setSingleChoiceItems(subtitleArray, -1, onClickListener);
					builder.show();
				} catch (Exception e) {
				}
			} else {
				// After a download the switch entry appears once a loadable file exists.
				if ((currentItem != null) && (currentItem.subtitleList != null)
						&& (currentItem.subtitleList.size() > innerSubtitleCount)) {
					switchSubtitle.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * Callbacks from background subtitle threads, so UI work goes through runOnUiThread.
	 */
	OpenSubtitleListener openSubtitleListener = new OpenSubtitleListener() {
		// Only a non-empty result replaces the list and shows the chooser.
		@Override
		public void onSearchFinished(ArrayList<OpenSubtitleData> list) {
			if ((list != null) && (list.size() > 0)) {
				subtitleList.clear();
				subtitleList.addAll(list);
				runOnUiThread(new OpensubtitleRunnable(2));
			}
		}

		// Loads the downloaded file; on success it becomes the active subtitle and is appended to
		// the item's list as the selected entry.
		@Override
		public void onDecompressFinished(String path) {
			Subtitle subtitle = new Subtitle();
			if (subtitle.loadSubTitle(path)) {
				mSubtitle = subtitle;
				if ((currentItem != null) && (currentItem.subtitleList != null)) {
					MediaLibrary.MediaItem.Subtitle tempSubtitle = new MediaLibrary.MediaItem.Subtitle();
					tempSubtitle.name = path;
					tempSubtitle.type = -1;
					// The index is taken before adding, so it points to the new entry.
					currentItem.subtitleSelectedIndex = currentItem.subtitleList.size();
					currentItem.subtitleList.add(tempSubtitle);
				}
			}
			runOnUiThread(new OpensubtitleRunnable(1));
		}

		@Override
		public void onError(final String msg) {
			runOnUiThread(new OpensubtitleRunnable(1));
			// a search that found nothing or failed gives the search buttons back and says why
			runOnUiThread(new Runnable() {
				public void run() {
					searchSubtitleOnline.setEnabled(true);
					onLineSubtitleBut.setEnabled(true);
					searchProgress.setVisibility(View.GONE);
					showToast(msg);
				}
			});
		}
	};

	SurfaceHolder.Callback surfaceCallbackUnused = null;

	int i = 1;

	boolean hasShow = false;

	/**
	 * Inflates the floating window and sets its overlay params; it is not attached here, as onStop
	 * adds it to WindowManager.
	 */
	void initSmallViewLayout() {
		mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		smallVideoView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_small_videoview, null);
		smallLogo = (ImageView) smallVideoView.findViewById(R.id.small_video_restore_entrance);
		smallLogo.setOnClickListener(small_click_listener);
		smallLogo.setVisibility(View.GONE);
		small_enterance = (ImageView) smallVideoView.findViewById(R.id.mobo_open);
		small_decrease = (ImageView) smallVideoView.findViewById(R.id.smaller);
		small_increase = (ImageView) smallVideoView.findViewById(R.id.bigger);
		small_close = (ImageView) smallVideoView.findViewById(R.id.close);
		small_logo = (ImageView) smallVideoView.findViewById(R.id.mobo_logo);
		smallVideoViewLayout = (FrameLayout) smallVideoView.findViewById(R.id.small_video_view_layout);
		toolsBar = (LinearLayout) smallVideoView.findViewById(R.id.top_bar);
		small_video_window_contraller = (ImageView) smallVideoView.findViewById(R.id.small_video_view_contraller);
		smallVideoMusic = (ImageView) smallVideoView.findViewById(R.id.small_video_view_music);
		smallPlay = (ImageView) smallVideoView.findViewById(R.id.bottom_play);
		smallSeek = (SeekBar) smallVideoView.findViewById(R.id.seek_progress);
		bottomBar = (LinearLayout) smallVideoView.findViewById(R.id.bottom_bar);
		smallSeek.setMax(100);
		smallSeek.setOnSeekBarChangeListener(smallSeekBarChangeListener);
		small_video_window_contraller.setOnClickListener(small_click_listener);
		small_video_window_contraller.setVisibility(View.GONE);
		// Scales the music background to a 16:9 box no wider than 240: an image wider than 240
		// becomes 240 by 135.
		if (musicBitmap == null) {
			Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_music_bg);
			int imgWidth = tempBitmap.getWidth();
			int imgHeight = tempBitmap.getHeight();
			int needWidth = 240;
			int needHeight = 135 - topBarHeight;
			if ((imgWidth != 0) && (imgHeight != 0)) {
				minHeight = minWidth * 9 / 16;
				if (imgWidth > minWidth) {
					needWidth = minWidth;
					needHeight = needWidth * 9 / 16;
					if (needHeight > minHeight) {
						needHeight = minHeight;
						needWidth = minHeight * 16 / 9;
					}
				} else if (imgHeight > minHeight) {
					needHeight = minHeight;
					needWidth = minHeight * 16 / 9;
				}
			}
			// Reset so rescaleVideoView computes the minimum height from the surface aspect on its
			// first call.
			minHeight = 0;
			musicBitmap = Bitmap.createScaledBitmap(tempBitmap, needWidth, needHeight, false);
		}
		// Music shows the background image instead of video, and the resize buttons are hidden.
		if (Global.checkIsMusic(fileName)) {
			small_decrease.setVisibility(View.GONE);
			small_increase.setVisibility(View.GONE);
			smallVideoMusic.setImageBitmap(musicBitmap);
			smallVideoMusic.setVisibility(View.VISIBLE);
		}
		small_logo.setOnClickListener(small_click_listener);
		small_close.setOnClickListener(small_click_listener);
		small_enterance.setOnClickListener(small_click_listener);
		small_increase.setOnClickListener(small_click_listener);
		small_decrease.setOnClickListener(small_click_listener);
		smallPlay.setOnClickListener(small_click_listener);
		smallVideoView.setOnTouchListener(mOnTouchListener);
		smallLogo.setOnTouchListener(mOnTouchListener);
		// A system alert window draws over other apps, which needs the SYSTEM_ALERT_WINDOW
		// permission; not focusable so keys go to the app behind.
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.flags = wmParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.x = 0;
		wmParams.y = 50;
	}

	/**
	 * Resizes the floating window by scale, keeping the surface aspect and staying within the
	 * display and a minimum size, then applies it to the surface and the overlay.
	 */
	void rescaleVideoView(float scale) {
		try {
			if (mSysSufView != null) {
				// These locals shadow the fields and hold the surface's current on-screen size.
				int videoWidth = mSysSufView.getWidth();
				int videoHeight = mSysSufView.getHeight();
				if (Global.checkIsMusic(fileName) || ((videoWidth == 0) || (videoHeight == 0))) {
					miniVideoWidth = minWidth;
					miniVideoHeight = miniVideoWidth * 9 / 16;
				} else {
					// The first call fixes the minimum from the surface aspect: a 320x180 surface
					// gives a 240x135 minimum and starts from that size.
					if (minHeight == 0) {
						minHeight = (int) ((float) videoHeight * minWidth / (float) videoWidth);
						videoScale = (float) videoWidth / (float) videoHeight;
						miniVideoWidth = minWidth;
						miniVideoHeight = minHeight;
					}
					// Example: 240x135 scaled by 1.3 becomes 312x175 after int truncation.
					miniVideoWidth *= scale;
					miniVideoHeight *= scale;
					// Growing is capped at the display width, then at the display height minus the
					// toolbar, keeping the aspect.
					if (scale >= 1) {
						maxWidth = getWindowManager().getDefaultDisplay().getWidth();
						maxHeight = getWindowManager().getDefaultDisplay().getHeight();
						if (miniVideoWidth >= maxWidth) {
							miniVideoWidth = maxWidth;
							miniVideoHeight = (int) (maxWidth / videoScale);
							if (miniVideoHeight >= maxHeight - topBarHeight) {
								miniVideoHeight = maxHeight - topBarHeight;
								miniVideoWidth = (int) (miniVideoHeight * videoScale);
							}
						} else if (miniVideoHeight >= maxHeight - topBarHeight) {
							miniVideoHeight = maxHeight - topBarHeight;
							miniVideoWidth = (int) (miniVideoHeight * videoScale);
						}
					} else if (scale < 1) {
						// Shrinking below the minimum snaps back to the minimum size.
						if ((miniVideoWidth < minWidth) || (miniVideoHeight < minHeight)) {
							miniVideoWidth = minWidth;
							miniVideoHeight = minHeight;
						}
					}
				}
				// The window is taller than the video by the toolbar height.
				wmParams.width = miniVideoWidth;
				wmParams.height = miniVideoHeight + topBarHeight;
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(miniVideoWidth, miniVideoHeight, Gravity.CENTER);
				mSysSufView.setLayoutParams(lp);
				// Measuring and laying out before updateViewLayout makes the new size take effect
				// in the same pass.
				mSysSufView.measure(View.MeasureSpec.makeMeasureSpec(miniVideoWidth, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(miniVideoHeight, View.MeasureSpec.EXACTLY));
				smallVideoViewLayout.measure(View.MeasureSpec.makeMeasureSpec(miniVideoWidth, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(miniVideoHeight, View.MeasureSpec.EXACTLY));
				smallVideoView.layout(wmParams.x, wmParams.y, wmParams.x
						+ wmParams.width, wmParams.y + wmParams.height);
				mWindowManager.updateViewLayout(smallVideoView, wmParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Moves the overlay; errors while it is not attached are ignored.
	 */
	private void updateViewPosition(int x, int y) {
		wmParams.x = x;
		wmParams.y = y;
		try {
			mWindowManager.updateViewLayout(smallVideoView, wmParams);
		} catch (Exception e) {
		}

	}

	/**
	 * Floating-window pause: unlike switchPlayState it leaves native audio and the screen flag
	 * alone and shows the big play overlay.
	 */
	private void pauseSmallVideo() {
		if (mSysMp != null) {
			try {
				mSysMp.pause();
			} catch (Exception e) {
			}
		}
		playerState = PLAY_STATE_PAUSE;
		if (small_video_window_contraller != null) {
			small_video_window_contraller.setVisibility(View.VISIBLE);
		}
		if (smallPlay != null) {
			smallPlay.setBackgroundResource(R.drawable.videoplayer_control_play);
		}
	}

	/**
	 * Floating-window resume, the reverse of pauseSmallVideo.
	 */
	private void startSmallVideo() {
		if (small_video_window_contraller != null) {
			small_video_window_contraller.setVisibility(View.GONE);
		}
		if (smallPlay != null) {
			smallPlay.setBackgroundResource(R.drawable.videoplayer_control_pause);
		}
		if (mSysMp != null) {
			try {
				mSysMp.start();
			} catch (Exception e) {
			}

		}
		playerState = PLAY_STATE_PLAY;
	}

	/**
	 * Collapses the overlay to the logo: the position is saved, the player released, and the video
	 * parts removed; any failure sets the resume point to 0.
	 */
	private void minimizeWindow() {
		try {
			mStartTime = mSysMp.getCurrentPosition();
			smallVideoViewLayout.removeView(mSysSufView);
			mSysMp.stop();
			mSysMp.release();
			toolsBar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			smallVideoViewLayout.setVisibility(View.GONE);
			smallLogo.setVisibility(View.VISIBLE);
			smallVideoView.removeView(smallVideoViewLayout);
			smallVideoView.removeView(toolsBar);
			smallVideoView.removeView(bottomBar);
			updateViewPosition(wmParams.x, wmParams.y);
		} catch (Exception e) {
			mStartTime = 0;
		}

	}

	/**
	 * Rebuilds the surface, whose surfaceCreated makes a new player at mStartTime, and puts the
	 * removed parts back.
	 */
	private void restoreWindow() {
		initSmallVideoView();
		toolsBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		smallVideoViewLayout.setVisibility(View.VISIBLE);
		smallLogo.setVisibility(View.GONE);
		smallVideoView.addView(smallVideoViewLayout);
		smallVideoView.addView(toolsBar);
		smallVideoView.addView(bottomBar);
		updateViewPosition(wmParams.x, wmParams.y);
	}

	/**
	 * New SurfaceView at the last mini size, added under the other children of the floating
	 * layout.
	 */
	private void initSmallVideoView() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(miniVideoWidth, miniVideoHeight,
				Gravity.CENTER);
		mSysSufView = new SurfaceView(SystemPlayer.this);
		surfaceHolder = mSysSufView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		smallVideoViewLayout.addView(mSysSufView, 0);
		mSysSufView.setLayoutParams(lp);
	}

	/**
	 * Moves the surface back to the main layout and removes the overlay; the statics are cleared
	 * so other code sees no floating window.
	 */
	private void stopSmallVideo() {
		mSysMp.pause();
		smallVideoViewLayout.removeView(mSysSufView);
		videoLayout.addView(mSysSufView, 0);
		if (mWindowManager != null && smallVideoView != null) {
			try {
				mWindowManager.removeView(smallVideoView);
			} catch (Exception e) {
			}
			mWindowManager = null;
			smallVideoView = null;
			showingVideoWindow = false;
		}

	}

	ImageView small_enterance, small_decrease, small_increase,
			small_close, small_logo, switch_audio_track;

	/**
	 * Handles the lock icon, audio track button and every floating-window control; the restore
	 * logo is checked first because it has no case below.
	 */
	View.OnClickListener small_click_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (smallLogo == v) {
				restoreWindow();
				startSmallVideo();
				return;
			}
			switch (v.getId()) {
			// Lock icon: same toggle as the menu key, and it also swaps the icon.
			case R.id.ivLockIcon:
				if (mLockScreen) {
					if (Global.screen_ratation) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					}
					if (Global.screenTips) {
						showToast(getResources().getString(R.string.unlock_screen));
					}
					unlockPanel();
					unLockScreen.setImageResource(R.drawable.player_unlock_screen);
				} else {
					lockPanel();
					if (Global.screenTips) {
						showToast(getResources().getString(R.string.lock_screen));
					}
					unLockScreen.setImageResource(R.drawable.player_lock_screen);
				}
				break;
			case R.id.small_video_view_contraller:
				startSmallVideo();
				break;
			case R.id.mobo_logo:
				pauseSmallVideo();
				minimizeWindow();
				break;
			// Brings this Activity back from the overlay; lastState lets onPrepared keep a paused
			// video paused, and NEW_TASK is required because an application Context starts it.
			case R.id.mobo_open:
				lastState = playerState;
				try {
					Intent i = new Intent(SystemPlayer.this, SystemPlayer.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction(Intent.ACTION_MAIN);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addCategory(Intent.CATEGORY_LAUNCHER);

					getApplicationContext().startActivity(i);
				} catch (Exception e) {
				}

				break;
			// Shrink and grow steps are 0.77 and 1.3.
			case R.id.smaller:
				rescaleVideoView((float) 0.77);
				break;
			case R.id.bigger:
				rescaleVideoView((float) 1.3);
				break;
			// Finishes and removes the overlay; without a window manager or view nothing happens.
			case R.id.close:
				if ((mWindowManager != null) && (smallVideoView != null)) {
					finish();
					mWindowManager.removeView(smallVideoView);
					mWindowManager = null;
					smallVideoView = null;
					showingVideoWindow = false;
				}
				break;
			case R.id.bottom_play:
				if (playerState == PLAY_STATE_PLAY) {
					pauseSmallVideo();
				} else {
					startSmallVideo();
				}
				break;
			// Opens the audio track dialog with the current soft-decode choice.
			case R.id.switch_audio_track:
				AudioTrackDialogLib audioTrackDialogLib = new AudioTrackDialogLib();
				audioTrackDialogLib.showDialog(currentItem, SystemPlayer.this,
						mDecodeChangedListener, decodeAudioBySoft);
				break;
			}
		}
	};
	/**
	 * Applies the audio track dialog's choice to this instance and to the library item.
	 */
	AudioTrackDialogLib.DecodeChangedListener mDecodeChangedListener = new AudioTrackDialogLib.DecodeChangedListener() {

		@Override
		public void onOk(int index, boolean isCheck) {
			decodeAudioBySoft = isCheck;
			if (currentItem != null) {
				currentItem.soundTrackSelectedIndex = index;
				currentItem.decodeAudioBySoft = isCheck;
			}
			// Soft decoding opens the chosen track natively and mutes the MediaPlayer; turning it
			// off stops native audio and unmutes.
			if (decodeAudioBySoft) {
				new AudioDecoderThread(index).start();
			} else {
				if ((decode_audio_state == decode_audio_state_play)
						|| (decode_audio_state == decode_audio_state_pause)) {
					stopDecodeAudio();
					mSysMp.setVolume(1, 1);
				}
			}
		}
	};

	/**
	 * volume is the stream maximum; the two show times are ticks left for the volume and
	 * brightness panels.
	 */
	int volume = 0;
	int volumeShowTime = 0;
	int lightShowTime = 0;

	/**
	 * Touch handler for the video area: two-finger spreads zoom the surface, every other event
	 * goes to the gesture detector.
	 */
	OnTouchListener mFlMainOnTouchListener = new OnTouchListener() {
		static final int DRAG = 1;
		static final int NONE = 0;
		static final int ZOOM = 2;
		final int scaleBase = 30;
		int action_mode = NONE;
		float oldDist = 1f;
		float newDist = 1f;
		int flag = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				action_mode = DRAG;
				break;
			// Zoom starts only when the second finger lands more than 30 px away.
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if (oldDist > scaleBase) {
					action_mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				action_mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				// While zooming, moves are consumed here and not passed to the gesture detector.
				if (action_mode == ZOOM) {
					newDist = spacing(event);
					if (Math.abs(newDist - oldDist) > 10f) {
						// Every fifth qualifying move resizes by 5 percent, which limits how fast
						// the size changes.
						if (flag++ % 5 == 0) {
							if (newDist - oldDist > 10f) {
								resizeVideoView((float) 1.05);
								return true;
							} else if (oldDist - newDist > 10f) {
								resizeVideoView((float) 0.95);
								return true;
							}
						}
					}
					return true;
				}
			}
			// Always returns true so the view keeps getting the rest of the gesture.
			mGestureDetector.onTouchEvent(event);
			return true;
		}
	};
	/**
	 * Touch handler for the floating window: drag to move, pinch to resize, double tap to toggle
	 * playback; any touch shows the toolbars and restarts their hide count.
	 */
	OnTouchListener mOnTouchListener = new OnTouchListener() {
		static final int DRAG = 1;
		static final int NONE = 0;
		static final int ZOOM = 2;
		float disX, disY = 0;
		int action_mode = NONE;
		float oldDist = 1f;
		float newDist = 1f;
		long firstClickTime = 0;
		long secondClickTime = 0;
		boolean hasDoubleClicked = false;
		final int scaleBase = 30;
		int flag = 0;

		float endX, endY;
		private int startPointX;
		private int startPointY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Raw screen coordinates are used because the window itself moves during the drag.
			endX = event.getRawX();
			endY = event.getRawY();
			times = 0;
			if (toolsBar.getVisibility() == View.GONE) {
				toolsBar.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
			}
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Offset between finger and window corner, kept so the window does not jump under
				// the finger.
				disX = endX - wmParams.x;
				disY = endY - wmParams.y;
				action_mode = DRAG;
				hasDoubleClicked = false;
				// Two taps within 900 ms at nearly the same window position count as a double tap
				if (firstClickTime == 0) {
					startPointX = wmParams.x;
					startPointY = wmParams.y;
					firstClickTime = System.currentTimeMillis();
				} else if (secondClickTime == 0) {
					int disX = wmParams.x - startPointX;
					int disY = wmParams.y - startPointY;
					double distance = Math.sqrt(disX * disX + disY * disY);
					secondClickTime = System.currentTimeMillis();
					if (((secondClickTime - firstClickTime) < 900)
							&& (distance < 20)) {
						hasDoubleClicked = true;
					}
					firstClickTime = 0;
					secondClickTime = 0;
				}
				updateViewPosition(wmParams.x, wmParams.y);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if (oldDist > scaleBase) {
					action_mode = ZOOM;
				}
				break;
			// The toggle happens on release of the second tap.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				action_mode = NONE;
				if (hasDoubleClicked) {
					if (playerState == PLAY_STATE_PLAY) {
						pauseSmallVideo();
					} else {
						startSmallVideo();
					}

				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The window follows the finger minus the touch-down offset.
				if (action_mode == DRAG) {
					updateViewPosition((int) (endX - disX), (int) (endY - disY));
					break;
				} else if (action_mode == ZOOM) {
					newDist = spacing(event);
					if (Math.abs(newDist - oldDist) > 10f) {
						// Every third qualifying move resizes by 7 percent.
						if (flag++ % 3 == 0) {
							if ((newDist - oldDist) > 10f) {
								rescaleVideoView((float) 1.07);
							} else if (oldDist - newDist > 10f) {
								rescaleVideoView((float) 0.93);
							}
						}
					}
				}
			}
			// For the logo, false lets its click listener also run.
			return smallLogo != v;
		}
	};

	/**
	 * Distance between the first two pointers, or 0 with a single pointer, which never exceeds the
	 * 30 px zoom threshold.
	 */
	private float spacing(MotionEvent event) {
		float f = 0;
		if (event.getPointerCount() >= 2) {
			try {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				f = FloatMath.sqrt(x * x + y * y);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return f;
	}

	/**
	 * Seeks the floating window's player when the user releases its percent bar.
	 */
	OnSeekBarChangeListener smallSeekBarChangeListener = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				// Percent to milliseconds: 40 percent of 200000 ms is 80000.
				long current = mSysMp.getDuration() * seekBar.getProgress() / 100;
				playerSeek(current);
			} catch (Exception e) {
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	/**
	 * Play state saved before a pause or transition so it can be restored; -1 means none saved.
	 */
	int lastState = -1;
	/**
	 * Ticks since the last touch on the floating window.
	 */
	int times = 0;
	LinearLayout toolsBar = null;
	/**
	 * Runs once per tick while the floating window shows.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			times++;
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int h = getWindowManager().getDefaultDisplay().getHeight();
			switch (msg.what) {
			case 0:
				// A surface wider than the display is shrunk back within bounds.
				if (mSysSufView.getWidth() > w) {
					rescaleVideoView((float) 1);
				}
				// Toolbars hide after three ticks without a touch.
				if ((toolsBar != null) && (toolsBar.getVisibility() == View.VISIBLE)) {
					if (times >= 3) {
						toolsBar.setVisibility(View.GONE);
						bottomBar.setVisibility(View.GONE);
						times = 0;
					}
				}
			}
		}

	};
	/**
	 * Floating-window sizes in pixels; minHeight 0 means not yet computed.
	 */
	int topBarHeight = 0;
	int minWidth = 240;
	int minHeight = 0;
	int maxWidth = 0;
	int maxHeight = 0;
	int miniVideoWidth = 0;
	int miniVideoHeight = 0;
	float videoScale = 0;

	/**
	 * Plays the next entry in the same player after onError has set mCurrentPath, and updates the
	 * display name; failures are only logged.
	 */
	private void playMiniVideo(String path) {
		mStartTime = 0;
		mSysMp.stop();
		mSysMp.reset();
		try {
			mSysMp.setDataSource(mCurrentPath);
			mSysMp.prepare();
			filename = mCurrentPath.substring(mCurrentPath.lastIndexOf("/") + 1)
					+ "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reacts when playback would move from Wi-Fi onto mobile data.
	 */
	BroadcastReceiver networkListener = new BroadcastReceiver() {
		// Last active network type; -1 makes the first qualifying event count as a change.
		int lastNetworkState = -1;

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
			NetworkInfo mobNetworkInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetworkInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Changes are ignored when background data is off or no network is active.
			boolean auto = connectMgr.getBackgroundDataSetting();

			if (networkInfo == null) {
			} else if (auto) {
				int networkInfoType = networkInfo.getType();
				// The dialog and pause happen only when the type changed, Wi-Fi is not available
				// and mobile is.
				if ((lastNetworkState == networkInfoType)
						|| (wifiNetworkInfo.isAvailable())
						|| (!mobNetworkInfo.isAvailable())) {
				} else {
					showDialogs(dialog_msg_network_changed);
					try {
						if (mSysMp.isPlaying()) {
							if (showingVideoWindow) {
								pauseSmallVideo();
							} else {
								switchPlayState();
							}
						}
					} catch (Exception e) {
					}
				}
				lastNetworkState = networkInfoType;
			}
		}

	};
	final int dialog_msg_no_wifi = 1;
	final int dialog_msg_network_changed = 2;
	final int dialog_msg_change_subtitle = 3;

	/**
	 * Shows the network dialogs or the subtitle chooser.
	 */
	public void showDialogs(final int flag) {
		switch (flag) {
		case dialog_msg_no_wifi:
		case dialog_msg_network_changed:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(R.string.app_name);
			builder2.setMessage(R.string.network_changed);
			builder2.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK after a network change resumes; OK on the mobile-data warning
							// starts the surface setup skipped in onCreate.
							if (dialog_msg_network_changed == flag) {
								try {
									if ((mSysMp != null) && (!mSysMp.isPlaying())) {
										if (showingVideoWindow) {
											startSmallVideo();
										} else {
											switchPlayState();
										}
									}
								} catch (Exception e) {
								}
							} else if (dialog_msg_no_wifi == flag) {
								initVideoView();
							}
						}
					});
			// Cancel or back ends the player without the floating window.
			builder2.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							needMiniVideoWindow = false;
							SystemPlayer.this.finish();
						}
					});
			builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					needMiniVideoWindow = false;
					SystemPlayer.this.finish();
				}
			});
			builder2.show();
			break;

		// Lists only loadable external subtitle files and recounts innerSubtitleCount.
		case dialog_msg_change_subtitle:
			if ((currentItem != null) && (currentItem.subtitleList != null)) {
				int subtitleCount = currentItem.subtitleList.size();
				if (subtitleCount > 0) {
					// Recounted from 0 each time the chooser opens.
					innerSubtitleCount = 0;
					ArrayList<String> subtitleList = new ArrayList<String>();
					for (int i = 0; i < subtitleCount; i++) {
						String subtitlePath = currentItem.subtitleList.get(i).name;
						Subtitle subtitle = new Subtitle();
						File file = new File(subtitlePath);
						// An entry counts as loadable only when the file exists and Subtitle
						// accepts it.
						if (file.exists() && subtitle.isMatchSubtitle(subtitlePath, subtitlePath)) {
							subtitleList.add(subtitlePath);
						} else {
							innerSubtitleCount++;
						}
					}

					if (subtitleList.size() > 0) {
						CharSequence[] subtitles = new CharSequence[subtitleList
								.size()];
						for (int j = 0; j < subtitleList.size(); j++) {
							subtitles[j] = subtitleList.get(j);
						}
						// The list index is the item index minus the inner count; with [inner,
						// inner, a.srt] and index 2 selected, the chooser shows one entry at 0.
						int selectIndex = 0;
						if (currentItem.subtitleSelectedIndex < innerSubtitleCount) {
							selectIndex = 0;
						} else {
							selectIndex = currentItem.subtitleSelectedIndex
									- innerSubtitleCount;
						}
						AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
						builder3.setTitle(R.string.app_name);
						builder3.setSingleChoiceItems(subtitles, selectIndex,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The reverse mapping assumes every non-loadable entry
										// comes before the loadable ones.
										currentItem.subtitleSelectedIndex = innerSubtitleCount
												+ whichButton;
										initSubtitle();
										dialog.cancel();
									}
								});
						builder3.show();
					}
				}
			}
			break;
		}
	}

	/**
	 * Loads the selected list entry on a background thread when it is a loadable one, and updates
	 * the switch entry.
	 */
	void initSubtitle() {
		if ((currentItem != null) && (currentItem.subtitleList != null)) {
			// An index within the inner entries loads nothing.
			if ((currentItem.subtitleSelectedIndex >= innerSubtitleCount)
					&& (currentItem.subtitleSelectedIndex < currentItem.subtitleList
					.size())) {
				new SubtitleThread(
						currentItem.subtitleList.get(currentItem.subtitleSelectedIndex).name)
						.start();
			}
			if (switchSubtitle != null) {
				if (currentItem.subtitleList.size() > innerSubtitleCount) {
					switchSubtitle.setVisibility(View.VISIBLE);
				} else {
					switchSubtitle.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Adds non-loadable entries to the count without resetting it; onCreate calls it while the
	 * count is still 0.
	 */
	void initInnerSubtitleCount() {
		if ((currentItem == null) || (currentItem.subtitleList == null)) {
			return;
		}
		for (int i = 0; i < currentItem.subtitleList.size(); i++) {
			String subtitlePath = currentItem.subtitleList.get(i).name;
			Subtitle subtitle = new Subtitle();
			File file = new File(subtitlePath);
			if (!file.exists() || !subtitle.isMatchSubtitle(subtitlePath, subtitlePath)) {
				innerSubtitleCount++;
			}
		}
	}

	/**
	 * Set by the receiver below and read and cleared by onStop and onRestart.
	 */
	HomeKeyBroadCastReceiver mHomeKeyBroadCastReceiver = null;
	boolean isHomeKeyPressed = false;

	/**
	 * Detects the home key from the close-system-dialogs broadcast's "reason" extra.
	 */
	public class HomeKeyBroadCastReceiver extends BroadcastReceiver {

		final String SYSTEM_REASON = "reason";
		final String SYSTEM_HOME_KEY = "homekey";
		final String SYSTEM_RECENT_APPS = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (reason != null) {
					// Only "homekey" sets the flag; "recentapps" does nothing.
					if (reason.equals(SYSTEM_HOME_KEY)) {
						isHomeKeyPressed = true;
					} else if (reason.equals(SYSTEM_RECENT_APPS)) {
					}
				}
			}

		}
	}

	/**
	 * http, rtsp and mms paths count as streams; any other scheme is treated as local, and the
	 * result is also stored in the field.
	 */
	boolean isStreaming(String path) {
		if ((path != null)
				&& ((path.startsWith("http://"))
						|| (path.startsWith("rtsp://")) || (path
						.startsWith("mms://")))) {
			isStreaming = true;
		} else {
			isStreaming = false;
		}
		return isStreaming;
	}

	/**
	 * True only when Wi-Fi reports CONNECTED.
	 */
	public boolean checkWifi() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((info != null)) {
			State state = info.getState();
			if ((state != null) && (state.equals(State.CONNECTED))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when mobile data reports CONNECTED.
	 */
	public boolean checkMobile() {
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((info != null)) {
			State state = info.getState();
			if ((state != null) && (state.equals(State.CONNECTED))) {
				flag = true;
			}
		}
		return flag;
	}

	AdCreateLib mAdCreateLib = null;
	View adView = null;

	/**
	 * Opens the native decoder on one audio track off the UI thread, starts it at the player's
	 * position and mutes the MediaPlayer.
	 */
	class AudioDecoderThread extends Thread {
		public AudioDecoderThread(int index) {
			index_of_audio_track = index;
		}

		@Override
		public void run() {
			stopDecodeAudio();
			decodeAudioBySoft = true;
			// The option string is the track index, 0, 1 and "false", separated by newlines.
			nativeOpen(mCurrentPath, NativeLibrary.getSDKVersionNumber(), index_of_audio_track + "\n" + 0 + "\n" + 1
					+ "\n" + "false");
			startDecodeAudio();
			seekAudio(mgetCurrentPosition());
			mSysMp.setVolume(0, 0);
		}
	}

	boolean decodeAudioBySoft = false;
	int index_of_audio_track = 0;
	public static final int decode_audio_state_null = -1;
	public static final int decode_audio_state_play = 1;
	public static final int decode_audio_state_pause = 2;
	public static final int decode_audio_state_stoped = 3;
	/**
	 * Static so the native side state is shared across instances; null means never opened.
	 */
	public static int decode_audio_state = decode_audio_state_null;

	/**
	 * These wrappers keep decode_audio_state in step with the native calls.
	 */
	void startDecodeAudio() {
		nativePlay();

		decode_audio_state = decode_audio_state_play;
	}

	void pauseDecodeAudio() {
		nativePause();

		decode_audio_state = decode_audio_state_pause;
	}

	void stopDecodeAudio() {
		nativeClose();

		decode_audio_state = decode_audio_state_stoped;
	}

	/**
	 * Seek native audio to match the video position.
	 */
	void seekAudio(long msec) {
		nativeSeek(msec);
	}
	/**
	 * Builds a 16-bit streaming AudioTrack, releasing any previous one; the passed buffer size is
	 * replaced by the platform minimum.
	 */
	public AudioTrack newAudioTrack(int sampleRateInHz, int channelCount,
			int bufferSizeInBytes) {
		int channelConfig = channelCount;
		try {

			if (mAudio != null) {
				mAudio.stop();
				mAudio.release();
				mAudio = null;
			}

			if (channelCount == 1) {
				channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			} else {
				channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			}
			// One channel maps to mono, any other count to stereo.
			bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz,
					channelConfig, AudioFormat.ENCODING_PCM_16BIT);

			mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
					channelConfig, AudioFormat.ENCODING_PCM_16BIT,
					bufferSizeInBytes, AudioTrack.MODE_STREAM);
		} catch (Exception e) {
			// If setup throws, a second try uses 44100 Hz; if that also fails, mAudio may be null.
			try {
				mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
						channelConfig, AudioFormat.ENCODING_PCM_16BIT,
						bufferSizeInBytes, AudioTrack.MODE_STREAM);
			} catch (Exception e2) {
			}
		}
		return mAudio;
	}
	public AudioTrack mAudio = null;
	/**
	 * Receives the path, the SDK version number and the option string built in AudioDecoderThread.
	 */
	public native int nativeOpen(String path, int systemVersion, String msg);

	public native void nativePlay();

	public native void nativePause();

	public native void nativeClose();

	private native void nativeSeek(long msec);

	public native String nativeGetPlayInfo();

	/**
	 * List adapter over subtitleList showing name, download count and language; it inflates a
	 * fresh row every call and reports every row disabled.
	 */
	class SubtitleAdapter implements android.widget.ListAdapter {
		LayoutInflater inflater = null;
		String titleDownloads = null;
		String titleLanguage = null;

		public SubtitleAdapter() {
			inflater = LayoutInflater.from(SystemPlayer.this);
			titleDownloads = getString(R.string.subtitle_downloads);
			titleLanguage = getString(R.string.subtitle_language);
		}

		@Override
		public int getCount() {
			return subtitleList != null ? subtitleList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		/**
		 * The row's tag holds the result data.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OpenSubtitleData subtitleData = subtitleList.get(position);
			RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.adapter_download_subtitle, null);
			TextView subTitle = (TextView) layout.findViewById(R.id.subtitle_name);
			TextView subDownloadCount = (TextView) layout.findViewById(R.id.subtitle_download_count);
			TextView subLanuage = (TextView) layout.findViewById(R.id.subtitle_lanuage);
			subTitle.setText(subtitleData.SubFileName + "");
			subDownloadCount.setText(titleDownloads + subtitleData.SubDownloadsCnt);
			subLanuage.setText(titleLanguage + subtitleData.LanguageName);
			layout.setTag(subtitleData);
			return layout;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

	/**
	 * Parses a subtitle file off the UI thread and replaces mSubtitle only on success; procTitle
	 * uses it on the next tick.
	 */
	class SubtitleThread extends Thread {
		Subtitle subtitle = null;
		String subtitlePath = null;

		public SubtitleThread(String path) {
			subtitle = new Subtitle();
			subtitlePath = path;
		}

		@Override
		public void run() {
			// On failure the previous subtitle stays active.
			if (subtitle.loadSubTitle(subtitlePath)) {
				mSubtitle = subtitle;
			}
		}
	}

	/**
	 * Pauses on calls; when ringing in the main window it marks a temporary leave so onStop keeps
	 * the Activity.
	 */
	class PhoneCommingListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Probing the player first makes the handler return when the player has been released.
			try {
				if (mSysMp != null) {
					if (mSysMp.isLooping()) {
						mSysMp.getCurrentPosition();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (showingVideoWindow) {
					if ((small_video_window_contraller != null)
							&& (small_video_window_contraller.getVisibility() != View.VISIBLE)) {
					}
				}
				break;
			// Ringing while the floating window plays pauses and collapses it; in the main window
			// only the flags are set.
			case TelephonyManager.CALL_STATE_RINGING:
				if (showingVideoWindow
						&& (small_video_window_contraller != null)
						&& (small_video_window_contraller.getVisibility() == View.GONE)) {
					pauseSmallVideo();
					minimizeWindow();
				} else if (!showingVideoWindow) {
					needMiniVideoWindow = false;
					isRingCame = true;
				}

				break;
			// Answering pauses whichever player is playing.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (showingVideoWindow
						&& (small_video_window_contraller != null)
						&& (small_video_window_contraller.getVisibility() == View.GONE)) {
					pauseSmallVideo();
				} else if (!showingVideoWindow && playerState == PLAY_STATE_PLAY) {
					switchPlayState();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pauses on screen-off and resumes on unlock, only when the setting says playback stops with
	 * the screen.
	 */
	class PhoneScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!Global.playWhileScreenOff) {
				if (mSysMp != null) {
					String action = intent.getAction();
					if (action != null) {
						if (action.equals(Intent.ACTION_SCREEN_OFF)) {
							if (showingVideoWindow) {
								lastState = playerState;
								if ((small_video_window_contraller != null)
										&& (small_video_window_contraller.getVisibility() == View.GONE)) {
									pauseSmallVideo();
								}
							} else if (!showingVideoWindow
									&& playerState == PLAY_STATE_PLAY) {
								switchPlayState();
							}
						} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
							// Resumes only when lastState shows the player was playing before.
							if (showingVideoWindow
									&& (small_video_window_contraller != null)) {
								if (lastState == PLAY_STATE_PLAY) {
									startSmallVideo();
								}
							} else if (!showingVideoWindow
									&& lastState == PLAY_STATE_PLAY) {
								switchPlayState();
							}
						}
					}

				}
			}

		}
	}

	/**
	 * Pauses the floating player, or toggles the main player, on any action received.
	 */
	class PhoneStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (mSysMp != null) {
					try {
						if (showingVideoWindow
								&& (small_video_window_contraller != null)
								&& (small_video_window_contraller.getVisibility() == View.GONE)) {
							pauseSmallVideo();
						} else if (!showingVideoWindow) {
							switchPlayState();
						}
					} catch (Exception e) {
					}
				}
			}

		}
	}

	Button localSubtitleBut, onLineSubtitleBut,
			switchSubtitleBut, subtitlePrev, subtitleAfter;

	LinearLayout searchSubtitleOnline, searchSubtitleLocal,
			switchSubtitle;

	/**
	 * Downloads the chosen search result; completion arrives at
	 * openSubtitleListener.onDecompressFinished.
	 */
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			OpenSubtitleData subtitle = subtitleList.get(which);
			SubtitleDownloadThread thread = new SubtitleDownloadThread(
					subtitle.SubDownloadLink, fileName, subtitle.SubFileName);
			thread.setOpenSubtitleListener(openSubtitleListener);
			thread.start();
			dialog.cancel();
		}
	};

	/**
	 * Shows the pause ad and its close button when loaded, and removes the view on failure.
	 */
	AdCreateLib.OnAdLoadedListener mOnAdLoadedListener = new AdCreateLib.OnAdLoadedListener() {

		@Override
		public void onLoaded(AdCreateLibBase arg0, AdCreateLib arg1) {
			image_ad_layout.setVisibility(View.VISIBLE);
			image_ad_close.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadedFailed(AdCreateLibBase arg0, AdCreateLib arg1) {
			image_ad_layout.removeView(adView);
			image_ad_close.setVisibility(View.GONE);
		}
	};

	/**
	 * Shows the start video ad (0) or the pause image ad (1) when the saved settings allow;
	 * otherwise the pause case may fall back to a banner ad.
	 */
	private void showAd(int flag) {
		boolean needShow = mRecommendAdData != null
				&& mRecommendAdData.needShowAd(checkWifi(), checkMobile(),
						isStreaming, flag);
		if (needShow) {
			if (flag == 0) {
				mWeiqianVideoViewLib.initAdd(mRecommendAdData.ad_flag);
			} else {
				mWeiqianImageView.initAddView(mRecommendAdData.weiqian_flag,
						mRecommendAdData.ad_flag);
			}
		} else if (flag == 1
				&& pauseStopAdData != null
				&& pauseStopAdData.checkNeedShow(checkWifi(), checkMobile(),
						this)) {
			// The previous banner view is removed and its loader closed before a new one is made.
			image_ad_layout.removeView(adView);
			if (mAdCreateLib != null && !mAdCreateLib.isClosed()) {
				mAdCreateLib.closeAd();
			}
			mAdCreateLib = new AdCreateLib(this, AdCreateLib.type_of_square, "YOUR_AD_UNIT_ID");
			mAdCreateLib.setOnAdLoadedListener(mOnAdLoadedListener);
			adView = mAdCreateLib.getAdView();
			if (adView != null) {
				image_ad_layout.addView(adView, 0);
			}

		}
	}

	/**
	 * Closes whichever ad showAd chose; for the banner, the loader is closed only when its view
	 * never got a height.
	 */
	private void hideAd(int flag) {
		boolean needShow = mRecommendAdData != null
				&& mRecommendAdData.needShowAd(checkWifi(), checkMobile(),
						isStreaming, flag);
		if (needShow) {
			if (flag == 0) {
				mWeiqianVideoViewLib.close();
			} else {
				mWeiqianImageView.setVisibility(View.GONE);
				mWeiqianImageView.close();
			}

		} else if (flag == 1) {
			if (mAdCreateLib != null && adView != null
					&& adView instanceof AdView) {
				if (adView.getMeasuredHeight() == 0) {
					mAdCreateLib.closeAd();
				}

			}
			image_ad_layout.removeView(adView);
			image_ad_layout.setVisibility(View.GONE);
		}
	}

	LinearLayout image_ad_layout = null;
	ImageView image_ad_close = null;

	/**
	 * Stops and releases a player; exceptions from a player already stopped or released are
	 * ignored.
	 */
	void release(MediaPlayer mMediaPlayer) {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();

			} catch (Exception e) {
			}
		}
	}

}
