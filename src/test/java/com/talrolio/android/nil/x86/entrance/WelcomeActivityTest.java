package com.talrolio.android.nil.x86.entrance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.SystemPlayer;
import com.talrolio.android.nil.x86.library.NativeLibrary;
import com.talrolio.android.recommend.lib.DataSaveLib;
import com.talrolio.android.recommend.lib.RecommendLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import stubserver.TlsProxy;
import stubserver.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	// where PluginManager unzips the codec plugin and the native stand-in looks for it
	private final File plugin = new File("/data/data/com.talrolio.android.nil.x86/ffmpeg",
			NativeLibrary.getNativeFFmpegLibFileName());
	private Application app;
	private File served;

	@Before
	public void setUp() throws Exception {
		served = new File(StubServer.get().dataDir(), "update/plugin/ffmpeg_plugin.zip");
		app = RuntimeEnvironment.getApplication();
		NativeLibrary.inited = false;
		plugin.delete();
	}

	@After
	public void removePlugin() {
		NativeLibrary.inited = false;
		plugin.delete();
	}

	/** Waits (the program works in threads) until the condition holds, running the main looper. */
	private static <T> T await(Callable<T> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = condition.call();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The next activity started by the given one, once it has started one. */
	private static Intent started(final Activity by, Class<?> expected) throws Exception {
		Intent intent = await(() -> shadowOf(by).getNextStartedActivity());
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private WelcomeActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return (WelcomeActivity) Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
	}

	private static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		int w = view.getWidth();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, w * 0.5f, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, w * 0.1f, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, w * 0.1f, 100, 0));
	}

	@Test
	public void firstStartShowsTheGuideThenTheMainScreenAndLaterStartsGoStraightThere() throws Exception {
		plugin.getParentFile().mkdirs();
		plugin.createNewFile();
		WelcomeActivity welcome = launch();

		Intent help = started(welcome, UserHelpActivity.class);
		UserHelpActivity guide = Robolectric.buildActivity(UserHelpActivity.class, help).setup().get();
		Button skip = (Button) guide.findViewById(R.id.guide_skip);
		swipeLeft(guide.findViewById(R.id.slide_layout));
		assertEquals(1, guide.currentIndex);
		skip.performClick();
		skip.performClick();
		assertEquals(3, guide.currentIndex);
		assertEquals(app.getString(R.string.guide_entrance), skip.getText().toString());
		skip.performClick();
		assertTrue(guide.isFinishing());
		shadowOf(welcome).receiveResult(help, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
		started(welcome, MainActivity.class);
		assertTrue(welcome.isFinishing());

		started(launch(), MainActivity.class);
	}

	@Test
	public void backDuringTheSplashOpensNoOtherScreen() throws Exception {
		plugin.getParentFile().mkdirs();
		plugin.createNewFile();
		WelcomeActivity welcome = launch();
		welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(welcome.isFinishing());
		// past the splash second
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	/** The list page of PluginNotifyActivity once its Download button has fetched the mirrors. */
	private PluginNotifyActivity mirrors(Intent notify) throws Exception {
		final PluginNotifyActivity list = Robolectric.buildActivity(PluginNotifyActivity.class, notify).setup().get();
		list.findViewById(R.id.download_from_mobo).performClick();
		await(() -> list.urlList.size() > 0);
		return list;
	}

	/** Next on the list page, then the progress page it opens, once its download has ended. */
	private PluginNotifyActivity next(PluginNotifyActivity list) throws Exception {
		list.findViewById(R.id.version_next_step).performClick();
		assertTrue(list.isFinishing());
		Intent intent = started(list, PluginNotifyActivity.class);
		final PluginNotifyActivity progress = Robolectric.buildActivity(PluginNotifyActivity.class, intent).setup().get();
		await(() -> progress.unzipSuccess || progress.isFinishing());
		return progress;
	}

	@Test
	public void withoutThePluginItIsDownloadedFromAChosenMirrorAndTheMainScreenOpens() throws Exception {
		WelcomeActivity welcome = launch();
		Intent notify = started(welcome, PluginNotifyActivity.class);
		PluginNotifyActivity list = mirrors(notify);
		// the list came over TLS
		assertEquals(UpdateService.HOST + ":443", TlsProxy.lastConnect);
		ListView rows = (ListView) list.findViewById(R.id.version_download_list);
		assertEquals(2, rows.getAdapter().getCount());
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		assertEquals("http://mirror.player-host.example/plugin/ffmpeg_plugin.zip", list.apkUrl);

		PluginNotifyActivity progress = next(list);
		assertEquals(app.getString(R.string.has_download) + "100%", progress.versionHasDownload.getText().toString());
		Button ok = progress.butNext;
		assertEquals(View.VISIBLE, ok.getVisibility());
		assertTrue(plugin.isFile());
		ok.performClick();
		assertTrue(progress.isFinishing());
		// the list page's result reaches the splash when it comes back to the front
		shadowOf(welcome).receiveResult(notify, shadowOf(list).getResultCode(), null);
		started(welcome, MainActivity.class);
	}

	@Test
	public void aPluginZipWithoutTheLibraryFailsAndReopensTheListPage() throws Exception {
		File broken = new File(served.getParentFile(), "broken.zip");
		UpdateService.makeZip(broken, "lib/armeabi/other.so");
		try {
			Intent intent = new Intent(app, PluginNotifyActivity.class);
			intent.putExtra("activity_id", PluginNotifyActivity.FLAG_DOWNLOAD_PROGRESS_PAGE);
			intent.putExtra("apkUrl", "http://update.player-host.example/plugin/broken.zip");
			final PluginNotifyActivity progress = Robolectric.buildActivity(PluginNotifyActivity.class, intent).setup().get();
			await(() -> progress.isFinishing());
			assertEquals(app.getString(R.string.uncompressing_failed), ShadowToast.getTextOfLatestToast());
			Intent list = started(progress, PluginNotifyActivity.class);
			assertEquals(PluginNotifyActivity.FLAG_DOWNLOAD_LIST_PAGE, list.getIntExtra("activity_id", -1));
			assertFalse(plugin.exists());
		} finally {
			broken.delete();
		}
	}

	@Test
	public void anInterruptedDownloadIsContinuedFromWhereItStopped() throws Exception {
		// what the progress page leaves when it is closed during the download: the partial file
		// and, in its onStop, the download's details
		byte[] zip = Files.readAllBytes(served.toPath());
		File partial = new File(PluginManager.getDownloadPath(), "tmpffmpeg_plugin.zip");
		Files.write(partial.toPath(), Arrays.copyOf(zip, 20000));
		app.getSharedPreferences("file_info", 0).edit().putString("pub_date", "2013-06-01")
				.putString("file_name", "ffmpeg_plugin.zip")
				.putString("download_url", "http://update.player-host.example/plugin/ffmpeg_plugin.zip")
				.putLong("file_size", zip.length).putLong("download_progress", 20000).commit();

		WelcomeActivity welcome = launch();
		PluginNotifyActivity list = mirrors(started(welcome, PluginNotifyActivity.class));
		assertEquals(app.getString(R.string.continue_download), list.butNext.getText().toString());
		PluginNotifyActivity progress = next(list);

		assertEquals("bytes=20000-", UpdateService.lastRange);
		assertArrayEquals(zip, Files.readAllBytes(new File(PluginManager.getDownloadPath(), "ffmpeg_plugin.zip").toPath()));
		assertEquals(View.VISIBLE, progress.butNext.getVisibility());
		assertTrue(plugin.isFile());
	}

	@Test
	public void aDownloadStoppedHalfwayStaysResumable() throws Exception {
		// the list page's choice, as its Next button saves it
		SharedPreferences info = app.getSharedPreferences("file_info", 0);
		info.edit().putString("pub_date", "2013-06-01").putString("file_name", "ffmpeg_plugin.zip")
				.putString("download_url", "http://update.player-host.example/plugin/ffmpeg_plugin.zip").commit();
		// offline, the progress page starts no download: these messages stand for its thread's
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent intent = new Intent(app, PluginNotifyActivity.class);
		intent.putExtra("activity_id", PluginNotifyActivity.FLAG_DOWNLOAD_PROGRESS_PAGE);
		ActivityController<PluginNotifyActivity> progress = Robolectric.buildActivity(PluginNotifyActivity.class, intent).setup();
		PluginManager.DownloadThread.DownloadUnit unit = new PluginManager.DownloadThread.DownloadUnit();
		unit.fileSize = 65536;
		unit.hasDownload = 20000;
		progress.get().handler.obtainMessage(PluginNotifyActivity.FLAG_UPDATE_PROGRESS, unit).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		progress.pause().stop();
		progress.get().handler.obtainMessage(PluginNotifyActivity.FLAG_DOWNLOAD_FINISH, false).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("ffmpeg_plugin.zip", info.getString("file_name", ""));
		assertEquals(20000, info.getLong("download_progress", 0));
	}

	/** A start that fetches the ad settings, then the next start, which reads them. */
	private WelcomeActivity startTwice() throws Exception {
		plugin.getParentFile().mkdirs();
		plugin.createNewFile();
		// loaded at once, as the splash would, and removed: other test JVMs on this machine share its path
		assertTrue(NativeLibrary.loadNativeLibrary());
		plugin.delete();
		app.getSharedPreferences("open_manager", 0).edit().putBoolean("first_open", false).commit();
		WelcomeActivity first = launch();
		assertEquals(View.GONE, first.findViewById(R.id.welcome_ad_view).getVisibility());
		await(() -> new DataSaveLib(app, "", "duomeng_banner_ad_setting.tmp").getData());
		started(first, MainActivity.class);
		return launch();
	}

	/** The main screen that start opens plays a video in SystemPlayer. */
	private SystemPlayer player(WelcomeActivity start) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started(start, MainActivity.class)).setup().get();
		File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
		video.getParentFile().mkdirs();
		video.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
		// as MainActivity.startPlay does when the settings pick the system player
		SystemPlayer.startPlayer(main, 0, video.getPath());
		return Robolectric.buildActivity(SystemPlayer.class, started(main, SystemPlayer.class)).setup().get();
	}

	/** The player's surface appears, as the system creates it, the video plays and the user pauses it. */
	private static void pause(SystemPlayer player) {
		SurfaceView surface = (SurfaceView) ((FrameLayout) player.findViewById(R.id.player_video_layout)).getChildAt(0);
		player.surfaceCreated(surface.getHolder());
		shadowOf(Looper.getMainLooper()).idle();
		player.findViewById(R.id.BtnPlay).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SystemPlayer.mSysMp.isPlaying());
	}

	@Test
	public void adSettingsFetchedAtOneStartShowTheSplashAdAtTheNextAndThePlayersAds() throws Exception {
		WelcomeActivity next = startTwice();
		final View splashAd = next.findViewById(R.id.welcome_ad_view);
		await(() -> splashAd.getMeasuredWidth() > 0);
		assertEquals(View.VISIBLE, splashAd.getVisibility());
		assertEquals(320, splashAd.getMeasuredWidth());

		SystemPlayer player = player(next);
		final ViewGroup preRoll = (ViewGroup) player.findViewById(R.id.weiqian_video_layout);
		await(() -> preRoll.getChildCount() > 0);
		pause(player);
		final View pauseAd = player.findViewById(R.id.mobo_weiqian_add);
		await(() -> pauseAd.getMeasuredWidth() > 0);
		assertEquals(View.VISIBLE, pauseAd.getVisibility());
		assertEquals(300, pauseAd.getMeasuredWidth());
	}

	@Test
	public void adSettingsSayingNeverShowNoAd() throws Exception {
		File never = new File(StubServer.get().dataDir(), "recommend/never_ad_setting.xml");
		Files.write(never.toPath(), ("<ad_setting><ad_open_net>3</ad_open_net><ad_open_country>3</ad_open_country>"
				+ "<ad_flag>1</ad_flag><weiqian_flag>2</weiqian_flag></ad_setting>").getBytes("UTF-8"));
		String[] addresses = { RecommendLib.welcomeAdSettingAddress, RecommendLib.recommendAdSettingAddress,
				RecommendLib.bannerAdSettingAddress };
		RecommendLib.welcomeAdSettingAddress = RecommendLib.recommendAdSettingAddress = RecommendLib.bannerAdSettingAddress =
				RecommendLib.serverAddress + "/ad_setting/never_ad_setting.xml";
		try {
			WelcomeActivity next = startTwice();
			assertEquals(View.GONE, next.findViewById(R.id.welcome_ad_view).getVisibility());
			SystemPlayer player = player(next);
			pause(player);
			assertEquals(View.GONE, player.findViewById(R.id.mobo_weiqian_add).getVisibility());
		} finally {
			never.delete();
			RecommendLib.welcomeAdSettingAddress = addresses[0];
			RecommendLib.recommendAdSettingAddress = addresses[1];
			RecommendLib.bannerAdSettingAddress = addresses[2];
		}
	}
}
