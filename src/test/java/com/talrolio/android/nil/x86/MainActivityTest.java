package com.talrolio.android.nil.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.x86.library.MediaLibrary;
import com.talrolio.android.nil.x86.library.NativeLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private File storage;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		MainActivity.Root_Path = storage.getPath();
		MediaLibrary.mediaHashMap = null;
		MediaLibrary.mediaPlayTimeMap = null;
		Global.typeList = null;
		// as WelcomeActivity does before it starts the main screen
		NativeLibrary.loadNativeLibrary();
		Setting.initSp(app);
		Setting.saveSetting(app, app.getString(R.string.setting_cpreference_key_default_palymode), true);
		Setting.saveSetting(app, app.getString(R.string.setting_lpreference_key_filelayout), "2");
	}

	static File video(File dir, String name, long size) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(size);
		raf.close();
		return file;
	}

	/** What ThumbCreateActivity's scan does with the chosen folders. */
	static void scan(File... folders) {
		Application app = RuntimeEnvironment.getApplication();
		MediaLibrary.mediaPath = new ArrayList<String>();
		for (File folder : folders) {
			MediaLibrary.mediaPath.add(folder.getPath());
		}
		MediaLibrary.seliFilelist(app);
		MediaLibrary.findAllMediaFile(app);
		MediaLibrary.seliMediaList(app);
	}

	/** Started as WelcomeActivity starts it. */
	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String title(GridView grid, int position) {
		View cell = grid.getAdapter().getView(position, null, grid);
		return ((TextView) cell.findViewById(R.id.a_title)).getText().toString();
	}

	static ShadowActivity.IntentForResult tap(MainActivity main, GridView grid, int position) {
		grid.performItemClick(null, position, position);
		return shadowOf(main).getNextStartedActivityForResult();
	}

	@Test
	public void showsTheScannedLibrarySortedAndPlaysATappedItemFromWhereItStopped() throws Exception {
		File movies = new File(storage, "Movies");
		File shows = new File(storage, "Shows");
		File b = video(movies, "b.mp4", 3000000);
		video(movies, "a.avi", 3000000);
		video(movies, "trailer.mp4", 1000000);
		video(shows, "e1.mkv", 3000000);
		scan(movies, shows);
		// subtitles turned off in an earlier session
		String subtitles = app.getString(R.string.setting_key_showsubtitle_ornot);
		Setting.saveSetting(app, subtitles, false);
		Setting.bShowSubtitleOrNot = true;
		MediaLibrary.TimeItem stopped = new MediaLibrary.TimeItem();
		stopped.startTime = 60000;
		stopped.totalTime = 600000;
		MediaLibrary.mediaPlayTimeMap = new HashMap<String, MediaLibrary.TimeItem>();
		MediaLibrary.mediaPlayTimeMap.put(b.getPath(), stopped);
		MediaLibrary.seliMediaTimeList(app);
		MediaLibrary.mediaPlayTimeMap = null;

		MainActivity main = start();

		assertFalse(Setting.bShowSubtitleOrNot);
		// Setting keeps its preferences object from test to test
		Setting.saveSetting(app, subtitles, true);
		Setting.bShowSubtitleOrNot = true;
		GridView grid = (GridView) main.findViewById(R.id.GridView01);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("a.avi", title(grid, 0));
		assertEquals("b.mp4", title(grid, 1));
		assertEquals("e1.mkv", title(grid, 2));
		ShadowActivity.IntentForResult played = tap(main, grid, 1);
		assertEquals(CMPlayer.class.getName(), played.intent.getComponent().getClassName());
		assertEquals(b.getPath(), played.intent.getStringExtra(CMPlayer.EXT_FILE_PATH));
		assertEquals(60000, played.intent.getLongExtra(CMPlayer.EXT_START_TIME, -1));
	}

	@Test
	public void theDecodeModeOfAFileTypeGoesBeforeTheDefaultPlayer() throws Exception {
		File movies = new File(storage, "Movies");
		video(movies, "a.avi", 3000000);
		video(movies, "b.mp4", 3000000);
		scan(movies);
		// avi set to hard decoding, as FileTypeListActivity stores it
		MediaLibrary.readTypeChecked(app);
		Global.typeSelectArray.set(Arrays.asList(MediaLibrary.readScanTypeList(app)).indexOf("avi"), 3);
		MediaLibrary.writeTypeChecked(app);

		MainActivity main = start();

		GridView grid = (GridView) main.findViewById(R.id.GridView01);
		assertEquals(SystemPlayer.class.getName(), tap(main, grid, 0).intent.getComponent().getClassName());
		assertEquals(CMPlayer.class.getName(), tap(main, grid, 1).intent.getComponent().getClassName());
	}

	@Test
	public void inListFormAFolderOpensToItsFilesAndBackReturnsToTheFolders() throws Exception {
		File movies = new File(storage, "Movies");
		File shows = new File(storage, "Shows");
		video(movies, "a.avi", 3000000);
		File e1 = video(shows, "e1.mkv", 3000000);
		scan(movies, shows);
		Setting.saveSetting(app, app.getString(R.string.setting_lpreference_key_filelayout), "1");

		MainActivity main = start();

		ListView list = (ListView) main.findViewById(R.id.media_file_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(e1.getPath(), shadowOf(main).getNextStartedActivity().getStringExtra(CMPlayer.EXT_FILE_PATH));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void anItemWithSeveralAudioTracksOpensItsDetailsFirst() throws Exception {
		File movies = new File(storage, "Movies");
		File film = video(movies, "film.mkv", 3000000);
		scan(movies);
		MediaLibrary.MediaItem item = MediaLibrary.mediaHashMap.get(film.getPath());
		item.audioInfoList.add(new MediaLibrary.MediaItem.AudioInfo());
		item.audioInfoList.add(new MediaLibrary.MediaItem.AudioInfo());
		MediaLibrary.seliMediaList(app);

		MainActivity main = start();

		GridView grid = (GridView) main.findViewById(R.id.GridView01);
		grid.performItemClick(null, 0, 0);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailDialogActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(film.getPath(), details.getStringExtra("pathKey"));
		assertEquals(true, details.getBooleanExtra("open_video", false));
	}

	@Test
	public void aPlayerResultKeepsThePositionAndPlaysTheNextFileWhenAsked() throws Exception {
		File shows = new File(storage, "Shows");
		File e1 = video(shows, "e1.mkv", 3000000);
		File e2 = video(shows, "e2.mkv", 3000000);
		scan(shows);
		MainActivity main = start();
		GridView grid = (GridView) main.findViewById(R.id.GridView01);
		ShadowActivity.IntentForResult played = tap(main, grid, 0);

		// the player moves to the next file, then reports where the first one stopped
		Global.currentIndex++;
		Intent result = new Intent();
		result.putExtra("next", true);
		result.putExtra("video_path", e1.getPath());
		result.putExtra(CMPlayer.EXT_START_TIME, 120000L);
		result.putExtra(CMPlayer.EXT_TOTAL_TIME, 1200000L);
		shadowOf(main).receiveResult(played.intent, Activity.RESULT_OK, result);

		assertEquals(120000, MediaLibrary.readMediaTimeMap(app).get(e1.getPath()).startTime);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(e2.getPath(), next.getStringExtra(CMPlayer.EXT_FILE_PATH));
	}

	@Test
	public void theGuideOfAnEmptyLibraryStartsTheFolderPickerAndTheFolderSearchesWhoseScanMayEndInTheBackground() throws Exception {
		File movies = new File(storage, "Movies");
		video(movies, "a.avi", 3000000);
		MainActivity main = start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_media_layout).getVisibility());

		main.findViewById(R.id.scan_list_file).performClick();
		assertEquals(ScanFileActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.scan_intelligent).performClick();
		Intent found = nextStarted(main);
		assertEquals(ActivityScanIntelligentList.class.getName(), found.getComponent().getClassName());
		assertEquals(Arrays.asList(movies.getPath()), MediaLibrary.mediaPath);

		main.findViewById(R.id.scan_all).performClick();
		found = nextStarted(main);
		assertEquals(ActivityScanIntelligentList.class.getName(), found.getComponent().getClassName());
		// confirming the folders found saves them and starts the library scan
		MediaLibrary.seliFilelist(app);
		shadowOf(main).receiveResult(found, Activity.RESULT_OK, null);
		Intent scan = shadowOf(main).getNextStartedActivity();
		assertEquals(ThumbCreateActivity.class.getName(), scan.getComponent().getClassName());

		// the scan is held at its first file while the user sends it to the background
		MediaLibrary.excludedMap = new HeldMap();
		ThumbCreateActivity thumbs = Robolectric.buildActivity(ThumbCreateActivity.class, scan).setup().get();
		View background = thumbs.findViewById(R.id.btnCancel);
		for (int i = 0; i < 500 && !background.isEnabled(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		background.performClick();
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, shadowOf(thumbs).getResultIntent());
		HeldMap.held.countDown();
		GridView grid = (GridView) main.findViewById(R.id.GridView01);
		for (int i = 0; i < 500 && grid.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals("a.avi", title(grid, 0));
		assertEquals(1, MediaLibrary.readMediaMapInfo(app).size());
	}

	/** Holds the scan thread where it marks a file before the native scan. */
	static class HeldMap extends HashMap<String, String> {
		static final CountDownLatch held = new CountDownLatch(1);

		@Override
		public String put(String key, String value) {
			try {
				held.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return super.put(key, value);
		}
	}

	/** The folder search runs on its own thread and starts the next screen when done. */
	private static Intent nextStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(10);
		}
		assertNotNull("no screen started", null);
		return null;
	}
}
