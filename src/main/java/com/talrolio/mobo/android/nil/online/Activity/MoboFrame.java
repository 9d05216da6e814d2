/*
 * Acts as the app's tabbed main screen: an ActivityGroup that shows one child activity at a time
 * inside a container, switched by a row of bottom tab buttons. Each tab click or inner navigation
 * goes through startInnerActivity, which asks getLocalActivityManager() for the child window and
 * records it in an ActivityStack under the current base tab, so back navigation can return to the
 * previous child. At start it checks the network, then fills the shared public lists either from
 * four serialized local files or from DataSource on a worker thread. Worker threads report back
 * through downloadHandler, which saves the lists to files, drops empty categories and opens the
 * recommend tab.
 */
package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.R;
import com.talrolio.android.recommend.ActivitySkipToMuGua;
import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;
import com.talrolio.mobo.android.nil.online.db.DBHelper;
import com.talrolio.mobo.android.nil.online.utils.ActivityStack;
import com.talrolio.mobo.android.nil.online.utils.DataSource;
import com.talrolio.mobo.android.nil.online.utils.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MoboFrame extends ActivityGroup {
	DBHelper dbHelper = null;
	private ProgressBar progress = null;
	/**
	 * Written only by the background refresh thread; once set true they are never reset, and they
	 * decide whether that thread posts message 1.
	 */
	private boolean ishotKindListChanged = false;
	private boolean isScrollMovieListChanged = false;
	private boolean isSortMediaListTotalChanged = false;
	public int currentSortIndexForSortInfoActivity = -1;

	/**
	 * Public, and their tags are read back as a MovieInfo each time the recommend or sort tab is
	 * clicked.
	 */
	public ImageView recommendImageView;
	public ImageView sortImageView;

	private TextView recommendTextView;
	private TextView sortTextView;
	private TextView accountTextView;
	private TextView historyTextView;
	private TextView downloadTextView;

	public LinearLayout mbo_frame_bottomButtonRecommendLayout;
	public LinearLayout mbo_frame_bottomButtonSortLayout;
	public LinearLayout mbo_frame_bottomButtonAccountLayout;

	private ImageView accountImageView;
	private ImageView downloadImageView;
	private ImageView historyImageView;

	private LinearLayout container;

	public int screenWidth;

	public ActivityStack activityStack;

	private DataSource dataSource;

	// 列表数据

	public ArrayList<MediaKindInfo> hotKindList = null;
	/**
	 * Read from the local file in initData or fetched in downLoadDataThread;
	 * downLoadDataBackThread does not refetch it.
	 */
	public ArrayList<MediaKindInfo> mainKindList = null;

	public ArrayList<MovieInfo> scrollMovieList = null;

	/**
	 * One inner list per category, kept aligned by index with hotKindList; deletEmptyItems relies
	 * on that alignment when the two sizes match.
	 */
	public ArrayList<ArrayList<MovieInfo>> sortMediaListTotal = null;

	/**
	 * Set only by the recommend tab (0) and the sort tab (1); the other tabs leave it unchanged.
	 */
	public int selectedIndex = 0;

	public MovieInfo currentMovieInfoForMovieDetailsActivity;

	/**
	 * Build.VERSION.SDK is a string; if it is not numeric the exception is logged and 0 is
	 * returned.
	 */
	public static int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * initViews must run before initData because initData uses progress and recommendImageView.
	 * Wifi loads data at once, mobile-only asks for confirmation through a dialog, and no network
	 * shows a toast and closes the frame.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mbo_activity_frame);

		// Sets up the root path that checkSerializeFile and the serialized file reads depend on.
		Global.initRootPath();

		initViews();

		if (checkWifi()) {
			initData();
		} else if (checkMobile()) {
			// showDialog hands this id to onCreateDialog, whose OK button calls initData and whose
			// cancel paths finish the frame.
			showDialog(dialog_msg_no_wifi);
		} else {
			showToast(getString(R.string.no_net));

			finish();
		}
	}

	/**
	 * Shared touch listeners built in initViews; they stay null until it runs.
	 */
	public View.OnTouchListener searchButtonListener;
	public View.OnTouchListener backButtonListener;

	public void initViews() {
		searchButtonListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every action consumes the whole gesture, so ACTION_UP reaches
				// this listener and only a completed press opens search; a cancelled press just
				// restores the normal image.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageView) v)
							.setImageResource(R.drawable.search_button_pressed);
					break;
				case MotionEvent.ACTION_CANCEL:
					((ImageView) v)
							.setImageResource(R.drawable.search_button_normal);
					break;
				case MotionEvent.ACTION_UP:
					((ImageView) v)
							.setImageResource(R.drawable.search_button_normal);

					Intent intent = new Intent();
					intent.setClass(MoboFrame.this, SearchActivity.class);
					// Search opens as a child under the current base tab, so back returns to
					// whichever tab it was opened from.
					startInnerActivity(intent, "searchActivity");
					break;
				}
				return true;
			}
		};
		
		backButtonListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageView) v)
							.setImageResource(R.drawable.back_button_pressed);
					break;
				case MotionEvent.ACTION_CANCEL:
					((ImageView) v)
							.setImageResource(R.drawable.back_button_normal);
					break;
				case MotionEvent.ACTION_UP:
					((ImageView) v)
							.setImageResource(R.drawable.back_button_normal);

					// Goes back one entry in the stack, or closes the frame if there is none.
					finishCurrentActivity();
					break;
				}
				return true;
			}
		};

		progress = (ProgressBar) MoboFrame.this
				.findViewById(R.id.dowloadingprogress);
		recommendImageView = (ImageView) findViewById(R.id.mbo_frame_recommendImageView);
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		// Built with capacity 5, and the tab listeners below use the indices 0 to 4.
		activityStack = new ActivityStack(5);
		container = (LinearLayout) findViewById(R.id.mbo_frame_containerBody);
		sortImageView = (ImageView) findViewById(R.id.mbo_frame_sortImageView);
		accountImageView = (ImageView) findViewById(R.id.mbo_frame_accountImageView);
		downloadImageView = (ImageView) findViewById(R.id.mbo_frame_downloadImageView);
		historyImageView = (ImageView) findViewById(R.id.mbo_frame_historyImageView);
		recommendTextView = (TextView) findViewById(R.id.mbo_frame_recommendTextView);
		sortTextView = (TextView) findViewById(R.id.mbo_frame_sortTextView);
		accountTextView = (TextView) findViewById(R.id.mbo_frame_accountTextView);
		downloadTextView = (TextView) findViewById(R.id.mbo_frame_downloadTextView);
		historyTextView = (TextView) findViewById(R.id.mbo_frame_historyTextView);

		mbo_frame_bottomButtonRecommendLayout = (LinearLayout) findViewById(R.id.mbo_frame_bottomButtonRecommendLayout);
		mbo_frame_bottomButtonSortLayout = (LinearLayout) findViewById(R.id.mbo_frame_bottomButtonSortLayout);
		mbo_frame_bottomButtonAccountLayout = (LinearLayout) findViewById(R.id.mbo_frame_bottomButtonAccountLayout);

		// Account and history are hidden. Their listeners are still attached below, and the layout
		// named for account is bound to the download listener.
		accountImageView.setVisibility(View.GONE);
		accountTextView.setVisibility(View.GONE);
		historyImageView.setVisibility(View.GONE);
		historyTextView.setVisibility(View.GONE);

		// Declared final so the anonymous tab listeners below can capture it.
		final int colorPressed = this.getResources().getColor(
				R.color.frame_button_text_pressed);

		// Every tab follows the same pattern: reset all buttons, highlight its own, make itself
		// the base tab, then show either its default child or the child last on top of its stack.
		OnClickListener recommendListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Takes the movie last opened from this tab, which is kept as the icon's tag.
				currentMovieInfoForMovieDetailsActivity = (MovieInfo) recommendImageView
						.getTag();
				
				setAllButtonsNormal();
				recommendTextView.setTextColor(colorPressed);
				recommendImageView.setImageResource(R.drawable.recommend_pressed);

				selectedIndex = 0;

				// Must come before getTopActivityAt and startInnerActivity, because
				// startInnerActivity pushes onto the base tab's stack.
				activityStack.setBaseTab(0);

				// Example: on first use tab 0 has no entry, so RecommendActivity starts under
				// "recommendActivity". After search was opened from tab 0, its top entry is
				// "searchActivity", and that child is shown instead.
				if (activityStack.getTopActivityAt(0) == null) {
					Intent intent = new Intent();
					intent.setClass(MoboFrame.this, RecommendActivity.class);
					startInnerActivity(intent, "recommendActivity");
				} else {
					HashMap<String, Object> map = activityStack
							.getTopActivityAt(0);
					Activity activity = (Activity) map.get("activity");
					Intent intent = new Intent();
					// The intent is rebuilt from the stored instance's class and started under its
					// stored id, so startInnerActivity sees the same id on top and does not push
					// it again.
					intent.setClass(MoboFrame.this, activity.getClass());
					startInnerActivity(intent, (String) map.get("id"));
				}
			}
		};

		recommendImageView.setOnClickListener(recommendListener);
		recommendTextView.setOnClickListener(recommendListener);
		mbo_frame_bottomButtonRecommendLayout.setOnClickListener(recommendListener);

		OnClickListener sortListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before the tag is read, unlike the recommend tab, which sets it afterwards;
				// the order makes no difference here.
				selectedIndex = 1;

				currentMovieInfoForMovieDetailsActivity = (MovieInfo) sortImageView
						.getTag();

				setAllButtonsNormal();
				sortTextView.setTextColor(colorPressed);
				sortImageView.setImageResource(R.drawable.sort_pressed_but);

				activityStack.setBaseTab(1);

				if (activityStack.getTopActivityAt(1) == null) {
					Intent intent = new Intent();
					intent.setClass(MoboFrame.this, SortActivity.class);
					startInnerActivity(intent, "sortActivity");
				} else {
					HashMap<String, Object> map = activityStack
							.getTopActivityAt(1);
					Activity activity = (Activity) map.get("activity");
					Intent intent = new Intent();
					intent.setClass(MoboFrame.this, activity.getClass());
					startInnerActivity(intent, (String) map.get("id"));
				}
			}
		};
		sortImageView.setOnClickListener(sortListener);
		sortTextView.setOnClickListener(sortListener);
		mbo_frame_bottomButtonSortLayout.setOnClickListener(sortListener);

		OnClickListener accountListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				setAllButtonsNormal();
				accountTextView.setTextColor(colorPressed);
				accountImageView.setImageResource(R.drawable.account_pressed);

				// The account tab never changes selectedIndex or
				// currentMovieInfoForMovieDetailsActivity.
				activityStack.setBaseTab(2);

				if (activityStack.getTopActivityAt(2) == null) {
					Intent intent = new Intent();
					intent.setClass(MoboFrame.this, AccountActivity.class);
					startInnerActivity(intent, "accountActivity");
				} else {
					HashMap<String, Object> map = activityStack
							.getTopActivityAt(2);
					Activity activity = (Activity) map.get("activity");
					Intent intent = new Intent();
					intent.setClass(MoboFrame.this, activity.getClass());
					startInnerActivity(intent, (String) map.get("id"));
				}
			}
		};

		accountImageView.setOnClickListener(accountListener);
		accountTextView.setOnClickListener(accountListener);

		OnClickListener downloadListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				setAllButtonsNormal();
				downloadTextView.setTextColor(colorPressed);
				downloadImageView.setImageResource(R.drawable.download_pressed);

				// Tab 3 defaults to ActivitySkipToMuGua, registered under the id
				// "downloadActivity".
				activityStack.setBaseTab(3);

				if (activityStack.getTopActivityAt(3) == null) {
					Intent intent = new Intent();
					intent.setClass(MoboFrame.this,
							ActivitySkipToMuGua.class);
					startInnerActivity(intent, "downloadActivity");
				} else {
					HashMap<String, Object> map = activityStack
							.getTopActivityAt(3);
					Activity activity = (Activity) map.get("activity");
					Intent intent = new Intent();
					intent.setClass(MoboFrame.this, activity.getClass());
					((ActivitySkipToMuGua) activity).init();
					startInnerActivity(intent, (String) map.get("id"));
				}
			}
		};

		downloadImageView.setOnClickListener(downloadListener);
		downloadTextView.setOnClickListener(downloadListener);
		// This layout slot triggers the download tab, not the hidden account tab.
		mbo_frame_bottomButtonAccountLayout.setOnClickListener(downloadListener);

		OnClickListener historyListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				setAllButtonsNormal();
				historyTextView.setTextColor(colorPressed);
				historyImageView.setImageResource(R.drawable.history_pressed);

				// History uses tab index 4, the last of the five stack slots.
				activityStack.setBaseTab(4);
				if (activityStack.getTopActivityAt(4) == null) {
					Intent intent = new Intent();
					intent.setClass(MoboFrame.this, HistoryActivity.class);
					startInnerActivity(intent, "historyActivity");
				} else {
					HashMap<String, Object> map = activityStack
							.getTopActivityAt(4);
					Activity activity = (Activity) map.get("activity");
					Intent intent = new Intent();
					intent.setClass(MoboFrame.this, activity.getClass());
					startInnerActivity(intent, (String) map.get("id"));
				}
			}
		};

		historyImageView.setOnClickListener(historyListener);
		historyTextView.setOnClickListener(historyListener);
	}

	/**
	 * 把所有的底部Button状态改变为非选中状态
	 */
	public void setAllButtonsNormal() {
		// Resets all five buttons, hidden ones included, so after a tab listener runs only that
		// tab is highlighted.
		recommendImageView.setImageResource(R.drawable.recommend_normal);
		sortImageView.setImageResource(R.drawable.sort_normal_but);
		accountImageView.setImageResource(R.drawable.account_normal);
		downloadImageView.setImageResource(R.drawable.download_normal);
		historyImageView.setImageResource(R.drawable.history_normal);

		int colorNormal = this.getResources().getColor(
				R.color.frame_button_text_normal);

		recommendTextView.setTextColor(colorNormal);
		sortTextView.setTextColor(colorNormal);
		accountTextView.setTextColor(colorNormal);
		downloadTextView.setTextColor(colorNormal);
		historyTextView.setTextColor(colorNormal);
	}

	@Override
	public Activity getCurrentActivity() {

		return super.getCurrentActivity();
	}

	/**
	 * First-run path, used when any local file is missing. It assigns the fetched lists directly,
	 * null or empty included, and posts message 0 so the file writes and UI changes run in
	 * handleMessage.
	 */
	Thread downLoadDataThread = new Thread() {
		@Override
		public void run() {
			super.run();

			Log.d("*********", "getSerializeFileFrom internet");

			// These fields are written here on the worker thread and read by handleMessage after
			// the message arrives.
			hotKindList = dataSource.getHotKind();

			mainKindList = dataSource.getMainKind();

			sortMediaListTotal = new ArrayList<ArrayList<MovieInfo>>();
			sortMediaListTotal = dataSource.getSortMediaList();

			scrollMovieList = dataSource.getScrollList();

			Message msg = new Message();
			msg.what = 0;

			downloadHandler.sendMessage(msg);
		}
	};

	/**
	 * Refresh path, started after the local files have been shown. A fresh list replaces the
	 * cached one only if it is non-empty, so a failed or empty fetch keeps the local data on
	 * screen and on disk.
	 */
	Thread downLoadDataBackThread = new Thread() {
		@Override
		public void run() {
			super.run();

			Log.d("*********", "getSerializeFileFrom internet on background");

			// 当从网站取到的数据为空时,只加载本地数据
			ArrayList<MediaKindInfo> hotKindList_next = dataSource.getHotKind();

			if (!((hotKindList_next == null) || (hotKindList_next.size() == 0))) {
				ishotKindListChanged = true;
				hotKindList = hotKindList_next;
			}

			ArrayList<ArrayList<MovieInfo>> sortMediaListTotal_next = dataSource.getSortMediaList();

			// 当从网站取到的数据为空时,只加载本地数据
			if (sortMediaListTotal_next != null
					&& sortMediaListTotal_next.size() != 0
					&& sortMediaListTotal_next.get(0) != null
					&& sortMediaListTotal_next.get(0).size() != 0
					&& sortMediaListTotal_next.get(0).get(0) != null) {
				// Accepted only if the first category exists, is non-empty and starts with a
				// non-null movie. Example: [[]] is rejected, and [[m1], []] is accepted.
				isSortMediaListTotalChanged = true;
				sortMediaListTotal = sortMediaListTotal_next;

			}

			ArrayList<MovieInfo> scrollMovieList_next = dataSource.getScrollList();

			// 当从网站取到的数据为空时,只加载本地数据
			if (!((scrollMovieList_next == null) || (scrollMovieList_next.size() == 0))) {
				isScrollMovieListChanged = true;
				scrollMovieList = scrollMovieList_next;
			}

			// Non-short-circuit | evaluates all three flags; the result is the same as with ||.
			if (isScrollMovieListChanged | isSortMediaListTotalChanged
					| ishotKindListChanged) {
				Message msg = new Message();
				msg.what = 1;

				downloadHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Created while the activity's fields are initialised, so handleMessage runs on the thread
	 * that built the activity, not on the download threads.
	 */
	public Handler downloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			// 下载完，处理数据
			case 0:
				// A null or empty list leaves its file unwritten. checkSerializeFile then fails on
				// the next launch and the foreground download runs again.
				if (hotKindList != null && hotKindList.size() != 0) {
					Global.serializeToTxtFile(Global.MediaKindInfo, hotKindList);
				}

				if (sortMediaListTotal != null && sortMediaListTotal.size() != 0) {
					Global.serializeToTxtFile(Global.MovieInfoList,
							sortMediaListTotal);
				}

				if (scrollMovieList != null && scrollMovieList.size() != 0) {
					Global.serializeToTxtFile(Global.ScrollMediaKindInfo,
							scrollMovieList);
				}

				if (scrollMovieList != null && scrollMovieList.size() != 0) {
					Global.serializeToTxtFile(Global.MainKindInfo,
							mainKindList);
				}

				// Pruning runs after the writes, so the files keep empty categories and only the
				// in-memory lists lose them.
				deletEmptyItems();

				// Opens the recommend tab as the first screen once data is ready, the same step
				// initData takes in the cached path.
				recommendImageView.performClick();

				progress.setVisibility(View.GONE);

				break;

			// 下载完
			case 1:

				// Same writes as case 0, but the current screen is left as it is: no tab is opened
				// and the progress bar is not touched.
				if (hotKindList != null && hotKindList.size() != 0) {
					Global.serializeToTxtFile(Global.MediaKindInfo, hotKindList);
				}

				if (sortMediaListTotal != null && sortMediaListTotal.size() != 0) {
					Global.serializeToTxtFile(Global.MovieInfoList,
							sortMediaListTotal);
				}

				if (scrollMovieList != null && scrollMovieList.size() != 0) {
					Global.serializeToTxtFile(Global.ScrollMediaKindInfo,
							scrollMovieList);
				}

				if (scrollMovieList != null && scrollMovieList.size() != 0) {
					Global.serializeToTxtFile(Global.MainKindInfo,
							mainKindList);
				}

				deletEmptyItems();
				break;

			default:
				break;

			}
		}

	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Back goes to the previous stacked child, or closes the frame. Returning true consumes every
	 * key-up, not only BACK.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			HashMap<String, Object> map = activityStack.getBackActivity();
			if (map != null) {
				Intent intent = new Intent();
				intent.setClass(MoboFrame.this, (map.get("activity"))
						.getClass());
				startInnerActivity(intent, (String) map.get("id"));
			} else {
				finishCurrentActivity();
			}

			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Replaces the container's content with the child window started under activityName, then
	 * records it on the base tab's stack unless that stack's top already has the same id.
	 */
	public void startInnerActivity(Intent intent, String activityName) {

		Log.e("startInnerActivity", activityName);

		// Clears the previous child's window first, so the container only ever holds one.
		container.removeAllViews();

		// reloadData runs on an existing details instance before it is restarted; on the first
		// visit there is no instance yet, so nothing is reloaded.
		if (activityName.equals("movieDetailsActivity")) {

			MovieDetailsActivity movieDetailsActivity = (MovieDetailsActivity) getLocalActivityManager()
					.getActivity(activityName);
			if(movieDetailsActivity!=null){
				movieDetailsActivity.reloadData();
			}

		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// startActivity returns the child's Window, and its decor view is embedded to fill the
		// container.
		container.addView(getLocalActivityManager().startActivity(
				activityName, intent).getDecorView(), layoutParams);

		// Looked up after startActivity so the instance exists; notifyAdp then runs on the child
		// now shown.
		if (activityName.equals("recommendActivity")) {
			RecommendActivity recommendActivity = (RecommendActivity) getLocalActivityManager()
					.getActivity(activityName);
			if(recommendActivity!=null){
				recommendActivity.notifyAdp();
			}
		}

		// Example: base tab 0 with top "recommendActivity", then opening search pushes
		// "searchActivity". Clicking tab 0 again restarts "searchActivity", which matches the top,
		// so nothing is pushed.
		HashMap<String, Object> map = activityStack.getTopActivityAt(activityStack.getBaseTab());
		if (map == null) {			
			map = new HashMap<String, Object>();
			// getCurrentActivity is now the child just started above.
			map.put("activity", getLocalActivityManager().getCurrentActivity());
			map.put("id", activityName);
			activityStack.addActivity(map);
		} else if (!map.get("id").equals(activityName)) {
			map = new HashMap<String, Object>();
			map.put("activity", getLocalActivityManager().getCurrentActivity());
			map.put("id", activityName);
			activityStack.addActivity(map);
		}
	}

	/**
	 * Shared by the back touch listener and the back key. When the stack returns no entry, the
	 * whole frame finishes.
	 */
	public void finishCurrentActivity() {
		HashMap<String, Object> map = activityStack.getBackActivity();
		if (map != null) {
			Intent intent = new Intent();
			intent.setClass(MoboFrame.this, (map.get("activity"))
					.getClass());
			startInnerActivity(intent, (String) map.get("id"));
		} else {
			finish();
		}
	}
	
	
	/**
	 * With all four files present, the lists are loaded synchronously, pruned and shown, and then
	 * refreshed in the background. Otherwise the foreground thread starts and the progress bar
	 * stays visible until message 0 hides it.
	 */
	@SuppressWarnings("unchecked")
	public void initData() {
		dataSource = new DataSource();
		
		if (checkSerializeFile()) {
			progress.setVisibility(View.VISIBLE);
			Log.d("*********", "getSerializeFileFrom Local File");
			// Unchecked casts: each file must hold the type it was written with by
			// serializeToTxtFile in downloadHandler.
			hotKindList = (ArrayList<MediaKindInfo>) Global
					.readSerializeFile(Global.MediaKindInfo);

			sortMediaListTotal = (ArrayList<ArrayList<MovieInfo>>) Global
					.readSerializeFile(Global.MovieInfoList);

			mainKindList = (ArrayList<MediaKindInfo>) Global
					.readSerializeFile(Global.MainKindInfo);

			scrollMovieList = (ArrayList<MovieInfo>) Global
					.readSerializeFile(Global.ScrollMediaKindInfo);
			deletEmptyItems();

			recommendImageView.performClick();
			progress.setVisibility(View.GONE);
			// Started only after the local data is on screen; it may later post message 1.
			downLoadDataBackThread.start();

		} else {
			// A Thread can be started only once, so this branch relies on initData reaching it a
			// single time.
			downLoadDataThread.start();
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 检验首页需要调取的serializefile是否都存在
	 * 
	 * @return true if all files exist
	 */
	public boolean checkSerializeFile() {
		// Needs all four files under Global.hotVideoFilePath. If even one is missing, initData
		// takes the full foreground download path.
		boolean flag = false;
		File txtFile1 = new File(Global.hotVideoFilePath + File.separator
				+ Global.MediaKindInfo);
		File txtFile2 = new File(Global.hotVideoFilePath + File.separator
				+ Global.MovieInfoList);
		File txtFile3 = new File(Global.hotVideoFilePath + File.separator
				+ Global.ScrollMediaKindInfo);
		File txtFile4 = new File(Global.hotVideoFilePath + File.separator
				+ Global.MainKindInfo);
		if (txtFile1.exists() && txtFile2.exists() && txtFile3.exists()
				&& txtFile4.exists()) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 两个列表长度一致时，删除sortMediaListTotal中为空的分类及hotKindList中对应的项
	 */
	private void deletEmptyItems() {
		// Runs only when the two lists align by index. It walks backwards so removals do not shift
		// the indices still to be checked. Example: sizes 3 and 3 with category 1 empty removes
		// index 1 from both, leaving 2 and 2; sizes 3 and 2 remove nothing.
		if (hotKindList != null && sortMediaListTotal != null
				&& hotKindList.size() == sortMediaListTotal.size()) {
			for (int i = hotKindList.size() - 1; i >= 0; i--) {
				if (sortMediaListTotal.get(i).size() == 0) {
					sortMediaListTotal.remove(i);
					hotKindList.remove(i);
				}
			}
		}
	}

	/**
	 * A compile-time constant, which lets it serve as a case label in onCreateDialog.
	 */
	final int dialog_msg_no_wifi = 1;
	/**
	 * Kept across calls so showToast reuses a single Toast.
	 */
	Toast toast = null;

	/**
	 * Returns null for any id other than dialog_msg_no_wifi.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case dialog_msg_no_wifi:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.app_name);

			LinearLayout linearLayout = new LinearLayout(this);
			TextView tView = new TextView(this);
			tView.setText(getResources().getText(R.string.network_changed));

			tView.setTextColor(Color.WHITE);
			tView.setShadowLayer(1, 1, 1, Color.BLACK);
			linearLayout.addView(tView);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			builder.setView(linearLayout);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							// Proceeds with loading over the mobile connection the user has just
							// accepted.
							initData();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							finish();

						}
					});

			builder.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					// Dismissing the dialog with back counts the same as pressing cancel.
					finish();
				}
			});

			dialog = builder.create();

			break;
		}

		return dialog;
	}

	/**
	 * 判断是否有可用的wifi网络
	 * 
	 * @return true if the wifi is connected
	 */
	public boolean checkWifi() {
		// getNetworkInfo returns null when there is no wifi network type, and that case returns
		// false.
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null) {
			State wifiState = networkInfo.getState();
			if (wifiState != null) {
				if (wifiState.equals(State.CONNECTED)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断是否有可用的mobile网络
	 * 
	 * @return true if the mobile is connected
	 */
	public boolean checkMobile() {
		// Same check as checkWifi, for the mobile network type.
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (networkInfo != null) {
			State mobileState = networkInfo.getState();
			if (mobileState != null) {
				if (mobileState.equals(State.CONNECTED)) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * A Toast built with its constructor has no view, so a fresh text view is set on each call
	 * before show.
	 */
	private void showToast(String text) {
		if (toast == null) {
			toast = new Toast(this);
		}
		toast.setDuration(Toast.LENGTH_SHORT);
		LinearLayout linearLayout = new LinearLayout(this);
		TextView tView = new TextView(this);
		tView.setText(text);
		tView.setShadowLayer(1, 1, 1, Color.BLACK);
		linearLayout.addView(tView);
		toast.setView(linearLayout);
		toast.show();
	}

}
