package com.talrolio.android.nil.x86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String text, String charset) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
		return file.getPath();
	}

	@Test
	public void loadsTheSrtBesideTheVideo() throws Exception {
		String path = write("movie.srt", "\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\n<i>world</i>\r\n\r\n"
				+ "2\r\n00:00:03,000 --> 00:00:04,000\r\nBye\r\n", "UTF-8");
		Subtitle sub = new Subtitle();
		assertTrue(sub.loadSubTitleByVideo(new File(tmp.getRoot(), "movie.mkv").getPath()));
		assertEquals(path, sub.subtitlePath);
		assertNull(sub.getSubtitleText(999));
		String text = sub.getSubtitleText(1000);
		assertEquals("Hello<br><i>world</i>", text);
		assertSame(text, sub.getSubtitleText(2499));
		assertNull(sub.getSubtitleText(2500));
		assertEquals("Bye", sub.getSubtitleText(3000));
	}

	@Test
	public void readsSmiSyncs() throws Exception {
		String path = write("a.smi", "<SAMI><BODY>\n<SYNC Start=1000><P Class=ENCC>One<br>line\n"
				+ "<SYNC Start=2000><P Class=ENCC>&nbsp;\n<SYNC Start=3000><P Class=ENCC>Two\n</BODY></SAMI>", "UTF-8");
		Subtitle sub = new Subtitle();
		assertTrue(sub.loadSubTitle(path));
		assertEquals("One<br>line", sub.getSubtitleText(1500));
		assertSame(sub.getSubtitleText(1000), sub.getSubtitleText(1999));
		assertNull(sub.getSubtitleText(2500));
		assertEquals("Two", sub.getSubtitleText(9000));
	}

	@Test
	public void readsSsaAndAssDialogue() throws Exception {
		String events = "[Events]\nFormat: Layer, Start, End, Style, Text\n"
				+ "Dialogue: 0,0:00:01.50,0:00:02.00,Default,{\\i1}Hi, you\\Nthere\n";
		for (String name : new String[] {"a.ssa", "a.ass"}) {
			Subtitle sub = new Subtitle();
			assertTrue(sub.loadSubTitle(write(name, "[Script Info]\nTitle: t\n\n" + events, "UTF-8")));
			assertNull(sub.getSubtitleText(1499));
			assertEquals("Hi, you<br>there", sub.getSubtitleText(1500));
			assertNull(sub.getSubtitleText(2000));
		}
	}

	@Test
	public void refusesWhatItCannotRead() throws Exception {
		Subtitle sub = new Subtitle();
		assertFalse(sub.loadSubTitle(write("bad.srt", "1\n00:00:01 -> 00:00:02\nHello\n", "UTF-8")));
		assertFalse(sub.loadSubTitle(write("bad.ass", "Dialogue: 0,0:00:01.50,0:00:02.00,Default,Hi\n", "UTF-8")));
		assertFalse(sub.loadSubTitle(new File(tmp.getRoot(), "missing.srt").getPath()));
		assertNull(sub.subtitlePath);
		assertNull(sub.getSubtitleText(1500));
		// the players tell external entries from embedded tracks with this
		assertTrue(sub.isMatchSubtitle("/x/a.ASS", "/x/a.ASS"));
		assertFalse(sub.isMatchSubtitle("Track 1", "Track 1"));
		assertFalse(sub.isMatchSubtitle("/x/a.txt", "/x/a.txt"));
	}

	@Test
	public void readsInTheChosenCharacterSet() throws Exception {
		String path = write("gbk.srt", "1\n00:00:01,000 --> 00:00:02,000\n你好\n", "GBK");
		Global.characterSet = "GBK";
		try {
			Subtitle sub = new Subtitle();
			assertTrue(sub.loadSubTitle(path));
			assertEquals("你好", sub.getSubtitleText(1000));
		} finally {
			Global.characterSet = "Auto";
		}
	}
}
