package com.talrolio.android.nil.x86;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.x86.library.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanFileActivityTest {
	@Test
	public void theTickedFoldersAreCountedAndOkScansThem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File storage = Environment.getExternalStorageDirectory();
		MainActivity.Root_Path = storage.getPath();
		File movies = new File(storage, "Movies");
		File shows = new File(storage, "Shows");
		MainActivityTest.video(movies, "a.avi", 3000000);
		MainActivityTest.video(shows, "e1.mkv", 3000000);
		// started as the main screen's guide starts it
		ScanFileActivity browser = Robolectric.buildActivity(ScanFileActivity.class,
				new Intent(app, ScanFileActivity.class)).setup().get();

		ListView list = (ListView) browser.findViewById(R.id.ListView01);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.media_file_check)).setChecked(true);
		}
		shadowOf(Looper.getMainLooper()).idle();

		TextView count = (TextView) browser.findViewById(R.id.tvfile);
		assertEquals(app.getString(R.string.select_filecount) + 2, count.getText().toString());
		browser.findViewById(R.id.scan_ok).performClick();
		assertEquals(ThumbCreateActivity.class.getName(),
				shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList(movies.getPath(), shows.getPath()), MediaLibrary.readFilePathList(app));
	}
}
