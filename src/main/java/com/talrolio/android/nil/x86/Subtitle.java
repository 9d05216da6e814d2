package com.talrolio.android.nil.x86;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An external subtitle file (.srt, .smi, .ssa or .ass, the types ActivitySDCardFileExplorer
 * offers) read into timed cues. The text is read in Global.characterSet, "Auto" being UTF-8. A
 * cue's text keeps its HTML tags and has its line breaks as &lt;br&gt;, since SystemPlayer passes
 * it to Html.fromHtml as it is.
 */
public class Subtitle {
	private static final String[] EXTENSIONS = {".srt", ".smi", ".ssa", ".ass"};
	private static final Pattern SRT_TIME = Pattern.compile(
			"(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
	private static final Pattern SSA_TIME = Pattern.compile("(\\d+):(\\d+):(\\d+)[.:](\\d+)");
	private static final Pattern SMI_SYNC = Pattern.compile(
			"<sync[^>]*start\\s*=\\s*\"?(\\d+)[^>]*>", Pattern.CASE_INSENSITIVE);

	/** the file loaded last, or null */
	public String subtitlePath = null;

	/** sorted by start time; replaced as a whole by a successful load */
	private ArrayList<Cue> cues = new ArrayList<Cue>();

	static class Cue {
		long start;
		long end;
		String text;

		Cue(long start, long end, String text) {
			this.start = start;
			this.end = end;
			this.text = text;
		}
	}

	public Subtitle() {
	}

	/**
	 * Loads the first file beside the video with the video's base name that loads, trying the
	 * extensions in the picker's order.
	 */
	public boolean loadSubTitleByVideo(String videoPath) {
		File[] files = new File(videoPath).getAbsoluteFile().getParentFile().listFiles();
		if (files == null) {
			return false;
		}
		for (String ext : EXTENSIONS) {
			for (File file : files) {
				if (file.getName().toLowerCase(Locale.US).endsWith(ext)
						&& isMatchSubtitle(file.getPath(), videoPath) && loadSubTitle(file.getPath())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when subtitle names a file of a format this class reads and has the base name of
	 * video; the players pass the same path twice to ask for the format alone.
	 */
	public boolean isMatchSubtitle(String subtitle, String video) {
		return extension(subtitle) != null && baseName(subtitle).equals(baseName(video));
	}

	/** Reads the file by its extension; false when it can't be read or holds no cue. */
	public boolean loadSubTitle(String file) {
		try {
			String ext = extension(file);
			if (ext == null) {
				return false;
			}
			String text = read(file);
			ArrayList<Cue> list;
			if (ext.equals(".srt")) {
				list = parseSrt(text);
			} else if (ext.equals(".smi")) {
				list = parseSmi(text);
			} else {
				list = parseSsa(text);
			}
			if (list.isEmpty()) {
				return false;
			}
			Collections.sort(list, new Comparator<Cue>() {
				public int compare(Cue a, Cue b) {
					return a.start < b.start ? -1 : (a.start == b.start ? 0 : 1);
				}
			});
			cues = list;
			subtitlePath = file;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The text of the cue showing at timeMs, the same object for the whole cue, or null. */
	public String getSubtitleText(long timeMs) {
		for (Cue cue : cues) {
			if (timeMs < cue.start) {
				break;
			}
			if (timeMs < cue.end) {
				return cue.text;
			}
		}
		return null;
	}

	private static String extension(String path) {
		String name = path.toLowerCase(Locale.US);
		for (String ext : EXTENSIONS) {
			if (name.endsWith(ext)) {
				return ext;
			}
		}
		return null;
	}

	private static String baseName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	private static String read(String file) throws Exception {
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				data.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		String charset = "Auto".equals(Global.characterSet) ? "UTF-8" : Global.characterSet;
		String text = data.toString(charset);
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	private static long time(Matcher m, int group) {
		String fraction = m.group(group + 3);
		return Long.parseLong(m.group(group)) * 3600000 + Long.parseLong(m.group(group + 1)) * 60000
				+ Long.parseLong(m.group(group + 2)) * 1000
				+ Long.parseLong(fraction) * 1000 / (long) Math.pow(10, fraction.length());
	}

	/** Blocks of a counter, a "start --> end" line and text lines, ended by a blank line. */
	private static ArrayList<Cue> parseSrt(String text) {
		ArrayList<Cue> list = new ArrayList<Cue>();
		Cue cue = null;
		for (String line : text.split("\r\n|\r|\n", -1)) {
			Matcher m = SRT_TIME.matcher(line);
			if (m.find()) {
				cue = new Cue(time(m, 1), time(m, 5), null);
			} else if (line.trim().length() == 0) {
				cue = null;
			} else if (cue != null) {
				if (cue.text == null) {
					cue.text = line.trim();
					list.add(cue);
				} else {
					cue.text += "<br>" + line.trim();
				}
			}
		}
		return list;
	}

	/**
	 * SYNC tags with the start in ms; a cue lasts until the next SYNC, and one with only &amp;nbsp;
	 * clears the screen. Of several languages (P classes) in one SYNC, the first is taken.
	 */
	private static ArrayList<Cue> parseSmi(String text) {
		ArrayList<Cue> list = new ArrayList<Cue>();
		int bodyEnd = text.toLowerCase(Locale.US).indexOf("</body");
		if (bodyEnd >= 0) {
			text = text.substring(0, bodyEnd);
		}
		Matcher m = SMI_SYNC.matcher(text);
		long start = -1;
		int from = 0;
		while (true) {
			boolean found = m.find();
			if (start >= 0) {
				String body = text.substring(from, found ? m.start() : text.length());
				String cueText = smiText(body);
				if (cueText != null) {
					list.add(new Cue(start, found ? Long.parseLong(m.group(1)) : Long.MAX_VALUE, cueText));
				}
			}
			if (!found) {
				return list;
			}
			start = Long.parseLong(m.group(1));
			from = m.end();
		}
	}

	private static String smiText(String body) {
		String lower = body.toLowerCase(Locale.US);
		int p = lower.indexOf("<p");
		if (p >= 0) {
			int next = lower.indexOf("<p", p + 2);
			body = body.substring(body.indexOf('>', p) + 1, next < 0 ? body.length() : next);
		}
		body = body.replaceAll("(?i)</p>|</sync>", "").replaceAll("[\r\n]+", " ").trim();
		return body.replace("&nbsp;", "").trim().length() == 0 ? null : body;
	}

	/**
	 * Dialogue lines of the [Events] section, their fields named by its Format line; the text
	 * loses its {override} tags and \N, \n become line breaks.
	 */
	private static ArrayList<Cue> parseSsa(String text) {
		ArrayList<Cue> list = new ArrayList<Cue>();
		boolean events = false;
		int fields = 0, start = -1, end = -1, body = -1;
		for (String line : text.split("\r\n|\r|\n")) {
			line = line.trim();
			if (line.startsWith("[")) {
				events = line.equalsIgnoreCase("[Events]");
			} else if (events && line.startsWith("Format:")) {
				String[] names = line.substring(7).split(",");
				fields = names.length;
				for (int i = 0; i < names.length; i++) {
					String name = names[i].trim();
					if (name.equals("Start")) {
						start = i;
					} else if (name.equals("End")) {
						end = i;
					} else if (name.equals("Text")) {
						body = i;
					}
				}
			} else if (events && line.startsWith("Dialogue:") && start >= 0 && end >= 0 && body >= 0) {
				String[] values = line.substring(9).split(",", fields);
				Matcher s = SSA_TIME.matcher(values[start]);
				Matcher e = SSA_TIME.matcher(values[end]);
				if (values.length == fields && s.find() && e.find()) {
					String cueText = values[body].replaceAll("\\{[^}]*\\}", "").replace("\\N", "<br>")
							.replace("\\n", "<br>").replace("\\h", " ").trim();
					list.add(new Cue(time(s, 1), time(e, 1), cueText));
				}
			}
		}
		return list;
	}
}
