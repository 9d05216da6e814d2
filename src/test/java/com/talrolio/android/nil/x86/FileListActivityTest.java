package com.talrolio.android.nil.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.get();
	}

	@Test
	public void withoutTheAssetTheScreenClosesAndActivationIsRefused() throws Exception {
		FileListActivity list = Robolectric.buildActivity(FileListActivity.class).create().start().get();
		assertTrue(list.isFinishing());

		AlertDialog register = ShadowAlertDialog.getLatestAlertDialog();
		register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.getString(R.string.active_failure), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theOptionsMenuOffersTheLastFileOnceOneWasPlayedAndOpensTheSettings() throws Exception {
		FileListActivity list = Robolectric.buildActivity(FileListActivity.class).create().start().get();
		Menu menu = new RoboMenu(list);
		list.onPrepareOptionsMenu(menu);
		assertEquals(3, menu.size());
		list.getSharedPreferences(list.getPackageName(), 0).edit().putString("KEY_LAST_PLAYED_PATH", "/sdcard/clip.mp4").commit();
		list.onPrepareOptionsMenu(menu);
		assertEquals(list.getString(R.string.play_last_file), menu.getItem(0).getTitle().toString());

		shadowOf(list).clickMenuItem(FileListActivity.MENU_ID_SETTING);
		assertEquals(Setting.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
