/*
 * Runs a movie search screen with two panels: a before-search panel listing hot searches and past
 * queries, and an after-search panel listing results. Building the autocomplete index, fetching
 * hot searches and running a query happen on worker threads, and each posts a numbered message to
 * handler, which updates views on the UI thread. Past queries are kept in a list that is read from
 * a file at start, rewritten after each search or clear, and shown newest first. Results are also
 * grouped by video_type. Back first returns from results to the before-search panel, then asks the
 * parent frame to finish this activity.
 */
package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.R;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;
import com.talrolio.mobo.android.nil.online.utils.DataSource;
import com.talrolio.mobo.android.nil.online.utils.Global;
import com.talrolio.mobo.android.nil.online.utils.MovieInfoListAdapter;
import com.talrolio.mobo.android.nil.online.utils.PinyinUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends Activity
{
	/**
	 * Shared by every hot-search and history text view; on release it copies the view's text into
	 * the search box and runs search.
	 */
	private View.OnTouchListener itemOnTouchListener;
	private String searchText;
	private DataSource dataSource;
	private MovieInfoListAdapter adapter;
	private SimpleAdapter simpleAdapter;
	private TextView noSearchResultTextView, clearHistoryButtonTextView,
			searchSortTotalTextView;
	private ImageView searchButtonImageView, backButtonImageView;
	private LinearLayout afterSearchLayout, sortChooseLinearLayout,
			hotSearchViewsLayout, searchHistoryViewsLayout;

	private ScrollView beforeSearchLayout;
	private AutoCompleteTextView searchTextView;
	/**
	 * Autocomplete rows, each a map with keys "name" (shown name) and "searchText" (match key);
	 * replaced on a worker thread and bound to an adapter when message 1 arrives.
	 */
	private ArrayList<HashMap<String, String>> totalListForSearch = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> hotSearchList, searchHistoryList;
	private ArrayList<MovieInfo> searchResultList = new ArrayList<MovieInfo>();
	/**
	 * Parallel to searchResultSortNameList: group i holds the results whose video_type is name i.
	 */
	private ArrayList<ArrayList<MovieInfo>> searchResultBySort = new ArrayList<ArrayList<MovieInfo>>();

	private ArrayList<String> searchResultSortNameList = new ArrayList<String>();
	private ListView listView;
	private ProgressDialog progressDialog;
	private MoboFrame frame;
	/**
	 * Used both to read the history in initSearchHistoryList and to write it back after each
	 * search or clear.
	 */
	static String searchHistoryFileName = "SearchHistory.txt";
	private static SQLiteDatabase db;

	/**
	 * Screen width in pixels; text sizes and the cell sizes of both generated grids are fractions
	 * of it.
	 */
	private int screenWidth;

	public void hideIMEWindow()
	{
		try
		{
			// getCurrentFocus can return null when nothing has focus; the resulting exception is
			// caught below, so the call then does nothing.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mbo_activity_search);
		// The activity expects to run as a child of a MoboFrame; frame is used to finish the
		// screen and to open the details screen.
		frame = (MoboFrame) getParent();
		dataSource = new DataSource();
		searchResultList = new ArrayList<MovieInfo>();
		noSearchResultTextView = (TextView) this
				.findViewById(R.id.search_noresult_textview);
		noSearchResultTextView.setVisibility(View.GONE);
		sortChooseLinearLayout = (LinearLayout) this
				.findViewById(R.id.search_sort_choose_linearlayout);
		hotSearchViewsLayout = (LinearLayout) this
				.findViewById(R.id.search_hotSearchViewsLayout);
		searchHistoryViewsLayout = (LinearLayout) this
				.findViewById(R.id.search_searchHistoryViewsLayout);
		searchSortTotalTextView = (TextView) this
				.findViewById(R.id.search_sort_total);
		searchSortTotalTextView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Tapping the total tab restores the full result adapter and greys every child of
				// sortChooseLinearLayout before whitening itself; with no results the tap does
				// nothing.
				if (searchResultList != null && searchResultList.size() > 0)
				{
					if (adapter != null && listView != null)
					{
						listView.setAdapter(adapter);
					}
					int amount = sortChooseLinearLayout.getChildCount();
					for (int j = 0; j < amount; j++)
					{
						((TextView) sortChooseLinearLayout.getChildAt(j))
								.setTextColor(Color.GRAY);
					}
					((TextView) v).setTextColor(Color.WHITE);
				}
			}
		});

		// The autocomplete index is built off the UI thread; message 1 then makes handler attach
		// it to searchTextView.
		Thread initTotalListForSearchThread = new Thread()
		{
			public void run()
			{
				initTotalListForSearch();
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);

			}
		};
		initTotalListForSearchThread.start();

		// Must be created before the history views (built in this method) and the hot views (built
		// on message 2), since both receive this listener.
		itemOnTouchListener = new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(getResources().getColor(
							R.color.search_item_background_pressed));
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(getResources().getColor(
							R.color.search_item_background_normal));
					searchTextView.setText(((TextView) v).getText());
					search();
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(getResources().getColor(
							R.color.search_item_background_normal));
					break;
				}
				// Returning true consumes the gesture, so this view keeps receiving the UP or
				// CANCEL event that restores its colour.
				return true;
			}

		};

		// Read before any grid is built, because every cell and text size below is derived from
		// it.
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();

		searchTextView = (AutoCompleteTextView) findViewById(R.id.search_searchTextView);

		initSearchEditView();
		searchTextView
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						TextView tv = (TextView) view
								.findViewById(R.id.search_autocomplete_list_name);
						// The picked name gets a trailing space and the cursor moves to the end;
						// search then runs on that text, space included.
						searchTextView.setText(tv.getText().toString() + " ");
						searchTextView.setSelection(searchTextView.getText()
								.toString().length());
						search();
					}
				});

		searchButtonImageView = (ImageView) findViewById(R.id.search_searchButtonImageView);
		View.OnTouchListener searchButtonListener = new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					((ImageView) v).setImageResource(R.drawable.search_button_pressed);
					break;
				case MotionEvent.ACTION_UP:
					((ImageView) v).setImageResource(R.drawable.search_button_normal);
					search();
					break;
				case MotionEvent.ACTION_CANCEL:
					((ImageView) v).setImageResource(R.drawable.search_button_normal);
					break;
				}
				return true;
			}
		};
		searchButtonImageView.setOnTouchListener(searchButtonListener);
		backButtonImageView = (ImageView) findViewById(R.id.search_backButtonImageView);

		backButtonImageView.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					backButtonImageView.setImageResource(R.drawable.back_button_pressed);
					break;
				case MotionEvent.ACTION_UP:
					backButtonImageView.setImageResource(R.drawable.back_button_normal);
					// Same rule as the hardware back key in onKeyUp.
					if (beforeSearchLayout.getVisibility() == View.GONE)
					{
						beforeSearchLayout.setVisibility(View.VISIBLE);
						afterSearchLayout.setVisibility(View.GONE);
					}
					else
					{
						frame.finishCurrentActivity();
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					backButtonImageView.setImageResource(R.drawable.back_button_normal);
					break;
				}
				return true;
			}
		});

		clearHistoryButtonTextView = (TextView) findViewById(R.id.search_clear_history);
		clearHistoryButtonTextView
				.setOnTouchListener(new View.OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						switch (event.getAction())
						{
						case MotionEvent.ACTION_DOWN:
							clearHistoryButtonTextView
									.setBackgroundResource(R.drawable.search_clearbutton_pressed);
							break;
						case MotionEvent.ACTION_UP:
							clearHistoryButtonTextView
									.setBackgroundResource(R.drawable.search_clearbutton_normal);
							clearHistory();
							break;
						case MotionEvent.ACTION_CANCEL:
							clearHistoryButtonTextView
									.setBackgroundResource(R.drawable.search_clearbutton_normal);
							break;
						}

						return true;
					}
				});

		// These are assigned after the back listener was registered, which is fine because the
		// listener reads them only when touched.
		beforeSearchLayout = (ScrollView) findViewById(R.id.search_beforeSearchLayout);
		afterSearchLayout = (LinearLayout) findViewById(R.id.search_afterSearchLayout);
		afterSearchLayout.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.search_result_listview);
		// The history must be loaded before its views are built; search also depends on
		// searchHistoryList being non-null.
		initSearchHistoryList();
		initSearchHistoryViews();
		// The hot-search list is fetched on a worker; message 2 makes handler build its grid on
		// the UI thread.
		Thread thread = new Thread()
		{

			public void run()
			{
				super.run();
				initHotSearchList();
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// The soft keyboard is hidden each time the activity pauses.
		try
		{
			hideIMEWindow();
		}
		catch (Exception e)
		{
		}
		super.onPause();
	}

	@Override
	protected void onRestart()
	{

		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		try
		{
			// Re-binds the current result adapter; when the last search found nothing the adapter
			// is null and the list is emptied.
			listView.setAdapter(adapter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		fakeSearch();
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	public void initSearchEditView()
	{
	}

	/**
	 * Each row pairs a name with a match key: its full pinyin, a space, then the result of
	 * getSpells, computed after '/' is turned into a space, so "A/B" is keyed from "A B".
	 * SimpleAdapter's filter tests the start of each space-separated word, which lets either part
	 * of the key match.
	 */
	private void initTotalListForSearch()
	{
		totalListForSearch = new ArrayList<HashMap<String, String>>();
		ArrayList<String> nameList = dataSource.getAllMovieNames();
		if (nameList != null && nameList.size() > 0)
		{
			for (int i = 0; i < nameList.size(); i++)
			{
				// Names that contain the substring "null" anywhere are left out of the index.
				if (!nameList.get(i).contains("null"))
				{
					HashMap<String, String> map = new HashMap<String, String>();
					String nameForSearch = nameList.get(i).replaceAll("/", " ");
					map.put("name", nameList.get(i));
					map.put("searchText",
							PinyinUtils.getFullPinYin(nameForSearch) + " "
									+ PinyinUtils.getSpells(nameForSearch));
					totalListForSearch.add(map);
				}
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Returns true for every key, so no key-up reaches the default handling.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:

			if (beforeSearchLayout.getVisibility() == View.GONE)
			{
				beforeSearchLayout.setVisibility(View.VISIBLE);
				afterSearchLayout.setVisibility(View.GONE);
			}
			else
			{
				frame.finishCurrentActivity();
			}
			break;
		}
		return true;
	}

	private void fakeSearch()
	{
		// Shows a progress dialog and dismisses it at once, replacing whatever dialog
		// progressDialog held.
		progressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.loading), getResources()
						.getString(R.string.pleaseWait));
		progressDialog.dismiss();
	}

	private void search()
	{
		hideIMEWindow();
		if (searchTextView.getText() == null)
		{
			alertEmptyInput();
		}
		else
		{
			// Input counts as empty when null, zero length, or made only of spaces; "  " becomes
			// "" after stripping and shows the toast, while tabs are not stripped.
			boolean isEmpty = false;
			searchText = searchTextView.getText().toString();
			isEmpty = isEmpty | searchText == null;
			isEmpty = isEmpty | (searchText.length() == 0);
			isEmpty = isEmpty
					| (searchText.replaceAll(" ", "").length() == 0);
			if (!isEmpty)
			{
				// The before-search panel is hidden now; the result panel is shown only when
				// handler gets message 0.
				beforeSearchLayout.setVisibility(View.GONE);
				// Entries equal to the query are dropped so it can be re-added at the end in
				// initResultViews.
				if (searchHistoryList.size() > 0)
				{
					for (int k = 0; k < searchHistoryList.size(); k++)
					{
						if (searchHistoryList.get(k).equals(searchText))
						{
							searchHistoryList.remove(k);
						}
					}
				}
				// Stays up until handler case 0 dismisses it once the worker has finished.
				progressDialog = ProgressDialog.show(this,
						getResources().getString(R.string.loading),
						getResources().getString(R.string.pleaseWait));
				// The worker reads the searchText field set just above.
				Thread thread = new Thread()
				{

					public void run()
					{
						super.run();
						getSearchResult();
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
					}

				};
				thread.start();
			}
			else
			{
				alertEmptyInput();
			}
		}

	}

	/**
	 * 在搜索得到结果后（即handler处理过程中），初始化搜索后控件
	 */
	private void initResultViews()
	{

		// With no results the adapter is set to null, so onResume and the total tab also see
		// nothing to show.
		if (searchResultList == null | searchResultList.size() == 0)
		{
			noSearchResultTextView.setVisibility(View.VISIBLE);
			adapter = null;
			listView.setAdapter(null);
		}
		else
		{
			noSearchResultTextView.setVisibility(View.GONE);
			// With 12 results the label reads the search_total string followed by "(12)".
			searchSortTotalTextView.setText(getResources().getString(
					R.string.search_total)
					+ "(" + searchResultList.size() + ")");

			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 8, 10, 8);
			searchSortTotalTextView
					.setLayoutParams(new LinearLayout.LayoutParams(params));

			adapter = new MovieInfoListAdapter(SearchActivity.this,
					searchResultList, screenWidth);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					// The tapped row's position indexes searchResultList, the list this adapter
					// was built from; the movie is handed to the frame before the details screen
					// starts.
					frame.currentMovieInfoForMovieDetailsActivity = searchResultList
							.get(position);
					Intent intent = new Intent();
					intent.setClass(frame, MovieDetailsActivity.class);
					frame.startInnerActivity(intent, "movieDetailsActivity");

					// Only tab indexes 0 and 1 tag the matching frame image view with the movie;
					// other indexes tag nothing.
					if (frame.selectedIndex == 0)
					{
						frame.recommendImageView
								.setTag(searchResultList.get(position));
					}
					else if (frame.selectedIndex == 1)
					{
						frame.sortImageView.setTag(searchResultList
								.get(position));
					}
				}
			});

			// 分类
			splitSearchResultList();
			// Removes every child except index 0, the total tab, walking from the end so the
			// indexes still to be removed do not shift.
			if (sortChooseLinearLayout.getChildCount() > 1)
			{
				for (int i = sortChooseLinearLayout.getChildCount() - 1; i > 0; i--)
				{
					sortChooseLinearLayout.removeViewAt(i);
				}
			}
		}

		// Reads the box again into a local that shadows the field; the query is recorded whether
		// or not anything was found, then the whole list is written to file and the grid rebuilt.
		String searchText = searchTextView.getText().toString();
		searchHistoryList.add(searchText);
		Global.serializeToTxtFile(searchHistoryFileName, searchHistoryList);
		initSearchHistoryViews();
	}

	/**
	 * 根据sort对搜索结果进行分组
	 */
	private void splitSearchResultList()
	{
		// Requires a non-empty searchResultList because of get(0); it is called only from the
		// branch where results exist. Types [Movie, TV, Movie, null] give names [Movie, TV] and
		// groups [[item 0, item 2], [item 1]]; items with a null type go into no group.
		searchResultBySort.clear();
		searchResultSortNameList.clear();

		// add first data
		if (searchResultList.get(0).video_type != null)
		{
			searchResultSortNameList
					.add(searchResultList.get(0).video_type);
			searchResultBySort.add(new ArrayList<MovieInfo>());
			searchResultBySort.get(0).add(searchResultList.get(0));
		}
		// traverse rest of data.
		if (searchResultList.size() > 1)
		{
			for (int i = 1; i < searchResultList.size(); i++)
			{
				if (searchResultList.get(i).video_type != null)
				{
					boolean foundTypeInResultSortNameList = false;
					// Index of the matching group, found by a linear scan over the names seen so
					// far.
					int typeOrder = -1;

					String type = searchResultList.get(i).video_type;
					for (int j = 0; j < searchResultSortNameList.size(); j++)
					{
						if (type.equals(searchResultSortNameList.get(j)))
						{
							foundTypeInResultSortNameList = true;
							typeOrder = j;
							break;
						}
					}
					if (!foundTypeInResultSortNameList)
					{
						// 在已有数据中没有此种类型，新建一组分类
						searchResultSortNameList
								.add(type);
						searchResultBySort.add(new ArrayList<MovieInfo>());

						// 将当前元素添加到新建的分类中
						searchResultBySort.get(
								searchResultSortNameList.size() - 1).add(
								searchResultList.get(i));
					}
					else
					{
						// 在已有对象中找到了该种类型
						searchResultBySort.get(typeOrder).add(
								searchResultList.get(i));
					}
				}
			}
		}
	}

	private void alertEmptyInput()
	{
		Toast t = Toast.makeText(this,
				getResources().getString(R.string.search_alert_empty_input),
				Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * 得到热门列表
	 */
	private void initHotSearchList()
	{
		// This empty list is replaced at once by the data source's list.
		hotSearchList = new ArrayList<String>();

		hotSearchList = dataSource.getHotSearch();
	}

	private void initHotSearchViews()
	{

		// 初始化布局
		// 计算需要的行数
		if (hotSearchList.size() > 0)
		{
			// Rows are the size halved and rounded up: 5 entries give 2 + 1 = 3 rows, the last
			// holding one view.
			int lines = hotSearchList.size() / 2;
			int viewCounts = 0;
			if (hotSearchList.size() % 2 > 0)
				lines++;
			for (int j = 0; j < lines; j++)
			{
				LinearLayout layout = new LinearLayout(SearchActivity.this);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				// Each cell is 5/12 of the screen wide and 1/10 high with a 1/12 left margin, so
				// two cells and margins fill the width; at 720 px that is 300 x 72 with a 60 px
				// margin.
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
						screenWidth * 5 / 12, screenWidth / 10);
				marginParams.setMargins(screenWidth / 12, 3, 0, 0);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						marginParams);

				TextView tv1 = new TextView(SearchActivity.this);
				TextView tv2 = new TextView(SearchActivity.this);

				tv1.setTextColor(Color.WHITE);
				tv2.setTextColor(Color.WHITE);

				tv1.setLayoutParams(params);
				tv2.setLayoutParams(params);

				// setTextSize takes scaled pixels; integer division gives 26 at 720 px.
				tv1.setTextSize(screenWidth / 27);
				tv2.setTextSize(screenWidth / 27);

				if (viewCounts < hotSearchList.size())
				{
					tv1.setText(hotSearchList.get(viewCounts));
					tv1.setOnTouchListener(itemOnTouchListener);
					layout.addView(tv1);
					viewCounts++;
				}

				if (viewCounts < hotSearchList.size())
				{
					tv2.setText(hotSearchList.get(viewCounts));
					tv2.setOnTouchListener(itemOnTouchListener);
					layout.addView(tv2);
					viewCounts++;
				}
				hotSearchViewsLayout.addView(layout);
			}
		}

	}

	/**
	 * 读取历史搜索记录
	 */
	private void initSearchHistoryList()
	{

		// The file's presence is checked under Global.hotVideoFilePath; when it is missing or the
		// read yields null the history starts empty.
		File txtFile = new File(Global.hotVideoFilePath + File.separator
				+ searchHistoryFileName);
		if (txtFile.exists())
		{
			searchHistoryList = (ArrayList<String>) Global
					.readSerializeFile(searchHistoryFileName);
		}
		else
		{
			searchHistoryList = new ArrayList<String>();
		}
		if (searchHistoryList == null)
		{
			searchHistoryList = new ArrayList<String>();
		}
		if (searchHistoryList.size() == 0)
		{

		}
		else
		{
			// Walks backward so remove(i) never shifts an entry not yet checked; entries made only
			// of spaces are dropped.
			for (int i = searchHistoryList.size() - 1; i >= 0; i--)
			{
				boolean isEmpty = false;
				isEmpty = isEmpty | (searchHistoryList.get(i) == null);
				isEmpty = isEmpty
						| (searchHistoryList.get(i).replaceAll(" ", "")
								.length() == 0);
				if (isEmpty)
				{
					searchHistoryList.remove(i);
				}
			}
		}
	}

	private void initSearchHistoryViews()
	{
		// 初始化布局
		searchHistoryViewsLayout.removeAllViews();
		// Views are cleared first, so each call after a search or a clear replaces the grid rather
		// than appending to it.
		if (searchHistoryList == null)
		{
			searchHistoryList = new ArrayList<String>();
		}
		// With no history a single centred label, 1/8 of the screen width high, is shown instead
		// of the grid.
		if (searchHistoryList.size() == 0)
		{
			TextView noHistoryTextView = new TextView(SearchActivity.this);
			noHistoryTextView.setText(getResources().getString(
					R.string.search_no_search_history));
			noHistoryTextView.setTextSize(screenWidth / 27);
			noHistoryTextView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, screenWidth / 8));
			noHistoryTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			searchHistoryViewsLayout.addView(noHistoryTextView);
		}
		else
		{
			// 计算需要的行数
			int lines = searchHistoryList.size() / 2;
			// Rows are the size halved and rounded up, as in the hot-search grid.
			int viewCounts = 0;
			if (searchHistoryList.size() % 2 > 0)
				lines++;
			for (int j = 0; j < lines; j++)
			{
				LinearLayout layout = new LinearLayout(SearchActivity.this);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
						screenWidth * 1 / 2, screenWidth / 10);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						marginParams);

				TextView tv1 = new TextView(SearchActivity.this);
				TextView tv2 = new TextView(SearchActivity.this);

				tv1.setGravity(Gravity.CENTER_HORIZONTAL);
				tv2.setGravity(Gravity.CENTER_HORIZONTAL);

				tv1.setTextColor(Color.WHITE);
				tv2.setTextColor(Color.WHITE);

				tv1.setLayoutParams(params);
				tv2.setLayoutParams(params);

				tv1.setTextSize(screenWidth / 27);
				tv2.setTextSize(screenWidth / 27);

				if (viewCounts < searchHistoryList.size())
				{
					// Index size - 1 - viewCounts reads newest first: history [a, b, c] gives rows
					// [c, b] and [a].
					tv1.setText(searchHistoryList.get(searchHistoryList.size()
							- 1 - viewCounts));
					tv1.setOnTouchListener(itemOnTouchListener);
					layout.addView(tv1);
					viewCounts++;
				}

				if (viewCounts < searchHistoryList.size())
				{
					tv2.setText(searchHistoryList.get(searchHistoryList.size()
							- 1 - viewCounts));
					tv2.setOnTouchListener(itemOnTouchListener);
					layout.addView(tv2);
					viewCounts++;
				}
				searchHistoryViewsLayout.addView(layout);
			}
		}
	}

	/**
	 * 清空历史记录
	 */
	private void clearHistory()
	{
		// Clearing happens only after the user confirms; cancel leaves the history and file
		// unchanged.
		Dialog dialog = new AlertDialog.Builder(SearchActivity.this)
				.setTitle(
						getResources().getString(
								R.string.search_confirm_clear_history_title))
				.setMessage(
						getResources().getString(
								R.string.search_confirm_clear_history_text))
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								// When the list is null it is only created; otherwise it is
								// emptied, the empty list written to file, and the grid rebuilt to
								// show the no-history label.
								if (searchHistoryList == null)
								{
									searchHistoryList = new ArrayList<String>();
								}
								else
								{
									searchHistoryList.clear();
									Global.serializeToTxtFile(
											searchHistoryFileName,
											searchHistoryList);
									initSearchHistoryViews();
								}
							}
						}).setNegativeButton(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{

							public void onClick(DialogInterface dialog,
									int which)
							{

							}
						}).create();
		dialog.show();
	}

	private void getSearchResult()
	{
		// The result is built on a worker thread as a new list; the old one, which the adapter
		// still shows, is left untouched until initResultViews swaps in the new one or, when
		// nothing is found, takes the adapter away, as the item click listener reads
		// searchResultList by position.
		searchResultList = dataSource.search(searchText);
	}

	/**
	 * Created with the activity on the main thread, so it is bound to that looper and every
	 * message below is handled on the UI thread. Codes: 0 search finished, 1 autocomplete index
	 * ready, 2 hot searches ready.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Views are built before the dialog is dismissed and the result panel shown.
			case 0:
				initResultViews();
				progressDialog.dismiss();
				afterSearchLayout.setVisibility(View.VISIBLE);
				break;
			case 1:
				// Maps "searchText" and "name" into the two text views of each row; the item click
				// in onCreate reads the name view to fill the box.
				simpleAdapter = new SimpleAdapter(SearchActivity.this,
						totalListForSearch, R.layout.search_autocomplete_list,
						new String[] { "searchText", "name" }, new int[] {
								R.id.search_autocomplete_list_searchtext,
								R.id.search_autocomplete_list_name });
				searchTextView.setAdapter(simpleAdapter);
				break;
			case 2:
				initHotSearchViews();
				break;
			}
		}
	};
}
