/*
 * Plays one local or streamed media file full screen through native methods, with key, touch and
 * gesture controls for pausing, seeking, volume, brightness, scaling, screen lock and subtitles.
 * onCreate reads the intent and the saved per-file settings, builds the views and starts a
 * background thread that calls nativeOpen and polls for the video size. endOpen then runs on the
 * UI thread to attach the surface, choose subtitles, start playback and schedule a one-second
 * timer whose tick refreshes times, subtitles and auto-hiding panels. Leaving by the Home key can
 * move the surface into a floating system window that keeps playing, with its own listeners for
 * dragging and resizing, while calls, screen-off and network changes pause playback. playerState,
 * displayMode, needMiniVideoWindow and the home-key, subtitle and ringing flags are shared by
 * these paths, and onStop and onRestart read them to decide whether to pause, float, or finish
 * with a result for the caller.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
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
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talrolio.android.nil.x86.ad.AdCreateLib;
import com.talrolio.android.nil.x86.ad.AdCreateLibBase;
import com.talrolio.android.nil.x86.ad.TableScreenAdData;
import com.talrolio.android.nil.x86.lib.DownloadData;
import com.talrolio.android.nil.x86.lib.DownloadService;
import com.talrolio.android.nil.x86.lib.LogData;
import com.talrolio.android.nil.x86.library.MediaLibrary;
import com.talrolio.android.nil.x86.library.MediaLibrary.MediaItem;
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
import com.talrolio.android.view.PlayerScaleViewLib;
import com.google.ads.AdView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CMPlayer extends Activity {
    /**
     * Intent extra keys shared with callers: onCreate and endOpen read EXT_FILE_PATH and
     * EXT_START_TIME, setPlayerResult writes EXT_START_TIME and EXT_TOTAL_TIME back into the
     * result, and EXT_PLAY_LIST marks a launch from PlayListActivity.
     */
    public static final String EXT_FILE_PATH = "EXT_FILE_PATH";
    public static final String EXT_START_TIME = "EXT_START_TIME";
    public static final String EXT_TOTAL_TIME = "EXT_TOTAL_TIME";
    public static final String EXT_PLAY_LIST = "EXT_PLAY_LIST";
    /**
     * Holds a newline-separated soundtrack index, subtitle index and has-subtitle flag, built in
     * startPlayer; onCreate keeps everything before the last newline as playParams for nativeOpen.
     */
    public static final String EXT_SUBTITLE_SOUNDTRACK = "EXT_SUBTITLE_SOUNDTRACK";
    /**
     * This is not a plain count of seconds: Timer_Tick hides the controller once bottomBarTime
     * reaches PANEL_AUTO_HIDE_TIME + 5, which is seven one-second ticks without a reset.
     */
    private static final int PANEL_AUTO_HIDE_TIME = 2;
    /**
     * Duration in milliseconds of the slide-out animations of the controller panel and the
     * download button.
     */
    private static final int PANEL_ANM_TIME = 500;
    /**
     * changeScale cycles the modes in numeric order: 0 normal, 1 fit, 2 fill, 3 16:9, 4 4:3, 5
     * custom. The values must stay consecutive from 0 to PLAY_DISPLAY_MODE_CUSTOM, and selectItem
     * uses a row position of the scale pop-up directly as a mode.
     */
    private static final int PLAY_DISPLAY_MODE_NORMAL = 0;
    private static final int PLAY_DISPLAY_MODE_FULL_SCREEN = 1;
    private static final int PLAY_DISPLAY_MODE_NINE = 3;
    private static final int PLAY_DISPLAY_MODE_Four = 4;
    private static final int PLAY_DISPLAY_MODE_FILL = 2;
    private static final int PLAY_DISPLAY_MODE_CUSTOM = 5;
    /**
     * playerSeek, the seek listener and onConfigurationChanged do nothing while playerState is
     * STOP. It starts as STOP and stays so until endOpen first calls switchPlayState.
     */
    private static final int PLAY_STATE_PAUSE = 0;
    private static final int PLAY_STATE_PLAY = 1;
    private static final int PLAY_STATE_STOP = 2;
    /**
     * File name after the last slash of the path given to startPlayer. It is shown in the title
     * bar and used for download and log data. Because it is static, it keeps the value from the
     * most recent startPlayer call.
     */
    private static String filename = "";
    static Context mContext = null;
    /**
     * The player launch and the local subtitle picker both use this request code; onActivityResult
     * reads the "subtitlePath" extra that the picker returns.
     */
    public static int REQ_CODE_PLAYER = 9751;
    /**
     * Seek step: each button press moves 84 seconds, or 84 percent of the duration when
     * Global.seek_by_percent is set (see seekOnClickListener).
     */
    public static int SEEK_INTERVAL_MIN = 84;

    private native void nativeInitAudioBuffer(byte[] audiodata);

    /**
     * Static handles to the floating window. initSmallViewLayout sets them, the code clears them
     * when the window is removed, and each removal checks them for null first.
     */
    public static WindowManager mWindowManager = null;
    /**
     * Music placeholder bitmap for the floating window. It is scaled once and, being static, is
     * kept across player instances.
     */
    public static Bitmap musicBitmap = null;
    private static int mSensorRotation = 0;
    public static boolean needExit = false;
    private TextView tvCurrTime;
    private TextView tvDtime;
    private TextView tvInfo;
    private TextView tvFps;
    ImageButton btnInfo;
    ImageButton btnOption;
    ImageButton btnClose;
    private FrameLayout flMain;
    private FrameLayout flVideoView;
    private LinearLayout llMid;
    private FrameLayout flLight;
    private ImageView iviewHeavy;
    private ImageView iviewLight;
    private FrameLayout flSeekPanel;
    private RelativeLayout flLockPanel;
    private Button btnSeekingOk;
    private Button btnSeekingCancel;
    private TextView tvSeekingTime;
    /**
     * seekingPanelTime counts timer ticks before procPanelHide hides the seek panel. seekIngTime
     * is the swipe offset in seconds. seekStartTime is the playback position in milliseconds
     * captured at touch-down.
     */
    private int seekingPanelTime;
    private int seekIngTime = 0;
    private int seekStartTime = 0;
    LinearLayout mPlayContollerPanel;
    NativeSurfaceView mSurfaceView;
    private RelativeLayout flVoice;
    TextView tvFileName;
    TextView tvMessage;
    LinearLayout mTopMessagePanel;
    private TextView tvMidCurrentTime;
    Timer mTimer;
    /**
     * Native video size, written by the opening thread and read on the UI thread. It is 0 until
     * known, and while it is 0 changeScale and resizeVideoView do nothing.
     */
    private int videoHeight, videoWidth;
    GestureDetector mGestureDetector;
    private TextView tvLight;
    private TextView tvSubtitle;
    private String lastSubtitleText;
    private LinearLayout llLoadingPanel;
    private LinearLayout llInfoPanel;
    private BatteryInfo mBatteryInfo;
    SeekBar playerSeekBar;
    LinearLayout playerLayout = null;
    private ImageView musicLogo = null;
    ImageButton btnPlay;
    ImageButton btnSeek;
    ImageButton btnSeekBack;
    ImageButton btnFullScreen;
    Toast toast = null;
    /**
     * Surface size last chosen by changeScale or resizeVideoView; controlSystemBar reapplies it
     * when the navigation bar is hidden.
     */
    int lastVideoWidth = 0;
    int lastVideoHeight = 0;
    int mSdkVersion = 0;
    private String mMediaInfo;
    /**
     * interval is the quadrant of the last sensor reading: 1 upright, 2 for 45-135 degrees, 3 for
     * 136-224, 4 for 225-315. lastInterval is the quadrant already applied, and stays -1 until the
     * first initInterval.
     */
    int interval = -1;
    int lastInterval = -1;
    WifiManager wifiManager = null;
    int playerState = PLAY_STATE_STOP;
    /**
     * Starts in fit mode; onCreate may replace it with the saved per-file mode. Callers decrement
     * it before calling changeScale so that the same mode is reapplied.
     */
    int displayMode = PLAY_DISPLAY_MODE_FULL_SCREEN;
    /**
     * Custom aspect ratio parts, for example 21 and 9. While either part is 0, custom mode leaves
     * the computed surface size at 0x0.
     */
    int displayCustomScaleWidth = 0;
    int displayCustomScaleHeight = 0;
    boolean isPlayerSeekBarTracking = false;
    boolean mShownPlayContollerPanel = true;
    /**
     * Tracks whether the system bars were last asked to show. switchSoftKeyBarVisiblity flips it
     * on every call, so the calls pair up with the controller panel toggles.
     */
    boolean isVisible = true;
    boolean showFps = false;
    TextView tvscreenmode;
    /**
     * Resume position from the intent, in milliseconds; the log entry also records it as the start
     * time.
     */
    private long mStartTime = 0;
    ImageView small_logo, small_enterance, small_close, small_increase, small_decrease;
    // views of the lock screen indicators
    View topBg, topValue, bottomBg, bottomValue;
    ImageView unLockScreen = null;
    TextView topTitle, bottomTitle;
    private Thread mOpenWaitingThread;
    /**
     * Read from setting_key_screen_lock in onCreate. progressOnLock recognises display_nothing and
     * display_progress, and treats any other value as showing the titles as well.
     */
    String screenLockSetting = "";
    ImageView batteryBg, batteryValue, batteryCharging;
    FrameLayout.LayoutParams batteryParams = null;
    TextView batterInfo = null;
    LinearLayout batteryInfoLayout = null;

    LinearLayout llSlide = null;
    FrameLayout llSlideBarRight = null;
    LinearLayout llSlideBarLeft;
    TextView tv_path, tv_info, tv_play_next;
    ToggleButton leftChannel, rightChannel;
    MediaItem currentItem = null;
    AudioManager audioManager;
    /**
     * The stream volume is kept as a float so that slow swipes can add fractions. changeVolumeView
     * clamps it to 0..volume and truncates it when applying it.
     */
    float currenVolume;
    /**
     * Window brightness, between 0.01 and 1 once a gesture has changed it; it is saved per file
     * when the player exits.
     */
    float currentLight;
    /**
     * Cached real screen size used for the gesture zones. onConfigurationChanged sets it to 0 so
     * the next scroll reads the rotated size.
     */
    int h, w;
    boolean fromPlaylist = false;
    private Subtitle mSubtitle;
    OrientationEventListener mOrientationEventListener = null;
    /**
     * Last orientation in degrees from the sensor listener. It is -1 when the device lies flat,
     * and that value falls into the upright branch of the orientation helpers.
     */
    int angulation = 0;
    /**
     * True when the device is treated as portrait by default; only SDK levels 11 to 13 set it to
     * false.
     */
    boolean isVerticleDefault = true;
    boolean hasChecked = false;
    Display mDisplay = null;

    /**
     * Layout of the floating window, reused across moves and resizes. Because gravity is LEFT|TOP,
     * x and y give its top-left position.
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
     * In onStop, needMiniVideoWindow decides whether leaving by Home may float the video; the
     * explicit exits clear it first so onStop takes the finishing path instead. showingVideoWindow
     * is true while the floating window is attached.
     */
    boolean needMiniVideoWindow = true;
    boolean showingVideoWindow = false;
    /**
     * Set after the share action so that the next onStop neither floats nor finishes. onStop or
     * the returning share result clears it.
     */
    public boolean needResumeToStart = false;
    ImageView smallLogo = null;
    PhoneScreenReceiver mPhoneScreenReceiver = null;
    TelephonyManager mTelephonyManager = null;
    PhoneCommingListener mPhoneCommingListener = null;
    IntentFilter filter = null;
    boolean isStreaming = false;
    LinearLayout downloadLayout = null;
    ImageView downloadImage = null;
    ImageView screenShot = null;
    /**
     * Subtitle offset in milliseconds, added to the lookup time. The calibration buttons change it
     * in 500 ms steps, and onDestroy saves it per file.
     */
    long subtitleLoadDely = 0;
    TextView subtitleCalibration = null;
    LinearLayout subtitleCalibratLayout = null;

    ProgressBar searchProgress = null;
    /**
     * isGotSubtitle marks a trip to the local subtitle picker and isRingCame marks an incoming
     * call. Either flag makes onStop pause instead of finishing, and makes onRestart resume.
     */
    boolean isGotSubtitle = false;
    boolean isRingCame = false;
    LogData mLogData = null;

    WeiqianImageView mWeiqianImageView = null;
    RecommendAdData mRecommendAdData = null;

    LinearLayout weiqianVideoLayout = null;
    WeiqianVideoViewLib mWeiqianVideoViewLib = null;
    RecordLib mRecordLib = null;
    /**
     * Cycles through 1, 2 and 3 across launches: onCreate reads the saved value, adds one and
     * wraps 4 back to 1, and onDestroy saves the result.
     */
    public int lastType = 0;

    PlayerScaleViewLib mPlayerScaleViewLib = null;

    /**
     * Sets the visibility mode of the system bar for the player.
     */
    void controlSystemBar(int visiblity) {
        // Any reflection failure, including a missing method, is ignored, and the bars keep their
        // current state.
        try {
            View rootView = this.getWindow().getDecorView();

            // Runs on SDK 11..13, and on any device without a hardware Menu key. Hiding the
            // navigation bar reapplies the last surface size.
            if ((mSdkVersion >= 11 && mSdkVersion < 14) || !hasPermanentMenuKey()) {
                // called by reflection because older SDKs lack the method
                String methodName = "setSystemUiVisibility";
                Class<?> rootViewClass = rootView.getClass();
                rootViewClass.getMethod(methodName, Integer.TYPE).invoke(rootView, visiblity);

                if (visiblity == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                    // Skipped until a size has been computed, because a 0 size would collapse the
                    // surface.
                    if (lastVideoWidth != 0 && lastVideoHeight != 0) {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(lastVideoWidth, lastVideoHeight,
                                Gravity.CENTER);
                        mSurfaceView.setLayoutParams(lp);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true if the device has a permanent Menu key available to the
     * user.
     */
    boolean hasPermanentMenuKey() {
        ViewConfiguration vc = ViewConfiguration.get(this);
        try {
            // Looked up by name because ViewConfiguration.hasPermanentMenuKey only exists from API
            // 14. When the lookup or the call fails, this method answers true, so controlSystemBar
            // then skips devices outside SDK 11 to 13.
            Method hasMenu = vc.getClass().getMethod("hasPermanentMenuKey");
            Object ret = hasMenu.invoke(vc);
            if (ret != null && (ret instanceof Boolean)) {
                return Boolean.parseBoolean(ret.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    void setIsVerticleDefault() {
        try {
            // Build.VERSION.SDK is a string. If it does not parse, mSdkVersion stays 0, which
            // disables every system bar call, since switchSoftKeyBarVisiblity gates them on level
            // 11 or above.
            mSdkVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            mSdkVersion = 0;
        }
        // Levels 11 to 13 are taken as landscape-first devices, which shifts every mapping in
        // setOrientation and changeOrientation.
        if (mSdkVersion > 10 && mSdkVersion < 14) {
            isVerticleDefault = false;
        }
    }

    /**
     * Pins the screen to the orientation that matches the current sensor quadrant; the Menu key
     * uses it when locking. On a portrait-default device, 45-135 degrees gives reverse landscape,
     * 136-224 reverse portrait, 225-315 landscape and anything else portrait. A landscape-default
     * device shifts each choice by a quarter turn.
     */
    void setOrientation() {
        if ((angulation >= 45 && angulation <= 315)) {
            if (angulation >= 45 && angulation <= 135) {
                if (isVerticleDefault) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else if (angulation > 135 && angulation < 225) {
                if (isVerticleDefault) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            } else if (angulation >= 225 && angulation <= 315) {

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
     * Maps angulation to a quadrant number without touching the screen. onOrientationChanged
     * compares the result with lastInterval, so changeOrientation runs only when the quadrant
     * changes: readings of 80 and then 100 degrees both give 2, and the second causes no new
     * request.
     */
    public void initInterval() {
        {
            if (angulation >= 45 && angulation <= 315) {
                if (angulation >= 45 && angulation <= 135) {
                    interval = 2;
                } else if (angulation > 135 && angulation < 225) {
                    interval = 3;
                } else if (angulation >= 225 && angulation <= 315) {
                    interval = 4;
                }
            } else {
                interval = 1;
            }

            // Seeds lastInterval on the first call so that the first comparison does not count as
            // a change.
            if (-1 == lastInterval) {
                lastInterval = interval;
            }
        }
    }

    /**
     * Only ever requests landscape or reverse landscape. On a portrait-default device the upright
     * and upside-down quadrants request nothing, so the last landscape choice stays; on a
     * landscape-default device the two side quadrants request nothing.
     */
    void changeOrientation() {
        if ((angulation >= 45 && angulation <= 315)) {
            if (angulation >= 45 && angulation <= 135) {
                if (isVerticleDefault) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            } else if (angulation > 135 && angulation < 225) {
                if (!isVerticleDefault) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            } else if (angulation >= 225 && angulation <= 315) {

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

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // ignore keys while the file is being opened
        if (llLoadingPanel.getVisibility() == View.VISIBLE) {
            // Returning without calling super also keeps Back and every other key away from
            // onKeyDown until endOpen hides the loading panel.
            return false;
        }
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        // On key-down, Menu toggles the screen lock. With user-controlled rotation, locking also
        // pins the current orientation, and unlocking returns to USER.
        if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN) {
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
            result = true;
        } else {
            if (null == audioManager) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // volume holds the maximum music stream volume, which changeVolumeView uses as its
                // upper clamp.
                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }

            // Only the volume keys reach the code below. While locked, other keys are swallowed;
            // otherwise they go to normal dispatch, which is how onKeyDown receives them.
            if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
                if (mLockScreen) {
                    showLockTips();
                    return true;
                } else {
                    return super.dispatchKeyEvent(event);
                }
            }

            // Global.volumeKeySetting chooses what the volume keys do: step the volume by one per
            // key-down, or seek. Any other value still consumes the keys, with no effect.
            if ("volume_key_valume".equals(Global.volumeKeySetting)) {
                // The real stream volume is read only when the panel first appears, so repeated
                // presses build on currenVolume instead of re-reading it.
                if (flVoice.getVisibility() == View.GONE) {
                    flVoice.setVisibility(View.VISIBLE);
                    currenVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }

                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && action == KeyEvent.ACTION_DOWN) {
                    currenVolume = currenVolume + 1;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && action == KeyEvent.ACTION_DOWN) {
                    currenVolume = currenVolume - 1;
                }
                // Also runs for key-up, which reapplies the same value and restarts the panel's
                // three-tick display time.
                changeVolumeView();
            } else if ("volume_key_progress".equals(Global.volumeKeySetting)) {
                // Only key-down events seek, so holding a key seeks once per auto-repeat.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        seekOnClickListener.onClick(btnSeekBack);
                    } else {
                        seekOnClickListener.onClick(btnSeek);
                    }
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Builds a fresh text view with a black shadow on every call, but reuses a single Toast object
     * that is created on first use.
     */
    private void showToast(String str) {
        if (toast == null) {
            toast = new Toast(this);
        }
        toast.setDuration(Toast.LENGTH_SHORT);
        LinearLayout llTemp = new LinearLayout(this);
        TextView temp = new TextView(this);
        temp.setText(str);
        temp.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        llTemp.addView(temp);
        toast.setView(llTemp);

        toast.show();
    }

    /**
     * Starts the player for a result; context must be an Activity, because it is cast for
     * startActivityForResult.
     */
    public static void startPlayer(Context context, long time, String file, String subtitle_soundtrack) {
        filename = file.substring(file.lastIndexOf("/") + 1);
        // When the library knows the file, its stored choices replace the caller's
        // subtitle_soundtrack. For example, soundtrack 1, subtitle 2 and a set flag give
        // "1\n2\ntrue". A stored subtitle index at or past the list size falls back to 0.
        if (null != MediaLibrary.mediaHashMap) {
            MediaItem item = MediaLibrary.mediaHashMap.get(file);
            if (item != null) {
                int subtitle_index = item.subtitleSelectedIndex >= item.subtitleList.size() ? 0
                        : item.subtitleSelectedIndex;
                subtitle_soundtrack = item.soundTrackSelectedIndex + "\n" + subtitle_index + "\n"
                        + String.valueOf(item.hasSubTitle);
            }
        }
        Intent intent = new Intent(context, CMPlayer.class);
        intent.putExtra(EXT_START_TIME, time);
        intent.putExtra(EXT_FILE_PATH, file);
        intent.putExtra(EXT_SUBTITLE_SOUNDTRACK, subtitle_soundtrack);
        // Compared by exact class, so only PlayListActivity itself, not a subclass, marks a
        // play-list launch. fromPlaylist later lets next-item actions go on past the end of
        // Global.teleplayList.
        if (context.getClass() == PlayListActivity.class) // play by play list
            intent.putExtra(EXT_PLAY_LIST, true);

        Log.e("CMPlayer", "beginTime=" + time + ";filePath=" + file + ";params=" + subtitle_soundtrack);
        mContext = context;
        ((Activity) context).startActivityForResult(intent, REQ_CODE_PLAYER);
    }

    /**
     * Flips mShownPlayContollerPanel and shows or hides the controller together with the system
     * bars, the screenshot button, the lock icon and, for streams, the download button. Showing
     * the controller also resets the auto-hide counter.
     */
    void switchPlayContollerPanel() {
        mShownPlayContollerPanel = !mShownPlayContollerPanel;
        if (mShownPlayContollerPanel) {
            mPlayContollerPanel.setVisibility(View.VISIBLE);
            switchSoftKeyBarVisiblity();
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
        } else {
            switchSoftKeyBarVisiblity();
            // The panel slides down by its own height and is set GONE only when the animation
            // ends, through mAnmHideListener. The download button slides left by its own width and
            // is hidden the same way.
            Animation mAnmHide = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
            mAnmHide.setDuration(PANEL_ANM_TIME);
            mAnmHide.setAnimationListener(mAnmHideListener);

            Animation downloadAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                    0.0f);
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
            // An open scale pop-up is dismissed together with the panel that anchored it.
            if (null != mPlayerScaleViewLib) {
                mPlayerScaleViewLib.dismiss();
                mPlayerScaleViewLib = null;
            }
            downloadLayout.startAnimation(downloadAnimation);
            screenShot.setVisibility(View.GONE);
            unLockScreen.setVisibility(View.GONE);
            mPlayContollerPanel.startAnimation(mAnmHide);
        }
    }

    /**
     * Each call flips isVisible and asks for the matching system UI flags: low profile on SDK 11
     * to 13, hidden navigation from 14, and visible when showing. Below level 11, only the flag
     * changes.
     */
    void switchSoftKeyBarVisiblity() {
        if (isVisible) {
            isVisible = false;
            if (mSdkVersion >= 11 && mSdkVersion < 14) {
                controlSystemBar(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (mSdkVersion >= 14) {
                controlSystemBar(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } else {
            isVisible = true;
            if (mSdkVersion >= 11 && mSdkVersion < 14) {
                controlSystemBar(View.SYSTEM_UI_FLAG_VISIBLE);
            } else if (mSdkVersion >= 14) {
                controlSystemBar(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    Animation.AnimationListener mAnmShowListener = new Animation.AnimationListener() {
        // At the end of a show animation, makes the controller visible and shows the top message
        // panel only when the battery message setting is on.
        public void onAnimationEnd(Animation animation) {
            mPlayContollerPanel.setVisibility(View.VISIBLE);
            if (Setting.bShowBettoryMsg) {
                mTopMessagePanel.setVisibility(View.VISIBLE);
            } else {
                mTopMessagePanel.setVisibility(View.GONE);
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };
    Animation.AnimationListener mAnmHideListener = new Animation.AnimationListener() {
        // Runs when the slide-down ends, so both panels stay visible and clickable during the 500
        // ms animation.
        public void onAnimationEnd(Animation animation) {
            mPlayContollerPanel.setVisibility(View.GONE);
            mTopMessagePanel.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {

        }
    };

    /**
     * Toggles between play and pause. The screen is kept on only while playing. Starting playback
     * also hides the pause ad (msg_hide_ad, flag 1).
     */
    void switchPlayState() {
        // If a native call throws, the icon and playerState keep their previous values.
        try {
            // STOP and PAUSE both count as not playing, so the first call after opening starts
            // playback.
            if (playerState != PLAY_STATE_PLAY) {
                enableScreenOnSetting();
                nativePlay();
                btnPlay.setBackgroundResource(R.drawable.playparseclick);
                playerState = PLAY_STATE_PLAY;
                sendMessage(msg_hide_ad, 1);
            } else {
                releaseScreenOnSetting();
                nativePause();
                btnPlay.setBackgroundResource(R.drawable.playplayclick);
                playerState = PLAY_STATE_PAUSE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addHeader(ViewGroup mainView, Activity context) {

    }

    /**
     * Advances displayMode by one, wrapping 5 back to 0, and sizes the surface for the new mode,
     * centred in its frame. Callers that want to reapply the current mode decrement displayMode
     * first. Nothing happens until the video size is known, and the result is stored in
     * lastVideoWidth and lastVideoHeight for controlSystemBar.
     */
    void changeScale() {
        if ((videoHeight > 0) && (videoWidth > 0)) {
            // Video aspect ratio; for example, 1280x720 gives about 1.78.
            float scaleW = (float) videoWidth / videoHeight;

            displayMode++;
            bottomBarTime = 0;
            if (displayMode > PLAY_DISPLAY_MODE_CUSTOM) {
                displayMode = PLAY_DISPLAY_MODE_NORMAL;
            }
            int vW = 0, vH = 0;
            // Global.getRealSize refreshes Global.realScreenWidth and Global.realScreenHeight,
            // which are read immediately after.
            Global.getRealSize(this);
            int screenHeight = Global.realScreenHeight;
            int screenWidth = Global.realScreenWidth;

            if (displayMode == PLAY_DISPLAY_MODE_CUSTOM) {
                // Fits the custom ratio inside the screen. On 1920x1080, a 2:1 ratio is wider than
                // the screen's 1.78, so the width stays 1920 and the height becomes 960.
                if (displayCustomScaleWidth != 0 && displayCustomScaleHeight != 0) {
                    float temp = ((float) screenWidth / (float) screenHeight);

                    if (temp > ((float) displayCustomScaleWidth / (float) displayCustomScaleHeight)) {
                        vH = screenHeight;
                        vW = displayCustomScaleWidth * screenHeight / displayCustomScaleHeight;
                    } else {
                        vW = screenWidth;
                        vH = displayCustomScaleHeight * screenWidth / displayCustomScaleWidth;
                    }

                }
            } else if (displayMode == PLAY_DISPLAY_MODE_NORMAL) {
                // Native size, unscaled, which may be larger than the screen.
                vW = videoWidth;
                vH = videoHeight;
            } else if (displayMode == PLAY_DISPLAY_MODE_FULL_SCREEN) {
                // Fits the video inside the screen while keeping its ratio. A 1280x720 video on a
                // 1920x1200 screen would need 2133 px of width at full height, which is more than
                // 1920, so it becomes 1920x1080.
                if (screenWidth > (int) (screenHeight * scaleW)) {
                    vW = (int) (screenHeight * scaleW);
                    vH = screenHeight;
                } else {
                    vW = screenWidth;
                    vH = (int) (screenWidth / scaleW);
                }
            } else if (displayMode == PLAY_DISPLAY_MODE_FILL) {
                // Stretches to the whole screen, ignoring the video ratio.
                vW = screenWidth;
                vH = screenHeight;
            } else if (displayMode == PLAY_DISPLAY_MODE_NINE) {
                // Fits a 16:9 box. A 1920x1200 screen (ratio 1.6) gives 1920x1080; a screen wider
                // than 16:9 keeps the full height instead.
                if (((float) screenWidth / (float) screenHeight) <= ((float) 16 / (float) 9)) {
                    vW = screenWidth;
                    vH = screenWidth * 9 / 16;
                } else {
                    vW = screenHeight * 16 / 9;
                    vH = screenHeight;
                }
            } else if (displayMode == PLAY_DISPLAY_MODE_Four) {
                // The same fit for 4:3. A 1920x1080 screen is wider than 4:3, so it becomes
                // 1440x1080.
                if (((float) screenWidth / (float) screenHeight) <= ((float) 4 / (float) 3)) {
                    vW = screenWidth;
                    vH = screenWidth * 3 / 4;
                } else {
                    vW = screenHeight * 4 / 3;
                    vH = screenHeight;
                }
            }

            lastVideoWidth = vW;
            lastVideoHeight = vH;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(vW, vH, Gravity.CENTER);
            mSurfaceView.setLayoutParams(lp);
        }

    }

    PlayerScaleViewLib.OnPopwindowSelectedListener mOnPopwindowSelectedListener = new PlayerScaleViewLib.OnPopwindowSelectedListener() {

        // The row position is used as the display mode. Non-custom choices are reapplied through
        // the decrement-then-changeScale pairing. Custom first pauses playback and asks for the
        // ratio, and that dialog resumes playback.
        @Override
        public void selectItem(int position, PopupWindow popWindow) {
            if (null != popWindow) {
                popWindow.dismiss();
            }
            displayMode = position;
            if (position == PLAY_DISPLAY_MODE_CUSTOM) {
                try {
                    if (playerState == PLAY_STATE_PLAY) {
                        switchPlayState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showScaleDialog();
            } else {
                // Cancels the increment changeScale is about to make, so choosing row 2 ends in
                // mode 2.
                displayMode--;
                changeScale();
            }
        }

        @Override
        public void onScrolling() {
            // Keeps the controller from auto-hiding while the list is being scrolled.
            bottomBarTime = 0;
        }
    };

    View.OnClickListener mFullScreenOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new pop-up is created on each click and kept in the field so that
            // switchPlayContollerPanel can dismiss it.
            mPlayerScaleViewLib = new PlayerScaleViewLib(CMPlayer.this, R.array.player_scale);
            mPlayerScaleViewLib.showDialog(v, displayMode, mOnPopwindowSelectedListener);
        }
    };
    /**
     * Pinch-zoom limits, in pixels, for the surface width.
     */
    int minVideoWidth = 240;
    int maxVideoWidth = 2160;

    /**
     * Scales the current on-screen surface size by the given factor for pinch zoom, clamping the
     * width to 240..2160 while keeping the current aspect. The zoom is then shown as a percentage
     * of the native width in the brightness indicator.
     */
    void resizeVideoView(float scale) {
        try {
            if ((videoHeight > 0) && (videoWidth > 0)) {

                int width = mSurfaceView.getWidth();
                int height = mSurfaceView.getHeight();

                // A surface that has not been laid out yet reports 0, and that width is the
                // divisor in the clamp below.
                if (width == 0 || height == 0)
                    return;
                int newWidth = (int) (width * scale);
                int newHeight = (int) (height * scale);

                // For example, 250x141 scaled by 0.95 gives a width of 237, below 240, so the
                // width becomes 240 and the height 240*141/250 = 135.
                if (newWidth < minVideoWidth) {
                    newWidth = minVideoWidth;
                    newHeight = newWidth * height / width;
                } else if (newWidth > maxVideoWidth) {
                    newWidth = maxVideoWidth;
                    newHeight = newWidth * height / width;
                }
                lastVideoWidth = newWidth;
                lastVideoHeight = newHeight;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER);
                mSurfaceView.setLayoutParams(lp);

                // Percentage of the native width: a 1920 px wide surface showing a 1280 px wide
                // video displays 150%.
                int current = (int) (((float) newWidth / (float) this.videoWidth) * 100);
                // Reuses the brightness panel and its three-tick timer to show the zoom level.
                lightShowTime = 3;
                flLight.setVisibility(View.VISIBLE);
                tvLight.setText(String.valueOf(current) + "%");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a custom ratio as two numbers, with the current parts shown as hints. Every way out
     * of the dialog resumes playback if it is paused; OK with valid parts also applies the ratio
     * and saves it.
     */
    void showScaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.player_scale_custom));
        final EditText scale1 = new EditText(this);
        scale1.setInputType(InputType.TYPE_CLASS_NUMBER);
        scale1.setHint(String.valueOf(displayCustomScaleWidth));
        final EditText scale2 = new EditText(this);
        scale2.setHint(String.valueOf(displayCustomScaleHeight));
        scale2.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView tv = new TextView(this);
        tv.setText(" : ");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 15;
        params.rightMargin = 15;
        params.topMargin = 10;
        params.bottomMargin = 10;
        params.weight = 1.0f;
        LinearLayout ll = new LinearLayout(this);
        ll.addView(scale1, params);
        ll.addView(tv);
        ll.addView(scale2, params);
        builder.setView(ll);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String customWidth = null;
                String customHeight = null;
                Editable editable1 = scale1.getEditableText();
                Editable editable2 = scale2.getEditableText();
                // an empty field falls back to the shown hint
                if (editable1 != null && !"".equals(editable1.toString())) {
                    customWidth = editable1.toString();
                } else if (scale1.getHint() != null) {
                    customWidth = scale1.getHint().toString();
                }
                if (editable2 != null && !"".equals(editable2.toString())) {
                    customHeight = editable2.toString();
                } else if (scale2.getHint() != null) {
                    customHeight = scale2.getHint().toString();
                }
                // Text that is not a number leaves the previous parts unchanged. If the width
                // parses but the height does not, the new width is kept with the old height.
                try {
                    displayCustomScaleWidth = Integer.parseInt(customWidth);
                    displayCustomScaleHeight = Integer.parseInt(customHeight);
                } catch (Exception e) {
                }
                // Zero or negative parts are rejected with a message. displayMode keeps the custom
                // value that selectItem set, while the surface keeps its old size.
                if (displayCustomScaleWidth <= 0) {
                    showToast(getString(R.string.player_invalid_width));
                    if (playerState != PLAY_STATE_PLAY) {
                        switchPlayState();
                    }
                } else if (displayCustomScaleHeight <= 0) {
                    showToast(getString(R.string.player_invalid_height));
                    if (playerState != PLAY_STATE_PLAY) {
                        switchPlayState();
                    }
                } else {
                    // Reapplies custom mode through changeScale's increment.
                    displayMode--;
                    changeScale();
                    if (playerState != PLAY_STATE_PLAY) {
                        switchPlayState();
                    }
                    // Stored both per file and as the last ratio used; onCreate falls back to the
                    // last ratio for files that have none of their own.
                    Global.lastCustomProportionHeight = displayCustomScaleHeight;
                    Global.lastCustomProportionWidth = displayCustomScaleWidth;
                    Setting.saveSetting(CMPlayer.this, fileName + ":custom_proportion_width", displayCustomScaleWidth);
                    Setting.saveSetting(CMPlayer.this, fileName + ":custom_proportion_height", displayCustomScaleHeight);
                    Setting.saveSetting(CMPlayer.this, "player_last_proportion_height",
                            Global.lastCustomProportionHeight);
                    Setting.saveSetting(CMPlayer.this, "player_last_proportion_width", Global.lastCustomProportionWidth);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (playerState != PLAY_STATE_PLAY) {
                    switchPlayState();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (playerState != PLAY_STATE_PLAY) {
                    switchPlayState();
                }
            }
        });
        builder.show();
    }

    /**
     * fileName is the full path or URL from the intent, unlike the static filename, which holds
     * only the last path segment. playParams starts as the soundtrack and subtitle indices for
     * nativeOpen; each tick overwrites it with the current position, which onRestart reads back.
     */
    String fileName = "";
    String playParams = "";

    /**
     * hasNativeSubtitle is set in endOpen when native code reports subtitle tracks, and
     * showInnerSubtitle picks those tracks over the external mSubtitle. innerSubtitleCount is the
     * number of subtitleList entries that are not readable subtitle files; initSubtitle and the
     * switch dialog treat indices below it as embedded.
     */
    boolean hasNativeSubtitle = false;
    boolean showInnerSubtitle = true;
    int innerSubtitleCount = 0;

    ImageView image_ad_close;
    LinearLayout image_ad_layout;
    AdCreateLib mAdCreateLib = null;
    View adView = null;
    /**
     * Shows the ad container and its close button once an ad loads. On failure it removes the ad
     * view and hides the close button, but leaves the container's own visibility unchanged.
     */
    AdCreateLib.OnAdLoadedListener mOnAdLoadedListener = new AdCreateLib.OnAdLoadedListener() {

        @Override
        public void onLoaded(AdCreateLibBase adLib, AdCreateLib adCreateLib) {
            image_ad_layout.setVisibility(View.VISIBLE);
            image_ad_close.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadedFailed(AdCreateLibBase adLib, AdCreateLib adCreateLib) {
            image_ad_layout.removeView(adView);
            image_ad_close.setVisibility(View.GONE);
        }

    };
    TableScreenAdData pauseStopAdData = null;
    /**
     * Message codes for mHandler. arg1 is the ad kind: 0 for the video ad shown while opening, 1
     * for the image ad shown on pause.
     */
    private final int msg_show_ad = 1;
    private final int msg_hide_ad = 2;
    /**
     * Created along with the activity on the UI thread, so code on other threads, such as
     * startPlayRunnable, can request ad work that runs on the UI thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_show_ad:
                    showAd(msg.arg1);
                    break;
                case msg_hide_ad:
                    hideAd(msg.arg1);
                    break;
            }
        };
    };

    CompoundButton.OnCheckedChangeListener soundCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Rebuilds both channel gains from the two toggles whenever either changes, using 1
            // for checked and 0 for unchecked. Nothing happens until newAudioTrack has created
            // mAudio.
            if (null != mAudio) {
                float left = 0;
                float right = 0;
                if (leftChannel.isChecked()) {
                    left = 1;
                }
                if (rightChannel.isChecked()) {
                    right = 1;
                }
                mAudio.setStereoVolume(right, left);
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Published so other code can reach the running player; onDestroy clears it.
        Global.mCMPlayer = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        {
            mHomeKeyBroadCastReceiver = new HomeKeyBroadCastReceiver();
            // The close-system-dialogs broadcast carries the reason "homekey" when Home is
            // pressed; onStop and onRestart use the flag it sets.
            registerReceiver(mHomeKeyBroadCastReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }

        {
            WeiqianUtil.formatURl(this);
        }

        {
            mPhoneScreenReceiver = new PhoneScreenReceiver();
            IntentFilter phoneIntent = new IntentFilter();
            phoneIntent.addAction(Intent.ACTION_SCREEN_OFF);
            phoneIntent.addAction(Intent.ACTION_USER_PRESENT);
            // Screen-off pauses playback and unlocking resumes it, unless
            // Global.playWhileScreenOff is set.
            registerReceiver(mPhoneScreenReceiver, phoneIntent);
        }
        setIsVerticleDefault();
        mOrientationEventListener = new OrientationEventListener(CMPlayer.this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                angulation = orientation;
                if (!hasChecked) {
                    hasChecked = true;
                }
                // Reorients only while rotation is not user-controlled and the screen is not
                // locked, and only when the quadrant changes.
                if (!Global.screen_ratation && !mLockScreen) {
                    initInterval();
                    if (lastInterval != interval) {
                        lastInterval = interval;
                        changeOrientation();
                    }

                }
            }
        };
        mOrientationEventListener.enable();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        screenLockSetting = Setting.getByKey("setting_key_screen_lock", "display_progress").toString();

        // Without user rotation, the player starts in landscape and the sensor quadrant may then
        // switch it to reverse landscape.
        if (!Global.screen_ratation) {

            // landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            initInterval();
            changeOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);

        NativeLibrary.loadNativeLibrary();

        fromPlaylist = getIntent().getBooleanExtra(EXT_PLAY_LIST, false);

        // A launch without a path closes at once. needMiniVideoWindow is cleared first so that
        // onStop takes its finishing branch instead of floating.
        fileName = getIntent().getStringExtra(EXT_FILE_PATH);
        if (null == fileName) {
            needMiniVideoWindow = false;
            finish();
            return;
        }

        try {
            // Saved delay for this file; a value that cannot be read leaves it at 0.
            subtitleLoadDely = Global.parseLong(Setting.getByKey(fileName + ":subtitle_dely", 0L).toString());
        } catch (Exception e3) {
        }
        if (null != MediaLibrary.mediaHashMap) {
            currentItem = MediaLibrary.mediaHashMap.get(fileName);
        }
        // set brightness
        if (null == lp) {
            // lp is the window attributes object that changeLight later reuses.
            lp = getWindow().getAttributes();
        }
        // With saving enabled, the per-file volume and brightness are used first. -1 means nothing
        // was saved, and then the global defaults apply, with a non-positive default brightness
        // replaced by 0.4.
        if (Global.save_brightness_volume) {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
            try {
                Object tempVolume = Setting.getByKey(fileName + ":vol", -1f);
                if ((Float) tempVolume == -1f) {
                    if (Global.defaultVolume != -1) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Global.defaultVolume,
                                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        currenVolume = Global.defaultVolume;
                    }
                } else {
                    try {
                        currenVolume = Global.parseFloat(tempVolume.toString());
                    } catch (Exception e2) {
                    }

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currenVolume,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }

            } catch (Exception e1) {
            }

            try {
                Object tempLight = Setting.getByKey(fileName + ":lig", -1f);
                if ((Float) tempLight == -1f) // first time
                {
                    if (Global.defaultLight != -1) {
                        if (Global.defaultLight > 0) {
                            lp.screenBrightness = Global.defaultLight;
                        } else {
                            lp.screenBrightness = 0.4f;
                        }
                    }
                } else {
                    // A saved value at or below 0 is replaced by 0.4, so a saved 0 does not open a
                    // dark screen.
                    currentLight = Global.parseFloat(tempLight.toString());
                    if (currentLight <= 0) {
                        currentLight = 0.4f;
                    }
                    lp.screenBrightness = currentLight;
                }
            } catch (Exception e1) {
            }
            getWindow().setAttributes(lp);
            currentLight = lp.screenBrightness;
        } else {
            // Without saving, the file opens at 0.4 brightness and the system volume is left as it
            // is.
            lp.screenBrightness = 0.4f;
            getWindow().setAttributes(lp);
        }
        // restore the custom proportion and display mode of this file
        Object obj_width = Setting.getByKey(fileName + ":custom_proportion_width", -1);
        // Only Integer values are accepted. -1 means this file has no ratio of its own, so the
        // last ratio used for any file applies.
        if (null != obj_width && obj_width instanceof Integer) {
            displayCustomScaleWidth = Global.parseInt(obj_width.toString());

            if (displayCustomScaleWidth == -1) {
                displayCustomScaleWidth = Global.lastCustomProportionWidth;
            }
        }
        obj_width = Setting.getByKey(fileName + ":custom_proportion_height", -1);
        if (null != obj_width && obj_width instanceof Integer) {
            displayCustomScaleHeight = Global.parseInt(obj_width.toString());

            if (displayCustomScaleHeight == -1) {
                displayCustomScaleHeight = Global.lastCustomProportionHeight;
            }
        }
        // With automatic saving, the per-file display mode is restored, falling back to the last
        // mode used; endOpen applies it later after the usual decrement.
        if (Global.saveProportionAuto) {
            obj_width = Setting.getByKey(fileName + ":proportion", -1);
            if (null != obj_width && obj_width instanceof Integer) {
                displayMode = Global.parseInt(obj_width.toString());

                if (displayMode == -1) {
                    displayMode = Global.lastProportion;
                }
            }
        }

        String tempPlayParams = getIntent().getStringExtra(EXT_SUBTITLE_SOUNDTRACK);
        // Drops the trailing has-subtitle flag, so "1\n2\ntrue" becomes "1\n2"; a value with no
        // newline leaves playParams empty.
        if (tempPlayParams != null && tempPlayParams.contains("\n")) {
            playParams = tempPlayParams.substring(0, tempPlayParams.lastIndexOf("\n"));
        }

        setContentView(R.layout.cmplayer);

        tvCurrTime = (TextView) findViewById(R.id.tvCurrTime);
        tvDtime = (TextView) findViewById(R.id.tvDTime);
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        // fps view for debugging
        tvFps = (TextView) findViewById(R.id.tvFps);
        btnInfo = (ImageButton) findViewById(R.id.BtnInfo);
        btnOption = (ImageButton) findViewById(R.id.BtnOptionPannel);
        btnOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                llSlide.setVisibility(View.VISIBLE);
                switchPlayContollerPanel();
            }
        });
        flMain = (FrameLayout) findViewById(R.id.FLMain);
        flVideoView = (FrameLayout) findViewById(R.id.flVideoView);
        musicLogo = (ImageView) findViewById(R.id.music_logo);
        llMid = (LinearLayout) findViewById(R.id.llMid);
        llInfoPanel = (LinearLayout) findViewById(R.id.llInfoPanel);
        llLoadingPanel = (LinearLayout) findViewById(R.id.LLLoading);
        llMid.setVisibility(View.GONE);
        tvMidCurrentTime = (TextView) findViewById(R.id.tvMidCurrentTime);
        tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);

        String sizeTemp = Setting.getByKey(getResources().getString(R.string.setting_key_subtitle_textsize), "14")
                .toString();
        try {
            // The subtitle size from settings is used only between 5 and 100. A value that is not
            // a number falls back to 14; other out-of-range values keep the size from the layout.
            if (Global.parseInt(sizeTemp) <= 100 && Global.parseInt(sizeTemp) >= 5) {
                tvSubtitle.setTextSize(Float.valueOf(sizeTemp));
            }
        } catch (Exception e1) {
            tvSubtitle.setTextSize(14f);
        }
        try {
            String colorStr = Setting.getByKey(getResources().getString(R.string.setting_key_fontcolor_test),
                    "#FFFFFF").toString();
            Log.v("hx", "color=" + colorStr);
            // Color.parseColor throws on an unknown colour string, and the catch then sets the
            // text to white.
            tvSubtitle.setTextColor(Color.parseColor(colorStr));
        } catch (Exception e) {
            tvSubtitle.setTextColor(Color.WHITE);
        }
        mBatteryInfo = new BatteryInfo(this);
        mBatteryInfo.initBatteryInfo();

        flSeekPanel = (FrameLayout) findViewById(R.id.llSeekPanel);
        flLockPanel = (RelativeLayout) findViewById(R.id.flLockPanel);
        tvSeekingTime = (TextView) findViewById(R.id.tvSeekingTime);
        tvSeekingTime.setOnClickListener(seekOnClickListener);
        btnSeekingOk = (Button) findViewById(R.id.btnSeekingOK);
        btnSeekingOk.setOnClickListener(seekOnClickListener);
        btnSeekingCancel = (Button) findViewById(R.id.btnSeekingCancel);

        // Swallows touches that land on the lock panel and shows the lock tips instead.
        flLockPanel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showLockTips();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(this, new MyGestureListener());

        playerLayout = (LinearLayout) findViewById(R.id.player_layout);

        flVoice = (RelativeLayout) findViewById(R.id.flvolume);
        flLight = (FrameLayout) findViewById(R.id.fllight);
        iviewLight = (ImageView) findViewById(R.id.iviewlight);
        iviewHeavy = (ImageView) findViewById(R.id.iviewheavy);
        tvLight = (TextView) findViewById(R.id.tvlight);
        btnInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The close button reports "no next item" to the caller before finishing.
                setPlayerResult(false);
                needMiniVideoWindow = false;
                finish();
            }
        });

        mPlayContollerPanel = (LinearLayout) findViewById(R.id.LLControllerPanel);
        tvFileName = (TextView) findViewById(R.id.tvfilename);
        tvMessage = (TextView) findViewById(R.id.tvMessage);
        mTopMessagePanel = (LinearLayout) findViewById(R.id.llTopMid);

        enableScreenOnSetting();
        btnPlay = (ImageButton) findViewById(R.id.BtnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pausing from the button also requests the pause image ad; resuming hides it
                // inside switchPlayState.
                if (playerState == PLAY_STATE_PLAY) {
                    sendMessage(msg_show_ad, 1);
                }

                switchPlayState();
            }
        });
        btnSeek = (ImageButton) findViewById(R.id.BtnSeek);
        btnSeek.setOnClickListener(seekOnClickListener);

        playerSeekBar = (SeekBar) findViewById(R.id.seek);
        // The seek bar works in whole seconds. onProgressChanged only updates the time labels
        // during a drag; the actual seek happens once on release, at progress*1000 ms.
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int currentprogress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentprogress = progress;
                String playtime = playtime2Display(progress * 1000);
                tvCurrTime.setText(playtime);
                tvMidCurrentTime.setText(playtime);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Makes Timer_Tick return early, so it neither moves the bar nor hides panels
                // while the user drags.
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

        tvscreenmode = (TextView) findViewById(R.id.tvscreenmode);
        btnFullScreen = (ImageButton) findViewById(R.id.BtnFullScreen);
        btnFullScreen.setOnClickListener(mFullScreenOnClickListener);

        mWeiqianImageView = (WeiqianImageView) findViewById(R.id.mobo_weiqian_add);
        weiqianVideoLayout = (LinearLayout) findViewById(R.id.weiqian_video_layout);
        {
            // Ad settings are loaded from saved files. Either may be null, and showAd and hideAd
            // check for that.
            DataSaveLib mDataSaveLib = new DataSaveLib(CMPlayer.this, "", "recommend_ad_setting.tmp");
            mRecommendAdData = (RecommendAdData) mDataSaveLib.getData();
        }

        {
            DataSaveLib mDataSaveLib = new DataSaveLib(CMPlayer.this, "", "duomeng_banner_ad_setting.tmp");
            pauseStopAdData = (TableScreenAdData) mDataSaveLib.getData();

        }
        image_ad_layout = (LinearLayout) findViewById(R.id.image_ad_layout);
        image_ad_close = (ImageView) findViewById(R.id.image_ad_close);

        image_ad_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAd(1);
            }
        });
        image_ad_close.setVisibility(View.GONE);

        mWeiqianImageView.setVisibility(View.GONE);
        mWeiqianVideoViewLib = new WeiqianVideoViewLib(this, weiqianVideoLayout);

        mRecordLib = new RecordLib();
        mRecordLib.read();
        // A saved 3 becomes 4 and wraps to 1; the default 1 becomes 2.
        Object tempObj = Setting.getByKey("lastType", 1);
        if (tempObj != null && !"".equals(tempObj.toString())) {
            lastType = Integer.parseInt(tempObj.toString());
        }
        lastType++;

        if (lastType > 3) {
            lastType = 1;
        }
        mWeiqianImageView.setLib(mRecordLib);
        mWeiqianVideoViewLib.setLib(mRecordLib);

        // A stream over mobile data waits for the user to accept the warning dialog, whose OK
        // button starts the open thread; with no network at all, the player quits with a toast. On
        // Wi-Fi, the connectivity receiver is registered so that a later fall-back to mobile data
        // pauses playback and warns.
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
                // A non-null filter also tells onDestroy that networkListener needs unregistering.
                filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(networkListener, filter);
                mOpenWaitingThread = new Thread(startPlayRunnable);
                mOpenWaitingThread.start();
            }
        } else {
            // Local files open at once on a background thread, which posts endWaitingRunnable or a
            // failure toast back to the UI thread.
            mOpenWaitingThread = new Thread(startPlayRunnable);
            mOpenWaitingThread.start();
        }

        topBg = findViewById(R.id.viewLockTopBackgrand);
        topValue = findViewById(R.id.viewLockTopValue);
        bottomBg = findViewById(R.id.viewLockBottomBackgrand);
        bottomValue = findViewById(R.id.viewLockBottomValue);
        unLockScreen = (ImageView) findViewById(R.id.ivLockIcon);
        unLockScreen.setOnClickListener(small_click_listener);

        topTitle = (TextView) findViewById(R.id.top_title);
        bottomTitle = (TextView) findViewById(R.id.bottom_title);

        // The seek buttons are shown in landscape, and also whenever rotation is not
        // user-controlled.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                || !Global.screen_ratation) {
            btnSeek.setVisibility(View.VISIBLE);
            btnSeekBack.setVisibility(View.VISIBLE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            btnSeek.setVisibility(View.GONE);
            btnSeekBack.setVisibility(View.GONE);
        }

        // battery
        batteryBg = (ImageView) findViewById(R.id.battery_change_bg);
        batteryValue = (ImageView) findViewById(R.id.battery_change_value);
        batteryCharging = (ImageView) findViewById(R.id.battery_charging);

        batteryCharging.setVisibility(View.GONE);
        batterInfo = (TextView) findViewById(R.id.battery_info);
        batteryInfoLayout = (LinearLayout) findViewById(R.id.battery_info_layout);
        batteryInfoLayout.setOnClickListener(batteryInfoListener);
        tvMessage.setOnClickListener(batteryInfoListener);
        batteryBg.setOnClickListener(batteryInfoListener);
        tvMessage.setText("");
        batterInfo.setText("");

        // side panel
        llSlideBarRight = (FrameLayout) findViewById(R.id.llSiderBarRight);
        llSlideBarLeft = (LinearLayout) findViewById(R.id.llSiderBarLeft);

        // Tapping the left strip beside the side panel closes the panel.
        llSlideBarLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                llSlide.setVisibility(View.GONE);
            }
        });

        llSlide = (LinearLayout) findViewById(R.id.LLSider);
        llSlide.setVisibility(View.GONE);
        llSlide.setOnClickListener(null);
        leftChannel = (ToggleButton) findViewById(R.id.slide_left_channel);
        rightChannel = (ToggleButton) findViewById(R.id.slide_right_channel);
        // Both channels start on, which gives full gain in soundCheckedListener.
        leftChannel.setChecked(true);
        rightChannel.setChecked(true);
        leftChannel.setOnCheckedChangeListener(soundCheckedListener);
        rightChannel.setOnCheckedChangeListener(soundCheckedListener);
        tv_path = (TextView) findViewById(R.id.slide_video_name);
        tv_info = (TextView) findViewById(R.id.slide_video_info);
        tv_play_next = (TextView) findViewById(R.id.slide_play_next);

        // Next is offered when the teleplay list has more than one item or the launch came from a
        // play list. The index is advanced before the end check, and a play-list launch always
        // finishes with next set.
        if (Global.teleplayList.size() > 1 || fromPlaylist) {
            tv_play_next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Global.currentIndex++;
                    if (Global.currentIndex >= Global.teleplayList.size() && !fromPlaylist) {
                        showToast(getResources().getString(R.string.no_next));
                    } else {
                        setPlayerResult(true);
                        needMiniVideoWindow = false;
                        finish();
                    }
                }
            });
        } else {
            // Otherwise the entry becomes a stop button that closes the player without a next
            // item.
            tv_play_next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setPlayerResult(false);
                    needMiniVideoWindow = false;
                    finish();
                }
            });
            tv_play_next.setText(R.string.sto_play);
        }
        if (Global.teleplayList.size() > 1) {
            if (Global.currentIndex >= 0 && Global.currentIndex < Global.teleplayList.size() - 1) {
                tv_play_next.setClickable(true);
            }
        }

        if (currentItem != null) {
            // Size, duration and resolution come from the library item; a null resolution is shown
            // as a blank.
            String resolution = currentItem.resolution;
            if (resolution == null)
                resolution = " ";
            tv_path.setText(currentItem.fileName);
            tv_info.setText(MainActivity.formatFileSize(currentItem.fileSize) + " "
                    + MainActivity.formatTime(currentItem.videoFullTime) + " " + resolution);
        }
        if (!Setting.bShowBettoryMsg) {
            mTopMessagePanel.setVisibility(View.GONE);
        }
        downloadLayout = (LinearLayout) findViewById(R.id.mbo_download_layout);
        downloadImage = (ImageView) findViewById(R.id.mbo_download_img);
        downloadImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands the stream URL to DownloadService. The format is everything after the
                // first dot of the last path segment, or empty when there is no dot.
                Intent intent = new Intent(CMPlayer.this, DownloadService.class);
                DownloadData mDownloadData = new DownloadData();
                mDownloadData.fileName = filename;
                if (filename.contains(".")) {
                    mDownloadData.format = filename.substring(filename.indexOf(".") + 1);
                } else {
                    mDownloadData.format = "";
                }

                mDownloadData.downloadUrl = fileName;
                intent.putExtra(DownloadService.msg_download_data, mDownloadData);
                intent.putExtra(DownloadService.msg_download_key, DownloadService.msg_start_download);
                startService(intent);
            }
        });

        screenShot = (ImageView) findViewById(R.id.screen_shot);
        screenShot.setOnClickListener(mOnClickListener);
        screenShot.setVisibility(View.VISIBLE);

        // The isStreaming(fileName) call above set this field, so only streams keep the download
        // button.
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

        // Online subtitle search is offered only when Wi-Fi is connected at start-up.
        if (!checkWifi()) {
            onLineSubtitleBut.setVisibility(View.GONE);
        }

        // mSubtitle has not been loaded yet at this point, so the row starts hidden; procTitle
        // shows it again when the subtitle text changes.
        if (mSubtitle == null) {
            subtitleCalibratLayout.setVisibility(View.GONE);
        }

        // Shows the saved delay in seconds with a sign: -1500 gives "-1.5" and 2000 gives "+2.0".
        String strTime = "";
        if (subtitleLoadDely < 0) {
            strTime = String.valueOf(subtitleLoadDely / 1000f);
        } else {
            strTime = "+" + (subtitleLoadDely / 1000f);
        }
        subtitleCalibration.setText(String.format(getString(R.string.subtitle_calibration), strTime));

        localSubtitleBut.setOnClickListener(mOnClickListener);
        onLineSubtitleBut.setOnClickListener(mOnClickListener);
        switchSubtitleBut.setOnClickListener(mOnClickListener);
        searchSubtitleLocal.setOnClickListener(mOnClickListener);
        searchSubtitleOnline.setOnClickListener(mOnClickListener);
        subtitlePrev.setOnClickListener(mOnClickListener);
        subtitleAfter.setOnClickListener(mOnClickListener);
        subtitleCalibration.setOnClickListener(mOnClickListener);
        switchSubtitle.setOnClickListener(mOnClickListener);

        // innerSubtitleCount is still 0 here, so the switch entry appears only when the item has
        // two or more subtitle entries.
        if (null != currentItem && null != currentItem.subtitleList && currentItem.subtitleList.size() > (innerSubtitleCount + 1)) {
            switchSubtitle.setVisibility(View.VISIBLE);
        } else {
            switchSubtitle.setVisibility(View.GONE);
        }
    }

    int mFileKey = 323234312;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from sharing clears needResumeToStart so that the next onStop behaves
        // normally.
        if (requestCode == MoboShareTo.result_code_share_to) {
            needResumeToStart = false;
        } else if (requestCode == REQ_CODE_PLAYER) {

            // For REQ_CODE_PLAYER, a chosen local subtitle comes back in the "subtitlePath" extra.
            if (null != data) {
                String subtitlePath = data.getStringExtra("subtitlePath");
                if (null != subtitlePath && !subtitlePath.equals("")) {
                    if (null != currentItem && null != currentItem.subtitleList) {
                        MediaItem.Subtitle mSubtitle = new MediaItem.Subtitle();
                        mSubtitle.name = subtitlePath;
                        mSubtitle.type = -1;

                        // Selects the picked file if it is already listed; otherwise the file is
                        // appended when the scan reaches the last entry, and the new index is
                        // selected. For example, with three entries and no match, it is added and
                        // selected as index 3.
                        if (currentItem.subtitleList.size() > 0) {
                            for (int i = 0; i < currentItem.subtitleList.size(); i++) {
                                String subtitle = currentItem.subtitleList.get(i).name + "";
                                if (!subtitlePath.equals(subtitle)) {
                                    if (i == (currentItem.subtitleList.size() - 1)) {
                                        currentItem.subtitleList.add(mSubtitle);
                                        currentItem.subtitleSelectedIndex = i + 1;
                                    }
                                } else {
                                    currentItem.subtitleSelectedIndex = i;
                                    break;
                                }
                            }
                        } else {
                            currentItem.subtitleList.add(mSubtitle);
                            currentItem.subtitleSelectedIndex = 0;
                        }
                        // initSubtitle loads the selected file on a background thread and turns
                        // embedded subtitles off when the index is past them.
                        initSubtitle();
                    } else {
                        // Without a library item, the file is loaded directly and embedded
                        // subtitles are switched off.
                        showInnerSubtitle = false;
                        new SubtitleThread(subtitlePath).start();
                    }
                }
            }
        }
    }

    /**
     * Updates the battery indicator.
     * 
     * @param scale
     * @param current
     */
    public void changeBattery(int scale, int current) {
        // Called on every tick while the top panel is visible; returns early if the battery views
        // are not yet bound.
        if (batteryBg == null || batteryValue == null) {
            return;
        }
        Log.v("tag", "cmplayer:changeBattery" + scale + ":" + current);
        // A zero scale is treated as 100 so that the division below has a non-zero divisor.
        if (scale == 0) {
            scale = 100;
        }
        int width = 100, height = 100;
        if (batteryBg.getDrawable() != null) {
            width = batteryBg.getDrawable().getIntrinsicWidth();
            height = batteryBg.getDrawable().getIntrinsicHeight();
        }
        batteryBg.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        // The fill width is the charge fraction of the background image width: 45 of 100 on a 60
        // px image gives 27 px.
        width = (int) (((float) current / (float) scale) * width);
        batteryParams = new FrameLayout.LayoutParams(width, height);
        batteryValue.setLayoutParams(batteryParams);

        batterInfo.setText("" + current + "%");
    }

    View.OnClickListener batteryInfoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles the percentage text between VISIBLE and GONE; INVISIBLE is left as it is.
            if (batterInfo.getVisibility() == View.VISIBLE) {
                batterInfo.setVisibility(View.GONE);
            } else if (batterInfo.getVisibility() == View.GONE) {
                batterInfo.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Shows or hides the indicators of the locked screen.
     * 
     * @param isLock
     *            true to show them, false to hide them
     */
    private void progressOnLock(boolean isLock) {
        // The first block applies the lock indicator setting; the second block overrides it and
        // hides everything when isLock is false.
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
        if (!isLock) {
            topBg.setVisibility(View.GONE);
            topValue.setVisibility(View.GONE);
            bottomBg.setVisibility(View.GONE);
            bottomValue.setVisibility(View.GONE);
            topTitle.setVisibility(View.GONE);
            bottomTitle.setVisibility(View.GONE);
            // The lock icon is toggled only while locked, so unlocking leaves it to the controller
            // panel.
            if (mLockScreen) {
                unLockScreen.setVisibility(View.GONE);
            }
        } else {
            if (mLockScreen) {
                unLockScreen.setVisibility(View.VISIBLE);
            }
            int topWidth = topBg.getWidth();
            int bottomWidth = bottomBg.getWidth();
            // The bars are scaled to their background widths: on a 400 px bar, 30 minutes of 120
            // gives 100 px. A zero duration or battery scale keeps the previous width.
            long curtime = nativeGetCurrTime();
            long durtime = nativeGetDurationTime();
            topTitle.setText(getResources().getString(R.string.battery_lock) + mBatteryInfo.getCurrentBattery() + "%");
            bottomTitle.setText(getResources().getString(R.string.progress_lock) + playtime2Display(curtime));
            if (0 != durtime) {
                bottomValue.setLayoutParams(new RelativeLayout.LayoutParams((int) (bottomWidth * curtime / durtime),
                        bottomBg.getHeight()));
            }
            if (0 != mBatteryInfo.getBatteryScale()) {
                topValue.setLayoutParams(new RelativeLayout.LayoutParams(mBatteryInfo.getCurrentBattery() * topWidth
                        / mBatteryInfo.getBatteryScale(), topBg.getHeight()));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("Mobo_Text", "onConfigurationChanged()");
        // Before playback the surface has not been created yet, so nothing is resized.
        if (playerState != PLAY_STATE_STOP) {
            // Zero forces the gesture code to reread the rotated screen size.
            w = h = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                btnSeek.setVisibility(View.VISIBLE);
                btnSeekBack.setVisibility(View.VISIBLE);
                // Reapplies the current mode for the new screen size through changeScale's
                // increment. A decrement below 0 is set back to 0, so mode 0 comes out as mode 1
                // after the increment.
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

    private void endOpen() {
        // Runs on the UI thread once opening ends. An earlier call listener is removed before the
        // new one is registered, so repeated opens do not stack listeners.
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mPhoneCommingListener != null) {
            mTelephonyManager.listen(mPhoneCommingListener, PhoneStateListener.LISTEN_NONE);
        }
        mPhoneCommingListener = new PhoneCommingListener();
        mTelephonyManager.listen(mPhoneCommingListener, PhoneStateListener.LISTEN_CALL_STATE);
        llLoadingPanel.setVisibility(View.GONE);
        tvSubtitle.setVisibility(View.VISIBLE);
        tvSubtitle.setText("");

        // With subtitles enabled, a subtitle file found for the video, or embedded tracks, make
        // this Subtitle the active one. The path of a found file is added to the library item's
        // list if it is missing.
        if (Setting.bShowSubtitleOrNot) {
            Subtitle sub = new Subtitle();
            if (nativeGetSubtileCount() > 0) {
                hasNativeSubtitle = true;
            } else {
                hasNativeSubtitle = false;
            }

            if (sub.loadSubTitleByVideo(fileName) || hasNativeSubtitle) {
                mSubtitle = sub;
                String subtitlePath = sub.subtitlePath;
                // Starts OpensubtitleLib in mode 2 with the found path when Wi-Fi is connected;
                // the search button in mOnClickListener uses mode 1.
                if (checkWifi()) {
                    new OpensubtitleLib(this, subtitlePath, fileName, 2).start();
                }
                if (null != subtitlePath && !subtitlePath.equals("")) {
                    if (null != currentItem && null != currentItem.subtitleList) {

                        // An empty list is not scanned, so nothing is appended to it here.
                        for (int i = 0; i < currentItem.subtitleList.size(); i++) {
                            String subtitle = currentItem.subtitleList.get(i).name + "";
                            if (!subtitlePath.equals(subtitle)) {
                                if (i == (currentItem.subtitleList.size() - 1)) {
                                    MediaItem.Subtitle mSubtitle = new MediaItem.Subtitle();
                                    mSubtitle.name = subtitlePath;
                                    mSubtitle.type = -1;
                                    currentItem.subtitleList.add(mSubtitle);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }

            // The embedded count must be known before initSubtitle compares the selected index
            // with it.
            initInnerSubtitleCount();
            initSubtitle();

            if (mSubtitle == null && !hasNativeSubtitle) {
                subtitleCalibratLayout.setVisibility(View.GONE);
            }
        } else {
            tvSubtitle.setVisibility(View.GONE);
            subtitleCalibratLayout.setVisibility(View.GONE);
        }

        // The surface is created only now, at the native video size, because the size was unknown
        // before nativeOpen; changeScale then resizes it for the display mode.
        mSurfaceView = new NativeSurfaceView(this);
        mSurfaceView.holder.setFixedSize(videoWidth, videoHeight);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth, videoHeight, Gravity.CENTER);
        mSurfaceView.setLayoutParams(lp);

        flVideoView.addView(mSurfaceView, 0);

        // MainActivity.full_screen_play forces fit mode by setting the value just below it;
        // otherwise the restored mode is reapplied.
        if (MainActivity.full_screen_play) {
            displayMode = PLAY_DISPLAY_MODE_FULL_SCREEN - 1;
            changeScale();
        } else {
            displayMode--;
            changeScale();
        }
        if (Global.checkIsMusic(fileName)) {
            musicLogo.setVisibility(View.VISIBLE);
        }
        // This first call moves playerState from STOP to PLAY, which playerSeek requires before
        // the start-position seek.
        switchPlayState();
        mStartTime = getIntent().getLongExtra(EXT_START_TIME, 0);
        // Seeks only for a positive start time, after blocking the UI thread for 50 ms.
        if (mStartTime > 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playerSeek(mStartTime);
        }
        mTimer = new Timer();
        // Ticks every second from now on. TimerMethod moves each tick onto the UI thread, and
        // closePlayer cancels the timer.
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                TimerMethod();
            }
        }, 0, 1000);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("CMPlayer", "onStart()");
    }

    /**
     * Chooses the text for the current moment. When embedded subtitles are enabled, it uses the
     * subtitle bytes from native code; otherwise it looks up the external subtitle 500 ms ahead,
     * plus the user's delay.
     */
    private void procTitle(long currTime) {
        String text = "";
        String character = "UTF-8";
        if (hasNativeSubtitle && showInnerSubtitle) {
            byte[] temp = nativeGetSubtitle();
            // Buffers longer than 2048 bytes are ignored, which leaves text empty and clears the
            // line.
            if (temp != null && temp.length <= 2048) {
                Log.v("subs", temp.toString());
                // "Auto" is decoded as UTF-8; an unsupported charset name leaves text empty.
                if ("Auto".equals(Global.characterSet)) {
                    character = "UTF-8";
                } else {
                    character = Global.characterSet;
                }
                try {
                    text = new String(temp, character);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (null != mSubtitle) {
                // For example, at 60000 ms with a delay of -1500, the lookup time is 500 + 60000 -
                // 1500 = 59000.
                text = mSubtitle.getSubtitleText(SUBTITLE_DEFER_TIME + currTime + subtitleLoadDely);
            }
        }

        // The check is on object identity, so any new String, even with equal text, refreshes the
        // view and shows the calibration row.
        if (lastSubtitleText != text) {
            subtitleCalibratLayout.setVisibility(View.VISIBLE);
            lastSubtitleText = text;
            if (text != null) {
                // Text containing both angle brackets is rendered as HTML, with newlines turned
                // into <br/> tags; plain text is set as it is.
                if (lastSubtitleText.contains(">") && lastSubtitleText.contains("<")) {
                    tvSubtitle.setText(Html.fromHtml(lastSubtitleText.replace("\n", "<br/>")));
                } else {
                    tvSubtitle.setText(lastSubtitleText);
                }
            } else {
                tvSubtitle.setText("");
            }
        }
    }

    /**
     * Positions are in milliseconds; requests are dropped until playback has started for the first
     * time.
     */
    public void playerSeek(long time) {
        if (playerState != PLAY_STATE_STOP) {
            nativeSeek(time);
        }
    }

    /**
     * The Timer runs on its own thread, so each tick is moved to the UI thread.
     */
    private void TimerMethod() {
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour up: 3725000 gives 01:02:05 and
     * 65000 gives 01:05. Anything under a second, including 0, gives 00:00.
     */
    public static String playtime2Display(long playtime) {
        String tempstr;
        long time;

        if (0 == playtime) {
            tempstr = "00:00";
        } else {
            time = playtime / 1000;

            int hour = (int) (time / 3600);
            int min = (int) ((time % 3600) / 60);
            int sec = (int) (time % 60);

            if (hour != 0) {
                tempstr = String.format("%02d:%02d:%02d", hour, min, sec);
            } else {
                tempstr = String.format("%02d:%02d", min, sec);
            }
        }
        return tempstr;
    }

    /**
     * Fixed lead, in milliseconds, for external subtitle lookups in procTitle.
     */
    public long SUBTITLE_DEFER_TIME = 500L;

    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            // While the seek bar is being dragged, the whole tick is skipped, so labels, subtitles
            // and end-of-file checks wait.
            if (isPlayerSeekBarTracking) {
                return;
            }
            bottomBarTime++;
            // After seven quiet ticks the controller hides. If it is already hidden, the system
            // bars are hidden again, because forcing isVisible to true makes the toggle take its
            // hiding branch.
            if (bottomBarTime >= PANEL_AUTO_HIDE_TIME + 5) {
                bottomBarTime = 0;
                if (mShownPlayContollerPanel) {
                    switchPlayContollerPanel();
                } else {
                    isVisible = true;
                    switchSoftKeyBarVisiblity();
                }
            }
            procPanelHide();

            int currFPS = nativeGetFPS();
            int videoDecAvgTime = nativeGetVideoDecAvgTime();
            long currTime = nativeGetCurrTime();
            long durationTime = nativeGetDurationTime();
            // The current position is kept as text so that onRestart can seek back to it after the
            // floating window closes.
            playParams = String.valueOf(currTime);
            if (Setting.bShowSubtitleOrNot) {
                procTitle(currTime);
            } else {
                tvSubtitle.setVisibility(View.GONE);
            }
            // The end of media is reached when the position meets a known duration during
            // playback.
            if ((durationTime > 0 && currTime >= durationTime && playerState == PLAY_STATE_PLAY)) {
                switchPlayState();

                // Moves on to the next item when Global.teleplayList has more items after
                // currentIndex, or when the launch came from a play list. In floating mode, the
                // window and the native player are closed and the activity is left running.
                if ((Global.teleplayList.size() > 1 && Global.currentIndex >= 0
                        && Global.currentIndex < Global.teleplayList.size() - 1) || fromPlaylist) {
                    Global.currentIndex++;
                    setPlayerResult(true);
                    if (showingVideoWindow) {
                        if (mWindowManager != null && smallVideoView != null) {
                            mWindowManager.removeView(smallVideoView);
                            nativeClose();
                        }
                        return;
                    }

                } else {
                    // Otherwise, any floating window is torn down before the result reports no
                    // next item.
                    if (mWindowManager != null && smallVideoView != null) {
                        mWindowManager.removeView(smallVideoView);
                        smallVideoView = null;
                        mWindowManager = null;
                        nativeClose();
                    }
                    setPlayerResult(false);
                }
                needMiniVideoWindow = false;
                finish();
            }
            if (showFps) {
                String fpsStr = "";
                if (currFPS >= 0) {
                    // FPS arrives in hundredths, so 2997 shows as 29.97; a negative value clears
                    // the label.
                    fpsStr = String.format("FPS:%d.%d[vda:%d]", currFPS / 100, currFPS % 100, videoDecAvgTime);
                }
                tvFps.setText(fpsStr);
            }

            tvCurrTime.setText(playtime2Display(currTime));
            tvDtime.setText(playtime2Display(durationTime));
            // The bar counts seconds, and both values are cast to int before the division.
            playerSeekBar.setMax((int) durationTime / 1000);
            playerSeekBar.setProgress((int) currTime / 1000);

            if (smallSeek != null)
                if (durationTime != 0) {
                    // Floating-window progress is a percentage: 30 s of 120 s gives 25.
                    int percent = (int) (currTime * 100 / durationTime);
                    smallSeek.setProgress(percent);
                }
            if (mTopMessagePanel.getVisibility() == View.VISIBLE) {
                changeBattery(mBatteryInfo.getBatteryScale(), mBatteryInfo.getCurrentBattery());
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

            // Drives the floating window's periodic checks in myHandler.
            if (showingVideoWindow) {
                myHandler.sendEmptyMessage(0);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Ignores keys until the file is open, as dispatchKeyEvent does.
        if (llLoadingPanel.getVisibility() == View.VISIBLE) {
            return false;
        }
        // The D-pad and media keys reuse seekOnClickListener, passing the button that selects the
        // direction.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            seekOnClickListener.onClick(btnSeekBack);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            seekOnClickListener.onClick(btnSeek);
        } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            switchPlayState();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes the side panel. Otherwise it saves volume and brightness, unless
            // gestures are turned off, and finishes with no next item.
            if (llSlide.getVisibility() == View.VISIBLE) {
                llSlide.setVisibility(View.GONE);
            } else {
                setPlayerResult(false);
                if (!Setting.CLOSE_GUESTURE && null != fileName) {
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
                needMiniVideoWindow = false;
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            // play next
            if (Global.teleplayList.size() > 1 || fromPlaylist) {
                Global.currentIndex++;
                if (Global.currentIndex >= Global.teleplayList.size() && !fromPlaylist) {

                    showToast(getResources().getString(R.string.no_next));
                } else {
                    setPlayerResult(true);
                    needMiniVideoWindow = false;
                    finish();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            seekOnClickListener.onClick(btnSeek);
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            seekOnClickListener.onClick(btnSeekBack);
        }

        // Returns false for every key.
        return false;
    }

    private boolean hasNext = false;

    /**
     * Builds the RESULT_OK intent and sets it as the activity result; it also returns the intent
     * so that onStop can broadcast it.
     */
    Intent setPlayerResult(boolean isNext) {
        hasNext = isNext;
        Intent intent = new Intent();
        intent.putExtra("next", isNext);
        long start_time = nativeGetCurrTime();
        // The resume point steps back five seconds once past ten: 12000 ms becomes 7000, while
        // 8000 stays 8000.
        if (start_time > 10000) {
            start_time -= 5000;
        }
        // The log entry started in endWaitingRunnable is closed with this position and handed to
        // the app's operation log.
        if (null != mLogData && MainActivity.mOperationLog != null) {
            mLogData.setEndTime(MainActivity.formatTime(start_time));
            MainActivity.mOperationLog.addLog(mLogData);
        }
        intent.putExtra(EXT_START_TIME, start_time);
        intent.putExtra(EXT_TOTAL_TIME, nativeGetDurationTime());
        intent.putExtra("video_path", fileName);
        setResult(Activity.RESULT_OK, intent);
        return intent;
    }

    /**
     * startPlayRunnable treats a negative return as failure; the second argument is the platform
     * SDK number.
     */
    public native int nativeOpen(String fileName, int init, String playParas);

    private native long nativeGetCurrTime();

    private native long nativeGetDurationTime();

    public native int nativeGetFPS();

    public native void nativePause();

    public native void nativePlay();

    private native void nativeSeek(long seek);

    public native void nativeClose();

    public native String nativeGetPlayInfo();

    public native int nativeGetVideoDecAvgTime();

    public native int nativeGetSubtileCount();

    public native byte[] nativeGetSubtitle();

    public native String nativeGetFileInfo();

    @Override
    public void onResume() {
        super.onResume();
        Log.e("CMPlayer", "onResume()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from Home with floating allowed: option "1" brings the surface back from the
        // floating window and restores the position and play state, option "2" finishes, and
        // option "3" reapplies the current state.
        if (needMiniVideoWindow) {
            if (isHomeKeyPressed) {
                isHomeKeyPressed = false;
                if (Global.operation_of_home_key.equals("1")) {
                    if (mWindowManager != null) {
                        // stopSmallVideo moves the surface back into the full-screen frame before
                        // it is rescaled.
                        stopSmallVideo();
                    }
                    displayMode--;
                    changeScale();
                    // Playback resumes, seeks to the position saved by the last timer tick, and
                    // pauses again when lastState says it was paused before.
                    if (playerState != PLAY_STATE_PLAY) {
                        switchPlayState();
                    }
                    try {
                        // playParams holds the last tick's position as text; if it fails to parse,
                        // playback restarts from 0.
                        playerSeek(Global.parseLong(playParams));
                    } catch (Exception e) {
                        playerSeek(0);
                    }
                    if (lastState != PLAY_STATE_PLAY) {
                        switchPlayState();
                    }
                } else if (Global.operation_of_home_key.equals("2")) {
                    finish();
                } else if (Global.operation_of_home_key.equals("3")) {
                    // Calls the native method that matches the current state again, without
                    // changing the state.
                    if (playerState == PLAY_STATE_PLAY) {
                        nativePlay();
                        btnPlay.setBackgroundResource(R.drawable.playparseclick);
                        playerState = PLAY_STATE_PLAY;
                    } else {
                        nativePause();
                        btnPlay.setBackgroundResource(R.drawable.playplayclick);
                        playerState = PLAY_STATE_PAUSE;
                    }
                }
            }
        } else if (isGotSubtitle) {
            isGotSubtitle = false;
            if (playerState != PLAY_STATE_PLAY) {
                switchPlayState();
                needMiniVideoWindow = true;
            }

        } else if (isRingCame) {
            isRingCame = false;
            needMiniVideoWindow = true;
            if (lastState == PLAY_STATE_PLAY) {
                switchPlayState();
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // With floating allowed and Home pressed, option "1" moves the surface into a system
            // overlay and option "2" finishes with a broadcast result. With floating not allowed,
            // a subtitle pick or a call only pauses, and any other exit broadcasts the result and
            // finishes. Any exception is ignored.
            if (needMiniVideoWindow) {
                if (isHomeKeyPressed) {
                    // Paused first so the surface can be moved; it is resumed below once it is in
                    // the overlay.
                    if (playerState == PLAY_STATE_PLAY) {
                        switchPlayState();
                    }
                    if (needResumeToStart) {
                        needResumeToStart = false;
                    } else {

                        if (Global.operation_of_home_key.equals("1")) {
                            initSmallViewLayout();

                            // Initial overlay size, which rescaleVideoView replaces below.
                            wmParams.width = 210;
                            wmParams.height = 210;
                            // A new surface is made for the overlay, and the old one is removed
                            // from the full-screen frame.
                            flVideoView.removeView(mSurfaceView);
                            mSurfaceView = new NativeSurfaceView(this);
                            smallVideoViewLayout.addView(mSurfaceView, 0);

                            mSurfaceView.holder.setFixedSize(videoWidth, videoHeight);
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth, videoHeight,
                                    Gravity.CENTER);
                            mSurfaceView.setLayoutParams(lp);

                            mWindowManager.addView(smallVideoView, wmParams);
                            if (playerState != PLAY_STATE_PLAY) {
                                switchPlayState();
                            }
                            // lastState, recorded in onPause, decides whether the floating video
                            // keeps playing.
                            if (lastState != PLAY_STATE_PLAY) {
                                pauseSmallVideo();
                            }
                            // Enlarges the floating video from its minimum: a 16:9 video goes from
                            // 240x135 to 408x229. The window is then moved to position (1, 1).
                            rescaleVideoView(1.7f);
                            showingVideoWindow = true;
                            updateViewPosition(1, 1);
                        } else if (Global.operation_of_home_key.equals("2")) {

                            // Receivers of PLAY_NEXT_ACTION get the same extras as the activity
                            // result, plus the result and request codes.
                            Intent intent = setPlayerResult(false);
                            intent.setAction("PLAY_NEXT_ACTION");
                            intent.putExtra("result", RESULT_OK);
                            intent.putExtra("requestCode", CMPlayer.REQ_CODE_PLAYER);
                            sendBroadcast(intent);
                            finish();
                            return;
                        }
                    }
                }
            } else {
                if (isGotSubtitle || isRingCame) {
                    if (playerState == PLAY_STATE_PLAY) {
                        switchPlayState();
                    }
                } else {
                    Intent intent = setPlayerResult(hasNext);
                    intent.setAction("PLAY_NEXT_ACTION");
                    intent.putExtra("result", RESULT_OK);
                    intent.putExtra("requestCode", CMPlayer.REQ_CODE_PLAYER);
                    sendBroadcast(intent);
                    finish();
                }
            }
        } catch (Exception e) {
        }
    }

    HomeKeyBroadCastReceiver mHomeKeyBroadCastReceiver = null;

    @Override
    public void onPause() {
        super.onPause();
        // Records the state for onRestart, onStop and the screen receiver, then pauses, unless
        // playback should continue with the screen off.
        if (!Global.playWhileScreenOff) {
            lastState = playerState;
            if (playerState == PLAY_STATE_PLAY) {
                switchPlayState();
                btnPlay.setBackgroundResource(R.drawable.video_player_control_play_h);
            }
        }
    }

    int lastState = PLAY_STATE_PAUSE;

    void enableScreenOnSetting() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void releaseScreenOnSetting() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    View.OnClickListener small_click_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The minimized logo is matched by reference because it has no case of its own below.
            if (smallLogo == v) {
                restoreWindow();
                startSmallVideo();
            } else {
                switch (v.getId()) {
                    case R.id.small_video_view_contraller:
                        startSmallVideo();
                        return;
                    // The logo button pauses playback and shrinks the window to just the logo.
                    case R.id.mobo_logo:
                        pauseSmallVideo();
                        minimizeWindow();
                        return;
                    // Starts this activity class again from the application context after pausing
                    // and remembering the state; a start from a non-activity context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    case R.id.mobo_open:
                        lastState = playerState;
                        if (playerState == PLAY_STATE_PLAY) {
                            switchPlayState();
                        }
                        Intent i = new Intent(CMPlayer.this, CMPlayer.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        i.setAction(Intent.ACTION_MAIN);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        getApplicationContext().startActivity(i);
                        return;
                    case R.id.smaller:
                        rescaleVideoView(0.77f);
                        break;
                    case R.id.bigger:
                        rescaleVideoView(1.3f);
                        break;
                    // Closes native playback before removing the window and finishing; nothing
                    // happens if the window is already gone.
                    case R.id.close:

                        if (mWindowManager != null && smallVideoView != null) {
                            nativeClose();
                            mWindowManager.removeView(smallVideoView);
                            mWindowManager = null;
                            smallVideoView = null;
                            CMPlayer.this.finish();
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
                    // The lock icon works like the Menu key, except that locking from here does
                    // not pin the orientation.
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
                }
            }
        }
    };

    boolean isHomeKeyPressed = false;

    public class HomeKeyBroadCastReceiver extends BroadcastReceiver {
        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_HOME_KEY = "homekey";
        static final String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the "homekey" reason sets the flag; other reasons are ignored.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        isHomeKeyPressed = true;
                    }
                }
            }
        }
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap toggles playback and brings the controller back if it is hidden.
            switchPlayState();
            if (!mShownPlayContollerPanel) {
                switchPlayContollerPanel();
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Captures the position at touch-down; changeTime adds swipe offsets to this base.
            seekStartTime = (int) nativeGetCurrTime();
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int startY = (int) e1.getY();
            int disx = (int) (e2.getX() - e1.getX());
            float disy = (int) (e2.getY() - e1.getY());
            // A swipe steeper than 45 degrees counts as vertical; a non-zero vertical distance
            // over a zero horizontal one gives infinity, which also counts.
            float slop = Math.abs((e1.getY() - e2.getY()) / (e1.getX() - e2.getX()));
            if (w == 0 || h == 0) {
                Global.getRealSize(CMPlayer.this);
                h = Global.realScreenHeight;
                w = Global.realScreenWidth;
            }
            float rightEdge = w * 3 / 4;
            // vertical swipes change light (left quarter) or volume (right
            // quarter), horizontal swipes in the middle seek
            if (slop > 1.0f) {
                // Swiping up raises brightness or volume, because y grows downwards; that is why
                // the distance is negated.
                if (e2.getX() < w / 4) {
                    if (!Setting.CLOSE_GUESTURE) {
                        changeLight(-disy);
                    }
                } else if (e2.getX() > rightEdge && !Setting.CLOSE_GUESTURE) {
                    changeVolume(-disy);
                }
            } else if (e2.getX() > w / 4 && e2.getX() < w * 3 / 4.0f) {
                // Horizontal movement in the middle half of the screen seeks by the total distance
                // from touch-down.
                changeTime(disx, startY, w, h);
            }
            return super.onFling(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap, one that is not part of a double tap, toggles the
            // controller.
            bottomBarTime = 0;
            switchPlayContollerPanel();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
    }

    /**
     * Stops the orientation sensor, the keep-screen-on flag, native playback, the timer, the audio
     * track and battery monitoring. onDestroy calls it, and it returns false in every case.
     */
    private boolean closePlayer() {
        mOrientationEventListener.disable();
        releaseScreenOnSetting();

        nativeClose();

        if (mTimer != null) {
            mTimer.cancel();
        }
        try {
            if (null != mAudio) {
                mAudio.stop();
                mAudio.release();
                mAudio = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (null != mBatteryInfo) {
            mBatteryInfo.uninitBatteryInfo();
        }
        return false;
    }

    class PhoneScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Global.playWhileScreenOff) {
                return;
            }
            String action = intent.getAction();
            if (null != action) {
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    // In the floating window, screen-off records the state and pauses only when
                    // the play overlay is hidden, since the overlay is hidden while playing.
                    if (showingVideoWindow) {
                        lastState = playerState;
                        if (small_video_window_contraller != null) {
                            if (small_video_window_contraller.getVisibility() == View.GONE) {
                                pauseSmallVideo();
                            }
                        }
                    } else {
                        if (!showingVideoWindow) {
                            if (playerState == PLAY_STATE_PLAY) {
                                switchPlayState();
                            }
                        }
                    }
                } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    // On unlock, playback resumes only if lastState, recorded at screen-off or
                    // onPause, was playing.
                    if (showingVideoWindow && small_video_window_contraller != null) {
                        if (lastState == PLAY_STATE_PLAY) {
                            startSmallVideo();
                        }
                    } else {
                        if (!showingVideoWindow) {
                            if (lastState == PLAY_STATE_PLAY) {
                                switchPlayState();
                            }
                        }
                    }
                }
            }
        }

    }

    class PhoneStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (null != action) {
                    // Any broadcast that has an action pauses playback; in the floating window it
                    // pauses only while the play overlay is hidden.
                    if (showingVideoWindow && small_video_window_contraller != null
                            && small_video_window_contraller.getVisibility() == View.GONE) {
                        pauseSmallVideo();
                    } else {
                        if (!showingVideoWindow) {
                            if (playerState == PLAY_STATE_PLAY) {
                                switchPlayState();
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    class PhoneCommingListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // When a call is answered, playback pauses in whichever mode is active.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (showingVideoWindow) {
                        if (small_video_window_contraller != null) {
                            if (small_video_window_contraller.getVisibility() == View.GONE) {
                                pauseSmallVideo();
                            }
                        }
                    } else {
                        if (!showingVideoWindow) {
                            if (playerState == PLAY_STATE_PLAY) {
                                switchPlayState();
                            }
                        }
                    }
                    break;
                // While ringing, the floating window pauses and shrinks to its logo. Full screen
                // instead clears needMiniVideoWindow and sets isRingCame, so that onStop pauses
                // and onRestart resumes.
                case TelephonyManager.CALL_STATE_RINGING:
                    if (showingVideoWindow) {
                        if (small_video_window_contraller != null) {
                            if (small_video_window_contraller.getVisibility() == View.GONE) {
                                pauseSmallVideo();
                                minimizeWindow();
                            }
                        }
                    } else {
                        if (!showingVideoWindow) {
                            needMiniVideoWindow = false;
                            isRingCame = true;
                        }
                    }

                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mWeiqianImageView != null) {
            mWeiqianImageView.release();
        }
        if (mRecordLib != null) {
            mRecordLib.write();
        }
        Setting.saveSetting(this, "lastType", lastType);

        // Saves the current display mode for this file and as the global default.
        if (Global.saveProportionAuto) {
            Setting.saveSetting(this, fileName + ":proportion", displayMode);
            Global.lastProportion = displayMode;
        }

        // filter is set only when networkListener was registered, and the unregister call is still
        // wrapped in a try.
        if (filter != null) {
            try {
                unregisterReceiver(networkListener);
            } catch (Exception e) {
            }
        }
        unregisterReceiver(mPhoneScreenReceiver);
        if (mTelephonyManager != null && mPhoneCommingListener != null) {
            mTelephonyManager.listen(mPhoneCommingListener, PhoneStateListener.LISTEN_NONE);
            mPhoneCommingListener = null;
        }
        Global.mCMPlayer = null;
        closePlayer();

        if (!Setting.CLOSE_GUESTURE && null != fileName) {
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
        // The delay is saved for this file even when it is 0.
        Setting.saveSetting(this, fileName + ":subtitle_dely", subtitleLoadDely);
        if (mHomeKeyBroadCastReceiver != null) {
            unregisterReceiver(mHomeKeyBroadCastReceiver);
        }

    }

    /**
     * Audio output created by newAudioTrack. The two toggles set its channel gains, and
     * closePlayer releases it.
     */
    public AudioTrack mAudio = null;
    /**
     * Steps the position by SEEK_INTERVAL_MIN: forward for btnSeek, backward for any other view
     * except the seek-panel label, which applies the pending swipe offset instead. The target is
     * clamped to 0..duration.
     */
    View.OnClickListener seekOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playerState != PLAY_STATE_STOP) {
                long currTime = nativeGetCurrTime();
                long durationTime = nativeGetDurationTime();
                if (v == btnSeek) {
                    if (!Global.seek_by_percent) {
                        currTime += SEEK_INTERVAL_MIN * 1000;
                    } else {
                        // In percent mode with a 100000 ms duration, one step is 84000 ms.
                        currTime += SEEK_INTERVAL_MIN * durationTime / 100;
                        if (currTime > durationTime) {
                            currTime = durationTime;
                        }
                    }

                } else if (v == tvSeekingTime) {
                    // Applies the offset shown in the seek panel and closes the panel.
                    currTime += seekIngTime * 1000;
                    seekIngTime = 0;
                    flSeekPanel.setVisibility(View.GONE);
                    tvFileName.setVisibility(View.VISIBLE);
                    tvMessage.setVisibility(View.VISIBLE);
                } else {
                    if (!Global.seek_by_percent) {
                        currTime -= SEEK_INTERVAL_MIN * 1000;
                    } else {
                        currTime -= SEEK_INTERVAL_MIN * durationTime / 100;
                        if (currTime < 0) {
                            currTime = 0;
                        }
                    }
                }

                if (currTime > durationTime) {
                    currTime = durationTime;
                }
                if (currTime < 0) {
                    currTime = 0;
                }
                playerSeek(currTime);
            }
        }
    };

    /**
     * Replaces any earlier track with a 16-bit PCM streaming track on the music stream. The
     * bufSize argument is overwritten with the platform minimum for this rate and channel layout.
     */
    public AudioTrack newAudioTrack(int rate, int channels, int bufSize) {
        try {
            if (null != mAudio) {
                mAudio.stop();
                mAudio.release();
                mAudio = null;
            }
            if (channels == 1) {
                channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            } else {
                channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            }
            bufSize = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);

            mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, AudioFormat.ENCODING_PCM_16BIT,
                    bufSize, AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            // If creating the track throws, a 44100 Hz track with the same channels and buffer
            // size is tried; the return value is whatever mAudio holds afterwards.
            try {
                mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, channels, AudioFormat.ENCODING_PCM_16BIT,
                        bufSize, AudioTrack.MODE_STREAM);
            } catch (Exception e2) {
            }
        }
        return mAudio;
    }

    private boolean getFileInfo() {
        // Finishes the player, with floating turned off, unless the native file-info string's hash
        // code divided by 4 in integer arithmetic equals mFileKey; returns true either way.
        String str = nativeGetFileInfo();
        if (str.hashCode() / 4 != mFileKey) {
            needMiniVideoWindow = false;
            finish();
        }
        return true;
    }

    /**
     * Seeks by a horizontal swipe distance.
     * 
     * @param x
     *            horizontal swipe distance
     */
    private void changeTime(int x, int y, int w, int h) {
        if (flSeekPanel.getVisibility() == View.GONE) {
            flSeekPanel.setVisibility(View.VISIBLE);
        }
        tvFileName.setVisibility(View.GONE);
        tvMessage.setVisibility(View.GONE);
        // The seek panel is shown for five ticks after the last swipe event.
        seekingPanelTime = 5;
        // x is measured from touch-down, so the offset applies to the position at that time.
        int currTime = seekStartTime;
        int dtime = (int) nativeGetDurationTime();
        if (dtime > 0) {
            // The setting divides the swipe distance in pixels into seconds: 350 px gives 50 s at
            // high, 7 s at model and 0 s at low.
            if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_HIGH) {
                seekIngTime += x / 7;
            } else if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_MODEL) {
                seekIngTime += x / 50;
            } else if (Setting.volumeChangeInterval == Setting.VOLUME_INTERVAL_LOW) {
                seekIngTime += x / 500;
            }

            // For example, starting at 60000 ms and adding 7 s gives 67000 ms. Targets past the
            // end or before 0 are clamped, and the shown offset is recomputed to match.
            int destTime = currTime + seekIngTime * 1000;
            if (destTime > dtime) {
                destTime = dtime;
                seekIngTime = (dtime - currTime) / 1000;
            }
            if (destTime < 0) {
                destTime = 0;
                seekIngTime = currTime * -1 / 1000;
            }
            String timeText = playtime2Display(destTime);
            // The label shows the target time, its percentage of the duration, and the signed
            // offset in seconds.
            String temp = String
                    .format(getResources().getString(R.string.seekto), timeText, destTime * 100 / dtime,
                            seekIngTime > 0 ? "+" : "", seekIngTime);
            tvSeekingTime.setText(temp);
            flSeekPanel.setVisibility(View.VISIBLE);
            // Seeks on every scroll event to the start position plus the whole swipe so far, so
            // the offset is reset each time rather than accumulated.
            currTime = destTime;
            seekIngTime = 0;
            playerSeek(currTime);
        }
    }

    /**
     * Maximum music stream volume, filled in when the audio manager is first fetched.
     */
    int volume = 0;
    /**
     * volumeShowTime and lightShowTime count timer ticks before procPanelHide hides their
     * indicators; while an indicator is hidden, its counter keeps dropping below 0.
     */
    int volumeShowTime = 0;
    int lightShowTime = 0;
    WindowManager.LayoutParams lp = null;

    /**
     * Adds the vertical swipe distance, divided by Setting.volumeChangeInterval, to the volume, so
     * a larger interval means slower change. The first swipe of a gesture reads the real volume.
     */
    private void changeVolume(float f) {
        if (null == audioManager) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        if (flVoice.getVisibility() == View.GONE) {
            flVoice.setVisibility(View.VISIBLE);
            currenVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        currenVolume = currenVolume + f / Setting.volumeChangeInterval;
        changeVolumeView();
    }

    /**
     * Clamps currenVolume to 0..max, sizes the fill image to that fraction of the background
     * width, and applies the volume truncated to an integer: 7.5 of 15 on a 200 px image fills 100
     * px and sets level 7.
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
        iviewHeavy.setLayoutParams(new RelativeLayout.LayoutParams((int) ((currenVolume / (float) volume) * outRectW),
                outRect));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currenVolume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Adds the swipe distance, divided by Setting.lightChangeInterval, to the window's current
     * brightness and clamps the result to 0.01..1; a window still at -1 is clamped up to 0.01.
     */
    private void changeLight(float distance) {
        if (flLight.getVisibility() == View.GONE) {
            flLight.setVisibility(View.VISIBLE);
        }
        lightShowTime = 3;
        if (null == lp) {
            lp = getWindow().getAttributes();
        }

        currentLight = lp.screenBrightness;
        currentLight += distance / Setting.lightChangeInterval;

        if (currentLight >= 1) {
            currentLight = 1;
        }
        if (currentLight <= 0.01) {
            currentLight = 0.01f;
        }

        lp.screenBrightness = currentLight;
        getWindow().setAttributes(lp);
        // Shown as a whole percentage; for example, 0.456 shows as 45.
        tvLight.setText(String.format(getResources().getString(R.string.light), (int) (lp.screenBrightness * 100)));
        Log.e("", "currentLight=" + currentLight);
    }

    /**
     * mLockScreen blocks keys and touches while set. mLockTipsHideTime counts ticks until the lock
     * tips hide again.
     */
    private boolean mLockScreen = false;
    private int mLockTipsHideTime = 0;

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
     * Shows every child of the lock panel and refreshes the indicators, with three ticks before
     * they hide.
     */
    private void showLockTips() {
        mLockTipsHideTime = 3;
        int count = flLockPanel.getChildCount();
        for (int i = 0; i < count; i++) {
            flLockPanel.getChildAt(i).setVisibility(View.VISIBLE);

        }

        progressOnLock(true);
    }

    private void hideLockTips() {
        int count = flLockPanel.getChildCount();
        for (int i = 0; i < count; i++) {
            flLockPanel.getChildAt(i).setVisibility(View.GONE);
        }
        progressOnLock(false);
    }

    /**
     * Called once per tick to run the countdowns for the lock tips and the light, volume and seek
     * indicators; each indicator hides once its counter reaches 0 or less.
     */
    private void procPanelHide() {
        // At 0, hideLockTips runs on every tick until something sets the counter again; the
        // counter itself stays at 0.
        if (mLockTipsHideTime == 0) {
            hideLockTips();
        } else if (mLockTipsHideTime > 0)
            mLockTipsHideTime--;
        // light and volume panels
        if (lightShowTime <= 0 && flLight.getVisibility() == View.VISIBLE) {
            flLight.setVisibility(View.GONE);
        } else {
            lightShowTime--;
        }
        if (volumeShowTime <= 0 && flVoice.getVisibility() == View.VISIBLE) {
            flVoice.setVisibility(View.GONE);
        } else {
            volumeShowTime--;
        }
        // seeking time panel
        if (seekingPanelTime <= 0 && flSeekPanel.getVisibility() == View.VISIBLE) {
            flSeekPanel.setVisibility(View.GONE);
            seekIngTime = 0;
            tvFileName.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.VISIBLE);
        } else {
            seekingPanelTime--;
        }
    }

    // floating mini window
    private float X, Y, Z;
    /**
     * Ticks since the last interaction with the controller; taps, scrolling the scale list and
     * changeScale reset it.
     */
    int bottomBarTime = 0;

    long time = 0;
    boolean hasStart = false;

    /**
     * Handles pinch zoom itself and passes events on to the gesture detector for taps and swipes.
     */
    View.OnTouchListener mFlMainOnTouchListener = new View.OnTouchListener() {
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        int action_mode = NONE;
        float oldDist = 1f;
        float newDist = 1f;
        final int scaleBase = 30;
        int flag = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    action_mode = DRAG;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    action_mode = NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only every fifth qualifying move resizes, by 5 percent each time. oldDist is
                    // not updated, so the direction is measured from where the pinch began.
                    if (action_mode == ZOOM) {
                        newDist = spacing(event);
                        if (Math.abs(newDist - oldDist) > 10f) {
                            if (flag++ % 5 == 0) {
                                if (newDist - oldDist > 10f) {
                                    resizeVideoView(1.05f);
                                    return true;
                                } else if (oldDist - newDist > 10f) {
                                    resizeVideoView(0.95f);
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Two fingers closer together than 30 px do not start a zoom.
                    if (oldDist > scaleBase) {
                        action_mode = ZOOM;
                    }
                    break;
            }
            // Events reach the detector during a zoom too, except the move events already consumed
            // by the returns above.
            CMPlayer.this.mGestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Distance between the first two pointers, or 0 when there are fewer than two.
     */
    private float spacing(MotionEvent event) {
        float newDist = 0;
        try {
            float x = 0;
            float y = 0;
            if (event.getPointerCount() >= 2) {
                x = event.getX(0) - event.getX(1);
                y = event.getY(0) - event.getY(1);
            }

            newDist = FloatMath.sqrt(x * x + y * y);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newDist;
    }

    /**
     * Touch handler for the floating window: drags it, resizes it with a pinch, and toggles
     * playback on a double tap.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        int action_mode = NONE;
        float disX = 0; // touch X minus window X
        float disY = 0; // touch Y minus window Y
        float endX, endY;
        float oldDist = 1f;
        float newDist = 1f;
        final int scaleBase = 30;

        int startPointX;
        int startPointY;
        long firstClickTime = 0;
        long secondClickTime = 0;
        boolean hasDoubleClicked = false;

        int flag = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            endX = event.getRawX();
            endY = event.getRawY();
            // Any touch resets the idle ticks that myHandler counts before hiding the bars, and
            // brings the bars back.
            times = 0;
            if (toolsBar.getVisibility() == View.GONE) {
                toolsBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    disX = endX - wmParams.x;
                    disY = endY - wmParams.y;

                    action_mode = DRAG;
                    hasDoubleClicked = false;
                    // A second touch-down within 900 ms counts as a double tap if the window moved
                    // less than 20 px since the first; either way the pair is then reset.
                    if (firstClickTime == 0) {
                        startPointX = wmParams.x;
                        startPointY = wmParams.y;
                        firstClickTime = System.currentTimeMillis();

                    } else {
                        if (secondClickTime == 0) {
                            int disX = wmParams.x - startPointX;
                            int disY = wmParams.y - startPointY;
                            double distance = Math.sqrt(disX * disX + disY * disY);

                            secondClickTime = System.currentTimeMillis();
                            if ((secondClickTime - firstClickTime) < 900 && distance < 20) {
                                hasDoubleClicked = true;
                            }
                            firstClickTime = 0;
                            secondClickTime = 0;
                        }
                    }
                    updateViewPosition(wmParams.x, wmParams.y);
                    // falls through to check for a second pointer
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    if (oldDist > scaleBase) {
                        action_mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    action_mode = NONE;
                    // The toggle happens when the second tap is released.
                    if (hasDoubleClicked) {
                        if (playerState == PLAY_STATE_PLAY) {
                            pauseSmallVideo();
                        } else {
                            startSmallVideo();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (action_mode == DRAG) {
                        int x = (int) (endX - disX);
                        int y = (int) (endY - disY);
                        updateViewPosition(x, y);
                    } else if (action_mode == ZOOM) {

                        newDist = spacing(event);
                        if (Math.abs(newDist - oldDist) > 10f) {
                            // Every third qualifying move resizes the window by 7 percent.
                            if (flag++ % 3 == 0) {
                                if (newDist - oldDist > 10f) {
                                    rescaleVideoView(1.07f);
                                } else if (oldDist - newDist > 10f) {
                                    rescaleVideoView(0.93f);
                                }
                            }
                        }
                    }
                    break;
            }

            // Returning false for the minimized logo lets its click listener still fire.
            if (smallLogo == v) {
                return false;
            }
            return true;
        }
    };

    /**
     * Inflates the floating window and wires its buttons. It must run before wmParams and
     * mWindowManager are used, because onStop adds the view right afterwards.
     */
    void initSmallViewLayout() {
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(
                android.content.Context.WINDOW_SERVICE);
        smallVideoView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_small_videoview_soft, null);
        smallLogo = (ImageView) smallVideoView.findViewById(R.id.small_video_restore_entrance);
        smallLogo.setOnClickListener(small_click_listener);

        smallLogo.setVisibility(View.GONE);
        small_enterance = (ImageView) smallVideoView.findViewById(R.id.mobo_open);
        small_decrease = (ImageView) smallVideoView.findViewById(R.id.smaller);
        small_increase = (ImageView) smallVideoView.findViewById(R.id.bigger);
        small_close = (ImageView) smallVideoView.findViewById(R.id.close);
        small_logo = (ImageView) smallVideoView.findViewById(R.id.mobo_logo);
        smallVideoViewLayout = (FrameLayout) smallVideoView.findViewById(R.id.small_video_view_layout);

        small_video_window_contraller = (ImageView) smallVideoView.findViewById(R.id.small_video_view_contraller);
        smallVideoMusic = (ImageView) smallVideoView.findViewById(R.id.small_video_view_music);

        smallPlay = (ImageView) smallVideoView.findViewById(R.id.bottom_play);
        smallSeek = (SeekBar) smallVideoView.findViewById(R.id.seek_progress);
        bottomBar = (LinearLayout) smallVideoView.findViewById(R.id.bottom_bar);

        smallSeek.setMax(100);
        smallSeek.setOnSeekBarChangeListener(smallSeekBarChangeListener);
        small_video_window_contraller.setOnClickListener(small_click_listener);
        small_video_window_contraller.setVisibility(View.GONE);
        toolsBar = (LinearLayout) smallVideoView.findViewById(R.id.top_bar);

        // The static music bitmap is built once. With topBarHeight at 0, every branch here yields
        // 240x135: a wider source is capped at 240 wide, a taller one at 135 high, and anything
        // else uses the defaults.
        if (musicBitmap == null) {
            Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.player_music_bg);
            int bitmapWidth = temp.getWidth();
            int bitmapHeight = temp.getHeight();
            int playViewWidth = 240;
            int playViewHeight = 135 - topBarHeight;

            if (bitmapWidth != 0 && bitmapHeight != 0) {
                minHeight = minWidth * 9 / 16;
                if (bitmapWidth > minWidth) {
                    playViewWidth = minWidth;
                    playViewHeight = playViewWidth * 9 / 16;
                    if (playViewHeight > minHeight) {
                        playViewHeight = minHeight;
                        playViewWidth = minHeight * 16 / 9;
                    }
                } else if (bitmapHeight > minHeight) {
                    playViewHeight = minHeight;
                    playViewWidth = minHeight * 16 / 9;
                }
            }
            // Reset so that rescaleVideoView recomputes the minimum height from the video's
            // aspect.
            minHeight = 0;
            musicBitmap = Bitmap.createScaledBitmap(temp, playViewWidth, playViewHeight, false);
        }
        // Music files show the picture and lose the resize buttons, because rescaleVideoView
        // always gives music the 240x135 size.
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
        // The window is anchored top-left at (0, 50) before its first placement.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // FLAG_NOT_FOCUSABLE leaves key input to the window behind the floating one.
        wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 50;
    }

    int times = 0;
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // times counts ticks since the last touch on the floating window.
            times++;

            Global.getRealSize(CMPlayer.this);
            int screenWidth = Global.realScreenWidth;
            int screenHeight = Global.realScreenHeight;
            switch (msg.what) {
                case 0:
                    // A floating video wider than the screen, for example after rotation, is
                    // refitted through rescaleVideoView(1).
                    if (mSurfaceView != null && mSurfaceView.getWidth() > screenWidth) {
                        rescaleVideoView(1);
                    }
                    // The bars hide after three ticks without a touch.
                    if (toolsBar != null && toolsBar.getVisibility() == View.VISIBLE && times >= 3) {
                        toolsBar.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.GONE);
                        times = 0;
                    }
                    break;
            }
        }
    };

    /**
     * Sizes the floating video by a factor while keeping the video's aspect. The first call after
     * minHeight is reset derives the minimum size from a 240 px width; growth is capped to the
     * screen and shrinking stops at the minimum. Music is always 240x135.
     */
    void rescaleVideoView(float scale) {
        try {
            if (mSurfaceView != null) {
                int videoWidth = NativeSurfaceView.getVideoWidth();
                int videoHeight = NativeSurfaceView.getVideoHeight();

                if (!Global.checkIsMusic(fileName) && videoWidth != 0 && videoHeight != 0) {
                    if (minHeight == 0) {
                        // For example, 1280x720 gives a minHeight of 135 and a videoScale of about
                        // 1.78.
                        minHeight = (int) (videoHeight * minWidth / (float) videoWidth);
                        videoScale = videoWidth / (float) videoHeight;
                        miniVideoWidth = minWidth;
                        miniVideoHeight = minHeight;
                    }
                    miniVideoWidth = (int) (miniVideoWidth * scale);
                    miniVideoHeight = (int) (miniVideoHeight * scale);

                    if (scale >= 1) {
                        Global.getRealSize(this);
                        maxWidth = Global.realScreenWidth;
                        maxHeight = Global.realScreenHeight;
                        // On a 1080x1920 portrait screen, a 1200 px request is cut to 1080 wide
                        // and 607 high.
                        if (miniVideoWidth >= maxWidth) {
                            miniVideoWidth = maxWidth;
                            miniVideoHeight = (int) (miniVideoWidth / videoScale);
                            if (miniVideoHeight >= (maxHeight - topBarHeight)) {
                                miniVideoHeight = maxHeight - topBarHeight;
                                miniVideoWidth = (int) (miniVideoHeight * videoScale);
                            }
                        } else if (miniVideoHeight >= (maxHeight - topBarHeight)) {
                            miniVideoHeight = maxHeight - topBarHeight;
                            miniVideoWidth = (int) (miniVideoHeight * videoScale);
                        }

                    } else if (scale < 1) {
                        // Dropping below either minimum snaps back to exactly the minimum, for
                        // example 240x135.
                        if (miniVideoWidth < minWidth || miniVideoHeight < minHeight) {

                            miniVideoWidth = minWidth;
                            miniVideoHeight = minHeight;
                        }
                    }
                } else {
                    miniVideoWidth = minWidth;
                    miniVideoHeight = miniVideoWidth * 9 / 16;
                }

                wmParams.width = miniVideoWidth;
                // The window is taller than the video by topBarHeight.
                wmParams.height = miniVideoHeight + topBarHeight;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(miniVideoWidth, miniVideoHeight,
                        Gravity.CENTER);

                mSurfaceView.setLayoutParams(lp);
                mSurfaceView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.EXACTLY, miniVideoWidth),
                        View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.EXACTLY, miniVideoHeight));
                smallVideoViewLayout.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.EXACTLY, miniVideoWidth),
                        View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.EXACTLY, miniVideoHeight));

                smallVideoView.layout(wmParams.x, wmParams.y, wmParams.x + wmParams.width, wmParams.y + wmParams.height);

                mWindowManager.updateViewLayout(smallVideoView, wmParams);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the floating window. Errors are ignored, for example when the window is not attached
     * or mWindowManager is null.
     */
    private void updateViewPosition(int x, int y) {

        wmParams.x = x;
        wmParams.y = y;

        try {

            mWindowManager.updateViewLayout(smallVideoView, wmParams);
            return;
        } catch (Exception e) {

        }

    }

    /**
     * Pauses playback and shows the play overlay in the floating window; the call and screen
     * receivers test that overlay's visibility to know whether the video is playing.
     */
    private void pauseSmallVideo() {
        if (small_video_window_contraller != null) {
            if (playerState == PLAY_STATE_PLAY) {
                switchPlayState();
            }
            small_video_window_contraller.setVisibility(View.VISIBLE);
        }
        if (smallPlay != null) {
            smallPlay.setBackgroundResource(R.drawable.videoplayer_control_play);
        }
    }

    /**
     * Toggles playback rather than forcing it, so it resumes only when the player is paused.
     */
    private void startSmallVideo() {
        if (small_video_window_contraller != null) {
            small_video_window_contraller.setVisibility(View.GONE);
        }

        if (smallPlay != null) {
            smallPlay.setBackgroundResource(R.drawable.videoplayer_control_pause);
        }
        switchPlayState();
    }

    /**
     * Shrinks the floating window to the logo by hiding and detaching the video frame and both
     * bars; restoreWindow re-adds them in the same order.
     */
    private void minimizeWindow() {
        try {
            toolsBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            smallVideoViewLayout.setVisibility(View.GONE);
            smallLogo.setVisibility(View.VISIBLE);
            smallVideoView.removeView(smallVideoViewLayout);

            smallVideoView.removeView(toolsBar);
            smallVideoView.removeView(bottomBar);
            updateViewPosition(wmParams.x, wmParams.y);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreWindow() {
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
     * Pauses natively without changing playerState, moves the surface back to the full-screen
     * frame, and removes the floating window.
     */
    private void stopSmallVideo() {

        nativePause();
        try {
            smallVideoViewLayout.removeView(mSurfaceView);
            flVideoView.addView(mSurfaceView, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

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

    SeekBar.OnSeekBarChangeListener smallSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            long currTime;
            currTime = nativeGetDurationTime() * seekBar.getProgress() / 100;
            playerSeek(currTime);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    /**
     * Shows one of three dialogs by id. The two network ids share a warning whose OK either
     * resumes playback or starts opening, and whose cancel quits.
     */
    public void showDialogs(int id) {
        switch (id) {
            case dialog_msg_no_wifi:
            case dialog_msg_network_changed:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(CMPlayer.this);
                builder2.setTitle(R.string.app_name);
                builder2.setMessage(R.string.network_changed);
                builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog_msg_network_changed == id) {
                            if (playerState != PLAY_STATE_PLAY) {
                                if (showingVideoWindow) {
                                    startSmallVideo();
                                } else {
                                    switchPlayState();
                                }
                            }
                        } else if (dialog_msg_no_wifi == id) {
                            mOpenWaitingThread = new Thread(startPlayRunnable);
                            mOpenWaitingThread.start();
                        }
                    }
                });
                builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        needMiniVideoWindow = false;
                        CMPlayer.this.finish();
                    }
                });
                builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        needMiniVideoWindow = false;
                        CMPlayer.this.finish();

                    }
                });
                builder2.show();
                break;
            // Lists the external subtitle files that exist and parse. All other entries are folded
            // into one embedded-subtitle row at the top, and indices are translated between dialog
            // rows and subtitleList.
            case dialog_msg_change_subtitle:
                if (null != currentItem) {
                    int count = currentItem.subtitleList.size();
                    if (count > 0) {
                        // Recounted from zero here.
                        innerSubtitleCount = 0;
                        ArrayList<String> tmp = new ArrayList<String>();
                        for (int i = 0; i < count; i++) {
                            String subtitleName = currentItem.subtitleList.get(i).name;
                            Subtitle subtitle = new Subtitle();
                            File file = new File(subtitleName);
                            if (file.exists() && subtitle.isMatchSubtitle(subtitleName, subtitleName)) {
                                tmp.add(subtitleName);
                            } else {
                                innerSubtitleCount++;
                            }
                        }
                        if (0 < tmp.size()) {
                            int tmpLen = tmp.size();
                            int index = 0;
                            CharSequence[] subtitleList = null;
                            // all inner subtitles share one entry at the top
                            if (innerSubtitleCount > 0) {
                                subtitleList = new CharSequence[tmpLen + 1];
                                subtitleList[index++] = getString(R.string.subtitle_inner);
                            } else {
                                subtitleList = new CharSequence[tmpLen];
                            }
                            for (int i = 0; i < tmp.size(); i++) {
                                subtitleList[index++] = tmp.get(i);
                            }

                            int tmpSelect = 0;
                            // Row for the stored index: with 2 embedded entries, an index of 3
                            // shows as row 2, and any index below 2 shows as row 0.
                            if (currentItem.subtitleSelectedIndex < innerSubtitleCount) {
                                tmpSelect = 0;
                            } else {
                                if (innerSubtitleCount > 0) {
                                    tmpSelect = currentItem.subtitleSelectedIndex - innerSubtitleCount + 1;
                                } else {
                                    tmpSelect = currentItem.subtitleSelectedIndex - innerSubtitleCount;
                                }
                            }

                            AlertDialog.Builder builder3 = new AlertDialog.Builder(CMPlayer.this);
                            builder3.setTitle(R.string.app_name);
                            builder3.setSingleChoiceItems(subtitleList, tmpSelect, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Reverse of the mapping above: with 2 embedded entries, row 0
                                    // stores index 1 and row 1 stores index 2.
                                    if (innerSubtitleCount > 0) {
                                        currentItem.subtitleSelectedIndex = innerSubtitleCount + whichButton - 1;
                                    } else {
                                        currentItem.subtitleSelectedIndex = whichButton;
                                    }
                                    initSubtitle();
                                    dialog.cancel();
                                }
                            });
                            builder3.show();
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    Button subtitlePrev, subtitleAfter;
    Button localSubtitleBut, onLineSubtitleBut, switchSubtitleBut;

    /**
     * Shared click handler for the subtitle controls and the share button; after any subtitle
     * action, the calibration label is refreshed at the end.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == searchSubtitleOnline || v == onLineSubtitleBut) {
                // Disabled until the search reports back through openSubtitleListener.
                searchSubtitleOnline.setEnabled(false);
                onLineSubtitleBut.setEnabled(false);
                searchProgress.setVisibility(View.VISIBLE);
                OpensubtitleLib mOpensubtitleLib = new OpensubtitleLib(CMPlayer.this, fileName, 1);
                mOpensubtitleLib.setOpenSubtitleListener(openSubtitleListener);
                mOpensubtitleLib.start();
            } else if (v == searchSubtitleLocal || v == localSubtitleBut) {
                // Marks the trip so that onStop pauses instead of floating or finishing, and
                // onRestart resumes.
                isGotSubtitle = true;
                needMiniVideoWindow = false;
                Intent player_intent = new Intent(CMPlayer.this, ActivitySDCardFileExplorer.class);
                player_intent.putExtra("from_activity", 1);
                startActivityForResult(player_intent, CMPlayer.REQ_CODE_PLAYER);
            } else if (v == subtitlePrev) {
                // Each press shifts the subtitle lookup time by 500 ms; tapping the label resets
                // the offset to 0.
                subtitleLoadDely -= 500;
            } else if (v == subtitleAfter) {
                subtitleLoadDely += 500;

            } else if (v == subtitleCalibration) {
                subtitleLoadDely = 0;
            } else if (v == switchSubtitle || v == switchSubtitleBut) {
                showDialogs(dialog_msg_change_subtitle);
            } else if (v == screenShot) {
                String sharePath = "";

                if (currentItem != null) {
                    sharePath = currentItem.fileName;
                } else {
                    sharePath = fileName;
                }
                MoboShareTo share = new MoboShareTo(CMPlayer.this);
                // Shares the thumbnail with a message naming the file. needResumeToStart makes the
                // next onStop do nothing, and the return skips the label refresh.
                share.sharedTo(MediaLibrary.getThumbPath(fileName), "MoboPlayer", String.format(
                        CMPlayer.this.getString(R.string.share_content), sharePath,
                        "https://play.google.com/store/apps/details?id=com.talrolio.android.nil"));
                needResumeToStart = true;
                return;
            }

            String strTime = subtitleLoadDely < 0 ? (subtitleLoadDely / 1000f) + "" : "+" + subtitleLoadDely / 1000f;
            subtitleCalibration.setText(String.format(getString(R.string.subtitle_calibration), strTime));

        }
    };

    /**
     * Results of the last online search that returned any, shown in the pick dialog.
     */
    ArrayList<OpenSubtitleData> subtitleList = new ArrayList<OpenSubtitleData>();
    /**
     * Callbacks from subtitle search and download; UI work is posted with runOnUiThread.
     */
    OpenSubtitleListener openSubtitleListener = new OpenSubtitleListener() {

        @Override
        public void onSearchFinished(final ArrayList<OpenSubtitleData> list) {
            // Only a non-empty result replaces the list and opens the pick dialog, through
            // OpensubtitleRunnable with flag 2.
            if (null != list && list.size() > 0) {
                subtitleList.clear();
                subtitleList.addAll(list);
                runOnUiThread(new OpensubtitleRunnable(2));
            }

        }

        @Override
        public void onDecompressFinished(String path) {
            // A download that loads successfully becomes the active subtitle and is appended to
            // the item's list and selected; flag 1 then refreshes the switch entry.
            Subtitle mSubtitle = new Subtitle();
            if (mSubtitle.loadSubTitle(path)) {
                showInnerSubtitle = false;
                CMPlayer.this.mSubtitle = mSubtitle;
                if (null != currentItem && null != currentItem.subtitleList) {
                    MediaItem.Subtitle mSubtitle1 = new MediaItem.Subtitle();
                    mSubtitle1.name = path;
                    mSubtitle1.type = -1;
                    currentItem.subtitleSelectedIndex = currentItem.subtitleList.size();
                    currentItem.subtitleList.add(mSubtitle1);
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

    /**
     * Flag 1 refreshes the switch entry; any other value re-enables the search and lists the
     * results for picking.
     */
    class OpensubtitleRunnable implements Runnable {
        int flag;

        public OpensubtitleRunnable(int flag) {
            this.flag = flag;
        }

        @Override
        public void run() {
            if (flag != 1) {
                searchSubtitleOnline.setEnabled(true);
                onLineSubtitleBut.setEnabled(true);
                searchProgress.setVisibility(View.GONE);
                String[] temp = new String[subtitleList.size()];
                for (int i = 0; i < subtitleList.size(); i++) {
                    OpenSubtitleData tempData = subtitleList.get(i);
                    // Each row shows the file name and the language on two lines.
                    temp[i] = tempData.SubFileName + "\r\n" + tempData.LanguageName;
                }
                try {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(CMPlayer.this);
                    dialog.setTitle(getString(R.string.app_name));
                    dialog.setSingleChoiceItems(temp, -1, onClickListener);
                    dialog.show();
                } catch (Exception e) {
                }
            } else {
                if (null != currentItem && null != currentItem.subtitleList && currentItem.subtitleList.size() > (innerSubtitleCount + 1)) {
                    switchSubtitle.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Downloads the chosen result in the background; the listener's onDecompressFinished loads it
     * when the download is done.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            OpenSubtitleData data = subtitleList.get(which);
            SubtitleDownloadThread libr = new SubtitleDownloadThread(data.SubDownloadLink, fileName, data.SubFileName);
            libr.setOpenSubtitleListener(openSubtitleListener);
            libr.start();
            dialog.cancel();
        }
    };

    /**
     * List adapter for result rows. getItem returns null and every row is disabled; each row
     * carries its result as its tag.
     */
    class SubtitleAdapter implements ListAdapter {
        LayoutInflater inflater = null;

        public SubtitleAdapter() {
            inflater = LayoutInflater.from(CMPlayer.this);
            titleDownloads = getString(R.string.subtitle_downloads);
            titleLanguage = getString(R.string.subtitle_language);
        }

        String titleDownloads = null;
        String titleLanguage = null;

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OpenSubtitleData data = subtitleList.get(position);
            RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.adapter_download_subtitle, null);

            TextView title = (TextView) item.findViewById(R.id.subtitle_name);
            TextView downloads = (TextView) item.findViewById(R.id.subtitle_download_count);
            TextView language = (TextView) item.findViewById(R.id.subtitle_lanuage);

            title.setText(data.SubFileName + "");
            downloads.setText(titleDownloads + data.SubDownloadsCnt);
            language.setText(titleLanguage + data.LanguageName);

            item.setTag(data);

            return item;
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

    void initSubtitle() {
        if (null != currentItem && null != currentItem.subtitleList) {
            // External indices start at innerSubtitleCount; any index below that, or past the end,
            // switches to embedded subtitles.
            if (currentItem.subtitleSelectedIndex < currentItem.subtitleList.size()
                    && currentItem.subtitleSelectedIndex >= innerSubtitleCount) {
                String subtitlePath = currentItem.subtitleList.get(currentItem.subtitleSelectedIndex).name;
                new SubtitleThread(subtitlePath).start();
                showInnerSubtitle = false;
            } else {
                showInnerSubtitle = true;
            }
            if (null != switchSubtitle) {
                // Shown when at least one entry is an external file.
                if (currentItem.subtitleList.size() > innerSubtitleCount) {
                    switchSubtitle.setVisibility(View.VISIBLE);
                } else {
                    switchSubtitle.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Adds to the count without resetting it first; showDialogs later recounts from zero.
     */
    void initInnerSubtitleCount() {
        if (null == currentItem || null == currentItem.subtitleList) {
            return;
        }
        // subtitles without a matching external file are embedded ones
        for (int i = 0; i < currentItem.subtitleList.size(); i++) {
            String subtitleName = currentItem.subtitleList.get(i).name;
            Subtitle subtitle = new Subtitle();
            File file = new File(subtitleName);
            if (!file.exists() || !subtitle.isMatchSubtitle(subtitleName, subtitleName)) {
                innerSubtitleCount++;
            }
        }
    }

    /**
     * Parses a subtitle file off the UI thread and makes it active only if loading succeeds, so a
     * file that fails to load keeps the previous subtitle.
     */
    class SubtitleThread extends Thread {
        Subtitle subtitle = null;
        String subtitlePath = null;

        public SubtitleThread(String subtitlePath) {
            subtitle = new Subtitle();
            this.subtitlePath = subtitlePath;
        }

        @Override
        public void run() {
            if (subtitle.loadSubTitle(subtitlePath)) {
                CMPlayer.this.mSubtitle = subtitle;
            }
        }
    }

    LinearLayout searchSubtitleOnline;
    LinearLayout searchSubtitleLocal;
    LinearLayout switchSubtitle;

    /**
     * Treats only http, rtsp and mms addresses as streams, and also stores the answer in the
     * isStreaming field.
     */
    boolean isStreaming(String filePath) {
        boolean result = false;
        if (filePath != null
                && (filePath.startsWith("http://") || filePath.startsWith("rtsp://") || filePath.startsWith("mms://"))) {
            result = true;
            isStreaming = true;
        } else {
            result = false;
            isStreaming = false;
        }
        return result;
    }

    /**
     * Goes through mHandler, so ad work requested from any thread runs on the UI thread.
     */
    void sendMessage(int message, int flag) {
        Message msg = new Message();
        msg.what = message;
        msg.arg1 = flag;
        mHandler.sendMessage(msg);
    }

    /**
     * Recommendation ads come first when their data allows the requested kind. Otherwise, for flag
     * 1, a fresh square ad is built in the image ad container, after any earlier one is closed.
     */
    private void showAd(int flag) {
        if (mRecommendAdData != null && mRecommendAdData.needShowAd(checkWifi(), checkMobile(), isStreaming, flag)) {
            if (flag == 0) {
                mWeiqianVideoViewLib.initAdd(mRecommendAdData.ad_flag);
            } else {
                mWeiqianImageView.initAddView(mRecommendAdData.weiqian_flag, mRecommendAdData.ad_flag);
            }
        } else if (flag == 1 && pauseStopAdData != null
                && pauseStopAdData.checkNeedShow(checkWifi(), checkMobile(), this)) {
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
     * Mirrors the choice made in showAd. For flag 1, an ad view that never got a height is also
     * closed before the container is hidden.
     */
    private void hideAd(int flag) {
        if (mRecommendAdData != null && mRecommendAdData.needShowAd(checkWifi(), checkMobile(), isStreaming, flag)) {
            if (flag == 0) {
                mWeiqianVideoViewLib.close();
            } else {
                mWeiqianImageView.setVisibility(View.GONE);
                mWeiqianImageView.close();
            }
        } else if (flag == 1) {
            if (mAdCreateLib != null && adView != null && adView instanceof AdView && adView.getMeasuredHeight() == 0) {
                mAdCreateLib.closeAd();
            }
            image_ad_layout.removeView(adView);
            image_ad_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on its own thread: requests the opening video ad, opens the file natively, then polls
     * up to 30 times at 50 ms, about 1.5 s, for a video size. endWaitingRunnable runs on the UI
     * thread when a size arrives or the wait ends, so audio-only files continue with size 0.
     */
    Runnable startPlayRunnable = new Runnable() {
        @Override
        public void run() {
            sendMessage(msg_show_ad, 0);
            NativeLibrary.loadNativeLibrary();
            // At this point, playParams carries the soundtrack and subtitle indices from the
            // intent.
            int success = nativeOpen(fileName, NativeLibrary.getSDKVersionNumber(), playParams);
            if (success >= 0) {
                // getFileInfo may finish the activity, but the polling below still runs.
                getFileInfo();
                // wait until the native side reports the video size
                int count = 30;
                while (count-- > 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    videoHeight = NativeSurfaceView.getVideoHeight();
                    videoWidth = NativeSurfaceView.getVideoWidth();

                    if (videoHeight > 0 && videoWidth > 0) {
                        runOnUiThread(endWaitingRunnable);
                        return;
                    }
                }
                if (videoHeight > 0 && videoWidth > 0) {
                    return;
                }
                runOnUiThread(endWaitingRunnable);
            } else {
                // An open failure shows a toast and finishes without floating.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(CMPlayer.this,
                                String.format("can't open %s to play", fileName), Toast.LENGTH_SHORT).show();
                        needMiniVideoWindow = false;
                        CMPlayer.this.finish();
                    }
                });
            }
        }
    };
    /**
     * Completes opening, hides the opening ad, and starts the log entry that setPlayerResult later
     * closes.
     */
    private Runnable endWaitingRunnable = new Runnable() {
        @Override
        public void run() {
            endOpen();
            sendMessage(msg_hide_ad, 0);
            mLogData = new LogData();
            mLogData.setMoviePath(fileName);
            mLogData.setMovieName(filename);
            mLogData.setOperationTime(Global.getCurrentTime());
            mLogData.setStartTime(MainActivity.formatTime(mStartTime));
            if (null != currentItem) {
                mLogData.setSize(MainActivity.formatFileSize(currentItem.fileSize));
                mLogData.setDuration(MainActivity.formatTime(currentItem.videoFullTime));
            } else {
                // Without a library item, the size is read from the file, or recorded as "0MB"
                // when no such local file exists.
                File mFile = new File(fileName);
                if (mFile.exists()) {
                    mLogData.setSize(MainActivity.formatFileSize((mFile.length())));
                } else {
                    mLogData.setSize("0MB");
                }

                mLogData.setDuration("0");
            }
        }
    };

    /**
     * Reopens the file and polls for the size like startPlayRunnable, but ignores the open result
     * and always continues with endPlayerRunnable, which resumes playback and refits the floating
     * window.
     */
    Runnable playerRunnable = new Runnable() {
        @Override
        public void run() {
            nativeOpen(fileName, NativeLibrary.getSDKVersionNumber(), playParams);
            int count = 30;
            while (count-- > 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                videoHeight = NativeSurfaceView.getVideoHeight();
                videoWidth = NativeSurfaceView.getVideoWidth();

                if (videoHeight > 0 && videoWidth > 0) {
                    break;
                }

            }
            runOnUiThread(endPlayerRunnable);
        }
    };
    Runnable endPlayerRunnable = new Runnable() {
        @Override
        public void run() {
            if (playerState != PLAY_STATE_PLAY) {
                switchPlayState();
            }
            rescaleVideoView(1);
            updateViewPosition(1, 1);
            Log.e("CMPlayer", "hasPlayed-->" + nativeGetDurationTime());
        }
    };

    /**
     * checking if wifi is connected
     * 
     * @return
     */
    public boolean checkWifi() {
        // True only when the Wi-Fi network info reports CONNECTED.
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null) {
            State wifistate = wifiNetworkInfo.getState();
            if (wifistate != null) {
                if (wifistate.equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean checkMobile() {
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetworkInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetworkInfo != null) {
            State mobileState = mobileNetworkInfo.getState();
            if (mobileState != null) {
                if (mobileState.equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Dialog ids for showDialogs.
     */
    final int dialog_msg_no_wifi = 1;
    final int dialog_msg_network_changed = 2;
    final int dialog_msg_change_subtitle = 3;

    /**
     * Reacts only when background data is allowed and the active network type differs from the
     * last one seen. lastNetworkState starts at -1, so the first broadcast with an active network
     * always counts as a change.
     */
    BroadcastReceiver networkListener = new BroadcastReceiver() {
        int lastNetworkState = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo currentNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            NetworkInfo mobNetInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (null != currentNetworkInfo && mConnectivityManager.getBackgroundDataSetting()) {
                int currentNetworkState = currentNetworkInfo.getType();
                if (lastNetworkState != currentNetworkState) {
                    // warn when the connection falls back to mobile data
                    if (!wifiNetInfo.isAvailable() && mobNetInfo.isAvailable()) {
                        showDialogs(dialog_msg_network_changed);
                        if (playerState == PLAY_STATE_PLAY) {
                            if (showingVideoWindow) {
                                pauseSmallVideo();
                            } else {
                                switchPlayState();
                            }
                        }

                    }
                }
                lastNetworkState = currentNetworkState;
            }
        }
    };

    /**
     * Top bar of the floating window.
     */
    LinearLayout toolsBar = null;

    /**
     * Floating window sizes. topBarHeight is added to the window height, and minWidth is the
     * smallest video width. minHeight is derived from the video and reset to 0 to force
     * recalculation. maxWidth and maxHeight hold the screen size, miniVideoWidth and
     * miniVideoHeight the current video size, and videoScale the width-to-height ratio.
     */
    int topBarHeight = 0;
    int minWidth = 240;
    int minHeight = 0;
    int maxWidth = 0;
    int maxHeight = 0;
    int miniVideoWidth = 0;
    int miniVideoHeight = 0;
    float videoScale = 0;

}
