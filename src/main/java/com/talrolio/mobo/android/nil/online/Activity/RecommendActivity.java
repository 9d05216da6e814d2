/*
 * Shows a recommendation screen hosted inside a parent MoboFrame. It is a list whose header holds
 * a poster carousel and a caption bar, fed from lists the parent already holds. onCreate reads the
 * parent's data, starts a four-second timer, builds the list and header, fills the captions and
 * then lays out the carousel slots. Timer ticks run off the main thread, so they post a message to
 * a handler, which advances the carousel on the main thread. postIndexChanged moves the caption
 * bar, and resolvedClickOfPosterViewGroup opens the details screen for the caption's current
 * index.
 */
package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrolio.android.nil.x86.R;
import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;
import com.talrolio.mobo.android.nil.online.utils.DataSource;
import com.talrolio.mobo.android.nil.online.utils.ImageSource;
import com.talrolio.mobo.android.nil.online.utils.LineListAdapter;
import com.talrolio.mobo.android.nil.online.view.PostTextBar;
import com.talrolio.mobo.android.nil.online.view.PostViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecommendActivity extends Activity {
	
	private PostViewGroup postViewGroup;
	private ListView list;
	public LineListAdapter adapter;
	ImageSource imageSource;
	DataSource dataSource;
	/**
	 * Parent activity that supplies this screen's data lists and button listeners, and starts the
	 * details screen on its behalf.
	 */
	private MoboFrame frame;
	// ! postviewgroup动画效果
	private Handler handler;
	Timer postTimer;
	TimerTask postTimerTask;
	private ImageView backButtonImageView;
	private ImageView searchButtonImageView;
	private FrameLayout postFrameLayout;
	
	private PostTextBar postTextBar;
	
	// ! listview的header
	private View posterView;
	
	private ArrayList<MediaKindInfo> hotKindList;
	private ArrayList<ArrayList<MovieInfo>> sortMediaListTotal;
	
	/**
	 * Movies shown in the carousel, in slot order; also the source of the captions.
	 */
	private ArrayList<MovieInfo> scrollMovieList = null;
	
	/**
	 * One caption per carousel movie at the same index, so caption index and movie index stay
	 * interchangeable.
	 */
	List<String> textList=new ArrayList<String>();

	int screenWidth;

	float startx = 0;
	float starty = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("onCreate!");
		setContentView(R.layout.mbo_activity_recommend);
		
		// Assumes the activity is always hosted by a MoboFrame; any other parent fails this cast.
		frame = (MoboFrame) this.getParent();

		backButtonImageView = (ImageView) this.findViewById(R.id.recommend_backButtonImageView);
		searchButtonImageView = (ImageView) this.findViewById(R.id.recommend_searchButtonImageView);
		posterView=LayoutInflater.from(this).inflate(R.layout.mbo_activity_recommend_header, null);
		
		imageSource=new ImageSource(this);
		dataSource=new DataSource();
		

		// Every poster size is derived from this width: height is width*9/16, e.g. 1080 gives 607
		// (9720/16 = 607.5, truncated).
		screenWidth= this.getWindowManager().getDefaultDisplay().getWidth();
				
		backButtonImageView.setOnTouchListener(frame.backButtonListener);
		searchButtonImageView.setOnTouchListener(frame.searchButtonListener);

		// These fields share references with the frame rather than copying; notifyAdp re-reads
		// them if the frame replaces the lists.
		this.hotKindList = frame.hotKindList;
		this.sortMediaListTotal = frame.sortMediaListTotal;
		this.scrollMovieList=frame.scrollMovieList;
		// An empty list lets the size checks below run without null tests.
		if(scrollMovieList==null) {
			scrollMovieList=new ArrayList<MovieInfo>();
		}
		// The timer's first tick comes 4000 ms later, after initPostViewGroup has assigned the
		// carousel the handler uses.
		initPostTimer();
		initListView();
		// The captions must be built before postTextBar.setList reads them below.
		initTextList();
		
		// ! 添加textbar
		postTextBar=(PostTextBar) findViewById(R.id.recommend_postTextBar);
		// The bar is a quarter of the poster height and sits at the bottom, e.g. 1080 wide gives
		// 607/4 = 151 px.
		postTextBar.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenWidth*9/16/4,Gravity.BOTTOM));
		postTextBar.setBackgroundColor(getResources().getColor(R.color.recommend_posttextbar_background_grey));
		postTextBar.setList(textList);
		// Caption 0 matches the carousel's start on screen 1, the first real poster.
		postTextBar.changeIndex(0);
		// ! 给…ViewGroup添加子View
		initPostViewGroup();
	}

	public void initListHeader() {
		// The header is attached before setAdapter is called in initListView.
		list.addHeaderView(posterView);
		postFrameLayout = (FrameLayout) this.findViewById(R.id.recommend_postFrameLayout);
		postFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth * 9 / 16));
	}

	public void initListView() {
		Log.e("RecommendActivity", "initListView");
		list = (ListView) this.findViewById(R.id.linelist);
		list.setDividerHeight(0);
		initListHeader();
		adapter = new LineListAdapter(RecommendActivity.this, screenWidth, hotKindList, sortMediaListTotal);
		list.setAdapter(adapter);
		list.setSaveEnabled(true);
		list.setScrollingCacheEnabled(true);
	}
	
	/**
	 * Needed after the frame swaps in new lists, since the adapter still holds the old references.
	 */
	public void notifyAdp() {
		adapter.hotKindList = frame.hotKindList;
		adapter.sortMediaListTotal = frame.sortMediaListTotal;
		adapter.notifyDataSetChanged();
	}
	
	private void initPostTimer() {
		handler=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Message code 1 is the only one sent, by the timer task below.
					postViewGroup.getToNextScreen();
					break;
				default:
					break;
				}
			}
		};
		postTimer=new Timer ();
		postTimerTask=new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's thread, which must not touch views, so it only hands a
				// message to the main-thread handler.
				Message msg=new Message();
				msg.what=1;
				handler.sendMessage(msg);
				Log.d("timertask","timertask");
			}
		};
		// Fires after 4000 ms and then every 4000 ms until onDestroy cancels it.
		postTimer.schedule(postTimerTask, 4000, 4000);
	}

	/**
	 * Builds the slots as [copy of last, movie 0..n-1, copy of first]; with 3 movies that gives
	 * m2, m0, m1, m2, m0. With an empty list, only one blank leading slot is added and no scroll
	 * happens.
	 */
	private void initPostViewGroup() {
		postViewGroup = (PostViewGroup) this.findViewById(R.id.recommend_postScrollLayout);
		postViewGroup.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenWidth * 9 / 16));
		postViewGroup.setScreenWidth(screenWidth);
		postViewGroup.setActivity(this);
		
		{
			// ! 给ViewGroup添加子view
			ImageView iv=new ImageView(this);
			
			// ! 海报view
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setLayoutParams(new ViewGroup.LayoutParams(screenWidth,screenWidth*9/16));
			
			// Leading copy of the last poster so the carousel can wrap backwards. With 5
			// movies it shows index 4; with 1 movie it shows that movie.
			if(scrollMovieList.size()!=0) {
				if(scrollMovieList.size()-1>=0&&scrollMovieList.size()-1<scrollMovieList.size()) {
					MovieInfo mi=scrollMovieList.get(scrollMovieList.size()-1);
					
					imageSource.injectBitmap(iv, "setImageBitmap", mi.poster_url);
				}
			}
			
			// The leading slot is added even when there are no movies.
			postViewGroup.addView(iv);
		}
			
		// One real poster slot per movie, so the posters follow the text list.
		for(int i=0;i<scrollMovieList.size();i++){
			ImageView iv=new ImageView(this);
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setLayoutParams(new ViewGroup.LayoutParams(screenWidth,screenWidth*9/16));
			
			if(i>=0&&i<scrollMovieList.size()) {
				MovieInfo mi=scrollMovieList.get(i);
				
				imageSource.injectBitmap(iv, "setImageBitmap", mi.poster_url);
			}
			
			postViewGroup.addView(iv);
		}
			
		{
			// ! 给ViewGroup添加子view
			ImageView iv=new ImageView(this);
			
			// ! 海报view
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setLayoutParams(new ViewGroup.LayoutParams(screenWidth,screenWidth*9/16));
			
			// The trailing slot and the initial scroll happen only when at least one movie exists.
			if(scrollMovieList.size()!=0) {
				
				MovieInfo mi=scrollMovieList.get(0);
				
				imageSource.injectBitmap(iv, "setImageBitmap", mi.poster_url);
				
				postViewGroup.addView(iv);
				
				// ! 滚动到第一张真实海报
				postViewGroup.scrollToTargetScreen(1);
			}
		}
	}
	
	private void initTextList() {
		// Clearing first keeps repeated calls from duplicating captions.
		textList.clear();
		for(int i=0;i<scrollMovieList.size();i++) {
			if( (scrollMovieList.get(i)).chs_name!=null) {
				textList.add((scrollMovieList.get(i)).chs_name);
			}
			else {
				// A placeholder rather than a skip, so captions stay index-aligned with posters.
				textList.add("EMPTY");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks; without this, the timer thread keeps posting carousel moves after
		// the screen is gone.
		postTimer.cancel();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		System.out.println("onResume!");
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 功能: 当poster界面变换时，底部提示文字根据变换； <br/>
	 */
	public void postIndexChanged(int index) {
		postTextBar.changeIndex(index);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returns false without calling super, so this activity's default key-up handling is
		// skipped and the event is reported as unhandled.
		return false;
	}
	
	public void startMovieDetailsActivity(MovieInfo movieInfo) {
		// The movie is handed over through the frame; the intent carries no extras.
		frame.currentMovieInfoForMovieDetailsActivity=movieInfo;
		Intent intent = new Intent();
		intent.setClass(frame, MovieDetailsActivity.class);
		frame.startInnerActivity(intent, "movieDetailsActivity");

		frame.recommendImageView.setTag(movieInfo);
	}
	
	public void resolvedClickOfPosterViewGroup()
	{
		// Picks the movie by the caption bar's index, which matches scrollMovieList positions
		// because initTextList adds exactly one caption per movie.
		this.startMovieDetailsActivity(scrollMovieList.get(postTextBar.index));
	}
}
