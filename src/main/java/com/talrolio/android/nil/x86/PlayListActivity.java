package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.x86.entrance.PlayListManager;
import com.talrolio.android.nil.x86.library.MediaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The playlists (.m3u files in getRootPath), and the files of the one opened. A file plays with
 * this screen as the player's context, so the players treat it as playlist playback and leave
 * "next" to this screen. Each playlist keeps its own play positions and its last played entry.
 */
public class PlayListActivity extends Activity {
	/** the extra telling what to open: ACTION_OPEN_LIST opens the playlist in ACTION_DATA */
	public static String ACTION_NAME = "action_name";
	/** the extra holding the path of the .m3u to open */
	public static String ACTION_DATA = "action_data";
	static final int ACTION_OPEN_LIST = 2;

	TextView title = null;
	ListView listView = null;
	TextView emptyInfo = null;
	/** the open playlist; null while the playlists are shown */
	String currentList = null;
	/** true when the playlist came with the start intent, so Back leaves instead of listing */
	boolean openedByIntent = false;
	/** the playlists' paths, or the open playlist's files */
	ArrayList<String> rows = new ArrayList<String>();
	/** the play positions of the open playlist's files */
	HashMap<String, MediaLibrary.TimeItem> timeMap = null;
	/** the row playing */
	int playIndex = -1;

	/** The folder of the playlists and the library's type lists: the app folder on the card. */
	public static String getRootPath(Context c) {
		return Environment.getExternalStorageDirectory().getPath() + File.separator + ".mobo";
	}

	/** The paths of the .m3u files in getRootPath, by name. */
	public static ArrayList<String> getSystemPlayList(Context c) {
		ArrayList<String> list = new ArrayList<String>();
		File[] files = new File(getRootPath(c)).listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(".m3u")) {
					list.add(files[i].getPath());
				}
			}
		}
		Collections.sort(list);
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playlist);
		Global.setBackground(findViewById(R.id.play_list_bg_layout), getResources().getConfiguration().orientation);
		title = (TextView) findViewById(R.id.tv_title);
		emptyInfo = (TextView) findViewById(R.id.tv_info);
		listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(emptyInfo);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (currentList == null) {
					openList(rows.get(position));
				} else {
					play(position);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDelete(rows.get(position));
				return true;
			}
		});
		if (getIntent().getIntExtra(ACTION_NAME, 0) == ACTION_OPEN_LIST) {
			openedByIntent = true;
			openList(getIntent().getStringExtra(ACTION_DATA));
		} else {
			showLists();
		}
	}

	void showLists() {
		currentList = null;
		rows = getSystemPlayList(this);
		title.setText(R.string.allplaylist);
		emptyInfo.setText(R.string.no_play_list);
		showRows();
	}

	void openList(String m3u) {
		currentList = m3u;
		rows = PlayListManager.openM3U(m3u);
		if (rows == null) {
			rows = new ArrayList<String>();
		}
		timeMap = MediaLibrary.readMediaTimeMap(this, m3u);
		if (timeMap == null) {
			timeMap = new HashMap<String, MediaLibrary.TimeItem>();
		}
		title.setText(new File(m3u).getName());
		emptyInfo.setText(R.string.empty_playlist);
		showRows();
	}

	/** Shows the rows by file name. */
	void showRows() {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++) {
			names.add(new File(rows.get(i)).getName());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	/** Deletes a playlist, or removes a file from the open one. */
	void confirmDelete(final String path) {
		new AlertDialog.Builder(this).setTitle(R.string.message)
				.setMessage(currentList == null ? R.string.delplaylist : R.string.delete_from_list)
				.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentList == null) {
							PlayListManager.deleteM3U(path);
							showLists();
						} else {
							PlayListManager.delFromM3U(path, currentList);
							openList(currentList);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Plays a file of the open playlist from its stored position when more than 5 s of it remain;
	 * the playlist is Global.teleplayList, and the entry is kept as the playlist's last one.
	 */
	void play(int index) {
		playIndex = index;
		String path = rows.get(index);
		Global.teleplayList = new ArrayList<String>(rows);
		Global.currentIndex = index;
		if (MediaLibrary.playIndexRecord == null) {
			MediaLibrary.playIndexRecord = new HashMap<String, Integer>();
		}
		MediaLibrary.playIndexRecord.put(currentList, index);
		MediaLibrary.seliPlayIndex(this);
		long startTime = 0;
		MediaLibrary.TimeItem titem = timeMap.get(path);
		if (titem != null && titem.totalTime - titem.startTime > 5000) {
			startTime = titem.startTime;
		}
		if (MainActivity.useSystemPlayer(path)) {
			SystemPlayer.startPlayer(this, startTime, path);
		} else {
			CMPlayer.startPlayer(this, startTime, path, "");
		}
	}

	/**
	 * Stores the position in the playlist's own times; a file the system player failed to decode
	 * plays again in CMPlayer; "next" plays the following entry (the player has moved
	 * Global.currentIndex to it).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == CMPlayer.REQ_CODE_PLAYER || requestCode == 9515) && resultCode == RESULT_OK
				&& data != null && currentList != null && playIndex >= 0 && playIndex < rows.size()) {
			MediaLibrary.TimeItem titem = new MediaLibrary.TimeItem();
			titem.startTime = data.getLongExtra(CMPlayer.EXT_START_TIME, 0);
			titem.totalTime = data.getLongExtra(CMPlayer.EXT_TOTAL_TIME, 0);
			timeMap.put(rows.get(playIndex), titem);
			MediaLibrary.seliMediaList(this, timeMap, currentList);
			if (data.getBooleanExtra("hard_decode_failed", false)) {
				CMPlayer.startPlayer(this, 0, rows.get(playIndex), "");
			} else if (data.getBooleanExtra("next", false) && Global.currentIndex < rows.size()) {
				play(Global.currentIndex);
			}
		}
	}

	private static final int MENU_PLAY_ALL = Menu.FIRST;
	private static final int MENU_CLEAR_PLAYED = Menu.FIRST + 1;
	private static final int MENU_DELETE_LIST = Menu.FIRST + 2;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		if (currentList != null) {
			menu.add(0, MENU_PLAY_ALL, 0, R.string.play_all);
			menu.add(0, MENU_CLEAR_PLAYED, 0, R.string.clear_played_list);
			menu.add(0, MENU_DELETE_LIST, 0, R.string.delplaylist);
		}
		return currentList != null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_PLAY_ALL:
			// from the playlist's last played entry
			if (rows.size() > 0) {
				Integer last = MediaLibrary.playIndexRecord == null ? null
						: MediaLibrary.playIndexRecord.get(currentList);
				play(last != null && last < rows.size() ? last : 0);
			}
			break;
		case MENU_CLEAR_PLAYED:
			timeMap.clear();
			MediaLibrary.seliMediaList(this, timeMap, currentList);
			break;
		case MENU_DELETE_LIST:
			PlayListManager.deleteM3U(currentList);
			if (openedByIntent) {
				finish();
			} else {
				showLists();
			}
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && currentList != null && !openedByIntent) {
			showLists();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
