/*
 * Shows the movies of the kind picked in SortActivity, chosen through the frame's
 * currentSortIndexForSortInfoActivity. onResume loads the list on a worker thread, first from a
 * serialized cache file and then page 1 from the network. The worker posts message 0 to the
 * handler, which updates the views on the main thread. The footer's "more" button fetches the next
 * page on another thread, which posts message 1 to append it. Three tabs sort the loaded list in
 * place and highlight the chosen tab, and picking a row stores the movie on the frame before
 * opening MovieDetailsActivity inside it. onCreate must run first, because the footer it builds
 * supplies the progress bar and button that onResume and the handler toggle.
 */
package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;
import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;
import com.talrolio.mobo.android.nil.online.utils.ComparatorLib;
import com.talrolio.mobo.android.nil.online.utils.DataSource;
import com.talrolio.mobo.android.nil.online.utils.Global;
import com.talrolio.mobo.android.nil.online.utils.MovieInfoListAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class SortInfoActivity extends Activity {
	private ListView listView;
	private ImageView backButtonImageView, searchButtonImageView;
	private TextView titleTextView;
	private ArrayList<MovieInfo> movieList;
	private MoboFrame frame;
	private TextView sortByTime, sortByPlayedCount, sortByRatting;
	private MovieInfoListAdapter adapter;
	private int screenWidth;
	/**
	 * Starts at 0. onResume compares it with the frame's current index to decide whether the list
	 * must be reloaded.
	 */
	private int index;// 记录从picture进来的sortInfo每个图片上标记的infoSort的index
	private Button moreButton;
	private ProgressBar progressBar;
	private int currentPage;
	private int totlePage;// 该分类电影总共多少页
	private DataSource dataSource;
	public ArrayList<MediaKindInfo> mainKindList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_activity_sortinfo);
		frame = (MoboFrame) this.getParent();
		dataSource = new DataSource();
		mainKindList = frame.mainKindList;
		titleTextView = (TextView) findViewById(R.id.sortinfo_title);
		backButtonImageView = (ImageView) findViewById(R.id.sortinfo_backButtonImageView);
		searchButtonImageView = (ImageView) findViewById(R.id.sortinfo_searchButtonImageView);
		backButtonImageView.setOnTouchListener(frame.backButtonListener);
		searchButtonImageView.setOnTouchListener(frame.searchButtonListener);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		this.listView = (ListView) findViewById(R.id.sortinfo_listview);
		// 时间检索
		this.sortByTime = (TextView) findViewById(R.id.sortinfo_rank_new_textview);
		// 评价排序
		this.sortByRatting = (TextView) findViewById(R.id.sortinfo_rank_rate_textview);
		// 热门排序
		this.sortByPlayedCount = (TextView) findViewById(R.id.sortinfo_rank_hot_textview);
		this.sortByTime.setOnClickListener(mOnClickListener);
		this.sortByRatting.setOnClickListener(mOnClickListener);
		this.sortByPlayedCount.setOnClickListener(mOnClickListener);
		// 设置列表
		adapter = new MovieInfoListAdapter(this, movieList, screenWidth);
		// On older Android versions a footer must be added before setAdapter; this call also
		// assigns moreButton and progressBar.
		initListViewFooter();
		listView.setAdapter(adapter);
	}

	/**
	 * -1 marks a color not yet read from resources; switchSelectedState loads both lazily on first
	 * use.
	 */
	int unselectedColor = -1;
	int selectedColor = -1;

	/**
	 * Clears all three tabs to transparent, then highlights the passed tab; passing null, as
	 * onResume does for a new kind, leaves none highlighted.
	 */
	void switchSelectedState(View arg0) {
		// 初始化color
		if (unselectedColor == -1) {
			this.unselectedColor = getResources().getColor(R.color.search_item_background_normal);
		}
		if (selectedColor == -1) {
			this.selectedColor = getResources().getColor(R.color.search_item_background_pressed);
		}
		sortByTime.setBackgroundColor(Color.TRANSPARENT);
		sortByRatting.setBackgroundColor(Color.TRANSPARENT);
		sortByPlayedCount.setBackgroundColor(Color.TRANSPARENT);
		if (arg0 != null) {
			((TextView) arg0).setBackgroundColor(selectedColor);
		}
	}

	/**
	 * Filled by the moreList worker thread and read by the handler's case 1.
	 */
	ArrayList<MovieInfo> tempList;
	OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			// 1: 时间, 2: 热门, 3: 评价
			int type = ComparatorLib.compare_by_time;
			if (arg0 == sortByTime) {
				type = ComparatorLib.compare_by_time;
			} else if (arg0 == sortByRatting) {
				type = ComparatorLib.compare_by_rating;
			} else if (sortByPlayedCount == arg0) {
				type = ComparatorLib.compare_by_played_count;
			}
			if (movieList != null) {
				// Sorts the shared list in place; while it is still null, only the tab highlight
				// changes.
				Collections.sort(movieList, new ComparatorLib(type));
				adapter.setData(movieList);
			}
			switchSelectedState(arg0);

		}
	};

	private void moreList() {
		moreButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// Requests page ceil(size/10) + 1, assuming 10 movies a page: 20 loaded movies request
		// page 3, and 25 request page 4.
		Thread moreListThread = new Thread() {
			public void run() {
				super.run();
				int kindId = mainKindList
						.get(frame.currentSortIndexForSortInfoActivity).kind_id;
				tempList = dataSource.getMainKindVideo(kindId,
						(int) (Math.ceil(movieList.size() / 10.0) + 1));
				Message msg = new Message();
				msg.what = 1;
				// The handler was created on the main thread with the activity, so handleMessage
				// runs there and may touch views.
				handler.sendMessage(msg);

			}
		};

		moreListThread.start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// currentPage is worked out from the list size before each update, and again in case 1
			// as tempList is appended, so the check against totalPage counts the merged pages.
			currentPage = (int) Math.ceil(movieList.size() / 10.0);
			// Message 0 shows a freshly loaded list, and message 1 appends a page fetched by
			// moreList.
			switch (msg.what) {
			case 0:
				progressBar.setVisibility(View.GONE);
				adapter.setData(movieList);
				listView.setVisibility(View.VISIBLE);
				moreButton.setVisibility(View.VISIBLE);
				// An empty list or a reached page count hides "more": with totalPage 3 and 30
				// movies, currentPage is 3 and the button stays hidden.
				if (movieList.size() == 0) {
					moreButton.setVisibility(View.GONE);
				}
				if (currentPage >= mainKindList
						.get(frame.currentSortIndexForSortInfoActivity).totalPage) {
					moreButton.setVisibility(View.GONE);
				}
				break;
			case 1:
				if (tempList != null) {
					if (tempList.size() > 0) {
						// Each appended item recomputes the page count and the button state, so
						// after the loop they reflect the merged list. A null or empty page hides
						// the button, which ends paging.
						for (int i = 0; i < tempList.size(); i++) {
							movieList.add(tempList.get(i));							
							currentPage = (int) Math.ceil(movieList.size() / 10.0);
							adapter.setData(movieList);
							progressBar.setVisibility(View.GONE);
							moreButton.setVisibility(View.VISIBLE);
							if (currentPage >= mainKindList
									.get(frame.currentSortIndexForSortInfoActivity).totalPage) {
								moreButton.setVisibility(View.GONE);
							}
						}
					} else {
						progressBar.setVisibility(View.GONE);
						moreButton.setVisibility(View.GONE);
					}
				} else {
					progressBar.setVisibility(View.GONE);
					moreButton.setVisibility(View.GONE);
				}
				break;

			}

		}
	};

	/**
	 * 从本地获取数据
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<MovieInfo> getLocalMovieList() {
		int kindId = mainKindList
				.get(frame.currentSortIndexForSortInfoActivity).kind_id;
		// Reads the cache for this kind, for example SortInfo5.txt for kind_id 5; a missing file
		// becomes an empty list so callers can call isEmpty().
		ArrayList<MovieInfo> result = (ArrayList<MovieInfo>) Global.readSerializeFile("SortInfo"
				+ kindId + ".txt");
		if (result == null) {
			result = new ArrayList<MovieInfo>();
		}
		return result;
	}

	/**
	 * 初始化联网获取数据
	 */
	private ArrayList<MovieInfo> getNetMovieList() {
		int kindId = mainKindList
				.get(frame.currentSortIndexForSortInfoActivity).kind_id;
		ArrayList<MovieInfo> result = new ArrayList<MovieInfo>();
		try {
			// Only a non-empty page 1 is written to the cache, so a failed or empty fetch keeps
			// the older file. If the fetch throws, the empty list created above is returned.
			result = dataSource.getMainKindVideo(kindId, 1);
			if (result != null && !result.isEmpty()) {
				System.out.println("\ufffd\u05be\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");	
				Global.serializeToTxtFile("SortInfo" + kindId + ".txt", result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result == null) {
			result = new ArrayList<MovieInfo>();
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("SortInfoActivity.onResume()");
		// The progress bar is shown, and the list and "more" button hidden, until message 0
		// arrives.
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		moreButton.setVisibility(View.GONE);	
		// Reloads when the chosen kind changed or nothing is loaded; otherwise message 0 simply
		// redisplays the current list.
		if (index != frame.currentSortIndexForSortInfoActivity
				|| movieList == null || movieList.size() == 0) {
			switchSelectedState(null);
			if (adapter != null) {
				adapter.clearAdapter();
				listView.setAdapter(adapter);
			}
			index = frame.currentSortIndexForSortInfoActivity;
			titleTextView.setText(mainKindList.get(index).kind_name);
			// 联网获取信息
			Thread thread = new Thread() {
				public void run() {
					super.run();
					// A non-empty cache is shown at once. A non-empty network result then replaces
					// it and is shown again. When both are empty, one message 0 still goes out so
					// the progress bar is hidden.
					movieList = getLocalMovieList();
					// 第一次加载
					if (!movieList.isEmpty()) {
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
					}
					ArrayList<MovieInfo> tempMovieList = getNetMovieList();
					// 联网成功
					if (!tempMovieList.isEmpty()) {
						movieList = tempMovieList;
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						if (movieList.isEmpty()) {
							Message msg = new Message();
							msg.what = 0;
							handler.sendMessage(msg);
						}
					}
				}
			};
			thread.start();

		} else {
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
		}

		listView.setFocusable(true);
		listView.setVisibility(View.VISIBLE);
		listView.setFocusableInTouchMode(true);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position indexes movieList. The movie is stored on the frame for
				// MovieDetailsActivity and set as the tag of the frame's sortImageView.
				frame.currentMovieInfoForMovieDetailsActivity = movieList
						.get(arg2);
				Intent intent = new Intent();
				intent.setClass(frame, MovieDetailsActivity.class);
				frame.startInnerActivity(intent, "movieDetailsActivity");
				frame.sortImageView.setTag(movieList.get(arg2));
			}
		});
	}

	/**
	 * The footer is inflated with no parent and appended to the list, and it holds both the "more"
	 * button and the progress bar.
	 */
	private void initListViewFooter() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.mbo_activity_sortinfo_foot, null);
		listView.addFooterView(view);
		// The footer's button and progress bar are looked up through the inflated footer view.
		this.moreButton = (Button) view.findViewById(R.id.sortinfo_morebutton);
		this.progressBar = (ProgressBar) view.findViewById(R.id.sortinfo_progressbar);
		moreButton.setVisibility(View.VISIBLE);
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moreList();
			}
		});
	}

	/**
	 * Returning false leaves key-up events unconsumed by this activity.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
}
