package com.talrolio.android.nil.x86.lib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotLibTest {
	// save() writes into the folder sdcard of the working directory
	private final File folder = new File("sdcard");
	private final File saved = new File(folder, "moboplayer_screen_shot.jpg");

	@Before
	public void makeFolder() {
		folder.mkdir();
	}

	@After
	public void removeFolder() {
		saved.delete();
		folder.delete();
	}

	private static ScreenShotLib capture() {
		ScreenShotLib shot = new ScreenShotLib(new Handler(), new SurfaceView(RuntimeEnvironment.getApplication()), 0);
		shot.start();
		return shot;
	}

	/** The camera of the capture, once its preview has started. */
	private static Camera previewing(ScreenShotLib shot) throws Exception {
		for (int i = 0; i < 100; i++) {
			Camera camera = ReflectionHelpers.getField(shot, "mCamera");
			if (camera != null && shadowOf(camera).isPreviewing()) {
				return camera;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no preview");
	}

	@Test
	public void theFirstPreviewFrameIsCapturedAndTheCameraIsReleasedAlsoWithoutOne() throws Exception {
		ScreenShotLib shot = capture();
		Camera camera = previewing(shot);
		Camera.Size size = camera.getParameters().getPreviewSize();
		Thread.sleep(100);
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		shot.join(5000);
		assertNotNull(shot.mBitmap);
		assertTrue(saved.length() > 0);
		assertTrue(shadowOf(camera).isReleased());

		ScreenShotLib none = capture();
		Camera unused = previewing(none);
		none.join(5000);
		assertNull(none.mBitmap);
		assertTrue(shadowOf(unused).isReleased());
	}
}
