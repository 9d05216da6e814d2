package com.talrolio.android.nil.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.talrolio.android.nil.x86.library.MediaLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SystemPlayerTest {
	private File movies;

	@Before
	public void setUp() {
		new MainActivityTest().setUp();
		// the setting "soft decoding by default" off: the library plays in the system player
		Context app = RuntimeEnvironment.getApplication();
		Setting.saveSetting(app, app.getString(R.string.setting_cpreference_key_default_palymode), false);
		movies = new File(Environment.getExternalStorageDirectory(), "Movies");
	}

	/** A 10-minute video that Robolectric's MediaPlayer plays. */
	static File video(File dir, String name) throws Exception {
		File file = MainActivityTest.video(dir, name, 3000000);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		return file;
	}

	/** Starts the player the program asked for; the device then shows its surface. */
	public static ActivityController<SystemPlayer> play(Intent intent) {
		ActivityController<SystemPlayer> player = Robolectric.buildActivity(SystemPlayer.class, intent).setup();
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.get().findViewById(R.id.player_video_layout)).getChildAt(0);
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		shadowOf(Looper.getMainLooper()).idle();
		return player;
	}

	public static void wifi() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Opens the URL from the main screen's stream entry, which checks it on its own thread and then starts the player. */
	public static Intent openStream(MainActivity main, String url) throws InterruptedException {
		main.onMoreItemClick("ACTION_STREAMING");
		ActivityStreamInput input = Robolectric.buildActivity(ActivityStreamInput.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) input.findViewById(R.id.streaming_input)).setText(url);
		input.findViewById(R.id.stream_open).performClick();
		Intent played = null;
		for (int i = 0; i < 500 && played == null; i++) {
			Thread.sleep(10);
			played = shadowOf(input).getNextStartedActivity();
		}
		return played;
	}

	private static ShadowActivity.IntentForResult tapFirst(MainActivity main) {
		return MainActivityTest.tap(main, (GridView) main.findViewById(R.id.GridView01), 0);
	}

	/** The library's only file, tapped on the main screen, plays in the system player. */
	private SystemPlayer playFromLibrary(String name) throws Exception {
		video(movies, name);
		MainActivityTest.scan(movies);
		return play(tapFirst(MainActivityTest.start()).intent).get();
	}

	@Test
	public void aLibraryTapPlaysInTheSystemPlayerAndBackReturnsWhereItStopped() throws Exception {
		File a = video(movies, "a.avi");
		MainActivityTest.scan(movies);
		MainActivity main = MainActivityTest.start();
		ShadowActivity.IntentForResult played = tapFirst(main);
		assertEquals(SystemPlayer.class.getName(), played.intent.getComponent().getClassName());

		SystemPlayer player = play(played.intent).get();
		assertTrue(SystemPlayer.mSysMp.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		long stopped = SystemPlayer.mSysMp.getCurrentPosition();
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
		shadowOf(main).receiveResult(played.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());

		// it resumes 5 s before
		assertEquals(stopped - 5000, MediaLibrary.readMediaTimeMap(RuntimeEnvironment.getApplication()).get(a.getPath()).startTime);
	}

	@Test
	public void playNextStartsTheNextFileOnce() throws Exception {
		video(movies, "e1.avi");
		File e2 = video(movies, "e2.avi");
		MainActivityTest.scan(movies);
		MainActivity main = MainActivityTest.start();
		ShadowActivity.IntentForResult played = tapFirst(main);
		ActivityController<SystemPlayer> player = play(played.intent);

		player.get().onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		shadowOf(main).receiveResult(played.intent, shadowOf(player.get()).getResultCode(), shadowOf(player.get()).getResultIntent());
		assertEquals(e2.getPath(), shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra(CMPlayer.EXT_FILE_PATH));
		// the finished player stops once the main screen is back
		player.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void afterTheCustomRatioTheFirstPlayPausePauses() throws Exception {
		SystemPlayer player = playFromLibrary("a.avi");
		player.displayCustomScaleWidth = 16;
		player.displayCustomScaleHeight = 9;

		// the display-mode popup's last item: custom
		player.mOnPopwindowSelectedListener.selectItem(5, null);
		assertFalse(SystemPlayer.mSysMp.isPlaying());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SystemPlayer.mSysMp.isPlaying());
		player.findViewById(R.id.BtnPlay).performClick();
		assertFalse(SystemPlayer.mSysMp.isPlaying());
	}

	@Test
	public void aSwipeSeeksByItsLengthFromWhereItStarted() throws Exception {
		SystemPlayer player = playFromLibrary("a.avi");
		player.findViewById(R.id.BtnPlay).performClick();
		int start = SystemPlayer.mSysMp.getCurrentPosition();
		long now = SystemClock.uptimeMillis();
		player.mGestureDetector.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 90, 200, 0));
		for (int x : new int[] { 140, 190, 235 }) {
			player.mGestureDetector.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 200, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// 145 px at the default interval of 50 px a second
		assertEquals(start + 2000, SystemPlayer.mSysMp.getCurrentPosition());
	}

	@Test
	public void aLiveStreamOfUnknownLengthKeepsPlaying() throws Exception {
		StubServer.get();
		wifi();
		String url = "http://stream.example/sample.bin";
		// a live stream: no length, and it goes on for an hour
		ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(0, 0);
		live.scheduleEventAtOffset(3600000, (mp, shadow) -> { });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), live);
		SystemPlayer player = play(openStream(Robolectric.buildActivity(MainActivity.class).setup().get(), url)).get();

		// the player's once-a-second timer runs on its own thread
		for (int i = 0; i < 25; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(SystemPlayer.mSysMp.isPlaying());
		assertFalse(player.isFinishing());
	}

	@Test
	public void anOnlineSubtitleSearchThatFindsNothingGivesTheSearchBackWithAMessage() throws Exception {
		StubServer.get();
		wifi();
		SystemPlayer player = playFromLibrary("holiday.avi");

		View search = player.findViewById(R.id.subtitle_search_online_but);
		assertEquals(View.VISIBLE, search.getVisibility());
		search.performClick();
		for (int i = 0; i < 500 && !search.isEnabled(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(search.isEnabled());
		assertTrue(player.findViewById(R.id.subtitle_search_online).isEnabled());
		assertEquals(View.GONE, player.findViewById(R.id.search_progres).getVisibility());
		TextView message = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
		assertEquals("no subtitle found", message.getText().toString());
	}
}
