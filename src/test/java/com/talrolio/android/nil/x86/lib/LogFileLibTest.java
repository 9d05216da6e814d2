package com.talrolio.android.nil.x86.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogFileLibTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void zippedLogIsRemovedAndComesBackFromTheZip() throws Exception {
		File log = folder.newFile("operation_info.tmp");
		Files.write(log.toPath(), "1,-2,3".getBytes("UTF-8"));
		String zip = folder.getRoot() + "/operation_info.zip";

		LogFileLib zipper = new LogFileLib(LogFileLib.flag_zip_encrypt_file, log.getPath(), zip, "pass");
		zipper.start();
		zipper.join();
		assertFalse(log.exists());

		final AtomicBoolean finished = new AtomicBoolean();
		LogFileLib unzipper = new LogFileLib(LogFileLib.flag_unzip_decrypt_file, zip, log.getPath(), "pass");
		unzipper.setLogUnzipFinishedListener(new LogUnzipFinishedListener() {
			public void onFinished() {
				finished.set(true);
			}
		});
		unzipper.start();
		unzipper.join();
		assertTrue(finished.get());
		assertEquals("1,-2,3", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
	}
}
