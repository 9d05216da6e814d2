/*
 * Lets the user pick several videos to play side by side, from two swipeable screens: screen 0
 * lists media already known to MediaLibrary and screen 1 browses folders starting at
 * MainActivity.Root_Path. In the browser, tapping a folder descends into it and pushes the tapped
 * row onto array_index, and returnPreviousPath pops that row to restore the scroll position on the
 * way up. A one-second Timer counts idle ticks in flags and asks mHandler to slide the header
 * away, while touches and scrolls reset the count or bring the header back. The start button
 * gathers the selected paths from whichever screen screenIndex names and hands them to
 * MultipleWindowActivity.
 */
package com.talrolio.android.nil.x86.multiplewindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.ListAdapter;
import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.MyComparator;
import com.talrolio.android.nil.x86.PagesView;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.Setting;
import com.talrolio.android.nil.x86.entrance.OnScreenChangedListener;
import com.talrolio.android.nil.x86.entrance.ScrollLayout;
import com.talrolio.android.nil.x86.library.MediaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MultipleWindowListActivity extends Activity implements View.OnClickListener {
	public static int SUBTITLE_FILE_PATH = 0;
	ListView lvFiles;
	Button returnBut, btnParent;
	TextView tvpath;
	RelativeLayout relative_prev = null;
	LinearLayout linear_prev = null;
	TextView tv_quit = null;
	ImageView layoutBg = null;
	RelativeLayout mainLayout = null;
	RelativeLayout headerLayout = null;
	Button closeBut = null;
	/**
	 * currentFiles holds the children of currentParent in the same sorted order as the browser
	 * rows, so a row position indexes it directly.
	 */
	File[] currentFiles;
	File currentParent;// 当前路径
	/**
	 * Used as a stack: a position is pushed on entering a folder and popped when going back.
	 */
	ArrayList<Integer> array_index = new ArrayList<Integer>();// 每一级目录中点击项的索引

	Animation aiBottomToolbarShow = null, aiBottomToolbarHide;// 工具栏显示和关闭动画
	MultipleWindowAdapter mMultipleWindowAdapter = null;

	ScrollLayout mScrollLayout = null;
	ListView existedList = null;
	TextView noMediaNotiryText = null;
	ListAdapter mListAdapter = null;
	PagesView mPagesView = null;
	/**
	 * 0 is the media library list and 1 is the folder browser; MyOnScreenChangedListener sets it,
	 * and onClick and returnPreviousPath branch on it.
	 */
	int screenIndex = 0;
	DisplayMetrics dm = null;

	int fromFlag = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromFlag = getIntent().getIntExtra("from_activity", -1);
		// The key is saved as true once the user ticks "do not show again", so needShow is its
		// inverse; if the lookup gives null or a non-Boolean, the notice is shown.
		Object obj = Setting.getByKey("show_multiple_hardware_decoder_notify",
				false);
		boolean needShow = true;
		if (obj != null && obj instanceof Boolean) {
			needShow = Boolean.parseBoolean(obj.toString()) ? false : true;
		}
		if (needShow)
			showDialogs(dialog_notify);
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.multiple_file_browser);
		lvFiles = (ListView) findViewById(R.id.files);
		lvFiles.setCacheColorHint(0);
		tvpath = (TextView) findViewById(R.id.tvpath);
		relative_prev = (RelativeLayout) findViewById(R.id.relative_prev);
		linear_prev = (LinearLayout) findViewById(R.id.linear_prev);
		btnParent = (Button) findViewById(R.id.btnParent);
		tv_quit = (TextView) findViewById(R.id.tv_quit);
		layoutBg = (ImageView) findViewById(R.id.filelist_bg_image_view);

		mainLayout = (RelativeLayout) findViewById(R.id.filelist_bg);
		mainLayout.setOnTouchListener(mOnTouchListener);
		returnBut = (Button) findViewById(R.id.multiple_return);
		closeBut = (Button) findViewById(R.id.multiple_strat_play);
		returnBut.setOnClickListener(this);
		closeBut.setOnClickListener(this);

		headerLayout = (RelativeLayout) findViewById(R.id.scan_header_layout);
		// The header starts hidden; message 1 to mHandler brings it back.
		headerLayout.setVisibility(View.GONE);
		lvFiles.setOnScrollListener(mOnScrollListener);
		// 无操作一段时间后隐藏控制条
		timer = new Timer();
		// This runs on the timer thread every 1000 ms and compares flags before incrementing it:
		// from 0, the seventh tick sees 6, posts message 0 to hide the header, and resets the
		// count, so the header goes after about seven idle seconds.
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				if (flags++ > 5) {
					mHandler.sendEmptyMessage(0);
					flags = 0;
				}

			}
		};
		timer.schedule(task, 0, 1000);
		mMultipleWindowAdapter = new MultipleWindowAdapter(this);
		lvFiles.setAdapter(mMultipleWindowAdapter);
		// 获取存储卡的目录
		File root = new File(MainActivity.Root_Path);
		File[] rootFiles = root.listFiles();
		if (root.exists() && rootFiles != null) {
			currentParent = root;
			currentFiles = findSubtileFiles(rootFiles);

			// 使用当前目录下的全部文件、文件夹来填充ListView
			inflateListView(currentFiles, 0);
		}
		// 为ListView的列表项的单击事件绑定监听器
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// 切换文件的选中状态
				if (currentFiles[position].isFile()) {
					linear_prev.setVisibility(View.VISIBLE);
					tv_quit.setVisibility(View.GONE);
					// The row's tag, when it is a FileData, is flipped in place and the adapter
					// redraws its rows.
					Object obj = view.getTag();
					if (obj != null && obj instanceof FileData) {
						FileData tempData = (FileData) obj;
						tempData.isSelected = !tempData.isSelected;
						mMultipleWindowAdapter.notifyDataSetChanged();
					}
					return;
				}
				// 获取用户点击的文件夹下的文件
				File[] tem = currentFiles[position].listFiles();
				// listFiles gives null for a folder that cannot be read, so the tap is ignored and
				// nothing is pushed onto array_index.
				if (tem == null)
					return;
				else {

					// 保存当前的索引值
					array_index.add(position);
					linear_prev.setVisibility(View.VISIBLE);
					tv_quit.setVisibility(View.GONE);
					// 保存当前的父文件夹
					currentParent = currentFiles[position];
					// 获取用户点击的文件夹下的所有文件
					currentFiles = findSubtileFiles(tem);
					inflateListView(currentFiles, 0);
				}
			}
		});
		btnParent.setVisibility(View.GONE);
		relative_prev.setOnClickListener(this);
		btnParent.setOnClickListener(this);

		// Slides the header from one own-height above its place down into position over 300 ms;
		// the hide animation below moves it one own-height downward and sets it GONE at the end.
		aiBottomToolbarShow = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		aiBottomToolbarShow.setDuration(300);
		aiBottomToolbarShow.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				headerLayout.setVisibility(View.VISIBLE);
			}
		});
		aiBottomToolbarHide = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		aiBottomToolbarHide.setDuration(300);
		aiBottomToolbarHide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				headerLayout.setVisibility(View.GONE);
			}
		});
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// ScrollLayout holds the two screens; PagesView is the page indicator driven by
		// MyOnScreenChangedListener.
		mScrollLayout = (ScrollLayout) findViewById(R.id.multiple_scroll_layout);
		existedList = (ListView) findViewById(R.id.multiple_existed_list);
		noMediaNotiryText = (TextView) findViewById(R.id.multiple_no_media);
		mPagesView = (PagesView) findViewById(R.id.pagging_1);

		mListAdapter = new ListAdapter(this);
		mListAdapter.needSelected(true);
		existedList.setCacheColorHint(0);
		existedList.setAdapter(mListAdapter);
		existedList.setOnScrollListener(mOnScrollListener);
		existedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckBox checkBox = (CheckBox) view
						.findViewById(R.id.check_box_media);
				if (checkBox.isChecked())
					checkBox.setChecked(false);
				else
					checkBox.setChecked(true);
			}
		});
		
		// The listener's constructor reads dm.widthPixels, so it must be built after dm is filled
		// above.
		mScrollLayout
				.setOnScreenChangedListener(new MyOnScreenChangedListener(
						mScrollLayout.getChildCount()));
		mScrollLayout.setToScreen(0);
		ArrayList<ListAdapter.ListItem> dataList = getDataList("");
		Collections.sort(dataList, new MyComparator());
		mListAdapter.setList(dataList);
		// With no library media, the note is shown instead of the list, and tapping it switches to
		// the browser screen.
		if (dataList == null || dataList.size() == 0) {
			existedList.setVisibility(View.GONE);
			noMediaNotiryText.setVisibility(View.VISIBLE);
		} else {
			existedList.setVisibility(View.VISIBLE);
			noMediaNotiryText.setVisibility(View.GONE);
		}

		// 点击媒体库为空的时候的文本
		noMediaNotiryText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 切换到文件浏览界面
				mScrollLayout.setToScreen(1);
			}
		});

	}

	/**
	 * 这个值代表对话框窗口的常量
	 **/
	final int dialog_notify = 1;

	public void showDialogs(int id) {
		switch (id) {
		/**
		 * 对话框类型 对话框1
		 */
		case dialog_notify:
			// 创建一个警报对话框的建造器
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// 设置对话框标题
			builder.setTitle(R.string.app_name);
			// The dialog body is the message plus a checkbox whose every change is saved at once,
			// so the next onCreate reads the latest choice.
			LinearLayout layout = new LinearLayout(this);
			TextView tv = new TextView(this);
			tv.setText(getText(R.string.multiple_prompt_message));
			tv.setTextColor(Color.WHITE);
			tv.setShadowLayer(1, 1, 1, Color.BLACK);
			CheckBox checkBox = new CheckBox(this);
			checkBox.setChecked(false);
			checkBox.setText(getString(R.string.do_not_show_again));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Setting.saveSetting(MultipleWindowListActivity.this,
							"show_multiple_hardware_decoder_notify", isChecked);
				}
			});
			layout.addView(tv);
			layout.addView(checkBox);
			layout.setOrientation(LinearLayout.VERTICAL);
			builder.setView(layout);
			// 添加按钮
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}

					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 取消按钮执行的操作
							finish();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			// 创建并显示对话框
			builder.show();
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops the idle ticks that post to mHandler.
		if (timer != null)
			timer.cancel();
		mHandler = null;
	}

	/**
	 * 根据文件路径来填充ListView
	 * 
	 * @param files
	 *            指定为哪个文件夹下的子文件列表
	 * @param index
	 *            列表初始定位的位置
	 */
	private void inflateListView(File[] files, int index) {
		// Each file becomes a FileData: fileType 0 for a folder, 1 when MediaLibrary.checkIsMedia
		// accepts it, otherwise 2; only files get a size, and %tD formats the modified time in
		// month/day/year short form.
		ArrayList<FileData> currentList = new ArrayList<FileData>();
		for (int i = 0; i < files.length; i++) {
			FileData tempData = new FileData();
			File tempFile = files[i];
			tempData.fileName = tempFile.getName();
			tempData.filePath = tempFile.getAbsolutePath();
			tempData.isSelected = false;
			tempData.lastModify = String.format("%tD", tempFile.lastModified());
			if (tempFile.isDirectory()) {
				tempData.fileType = 0;
			} else {
				tempData.fileSize = formatFileSize(files[i].length());
				boolean isVideo = MediaLibrary.checkIsMedia(files[i]);
				if (isVideo) {
					tempData.fileType = 1;
				} else {
					tempData.fileType = 2;
				}
			}
			currentList.add(tempData);
		}
		String parentPath = null;

		try {

			// If the canonical path throws, the header text is left as it was and the adapter
			// receives a null parent path.
			parentPath = currentParent.getCanonicalPath();
			tvpath.setText(parentPath);

		} catch (Exception e) {
			e.printStackTrace();
		}
		mMultipleWindowAdapter.setData(parentPath, currentList);
		// Setting the adapter again and then setSelection scrolls to the remembered row, which is
		// 0 on descent and the popped index on return.
		lvFiles.setAdapter(mMultipleWindowAdapter);
		lvFiles.setSelection(index);

	}

	/**
	 * 对当前文件夹下的文件排序：目录在前，其次是媒体文件
	 */
	public File[] findSubtileFiles(File[] files) {
		// Sorts a copy, so the caller's array keeps its order and a new array is returned.
		ArrayList<File> temList = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			temList.add(files[i]);
		}
		Collections.sort(temList, new FileComparator());
		File[] resArray = new File[temList.size()];
		for (int i = 0; i < temList.size(); i++) {
			resArray[i] = temList.get(i);
		}
		return resArray;
	}

	/**
	 * 自定义的文件排序类
	 */
	class FileComparator implements Comparator<File> {
		/**
		 * The order is folders first, then among files media before non-media, then names compared
		 * ignoring case; for example "b.mp4", "A.txt" and folder "dir" sort as dir, b.mp4, A.txt.
		 * A null on either side compares as equal.
		 */
		public int compare(File file1, File file2) {
			if (file1 == null || file2 == null)
				return 0;
			if (file1.isDirectory()) {
				// 如果file1是目录、file2是文件，则返回-1
				// 这个规则将导致在排序后的列表中，所有目录位于文件之前。
				if (file2.isFile())
					return -1;
			} else {
				// 如果file1是文件，file2是目录，则返回1
				// 这个规则将导致在排序后的列表中，所有目录位于文件之前。
				if (file2.isDirectory())
					return 1;
				boolean isVideo = MediaLibrary.checkIsMedia(file1);
				if (isVideo != MediaLibrary.checkIsMedia(file2))
					return isVideo ? -1 : 1;
			}
			// 如果file1和file2都是目录，或者都是文件
			// 则直接根据文件名进行比较
			String one = file1.getName();
			String anthoer = file2.getName();
			return one.compareToIgnoreCase(anthoer);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and routed to returnPreviousPath, so the default back handling
		// never runs.
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnPreviousPath();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Like the return button, these step up one folder; at the top they leave the screen.
		case R.id.relative_prev:
		case R.id.btnParent:
			returnPreviousPath();
			break;
		case R.id.multiple_return:
			returnPreviousPath();
			break;
		case R.id.multiple_strat_play:
			// On the browser screen the selected FileData paths are used; on any other screen the
			// checked library items are used. An empty selection shows a toast and starts nothing.
			String[] pathArray = null;
			if (screenIndex == 1) {
				ArrayList<FileData> tempList = mMultipleWindowAdapter.getSelected();
				pathArray = new String[tempList.size()];
				for (int i = 0; i < tempList.size(); i++) {
					pathArray[i] = tempList.get(i).filePath;
				}
			} else {
				ArrayList<String> selectList = mListAdapter.getSelectedItems();
				pathArray = new String[selectList.size()];
				for (int i = 0; i < selectList.size(); i++) {
					pathArray[i] = selectList.get(i);
				}
			}
			if (pathArray.length == 0) {
				Toast.makeText(this, getString(R.string.multiple_nothing_selected), Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(this, MultipleWindowActivity.class);
			// MultipleWindowActivity reads the paths under "multiple_video_paths_key".
			intent.putExtra("multiple_video_paths_key", pathArray);
			startActivity(intent);
			break;
		}
	}

	void returnPreviousPath() {
		try {
			// The activity finishes when on the library screen, or when the browser is in its top
			// state with linear_prev gone and tv_quit shown.
			if (linear_prev.getVisibility() == View.GONE
					&& tv_quit.getVisibility() == View.VISIBLE
					|| screenIndex == 0) {
				finish();
			}
			// 如果当前路径不是根路径
			if (!currentParent.getCanonicalPath().equals(File.separator)) {
				currentParent = currentParent.getParentFile();
				currentFiles = findSubtileFiles(currentParent.listFiles());
				int index = 0;
				// This pops the row saved on entry; above the starting folder the stack is empty
				// and the list opens at row 0.
				if (array_index != null && array_index.size() > 0) {
					index = array_index.get(array_index.size() - 1);
					array_index.remove(array_index.size() - 1);
				}
				// 重新填充ListView
				inflateListView(currentFiles, index);
				// 获取当前路径的规范路径
				String canonicalPath = currentParent.getCanonicalPath();
				// Reaching the root switches to the quit state, so the next back press finishes.
				if (canonicalPath.equals(File.separator)) {
					linear_prev.setVisibility(View.GONE);
					tv_quit.setVisibility(View.VISIBLE);
				}
			} else {
				linear_prev.setVisibility(View.GONE);
				tv_quit.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {

		}
	}

	public String formatFileSize(long fileSize) {
		return MainActivity.formatFileSize(fileSize);
	}

	/**
	 * 获取填充到列表中的数据结构
	 * 
	 * @param content
	 *            文件名需包含的过滤文本
	 */
	private ArrayList<ListAdapter.ListItem> getDataList(String content) {
		ArrayList<ListAdapter.ListItem> mList = new ArrayList<ListAdapter.ListItem>();
		if (MediaLibrary.mediaHashMap != null) {
			if (content == null)
				content = "";
			Set<String> keySet = MediaLibrary.mediaHashMap.keySet();
			Iterator<String> iterator = keySet.iterator();
			if (iterator != null) {
				while (iterator.hasNext()) {
					String tempPath = iterator.next();
					if (tempPath == null || tempPath.equals("")
							|| (!tempPath.contains("/")))
						continue;
					String fileName = tempPath
							.substring(tempPath.lastIndexOf("/"));
					if (fileName.contains(content) || "".equals(fileName)) {
						MediaLibrary.MediaItem temp = MediaLibrary.mediaHashMap
								.get(tempPath);
						ListAdapter.ListItem item = new ListAdapter.ListItem(temp.fileName,
								temp.filefullpath, true, 2);
						mList.add(item);
					}
				}
			}
		}
		return mList;
	}

	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Scrolling either list brings a hidden header back, or restarts the idle count while
			// the header is shown.
			if (headerLayout.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessage(1);
			} else {
				flags = 0;
			}
		}

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

		}
	};

	/**
	 * 滑屏改变事件，更新页码指示并记录当前所在屏
	 */
	public class MyOnScreenChangedListener implements OnScreenChangedListener {
		/**
		 * Moves the page indicator across slots of widthUnit = width / count; for example, 720 px
		 * and 2 screens give 360.
		 */
		boolean firstLoad = true;
		int widthUnit = 0;
		int count = 0;
		int width = 0;
		int viewTop = 0, viewBottom = 0, viewLeft = 0;
		
		public MyOnScreenChangedListener(int count) {
			super();
			this.count = count;
			width = dm.widthPixels;
			if (count != 0) {
				widthUnit = width / count;
			}
			mPagesView.setSize(mPagesView.getHeight(), width);
			mPagesView.setPageCount(count);
		}

		/**
		 * The drag distance is scaled by widthUnit / width, and the float is truncated when added
		 * to the int. With 720 px and 2 screens, x = 100 moves the indicator 50, and viewLeft is
		 * clamped to 170 through 530.
		 */
		public void onMove(int action, float x) {
			if (viewLeft == 0)
				viewLeft = widthUnit / 2;
			if (width != 0)
				x = (widthUnit * x) / width;
			viewLeft += x;
			if (viewLeft < widthUnit / 2 - 10)
				viewLeft = widthUnit / 2 - 10;
			else if (viewLeft > width - widthUnit / 2 - 10)
				viewLeft = width - widthUnit / 2 - 10;
			mPagesView.refrushView(viewLeft, 0);
		}

		public void onDown() {

		}

		public void onUp(int whichScreen) {
			// Snaps to the centre of the slot minus 10, so screen 1 with width 720 and count 2
			// gives 360 + 180 - 10 = 530.
			viewLeft = widthUnit * whichScreen + widthUnit / 2 - 10;
			mPagesView.refrushView(viewLeft, 0);
		}

		public void screenChanged(int whichScreen) {
			// firstLoad makes the first callback record the screen even when it equals the
			// starting 0.
			if (screenIndex != whichScreen || firstLoad) {
				screenIndex = whichScreen;
				if (firstLoad)
					firstLoad = false;
			}

		}
	}

	/**
	 * Built when the activity is created, so the timer thread's messages run on that thread's
	 * looper where views may be changed. Message 0 hides a visible header; any other message shows
	 * a hidden header or restarts the idle count.
	 */
	Handler mHandler = new Handler() {

		@Override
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
	Timer timer = null;
	/**
	 * flags counts idle seconds: the timer thread increments it, and touches, scrolls and the
	 * handler reset it.
	 */
	int flags = 0;
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (headerLayout.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessage(1);
			} else {
				flags = 0;
			}
			// Returning false lets the touch carry on to the layout's children.
			return false;
		}
	};
}
