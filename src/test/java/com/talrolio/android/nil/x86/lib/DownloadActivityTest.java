package com.talrolio.android.nil.x86.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.SystemPlayer;
import com.talrolio.android.nil.x86.SystemPlayerTest;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

	/** The stub server, the system player's setup on Wi-Fi, and a ten-minute stream at url. */
	private static void stream(String url) throws Exception {
		StubServer.get();
		new SystemPlayerTest().setUp();
		SystemPlayerTest.wifi();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	@Test
	public void aStreamDownloadedFromThePlayerShowsInTheManagerAndIsCleared() throws Exception {
		String url = "http://stream.example/sample.bin";
		stream(url);
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// the main screen's stream entry opens the URL in the system player
		SystemPlayerTest.play(SystemPlayerTest.openStream(main, url)).get().findViewById(R.id.mbo_download_img).performClick();
		DownloadServiceTest.deliverStarted(service);
		service.get().downloadLibList.get(url).join();
		DownloadServiceTest.deliverStarted(service);

		// the main screen's download action opens the manager: the file is under "finished"
		((ViewGroup) main.findViewById(R.id.actionbar_actions)).getChildAt(0).performClick();
		DownloadActivity manager = Robolectric.buildActivity(DownloadActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ExpandableListView list = manager.getExpandableListView();
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
		// the row leaves as soon as it is cleared
		shadowOf(manager).clickMenuItem(DownloadActivity.menu_clear_finished);
		DownloadServiceTest.deliverStarted(service);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, service.get().downloadList.size());
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
	}

	@Test
	public void aStreamWithoutAnExtensionIsDownloadedWithoutAFormat() throws Exception {
		String url = "http://stream.example/live";
		stream(url);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SystemPlayer player = SystemPlayerTest.play(SystemPlayerTest.openStream(main, url)).get();
		player.findViewById(R.id.mbo_download_img).performClick();
		Intent started = shadowOf(player).getNextStartedService();
		assertEquals("", ((DownloadData) started.getSerializableExtra(DownloadService.msg_download_data)).format);
	}

	@Test
	public void theFinishedFileOfTheNotificationPlaysOnceAlsoWhenTheScreenTurns() throws Exception {
		new SystemPlayerTest().setUp();
		File done = new File(Environment.getExternalStorageDirectory(), "done.avi");
		Files.write(done.toPath(), new byte[1000]);
		ActivityController<DownloadActivity> manager = Robolectric.buildActivity(DownloadActivity.class,
				new Intent().putExtra(DownloadService.msg_download_data, done.getPath())).setup();
		assertNotNull(shadowOf(manager.get()).getNextStartedActivity());

		manager.recreate();
		assertNull(shadowOf(manager.get()).getNextStartedActivity());
	}

	@Test
	public void runningDownloadIsStoppedThenClearedFromTheManager() throws Exception {
		// the server sends half the file, then holds the rest until released
		final CountDownLatch release = new CountDownLatch(1);
		StubServer.get().route("stream.example", "/held/", ex -> {
			byte[] body = new byte[20000];
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body, 0, 10000);
			out.flush();
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(body, 10000, 10000);
			out.close();
		});
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		try {
			DownloadServiceTest.startAsThePlayersDo(service, "held.bin", "http://stream.example/held/held.bin");
			DownloadLib lib = service.get().downloadLibList.get("http://stream.example/held/held.bin");
			DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
			ExpandableListView list = activity.getExpandableListView();
			assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));

			// flat position 1: the first row under the "downloading" header
			list.performItemClick(list.getChildAt(1), 1, 0);
			DownloadServiceTest.deliverStarted(service);
			release.countDown();
			lib.join();
			shadowOf(Looper.getMainLooper()).idle();
			DownloadData data = service.get().downloadList.get(service.get().downloadList.size() - 1);
			assertEquals("held.bin", data.fileName);
			assertFalse(data.downloading);
			assertTrue(data.finished_size < 20000);

			// a stopped download is not finished, so only "clear all" removes it
			shadowOf(activity).clickMenuItem(DownloadActivity.menu_clear_finished);
			DownloadServiceTest.deliverStarted(service);
			assertTrue(service.get().downloadList.contains(data));
			shadowOf(activity).clickMenuItem(DownloadActivity.menu_clear_all);
			DownloadServiceTest.deliverStarted(service);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, service.get().downloadList.size());
			assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
		} finally {
			release.countDown();
		}
	}
}
