/*
 * Manages M3U playlist files and scans folders for files with a given suffix. Each static method
 * takes plain path strings and reopens the playlist on every call: createM3U writes a new file
 * headed "#EXTM3U" under the app's root folder, addFile2M3U appends a media file or a folder's
 * files, delFromM3U rewrites the file without matching lines, openM3U reads the entry lines back,
 * and deleteM3U removes a playlist and its position file. Only scanVideo is an instance method; it
 * keeps its results in an instance map that every call clears.
 */
package com.talrolio.android.nil.x86.entrance;

import android.content.Context;
import android.util.Log;

import com.talrolio.android.nil.x86.PlayListActivity;
import com.talrolio.android.nil.x86.library.MediaLibrary;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class PlayListManager {
	/**
	 * Maps a file name to its absolute path. scanVideo returns this same object, so a later scan
	 * clears a map an earlier caller still holds.
	 */
	HashMap<String, String> hm_path = new HashMap<String, String>();

	/**
	 * Results accumulate in the shared field keyed by file name only, so two matches with the same
	 * name in different folders keep just the last path. Matches found before descending into a
	 * subfolder are carried over the recursive call, which clears that same map.
	 */
	public HashMap<String, String> scanVideo(File f, String filetype) {
		// This clear also runs in each recursive call, which is why the loop saves and merges
		// entries around the recursion.
		if (hm_path != null)
			hm_path.clear();
		if (f == null)
			return null;
		File[] filelist = f.listFiles();
		if (filelist != null) {

			for (int d = 0; d < filelist.length; d++) {
				if (filelist[d].isDirectory()) {
					// Folders that cannot be listed (null) or are empty are skipped without
					// recursing.
					if (filelist[d].listFiles() != null) {
						if (filelist[d].listFiles().length == 0)
							;
						else {
							// Example: with "a.mp4" mapped to /r/a.mp4 and subfolder /r/s holding
							// a.mp4, the copy keeps /r/a.mp4, the recursion leaves /r/s/a.mp4, and
							// the merge lets the subfolder's path win.
							HashMap<String, String> found = new HashMap<String, String>(hm_path);
							scanVideo(filelist[d], filetype);
							found.putAll(hm_path);
							hm_path.putAll(found);
						}
					}
				} else {
					// The suffix match is case-sensitive, so ".mp4" does not match "CLIP.MP4".
					if (filelist[d].getName().endsWith(filetype)) {
						hm_path.put(filelist[d].getName(), filelist[d].getAbsolutePath());
					}
				}
			}
		}

		return hm_path;
	}

	public static boolean delFromM3U(String filepath, String m3upath) {
		boolean run = false;
		if (filepath == null || m3upath == null)
			return false;
		File f_m3u = new File(m3upath);
		if (!f_m3u.exists())
			return run;
		else
			run = true;
		ArrayList<String> al_m3u = new ArrayList<String>();
		BufferedReader br = null;
		FileReader fr = null;
		FileWriter fw = null;
		PrintWriter pw = null;
		try {
			fr = new FileReader(f_m3u);
			br = new BufferedReader(fr);
			String s_temp = null;
			// The whole file is read into memory first, because opening the FileWriter below
			// truncates it.
			while ((s_temp = br.readLine()) != null) {
				al_m3u.add(s_temp);
			}
			fr.close();
			br.close();
			fw = new FileWriter(f_m3u);
			pw = new PrintWriter(fw);
			for (int i = 0; i < al_m3u.size(); i++) {
				// Every line exactly equal to filepath is dropped, duplicates included; all other
				// lines, header too, are written back in order.
				if (!filepath.equals(al_m3u.get(i))) {
					pw.println(al_m3u.get(i));
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (fw != null)
					fw.close();
				if (pw != null)
					pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Once the playlist exists, true is returned whatever the read or write did.
		return true;
	}

	public static boolean addFile2M3U(String filepath, String m3upath) {
		if (filepath == null || m3upath == null)
			return false;
		File f_m3u = new File(m3upath);
		if (!f_m3u.exists())
			return false;
		File ff = new File(filepath);
		String temp = ff.getAbsolutePath();
		if (!ff.exists())
			return false;
		// Children are added one call at a time and their results ignored; true is returned
		// whenever the folder can be listed.
		if (ff.isDirectory()) {
			File[] files = ff.listFiles();
			if (files != null) {
				File fc = null;
				for (int j = 0; j < files.length; j++) {
					fc = files[j];
					if (fc != null)
						addFile2M3U(fc.getPath(), m3upath);
				}
				return true;
			} else
				return false;
		}

		ArrayList<String> al_m3u = new ArrayList<String>();

		BufferedReader br;
		FileReader fr = null;
		FileWriter fw = null;
		BufferedWriter bw = null;
		StringBuffer sb = new StringBuffer();
		try {
			fr = new FileReader(f_m3u);
			br = new BufferedReader(fr);
			String s_temp = br.readLine();
			if (s_temp == null) {
				sb.append("#EXTM3U" + "\r\n");
			} else if ("#EXTM3U".equalsIgnoreCase(s_temp)) {
				String line;
				while ((line = br.readLine()) != null) {
					al_m3u.add(line);
				}
			} else {
				sb.append("#EXTM3U" + "\r\n");
			}
			fr.close();
			br.close();
			// Append mode keeps existing content; since the writer opens before the checks, the
			// finally block closes it on the early false returns too.
			fw = new FileWriter(f_m3u, true);
			bw = new BufferedWriter(fw);
			int i = 0;
			for (i = 0; i < al_m3u.size(); i++) {
				// The absolute path is compared case-insensitively; i ends equal to the list size
				// when nothing matches.
				if (temp.equalsIgnoreCase(al_m3u.get(i)))
					break;
			}
			// Already listed in the playlist
			if (i >= al_m3u.size())
				;
			else {
				return false;
			}
			// Non-media files are refused after the duplicate check, so nothing is written for
			// them.
			if (!MediaLibrary.checkIsMedia(temp)) {
				return false;
			}
			sb.append(temp + "\r\n");
			bw.write(sb.toString());
			bw.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (fw != null)
					fw.close();
				if (bw != null)
					bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	public static String createM3U(String name, String filepath, Context c) {
		String run = null;
		if (name == null || filepath == null)
			return run;
		if (c == null)
			return run;
		File tempFile = new File(filepath);
		boolean bflr = false;
		if (tempFile.isDirectory()) {
			bflr = true;
		}
		FileWriter fw = null;
		PrintWriter fout = null;
		String path = PlayListActivity.getRootPath(c);
		if (path == null) {
			// An empty string here is distinct from the null returned for missing arguments.
			return "";
		} else {
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			run = path + File.separator + name + ".m3u";
			File f = new File(run);
			// An existing playlist of that name is returned unchanged, without adding filepath.
			if (f.exists())
				return run;
			try {
				f.createNewFile();
				fw = new FileWriter(f, false);
				fout = new PrintWriter(fw);
				fout.println("#EXTM3U");
				// A folder gets only the header; a file is written as the path string given, not
				// made absolute.
				if (!bflr)
					fout.println(filepath);
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (fout != null)
						fout.close();
					if (fw != null)
						fw.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return run;
	}

	public static ArrayList<String> openM3U(String fpath) {
		File file = new File(fpath);
		if (!file.exists())
			return null;
		ArrayList<String> al = new ArrayList<String>();
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(file);
			// Decoded as UTF-8, unlike the other methods, which read through FileReader's default
			// charset.
			isr = new InputStreamReader(fis, "utf-8");
			br = new BufferedReader(isr);
			String str = null;
			while ((str = br.readLine()) != null) {
				Log.v("hxMobo", str);
				// Skip directive lines and very short lines
				if (str.length() >= 3) {
					if (!str.startsWith("#"))
						al.add(str);
				}
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				fis.close();
				isr.close();
				br.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Null comes back only for a missing file; after a read error the lines read so far are
		// returned.
		return al;
	}

	public static boolean deleteM3U(String path) {
		File f = new File(path);
		if (!f.exists())
			return false;
		f.delete();
		// The playlist's play positions (MediaLibrary.seliMediaList's "<name>_pl.dat") go with it.
		File ftime = new File(path.substring(0, path.lastIndexOf(".")) + "_pl.dat");
		if (ftime.exists()) {
			ftime.delete();
		}
		// True is returned once the playlist existed, whether or not the deletes succeeded.
		return true;
	}
}
