package com.talrolio.android.nil.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import com.talrolio.android.nil.x86.library.NativeLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityStreamInputTest {
	private ActivityStreamInput screen;
	private EditText input;

	/** The main screen's "more" menu opens the stream screen; the default player is CMPlayer. */
	@Before
	public void openFromTheMainScreen() {
		Application app = RuntimeEnvironment.getApplication();
		NativeLibrary.loadNativeLibrary();
		Setting.initSp(app);
		Setting.saveSetting(app, app.getString(R.string.setting_cpreference_key_default_palymode), true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onMoreItemClick("ACTION_STREAMING");
		screen = Robolectric.buildActivity(ActivityStreamInput.class, shadowOf(main).getNextStartedActivity()).setup().get();
		input = (EditText) screen.findViewById(R.id.streaming_input);
	}

	private Intent open(String address) {
		input.setText(address);
		screen.findViewById(R.id.stream_open).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void anAddressOpensInThePlayerWithoutItsSpaces() {
		Intent played = open(" rtsp://cam.example/live ");
		assertEquals(CMPlayer.class.getName(), played.getComponent().getClassName());
		assertEquals("rtsp://cam.example/live", played.getStringExtra(CMPlayer.EXT_FILE_PATH));
	}

	@Test
	public void anAddressOfOnlySpacesStartsNoPlayer() {
		assertNull(open("   "));
		assertNotNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aLongPressOnAHistoryRowAsksToDeleteItAndLeavesTheInput() {
		ListView list = (ListView) screen.findViewById(R.id.history_list);
		input.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(1);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", input.getText().toString());
		assertEquals(3, list.getAdapter().getCount());
	}
}
