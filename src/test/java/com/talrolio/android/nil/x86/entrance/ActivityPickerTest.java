package com.talrolio.android.nil.x86.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.widget.SeekBar;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.Setting;
import com.talrolio.android.nil.x86.library.NativeLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityPickerTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		NativeLibrary.loadNativeLibrary();
		Setting.initSp(app);
	}

	@After
	public void noRandomColour() {
		Setting.saveSetting(app, "bg_color_random", false);
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The main screen's "more" menu opens the picker. Left unlaid out: Robolectric's
	 * Gallery.setSelection calls the listener at once, and layout would then call it a second
	 * time, which a device doesn't.
	 */
	private ActivityPicker openPicker() {
		MainActivity main = start();
		main.onMoreItemClick("ACTION_BG_COLOR");
		return Robolectric.buildActivity(ActivityPicker.class, shadowOf(main).getNextStartedActivity()).create().start().resume().get();
	}

	@Test
	public void aSliderColourConfirmedWithOkIsTheColourOfTheNextStart() {
		ActivityPicker picker = openPicker();
		((SeekBar) picker.findViewById(R.id.color_red)).setProgress(0x12);
		picker.findViewById(R.id.color_ensure).performClick();
		MainActivity main = start();
		assertEquals(0xff12ffff, ((ColorDrawable) main.findViewById(R.id.media_view_layout).getBackground()).getColor());
	}

	@Test
	public void okWithoutATouchKeepsTheColour() {
		Setting.saveSetting(app, "background_keys_setting", "#ffaf2b");
		openPicker().findViewById(R.id.color_ensure).performClick();
		assertEquals(0xffffaf2b, Global.backgroundColor);
	}

	@Test
	public void defaultAlsoForgetsTheShadePicture() {
		Setting.saveSetting(app, "setting_background_index", 2);
		openPicker().findViewById(R.id.color_default).performClick();
		start();
		assertEquals(0, Global.bgImgIndex);
	}

	@Test
	public void withRandomColourChosenEachStartHasItsOwnColour() {
		Setting.saveSetting(app, "background_keys_setting", "#123456");
		ActivityPicker picker = openPicker();
		picker.findViewById(R.id.randombgcolor).performClick();
		picker.findViewById(R.id.color_close).performClick();
		int first = ((ColorDrawable) start().findViewById(R.id.media_view_layout).getBackground()).getColor();
		int second = ((ColorDrawable) start().findViewById(R.id.media_view_layout).getBackground()).getColor();
		assertNotEquals(0xff123456, first);
		assertNotEquals(first, second);
	}
}
