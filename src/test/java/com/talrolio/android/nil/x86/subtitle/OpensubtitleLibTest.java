package com.talrolio.android.nil.x86.subtitle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talrolio.android.nil.x86.Subtitle;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OpensubtitleLibTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.get();
	}

	/** What a thread reported, waited for. */
	static class Reported implements OpenSubtitleListener {
		final CountDownLatch done = new CountDownLatch(1);
		ArrayList<OpenSubtitleData> list;
		String path;
		String error;

		public void onSearchFinished(ArrayList<OpenSubtitleData> list) {
			this.list = list;
			done.countDown();
		}

		public void onDecompressFinished(String path) {
			this.path = path;
			done.countDown();
		}

		public void onError(String msg) {
			error = msg;
			done.countDown();
		}
	}

	private Reported search(String video) throws Exception {
		OpensubtitleLib lib = new OpensubtitleLib(RuntimeEnvironment.getApplication(), video, 1);
		Reported reported = new Reported();
		lib.setOpenSubtitleListener(reported);
		lib.start();
		assertTrue(reported.done.await(20, TimeUnit.SECONDS));
		return reported;
	}

	@Test
	public void searchesByHashThenDownloads() throws Exception {
		File known = new File(StubServer.get().dataDir(), "subtitles/sample.avi");
		File video = new File(tmp.getRoot(), "holiday.avi");
		Files.copy(known.toPath(), video.toPath());
		Reported found = search(video.getPath());
		assertNull(found.error);
		OpenSubtitleData english = null;
		for (OpenSubtitleData data : found.list) {
			if ("English".equals(data.LanguageName)) {
				english = data;
			}
		}
		assertEquals("sample.English.srt", english.SubFileName);
		assertEquals(2, found.list.size());

		SubtitleDownloadThread thread = new SubtitleDownloadThread(english.SubDownloadLink, video.getPath(),
				english.SubFileName);
		Reported downloaded = new Reported();
		thread.setOpenSubtitleListener(downloaded);
		thread.start();
		assertTrue(downloaded.done.await(20, TimeUnit.SECONDS));
		assertEquals(new File(tmp.getRoot(), "sample.English.srt").getPath(), downloaded.path);
		assertArrayEquals(Files.readAllBytes(new File(known.getParent(), "sample.English.srt").toPath()),
				Files.readAllBytes(new File(downloaded.path).toPath()));
		Subtitle subtitle = new Subtitle();
		assertTrue(subtitle.loadSubTitle(downloaded.path));
		assertEquals("A sample clip.", subtitle.getSubtitleText(1000));
	}

	@Test
	public void handsTheMatchedPairToTheServer() throws Exception {
		// a new name and content each run, as the server keeps what it is handed
		String name = "trip-" + UUID.randomUUID();
		File video = tmp.newFile(name + ".mkv");
		Files.write(video.toPath(), name.getBytes("UTF-8"));
		assertNotNull(search(video.getPath()).error);

		File local = new File(tmp.getRoot(), name + ".srt");
		Files.write(local.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes("UTF-8"));
		OpensubtitleLib lib = new OpensubtitleLib(RuntimeEnvironment.getApplication(), local.getPath(),
				video.getPath(), 2);
		lib.start();
		lib.join(20000);
		// renamed, the video is still found by its hash and size
		File renamed = new File(tmp.getRoot(), "other.mkv");
		assertTrue(video.renameTo(renamed));
		Reported found = search(renamed.getPath());
		assertEquals(1, found.list.size());
		assertEquals(name + ".srt", found.list.get(0).SubFileName);
	}
}
