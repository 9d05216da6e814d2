package com.talrolio.android.nil.x86.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void scanFillsTheItemFromTheNativeLine() throws Exception {
		File clip = folder.newFile("clip.mkv");
		RandomAccessFile f = new RandomAccessFile(clip, "rw");
		f.setLength(6000000); // files of 2 MB or less are not scanned
		f.close();
		NativeLibrary.loadNativeLibrary();
		MediaLibrary.mediaPath = Collections.singletonList(folder.getRoot().getPath());

		MediaLibrary.findAllMediaFile(RuntimeEnvironment.getApplication());

		MediaLibrary.MediaItem item = MediaLibrary.mediaHashMap.get(clip.getPath());
		assertEquals("mkv", item.fileFormat);
		// the stand-in's estimate: 6 000 000 bytes at 125 bytes per ms
		assertEquals(48000, item.videoFullTime);
	}

	@Test
	public void aFileChangedSinceTheLastScanStaysInTheLibrary() throws Exception {
		File clip = folder.newFile("clip.mkv");
		RandomAccessFile f = new RandomAccessFile(clip, "rw");
		f.setLength(6000000);
		f.close();
		NativeLibrary.loadNativeLibrary();
		MediaLibrary.mediaPath = Collections.singletonList(folder.getRoot().getPath());
		MediaLibrary.findAllMediaFile(RuntimeEnvironment.getApplication());

		f = new RandomAccessFile(clip, "rw");
		f.setLength(7000000);
		f.close();
		clip.setLastModified(clip.lastModified() + 60000);
		MediaLibrary.findAllMediaFile(RuntimeEnvironment.getApplication());

		MediaLibrary.MediaItem item = MediaLibrary.mediaHashMap.get(clip.getPath());
		assertEquals(7000000, item.fileSize);
		assertEquals(56000, item.videoFullTime);
	}

	@Test
	public void aFileThatPreparesWithoutAPictureIsNotForTheSystemPlayer() throws Exception {
		File song = folder.newFile("song.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
		assertFalse(MediaChecker.isUsedSystemPlayer(song.getPath()));
	}
}
