package com.talrolio.android.nil.x86.multiplewindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.Setting;
import com.talrolio.android.nil.x86.library.MediaLibrary;
import com.talrolio.android.nil.x86.library.NativeLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MultipleWindowActivityTest {
	private Application app;
	private File storage;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		MainActivity.Root_Path = storage.getPath();
		MediaLibrary.mediaHashMap = null;
		NativeLibrary.loadNativeLibrary();
		Setting.initSp(app);
		// Setting keeps the first test's preferences
		Setting.saveSetting(app, "show_multiple_hardware_decoder_notify", false);
	}

	/** A video file, which the device's player (Robolectric's) plays for a minute. */
	private static File video(File dir, String name) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(3000000);
		raf.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return file;
	}

	/** The library scan, as ThumbCreateActivity runs it. */
	private void scan(File folder) {
		MediaLibrary.mediaPath = new ArrayList<String>();
		MediaLibrary.mediaPath.add(folder.getPath());
		MediaLibrary.seliFilelist(app);
		MediaLibrary.findAllMediaFile(app);
		MediaLibrary.seliMediaList(app);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the device does when a video view's surface appears. */
	private static void surfaceCreated(MoboVideoView video) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		idle();
	}

	/** A finger drawn across the view from one x to another. */
	public static void swipe(View view, int fromX, int toX) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 100, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, 100, 0));
		idle();
	}

	private static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static String rowName(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.multiple_name)).getText().toString();
	}

	@Test
	public void picksTwoLibraryVideosFromTheMainScreenAndPlaysThemInTilesAndAWindowUntilBothClose() throws Exception {
		File movies = new File(storage, "Movies");
		File a = video(movies, "a.mkv");
		File b = video(movies, "b.mp4");
		scan(movies);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup actions = (ViewGroup) main.findViewById(R.id.actionbar_actions);
		for (int i = 0; i < actions.getChildCount(); i++) {
			if (shadowOf(((ImageButton) actions.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.action_mutiple_window)
				actions.getChildAt(i).performClick();
		}
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MultipleWindowListActivity.class.getName(), open.getComponent().getClassName());
		MultipleWindowListActivity list = Robolectric.buildActivity(MultipleWindowListActivity.class, open).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView library = (ListView) list.findViewById(R.id.multiple_existed_list);
		assertEquals(2, library.getAdapter().getCount());
		tapRow(library, 0);
		tapRow(library, 1);
		list.findViewById(R.id.multiple_strat_play).performClick();
		Intent start = shadowOf(list).getNextStartedActivity();
		String[] paths = start.getStringArrayExtra("multiple_video_paths_key");
		Arrays.sort(paths);
		assertArrayEquals(new String[] { a.getPath(), b.getPath() }, paths);

		MultipleWindowActivity player = Robolectric.buildActivity(MultipleWindowActivity.class, start).setup().get();
		ViewCreateLib first = player.viewCreateLibArray[0], second = player.viewCreateLibArray[1];
		surfaceCreated(first.mMoboVideoView);
		surfaceCreated(second.mMoboVideoView);
		assertTrue(first.isPlaying() && second.isPlaying());
		assertEquals(2, player.showingVideoCount());
		// pause and seek the first
		first.bottomPlay.performClick();
		assertFalse(first.isPlaying());
		first.playProgress.setProgress(50);
		first.mOnSeekBarChangeListener.onStopTrackingTouch(first.playProgress);
		idle();
		assertEquals(30000, first.mMoboVideoView.getMediaPlayer().getCurrentPosition());

		// a long press floats the second as a window, where it plays on
		MoboVideoView floating = second.mMoboVideoView;
		floating.performLongClick();
		idle();
		WindowCreateLib window = player.windowCreateLibArray[1];
		assertTrue(window.layout.isAttachedToWindow());
		surfaceCreated(floating);
		assertTrue(floating.isPlaying());
		int width = window.wmParams.width;
		// minimised to the logo and restored, twice
		for (int i = 0; i < 2; i++) {
			window.topLogo.performClick();
			assertEquals(View.GONE, second.getView().getVisibility());
			window.mutipleLogo.performClick();
			assertEquals(View.VISIBLE, second.getView().getVisibility());
		}
		long now = SystemClock.uptimeMillis();
		window.mOnTouchListener.onTouch(window.layout, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(width, window.layout.getLayoutParams().width);

		window.topClose.performClick();
		idle();
		assertFalse(window.layout.isAttachedToWindow());
		assertFalse(player.isFinishing());
		first.topClose.performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void startPassesThePicksOfThePageShowing() throws Exception {
		File movies = new File(storage, "Movies");
		video(movies, "a.mkv");
		File clips = new File(storage, "Clips");
		new File(clips, "old").mkdirs();
		File c = video(clips, "c.mp4");
		video(clips, "z.avi");
		video(clips, "m.mkv");
		new File(clips, "notes.txt").createNewFile();
		scan(movies);
		Setting.saveSetting(app, "show_multiple_hardware_decoder_notify", true);
		MultipleWindowListActivity list = Robolectric.buildActivity(MultipleWindowListActivity.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		View start = list.findViewById(R.id.multiple_strat_play);
		start.performClick();
		assertEquals(app.getString(R.string.multiple_nothing_selected), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		ListView library = (ListView) list.findViewById(R.id.multiple_existed_list);
		tapRow(library, 0);

		swipe(list.findViewById(R.id.multiple_scroll_layout), 300, 20);
		ListView files = (ListView) list.findViewById(R.id.files);
		int clipsRow = 0;
		while (!"Clips".equals(rowName(files, clipsRow)))
			clipsRow++;
		tapRow(files, clipsRow);
		assertEquals(clips.getCanonicalPath(), ((TextView) list.findViewById(R.id.tvpath)).getText().toString());
		// the up button goes up a folder
		list.findViewById(R.id.btnParent).performClick();
		assertFalse(list.isFinishing());
		assertEquals(storage.getCanonicalPath(), ((TextView) list.findViewById(R.id.tvpath)).getText().toString());
		tapRow(files, clipsRow);
		// folders, then media files by name, then the other files
		String[] names = new String[files.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = rowName(files, i);
		assertArrayEquals(new String[] { "old", "c.mp4", "m.mkv", "z.avi", "notes.txt" }, names);
		tapRow(files, 1);
		start.performClick();
		assertArrayEquals(new String[] { c.getPath() }, shadowOf(list).getNextStartedActivity().getStringArrayExtra("multiple_video_paths_key"));

		swipe(list.findViewById(R.id.multiple_scroll_layout), 20, 300);
		start.performClick();
		assertArrayEquals(new String[] { new File(movies, "a.mkv").getPath() },
				shadowOf(list).getNextStartedActivity().getStringArrayExtra("multiple_video_paths_key"));
	}
}
