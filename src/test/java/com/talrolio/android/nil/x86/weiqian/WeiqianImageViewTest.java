package com.talrolio.android.nil.x86.weiqian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.talrolio.android.nil.x86.Global;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeiqianImageViewTest {
	private final int screenWidth = Global.screenWidth;
	private final int screenHeight = Global.screenHeight;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.get();
	}

	@After
	public void tearDown() {
		Global.screenWidth = screenWidth;
		Global.screenHeight = screenHeight;
	}

	/** The feed's banner, once its image has loaded. */
	private static WeiqianImageView banner(Activity activity) throws InterruptedException {
		WeiqianImageView view = new WeiqianImageView(activity, null);
		view.initOneAddView(WeiqianImageView.flag_ad_banner, WeiqianImageView.type_of_mobo);
		for (long end = System.currentTimeMillis() + 20000; view.getMeasuredWidth() == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return view;
	}

	@Test
	public void showsTheFeedsAdImage() throws Exception {
		Global.screenWidth = 800;
		Global.screenHeight = 480;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WeiqianImageView view = banner(activity);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(320, view.getMeasuredWidth());
		assertEquals(50, view.getMeasuredHeight());
		// it draws the image the feed names, fetched from this machine
		String url = "http://127.0.0.1:" + Integer.getInteger("http.proxyPort", 18080) + "/recommend/banner.png";
		File saved = new File(WeiqianUtil.getPath(activity), url.hashCode() + ".png");
		assertArrayEquals(Files.readAllBytes(new File(StubServer.get().dataDir(), "recommend/banner.png").toPath()),
				Files.readAllBytes(saved.toPath()));
		Canvas canvas = new Canvas();
		view.draw(canvas);
		assertTrue(shadowOf(canvas).getDescription().contains(saved.getPath()));
	}

	@Test
	public void anImageWiderThanTheScreenKeepsItsShape() throws Exception {
		Global.screenWidth = 800;
		Global.screenHeight = 160;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WeiqianImageView view = banner(activity);
		// the 320x50 banner, scaled down to the screen's shorter side
		assertEquals(160, view.getMeasuredWidth());
		assertEquals(25, view.getMeasuredHeight());
	}
}
