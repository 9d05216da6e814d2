package com.talrolio.android.nil.x86.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.MainActivity;

import stubserver.LogService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OperationLogTest {
	static final String PASS = "log-pass";

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.get();
	}

	@After
	public void tearDown() {
		Global.logPassword = "";
	}

	@Test
	public void writtenLogReadsBackAndArrivesAtTheLogServerAsAZipHoldingTheLines() throws Exception {
		int before = uploads().length;
		Global.logPassword = PASS;
		// the main screen keeps the log; the players add a line per file played
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		OperationLog log = MainActivity.mOperationLog;
		log.addLog(play("a.mp4"));
		log.addLog(play("b.mkv"));
		log.addLog(play("a.mp4"));			// the same play again is kept once
		String lines = play("a.mp4").getInfo() + play("b.mkv").getInfo();
		main.pause().stop().destroy();		// written at exit
		waitFor(() -> !new File(log.getPath()).exists());		// zipped

		Robolectric.buildActivity(MainActivity.class).setup();	// read back and uploaded at the next start
		waitFor(() -> MainActivity.mOperationLog.hasData);
		assertEquals(lines, decrypt(Files.readAllBytes(new File(log.getPath()).toPath())));

		waitFor(() -> uploads().length > before);
		File[] uploads = uploads();
		Arrays.sort(uploads);
		File upload = uploads[uploads.length - 1];
		Properties sent = new Properties();
		sent.load(new FileInputStream(new File(upload, "upload.properties")));
		assertEquals(String.valueOf(MainActivity.userId), sent.getProperty("userId"));
		assertEquals(PASS, new EncryptLib(PASS).decrypt(hex(sent.getProperty("password"))));
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(upload, "operation_info.zip")));
		assertEquals("operation_info.tmp", zip.getNextEntry().getName());
		assertEquals(lines, decrypt(zip.readAllBytes()));
		zip.close();
	}

	private static LogData play(String name) {
		LogData data = new LogData();
		data.setOperationTime("2012-05-01 20:00:00");
		data.setMoviePath("/sdcard/Movies/" + name);
		data.setMovieName(name);
		data.setSize("700MB");
		data.setStartTime("00:00:00");
		data.setEndTime("00:42:10");
		data.setDuration("01:30:00");
		return data;
	}

	/** The log file holds the encrypted bytes as comma-separated decimals. */
	private static String decrypt(byte[] content) throws Exception {
		String[] numbers = new String(content, "UTF-8").split(",");
		byte[] data = new byte[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			data[i] = Byte.parseByte(numbers[i]);
		}
		return new EncryptLib(PASS).decrypt(data);
	}

	private static byte[] hex(String text) {
		byte[] data = new BigInteger("1" + text, 16).toByteArray();
		return Arrays.copyOfRange(data, 1, data.length);
	}

	private static File[] uploads() {
		File[] done = LogService.dir().listFiles((dir, name) -> !name.endsWith(".part"));
		return done == null ? new File[0] : done;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
