package com.talrolio.android.recommend.center91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.library.NativeLibrary;
import com.talrolio.android.recommend.lib.DataSaveLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GameCenterActivityTest {

	/** Taps the main screen's game center entry and starts the screen it asks for. */
	private static GameCenterActivity openFromMainScreen() {
		NativeLibrary.loadNativeLibrary();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup actions = (ViewGroup) main.findViewById(R.id.actionbar_actions);
		for (int i = 0; i < actions.getChildCount(); i++) {
			ImageButton action = (ImageButton) actions.getChildAt(i);
			if (shadowOf(action.getDrawable()).getCreatedFromResId() == R.drawable.mobo_game) {
				action.performClick();
			}
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GameCenterActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(GameCenterActivity.class, intent).setup().get();
	}

	/** Runs the UI thread until the worker's answer has been shown. */
	private static void waitUntil(View view, int visibility, String text) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (view.getVisibility() == visibility
					&& (text == null || text.equals(((TextView) view).getText().toString()))) {
				return;
			}
			Thread.sleep(10);
		}
		assertNotNull("no answer shown", null);
	}

	@Test
	public void theEntryListsTheServedGamesAndARowOpensItsDetail() throws Exception {
		StubServer.get();
		GameCenterActivity center = openFromMainScreen();
		waitUntil(center.findViewById(R.id.loading), View.GONE, null);

		ListView list = (ListView) center.findViewById(R.id.game_center_list);
		assertEquals(2, list.getAdapter().getCount());
		// each game the client adds goes on top, so the first one sent is last
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Star Drift", ((TextView) row.findViewById(R.id.gfan_game_name)).getText().toString());
		assertEquals("Steer a small ship through an asteroid field.",
				((TextView) row.findViewById(R.id.gfan_game_author)).getText().toString());

		row.findViewById(R.id.gfan_game_download).performClick();
		Intent browser = shadowOf(center).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://downloads.games.example/stardrift.apk", browser.getDataString());

		list.performItemClick(row, 1, 1);
		Intent intent = shadowOf(center).getNextStartedActivityForResult().intent;
		GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
		assertEquals("Star Drift", text(detail, R.id.detail_game_name));
		assertEquals("1.212", text(detail, R.id.detail_version));
		assertEquals(4, (int) ((RatingBar) detail.findViewById(R.id.detail_rating)).getRating());
		assertEquals(detail.getString(R.string.detail_of_size, MainActivity.formatFileSize(2097152)),
				text(detail, R.id.detail_size));
		waitUntil(detail.findViewById(R.id.detail_author), View.VISIBLE,
				detail.getString(R.string.detail_of_developerr, "Northwind Games"));
		assertEquals(detail.getString(R.string.detail_of_update_time, "2012-05-10"), text(detail, R.id.detail_update_date));
		assertEquals(detail.getString(R.string.detail_of_support, "2.1 and up"), text(detail, R.id.detail_download_count));
		assertEquals(2, ((Gallery) detail.findViewById(R.id.detail_big_icon)).getAdapter().getCount());

		detail.findViewById(R.id.detail_fold).performClick();
		assertEquals(true, text(detail, R.id.detail_text).startsWith("Steer a small ship through an asteroid field. Collect"));
		detail.findViewById(R.id.detail_fold).performClick();
		assertEquals("Steer a small ship through an asteroid field.", text(detail, R.id.detail_text));

		detail.findViewById(R.id.detail_return).performClick();
		GameCenterAppData back = (GameCenterAppData) shadowOf(detail).getResultIntent().getSerializableExtra("data");
		assertEquals("Northwind Games", back.detailData.Author);
	}

	/** The list a last visit saved: one game the service doesn't list. */
	private static void saveCachedList() {
		GameCenterData cached = new GameCenterData();
		GameCenterAppData game = new GameCenterAppData();
		game.AppSoftId = 7;
		game.AppName = "Cached Game";
		game.AppSummay = "Kept from the last visit.";
		game.AppIconUrl = "http://uniongamecenter.sj.91.com/images/1001.png";
		cached.addToAppList(game);
		new DataSaveLib(RuntimeEnvironment.getApplication(), null, "flag_game_center").saveData(cached);
	}

	@Test
	public void theCachedListShowsAtOnceAndTheFetchedOneOnlyWhenHandedOver() throws Exception {
		saveCachedList();
		GameCenterActivity center;
		// the server answers no one while its lock is held: the worker waits for the games
		synchronized (StubServer.get()) {
			center = openFromMainScreen();
		}
		ListView list = (ListView) center.findViewById(R.id.game_center_list);
		assertEquals(1, list.getAdapter().getCount());
		// the worker adds the served games off the UI thread; the rows stay until the handler
		for (int i = 0; i < 500 && center.mGameCenterData.AppList.size() < 3; i++) {
			Thread.sleep(10);
		}
		assertEquals(3, center.mGameCenterData.AppList.size());
		assertEquals(1, list.getAdapter().getCount());
		waitUntil(center.findViewById(R.id.loading), View.GONE, null);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void theCachedListStaysWhenTheServiceIsDown() throws Exception {
		saveCachedList();
		// the service down: the proxy points at a port that nothing listens on
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			GameCenterActivity center = openFromMainScreen();
			ListView list = (ListView) center.findViewById(R.id.game_center_list);
			assertEquals(1, list.getAdapter().getCount());
			waitUntil(center.findViewById(R.id.loading), View.GONE, null);
			assertEquals(1, list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			assertEquals("Cached Game", ((TextView) row.findViewById(R.id.gfan_game_name)).getText().toString());
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
