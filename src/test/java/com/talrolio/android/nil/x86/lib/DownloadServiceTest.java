package com.talrolio.android.nil.x86.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@BeforeClass
	public static void server() throws Exception {
		StubServer.get();
	}

	/** What the system does with startService: hands each started intent to the running service. */
	static void deliverStarted(ServiceController<DownloadService> controller) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			controller.withIntent(intent).startCommand(0, 1);
		}
	}

	/** The players' download button (CMPlayer, SystemPlayer): start key 1 with the stream's DownloadData. */
	static void startAsThePlayersDo(ServiceController<DownloadService> controller, String name, String url) {
		DownloadData data = new DownloadData();
		data.fileName = name;
		data.format = name.substring(name.indexOf(".") + 1);
		data.downloadUrl = url;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
		intent.putExtra("msg_download_data", data);
		intent.putExtra("msg_download_key", 1);
		RuntimeEnvironment.getApplication().startService(intent);
		deliverStarted(controller);
	}

	@Test
	public void downloadStartedByAPlayerEndsWithTheServersBytesAndSurvivesARestart() throws Exception {
		ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
		startAsThePlayersDo(controller, "sample.bin", "http://stream.example/sample.bin");
		controller.get().downloadLibList.get("http://stream.example/sample.bin").join();
		deliverStarted(controller);

		byte[] served = Files.readAllBytes(new File(StubServer.get().dataDir(), "files/sample.bin").toPath());
		DownloadData data = controller.get().downloadList.get(0);
		assertArrayEquals(served, Files.readAllBytes(new File(data.savePath).toPath()));
		assertEquals(served.length, data.size);
		assertEquals(served.length, data.finished_size);
		assertFalse(data.downloading);
		assertEquals("sample.bin has been downloaded.", ShadowToast.getTextOfLatestToast());

		controller.destroy();
		DownloadData read = Robolectric.buildService(DownloadService.class).create().get().downloadList.get(0);
		assertEquals(data.savePath, read.savePath);
		assertEquals(served.length, read.finished_size);
	}
}
