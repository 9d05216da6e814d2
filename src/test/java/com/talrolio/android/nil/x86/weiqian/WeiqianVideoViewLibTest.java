package com.talrolio.android.nil.x86.weiqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeiqianVideoViewLibTest {
	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.get();
	}

	@Test
	public void playsTheFirstVideoAdOfTheFeedInTheContainer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout container = new LinearLayout(activity);
		WeiqianUtil.formatURl(activity);
		WeiqianVideoViewLib lib = new WeiqianVideoViewLib(activity, container);
		lib.close();
		lib.initAdd(WeiqianImageView.type_of_weiqian);
		for (long end = System.currentTimeMillis() + 20000; container.getChildCount() == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		WeiqianVideoView video = (WeiqianVideoView) container.getChildAt(0);
		assertEquals(WeiqianImageView.type_of_weiqian, video.ad_type);
		assertEquals("video", video.currentADweiqian.type);
		assertTrue(video.currentUrl.endsWith("/recommend/video.mp4"));
		lib.close();
		assertFalse(video.playFlag);
	}
}
