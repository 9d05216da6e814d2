package com.talrolio.android.nil.x86.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
	// where PluginManager unzips the codec plugin
	private final File plugin = new File("/data/data/com.talrolio.android.nil.x86/ffmpeg",
			NativeLibrary.getNativeFFmpegLibFileName());

	@Before
	public void noPluginYet() {
		NativeLibrary.inited = false;
		plugin.delete();
	}

	@After
	public void removePlugin() {
		plugin.delete();
	}

	@Test
	public void loadSucceedsOnceTheCodecPluginIsInPlace() throws IOException {
		plugin.getParentFile().mkdirs();
		plugin.createNewFile();
		assertTrue(NativeLibrary.loadNativeLibrary());
		assertTrue(NativeLibrary.inited);
	}

	@Test
	public void loadFailsWithoutTheCodecPlugin() {
		assertFalse(NativeLibrary.loadNativeLibrary());
		assertFalse(NativeLibrary.inited);
	}
}
