package com.talrolio.android.nil.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.talrolio.android.nil.x86.entrance.PlayListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {

	@Test
	public void aFileAddedToANewPlaylistPlaysFromThePlaylistScreen() throws Exception {
		File clip = MainActivityTest.video(new File(Environment.getExternalStorageDirectory(), "Clips"), "clip.mp4", 3000000);
		Activity browser = Robolectric.buildActivity(Activity.class).setup().get();

		// ScanFileActivity's "add to playlist"
		MainActivity.addFilePath = clip.getPath();
		AlertDialog choose = (AlertDialog) MainActivity.ShowSelectDialog(PlayListActivity.getSystemPlayList(browser), browser);
		choose.show();
		ListView choices = choose.getListView();
		choices.performItemClick(null, choices.getCount() - 1, 0);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Trip");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String trip = PlayListActivity.getRootPath(browser) + File.separator + "Trip.m3u";
		assertEquals(Arrays.asList(trip), PlayListActivity.getSystemPlayList(browser));

		PlayListActivity screen = Robolectric.buildActivity(PlayListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		Intent played = shadowOf(screen).getNextStartedActivity();
		assertEquals(clip.getPath(), played.getStringExtra(CMPlayer.EXT_FILE_PATH));
		assertTrue(played.getBooleanExtra(CMPlayer.EXT_PLAY_LIST, false));
	}

	/** Opens the first playlist on a new playlist screen and plays its first file. */
	private static ShadowActivity.IntentForResult playFirst(PlayListActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	@Test
	public void aDeletedPlaylistTakesItsPlayPositionsWithIt() throws Exception {
		File clip = MainActivityTest.video(new File(Environment.getExternalStorageDirectory(), "Clips"), "clip.mp4", 3000000);
		Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
		PlayListManager.createM3U("Trip", clip.getPath(), browser);
		PlayListActivity screen = Robolectric.buildActivity(PlayListActivity.class).setup().get();
		ShadowActivity.IntentForResult played = playFirst(screen);
		shadowOf(screen).receiveResult(played.intent, Activity.RESULT_OK,
				new Intent().putExtra(CMPlayer.EXT_START_TIME, 60000L).putExtra(CMPlayer.EXT_TOTAL_TIME, 600000L));
		assertEquals(60000, playFirst(Robolectric.buildActivity(PlayListActivity.class).setup().get())
				.intent.getLongExtra(CMPlayer.EXT_START_TIME, -1));

		// Back to the lists; a long press deletes "Trip"
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ListView list = (ListView) screen.findViewById(R.id.list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PlayListActivity.getSystemPlayList(browser).isEmpty());

		PlayListManager.createM3U("Trip", clip.getPath(), browser);
		assertEquals(0, playFirst(Robolectric.buildActivity(PlayListActivity.class).setup().get())
				.intent.getLongExtra(CMPlayer.EXT_START_TIME, -1));
	}
}
