/*
 * Lets the user browse the file system from the root directory and pick a subtitle file. The
 * chosen file's absolute path goes back to the calling player activity under the "subtitlePath"
 * extra, or an empty string when the user quits. Each listing keeps only directories and .srt,
 * .smi, .ssa and .ass files, sorted by name. Tapping a directory descends into it and pushes the
 * tapped row onto array_index, and going back pops that row so the parent list reopens there.
 * currentParent and currentFiles describe the list on screen and are updated together before
 * inflateListView runs. A one-second Timer counts idle ticks in flags and, through mHandler,
 * slides the header out, while touches and scrolls reset the count or slide the header back in.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/* 外挂字幕选择界面 */

public class ActivitySDCardFileExplorer extends Activity implements
		View.OnClickListener {
	/**
	 * relative_prev and linear_prev form the "go up" row. At the root it is hidden and tv_quit is
	 * shown instead, and returnPreviousPath reads this pair to decide whether the next back press
	 * exits.
	 */
	RelativeLayout relative_prev = null;
	LinearLayout linear_prev = null;
	TextView tv_quit = null;

	/**
	 * The listing on screen, in the same order as the adapter rows, so a row position indexes
	 * straight into this array; currentParent is the directory it came from.
	 */
	File[] currentFiles;
	File currentParent;

	TextView tvpath;
	ListView lvFiles;
	Button btnParent;
	Button returnBut;

	ImageView layoutBg = null;

	RelativeLayout mainLayout = null;

	RelativeLayout headerLayout = null;

	Button closeBut = null;

	/**
	 * Stack of row positions tapped on the way down, one per directory level entered; the last
	 * entry is the row to reselect when going back up.
	 */
	ArrayList<Integer> array_index = new ArrayList<Integer>();

	Animation aiBottomToolbarShow = null;
	Animation aiBottomToolbarHide = null;

	/**
	 * Read from the "from_activity" extra; 0 makes the result intent target SystemPlayer, and any
	 * other value, including the -1 default, targets CMPlayer.
	 */
	int fromFlag = -1;

	/**
	 * Idle counter in seconds, advanced by the timer task and reset to 0 by touches, scrolls and
	 * the handler.
	 */
	int flags = 0;
	Timer timer = null;

	/**
	 * Used as the result code for every setResult call in this activity.
	 */
	public static int SUBTITLE_FILE_PATH = 0;

	/**
	 * Message 0 asks to hide the header and any other message asks to show it; if the header is
	 * already showing, a show request only restarts the idle count. The timer task runs on the
	 * Timer's own thread, so it posts here rather than touching views itself.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (headerLayout.getVisibility() == View.VISIBLE) {
					headerLayout.startAnimation(aiBottomToolbarHide);
				}
			} else {
				if (headerLayout.getVisibility() == View.GONE) {
					headerLayout.setVisibility(View.VISIBLE);
					headerLayout.startAnimation(aiBottomToolbarShow);
				} else {
					flags = 0;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		fromFlag = intent.getIntExtra("from_activity", -1);

		// requestWindowFeature has to be called before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_browser);

		lvFiles = (ListView) this.findViewById(R.id.files);
		lvFiles.setCacheColorHint(0x00000000);
		tvpath = (TextView) this.findViewById(R.id.tvpath);
		relative_prev = (RelativeLayout) this
				.findViewById(R.id.relative_prev);
		linear_prev = (LinearLayout) this
				.findViewById(R.id.linear_prev);
		btnParent = (Button) this.findViewById(R.id.btnParent);
		tv_quit = (TextView) this.findViewById(R.id.tv_quit);

		layoutBg = (ImageView) this
				.findViewById(R.id.filelist_bg_image_view);
		mainLayout = (RelativeLayout) this
				.findViewById(R.id.filelist_bg);
		mainLayout.setOnTouchListener(mOnTouchListener);

		returnBut = (Button) this.findViewById(R.id.local_subtitle_return);
		closeBut = (Button) this.findViewById(R.id.local_subtitle_quit);

		returnBut.setOnClickListener(this);
		closeBut.setOnClickListener(this);

		headerLayout = (RelativeLayout) this
				.findViewById(R.id.scan_header_layout);
		// The header starts hidden, and the first touch or scroll brings it in.
		headerLayout.setVisibility(View.GONE);

		lvFiles.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (headerLayout.getVisibility() == View.GONE) {
					mHandler.sendEmptyMessage(1);
				} else {
					flags = 0;
				}
			}
		});

		// hide the header after a few seconds without interaction
		timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				// The check compares and then increments, so after a reset to 0 it passes on the
				// seventh tick, about six seconds later, posts a hide and restarts the count.
				if (flags++ > 5) {
					mHandler.sendEmptyMessage(0);
					flags = 0;
				}
			}
		};
		// First run immediately, then every 1000 ms until onDestroy cancels the timer.
		timer.schedule(task, 0, 1000);

		Global.setBackground(mainLayout, this.getResources()
				.getConfiguration().orientation);

		// Browsing starts at "/"; if the root cannot be listed, currentParent stays null and the
		// list stays empty.
		File root = new File(File.separator);
		File[] rootFiles = root.listFiles();
		if (root.exists() && rootFiles != null) {
			currentParent = root;
			currentFiles = findSubtileFiles(rootFiles);
			inflateListView(currentFiles, 0);
		}

		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes currentFiles because the adapter was built from that same
				// array.
				if (currentFiles[position].isFile()) {
					linear_prev.setVisibility(View.VISIBLE);
					tv_quit.setVisibility(View.GONE);
					Intent intent = null;
					if (fromFlag == 0) {
						intent = new Intent(ActivitySDCardFileExplorer.this,
								SystemPlayer.class);
					} else {
						intent = new Intent(ActivitySDCardFileExplorer.this,
								CMPlayer.class);
					}

					Bundle bundle = new Bundle();
					bundle.putString("subtitlePath", currentFiles[position]
							.getAbsolutePath());
					intent.putExtras(bundle);
					ActivitySDCardFileExplorer.this
							.setResult(SUBTITLE_FILE_PATH, intent);
					finish();
				} else {
					File[] tem = currentFiles[position].listFiles();
					// listFiles returns null for a directory that cannot be read, so tapping one
					// does nothing and pushes no position.
					if (tem == null) {

					} else {
						// The position is pushed before descending so returnPreviousPath can
						// reselect this row when coming back up.
						array_index.add(position);
						linear_prev.setVisibility(View.VISIBLE);
						tv_quit.setVisibility(View.GONE);
						currentParent = currentFiles[position];
						currentFiles = findSubtileFiles(tem);
						inflateListView(currentFiles, 0);
					}
				}
			}
		});

		relative_prev.setOnClickListener(this);
		btnParent.setOnClickListener(this);

		// Show slides the header from one full height above its place down into place in 300 ms.
		// Hide slides it from its place down by one height and sets it GONE when the slide ends.
		aiBottomToolbarShow = new TranslateAnimation(0, 0.0f, 0, 0.0f,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF,
				0.0f);
		aiBottomToolbarShow.setDuration(300);
		aiBottomToolbarShow.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				headerLayout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation arg0) {

			}

			public void onAnimationStart(Animation arg0) {

			}

		});

		aiBottomToolbarHide = new TranslateAnimation(0, 0.0f, 0, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f);
		aiBottomToolbarHide.setDuration(300);
		aiBottomToolbarHide.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				headerLayout.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation arg0) {

			}

			public void onAnimationStart(Animation arg0) {

			}

		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops the task from posting to mHandler once the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
		mHandler = null;
	}

	/**
	 * Builds one row map per file and scrolls to row index. It also shows currentParent's
	 * canonical path, so currentParent must already point at the directory holding files.
	 */
	private void inflateListView(File[] files, int index) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < files.length; ++i) {
			Map<String, Object> listItem = new HashMap<String, Object>();

			if (files[i].isDirectory()) {
				listItem.put("icon", R.drawable.file);
			} else {
				listItem.put("icon", R.drawable.file);
			}
			listItem.put("filename", files[i].getName());
			File myFile = new File(files[i].getAbsolutePath());
			long modTime = myFile.lastModified();
			// Modification time is formatted with the pattern yyyy-MM-dd in the device's default
			// time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			listItem.put("modify", dateFormat.format(new Date(modTime)));

			listItems.add(listItem);
		}

		// Keys bind by position: "filename" to file_name, "icon" to icon, "modify" to file_modify.
		SimpleAdapter adapter = new SimpleAdapter(this, listItems,
				R.layout.list_item, new String[] { "filename", "icon", "modify" },
				new int[] { R.id.file_name, R.id.icon, R.id.file_modify });

		lvFiles.setAdapter(adapter);
		// index is 0 for a freshly entered directory and the popped row when going back.
		lvFiles.setSelection(index);
		try {
			tvpath.setText(currentParent.getCanonicalPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps subtitle files and directories and sorts them with FileComparator. For example,
	 * entries "b.srt", "A" and "c.txt" give ["A", "b.srt"], with directories and files mixed by
	 * name.
	 */
	public File[] findSubtileFiles(File[] files) {
		ArrayList<File> temList = new ArrayList<File>();

		int i;
		for (i = 0; i < files.length; i++) {
			// endsWith is case-sensitive, so "movie.SRT" is dropped; entries that are neither
			// files nor directories are dropped too.
			if (files[i].isFile()) {
				if (files[i].getName().endsWith(".srt")
						|| files[i].getName().endsWith(".smi")
						|| files[i].getName().endsWith(".ssa")
						|| files[i].getName().endsWith(".ass")) {
					temList.add(files[i]);
				}
			} else if (files[i].isDirectory()) {
				temList.add(files[i]);
			}
		}

		// 排序
		Collections.sort(temList, new FileComparator());

		File[] resArray = new File[temList.size()];

		for (i = 0; i < temList.size(); i++) {
			resArray[i] = (File) temList.get(i);
		}
		return resArray;

	}

	/**
	 * Orders by name, ignoring case; a null on either side compares equal.
	 */
	class FileComparator implements Comparator<File> {
		public int compare(File object1, File object2) {
			int result = 0;
			if (object1 != null && object2 != null) {
				String name1 = object1.getName();
				String name2 = object2.getName();
				result = name1.compareToIgnoreCase(name2);
			}

			return result;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Back is consumed and moves up one directory instead of closing; at the root it takes two
		// presses to exit, as returnPreviousPath shows.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			res = true;
			returnPreviousPath();
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.relative_prev:
		case R.id.btnParent:
		case R.id.local_subtitle_return:
			returnPreviousPath();
			break;
		// Quit returns an empty subtitlePath, which the caller receives in place of a chosen file.
		case R.id.local_subtitle_quit:
			Intent intent = null;
			if (fromFlag == 0) {
				intent = new Intent(ActivitySDCardFileExplorer.this,
						SystemPlayer.class);
			} else {
				intent = new Intent(ActivitySDCardFileExplorer.this,
						CMPlayer.class);
			}
			Bundle bundle = new Bundle();
			bundle.putString("subtitlePath", "");
			intent.putExtras(bundle);
			ActivitySDCardFileExplorer.this.setResult(SUBTITLE_FILE_PATH,
					intent);
			finish();
			break;
		}
	}

	/**
	 * Moves the listing up one level. At the root, the first call only swaps the up row for the
	 * quit hint, and the next call finishes with an empty path. Any exception, such as an
	 * IOException from getCanonicalPath, is swallowed, and the listing stays as it was.
	 */
	void returnPreviousPath() {
		try {
			if (linear_prev.getVisibility() == View.GONE
					&& tv_quit.getVisibility() == View.VISIBLE) {
				Intent intent = null;
				if (fromFlag == 0) {
					intent = new Intent(ActivitySDCardFileExplorer.this,
							SystemPlayer.class);
				} else {
					intent = new Intent(ActivitySDCardFileExplorer.this,
							CMPlayer.class);
				}
				Bundle bundle = new Bundle();
				bundle.putString("subtitlePath", "");
				intent.putExtras(bundle);
				ActivitySDCardFileExplorer.this.setResult(
						SUBTITLE_FILE_PATH, intent);
				finish();
			}
			// Example: at /a/b with array_index [4, 2], one call lists /a, reselects row 2 and
			// leaves [4].
			if (!currentParent.getCanonicalPath().equals(File.separator)) {
				currentParent = currentParent.getParentFile();
				currentFiles = findSubtileFiles(currentParent.listFiles());
				int index = 0;
				// An empty stack falls back to row 0.
				if(array_index != null && array_index.size() > 0){
					index = array_index.get(array_index.size()-1);
					array_index.remove(array_index.size()-1);
				}
				inflateListView(currentFiles, index);
				// Reaching the root swaps in the quit hint, so the next back press exits.
				if (currentParent.getCanonicalPath().equals(File.separator)) {
					linear_prev.setVisibility(View.GONE);
					tv_quit.setVisibility(View.VISIBLE);
				}

			} else {
				linear_prev.setVisibility(View.GONE);
				tv_quit.setVisibility(View.VISIBLE);
			}
		} catch (Exception ef) {

		}
	}

	/**
	 * Attached to the root layout; it returns false, so the touch is not consumed.
	 */
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if (headerLayout.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessage(1);
			} else {
				flags = 0;
			}
			return false;
		}
	};

}
