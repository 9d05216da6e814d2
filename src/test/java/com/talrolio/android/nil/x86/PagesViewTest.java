package com.talrolio.android.nil.x86;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.talrolio.android.nil.x86.library.MediaLibrary;
import com.talrolio.android.nil.x86.multiplewindow.MultipleWindowActivityTest;
import com.talrolio.android.nil.x86.multiplewindow.MultipleWindowListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagesViewTest {
	@Test
	public void theMultiWindowPickersIndicatorHasASlotAPageAndFollowsTheSwipe() {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity.Root_Path = Environment.getExternalStorageDirectory().getPath();
		MediaLibrary.mediaHashMap = null;
		Setting.initSp(app);
		Setting.saveSetting(app, "show_multiple_hardware_decoder_notify", true);
		Activity list = Robolectric.buildActivity(MultipleWindowListActivity.class).setup().get();
		PagesView pages = (PagesView) list.findViewById(R.id.pagging_1);
		int width = list.getResources().getDisplayMetrics().widthPixels;
		// the library page and the folder page
		assertEquals(2, pages.pageCount);
		assertEquals(width / 4 - 10, pages.markLeft);
		MultipleWindowActivityTest.swipe(list.findViewById(R.id.multiple_scroll_layout), width - 20, 20);
		assertEquals(width * 3 / 4 - 10, pages.markLeft);
	}
}
