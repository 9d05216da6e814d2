/*
 * Shows the details of one movie inside a parent MoboFrame. onResume calls reloadData, which loads
 * a MovieInfo on a worker thread and posts it to handler, whose callback runs initViews on the
 * main thread to fill in the poster, the story, the info text and an episode grid. Tapping play or
 * an episode builds a player URI, launches an external player activity and starts
 * UploadTimesThread to report the view. If that activity is missing, a dialog offers a download:
 * downloadPPTV hands mHandler to RecommendLib, and DownloadThread saves the file and reports its
 * progress back through mHandler, which finally opens the package installer.
 */
package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.R;
import com.talrolio.android.recommend.lib.RecommendLib;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;
import com.talrolio.mobo.android.nil.online.utils.DataSource;
import com.talrolio.mobo.android.nil.online.utils.Global;
import com.talrolio.mobo.android.nil.online.utils.ImageSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

public class MovieDetailsActivity extends Activity {
	/**
	 * Message codes handled by mHandler; DownloadThread posts the last three, and
	 * msg_got_pptv_download_url must carry the download address as a String in obj.
	 */
	public static final int msg_got_pptv_download_url=1;
	public static final int msg_download_apk_finished=2;
	public static final int msg_refresh_download_progress=3;
	public static final int msg_show_progress_dialog=4;
	
	private ProgressBar progressBar;
	
	private LinearLayout contentLayout;

	private ImageView posterImageView;
	private TextView movieInfoTextView;
	private TextView storyTextView;
	private TextView morestoryButtonTextView;
	private ImageView backButtonImageView;
	private ImageView searchButtonImageView;
	private TextView titleTextView;

	/**
	 * True while storyTextView shows storyLong; the story toggle flips it, and each reload resets
	 * it to false.
	 */
	private boolean isStoryOpen = false;

	/**
	 * Movie currently on screen; it is only replaced in handler case 0 when arg1 is 1, and null
	 * makes initViews show an error toast.
	 */
	private MovieInfo detailMovieInfo = null;

	private ImageSource imageSource;

	private MoboFrame frame;
	private LinearLayout detailsTVLayout = null;
	private DataSource dataSource;

	/**
	 * Both are set by initViews; the more-story toggle swaps storyTextView between them.
	 */
	private String storyShort;
	private String storyLong;
	
	
	Button butPlay = null;
	Button butDownload = null;
	
	
	/**
	 * Preferences file "movie_detail_tv" maps a movie_id, as a string, to the zero-based index of
	 * the last tapped episode; edit writes to it.
	 */
	SharedPreferences sp = null;
	SharedPreferences.Editor edit = null;

	/**
	 * The arguments are channel_id, start_pos and video_id. Play passes (movie_id, 0, 0) and an
	 * episode tap passes (movie_id, 0, episode id), e.g. movie 42 and episode 987 give
	 * channel_id=42&start_pos=0&video_id=987.
	 */
	final String videoUrl="pptv://player?type=ppvod&channel_id=%d&source=mobopalyer&start_pos=%d&video_id=%d";
	final String liveVideoUrl="pptv://player?type=pplive2?source=mobopalyer";
	
	/**
	 * Runs on the main thread, so every view change for a reload result happens here rather than
	 * in the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:// 正常获取，或得从数据库获取得到的
				if (msg.arg2 != loads) {// a later reloadData has taken over
					break;
				}
				// arg1 == 1 means obj holds a new MovieInfo. The same-data shortcut sends arg1 0,
				// which keeps detailMovieInfo and only redraws. lastPlayedIndex is re-read for the
				// new movie and falls back to -1 when nothing is stored.
				if (msg.arg1 == 1) {
					detailMovieInfo = (MovieInfo) msg.obj;
					lastPlayedIndex = detailMovieInfo == null ? -1
							: sp.getInt(String.valueOf(detailMovieInfo.movie_id), -1);
				}
				initViews();
				contentLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;

			// Redraws and shows the content but leaves the progress bar as it is.
			case 1:
				initViews();
				contentLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	TelephonyManager tm=null;
	Build bd=new Build();
	int screenWidth;
	int screenHeight;
	/**
	 * Generation counter, incremented on the main thread by each reloadData call; results tagged
	 * with an older value are ignored by handler.
	 */
	private int loads = 0;

	/**
	 * Must be called on the main thread because it touches views. It hides the content, shows the
	 * spinner and a loading title, then lets a worker thread pick the data; every message it posts
	 * carries its generation in arg2.
	 */
	public void reloadData() {
		Log.e("MovieDetails", "reloadData");
		titleTextView.setText(getResources().getString(R.string.loading));
		contentLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// Example: two quick reloads take loads to 1, then 2; a result tagged 1 that arrives
		// afterwards fails the arg2 check and is dropped.
		final int load = ++loads;
		Thread thread = new Thread() {
			public void run() {
				isStoryOpen = false;
				// The movie selected in the parent frame; when it is null, movie_id 0 is used, so
				// the cache file becomes "0.txt".
				MovieInfo mi = frame.currentMovieInfoForMovieDetailsActivity;
				int movie_id = mi == null ? 0 : mi.movie_id;
				String tempPath = Global.hotVideoFilePath;
				String fileName = movie_id + ".txt";

				// All four checks must pass for the shortcut; equality depends on
				// MovieInfo.equals.
				if (detailMovieInfo != null && mi != null
						&& detailMovieInfo.equals(mi)
						&& detailMovieInfo.movie_id != 0
						&& detailMovieInfo.story != null) {
					// 传入的数据和最后一次加载出来用的是同一份数据
					// 则不必再次加载
					Message msg = new Message();
					msg.what = 0;
					msg.arg2 = load;
					handler.sendMessage(msg);
				} else {// 加载数据
					// When the incoming movie already has a story and an id, it is shown at once
					// and the fetch below follows, so the screen may redraw twice under the same
					// generation.
					MovieInfo info = mi;
					if (info != null
							&& info.story != null
							&& info.movie_id != 0) {
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = 1;
						msg.arg2 = load;
						msg.obj = info;
						handler.sendMessage(msg);
					}
					// In both branches below, info ends up as dataSource.getMovieInfo(movie_id),
					// whatever the file held; a read that returns null also leads to that fetch.
					File temp = new File(tempPath + File.separator + fileName);
					if (temp.exists()) {// 本地有成功获取过一次的数据
						// 则从本地选择加载一次
						info = (MovieInfo) Global
								.readSerializeFile(fileName);
						if (info != null
								&& info.movie_id == 0) {
							info = dataSource.getMovieInfo(movie_id);
							
						} else {// 后台更新
							info= dataSource.getMovieInfo(movie_id);
						}

					} else {
						info = dataSource.getMovieInfo(movie_id);
					}
					// Keeps the frame's object when the fetch gave nothing usable: null, or an id
					// of 0 with no detail_url. With no incoming movie, the fetched value is kept
					// as is, even null.
					if(mi!=null){
						if(info==null||(info.movie_id==0&&info.detail_url==null))
							info=mi;
					}
					
					Global.serializeToTxtFile(fileName, info);

					// The final message carries info even when it is null, in which case initViews
					// shows the Internet Error toast.
					Message finishMsg = new Message();
					finishMsg.what = 0;
					finishMsg.arg1 = 1;
					finishMsg.arg2 = load;
					finishMsg.obj = info;
					handler.sendMessage(finishMsg);
				}
			}
		};
		thread.start();
	}

	/**
	 * The activity must be hosted by a MoboFrame parent: a different parent makes the cast throw,
	 * and a null parent fails at frame.screenWidth below.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mob_activity_moviedetails);
		tm=(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		frame = (MoboFrame) getParent();
		imageSource = new ImageSource(this);
		contentLayout = (LinearLayout) findViewById(R.id.moviedetails_contentLayout);
		progressBar = (ProgressBar) findViewById(R.id.moviedetails_progressbar);

		posterImageView = (ImageView) findViewById(R.id.moviedetails_posterImageView);
		movieInfoTextView = (TextView) findViewById(R.id.moviedetails_movieInfoTextView);
		storyTextView = (TextView) findViewById(R.id.moviedetails_storyTextView);
		morestoryButtonTextView = (TextView) findViewById(R.id.moviedetails_morestoryButtonTextView);
		backButtonImageView = (ImageView) findViewById(R.id.moviedetails_backButtonImageView);
		searchButtonImageView = (ImageView) findViewById(R.id.moviedetails_searchButtonImageView);
		titleTextView = (TextView) findViewById(R.id.moviedetails_titleTextView);

		// The title gets half the frame's screen width and is centred, e.g. 360 px on a 720 px
		// screen.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				frame.screenWidth / 2, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		titleTextView.setLayoutParams(params);

		morestoryButtonTextView.setText(getResources().getString(
				R.string.moviedetails_morestory));
		
		butPlay = (Button) findViewById(R.id.moviedetails_playButtonTextView);
		butDownload = (Button) findViewById(R.id.moviedetails_downloadButtonTextView);
		butDownload.setVisibility(View.GONE);
		// Play and the episode items share mOnClickListener, which tells them apart by the view
		// passed in.
		butPlay.setOnClickListener(mOnClickListener);
		

		detailsTVLayout = (LinearLayout) findViewById(R.id.moviedetails_tv_layout);

		morestoryButtonTextView.setBackgroundColor(Color.GRAY);
		morestoryButtonTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isStoryOpen) {
					storyTextView.setText(storyShort);
					isStoryOpen = false;
					morestoryButtonTextView.setText(getResources().getString(
							R.string.moviedetails_morestory));
				} else {
					storyTextView.setText(storyLong);
					isStoryOpen = true;
					morestoryButtonTextView.setText(getResources().getString(
							R.string.moviedetails_lessstory));
				}
			}
		});
		backButtonImageView.setOnTouchListener(frame.backButtonListener);
		searchButtonImageView.setOnTouchListener(frame.searchButtonListener);

		// dataSource and sp are set here, before onResume, which reads sp and starts reloadData,
		// which uses dataSource.
		dataSource = new DataSource();
		sp=this.getSharedPreferences("movie_detail_tv", Context.MODE_PRIVATE);
		edit=sp.edit();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the highlighted episode for the movie already shown, then reloads each time
		// the activity comes to the front.
		if (detailMovieInfo != null&&detailMovieInfo.movie_id!=0) {
			lastPlayedIndex = sp.getInt(String.valueOf(detailMovieInfo.movie_id), -1);
		}
		reloadData();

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
	 * Treats null, blank-only text and any text containing "false" or "null" in any letter case as
	 * empty; matching is by substring, e.g. "  " and "NULL" both count as empty.
	 */
	private boolean isStringEmpty(String str) {
		if (str == null)
			return true;
		if (str.toLowerCase().contains("false"))
			return true;
		if (str.toLowerCase().contains("null"))
			return true;
		if (str.replaceAll(" ", "").equals(""))
			return true;
		return false;
	}

	/**
	 * Reads only detailMovieInfo and rebuilds every text, the visibility states and the episode
	 * grid from it.
	 */
	private void initViews() {// 必须在主线程里运行
		if (detailMovieInfo == null) {
			Toast.makeText(this, "Internet Error", Toast.LENGTH_LONG).show();
			return;
		}

		imageSource.injectBitmap(posterImageView, "setImageBitmap",
				detailMovieInfo.poster_url);

		// 影片介绍
		if (!isStringEmpty(detailMovieInfo.story)) { // 有影片介绍
			storyTextView.setVisibility(View.VISIBLE);
			// Stories over 90 characters are cut, e.g. a 120-character story shows its first 89
			// characters plus six dots, and the toggle becomes visible.
			if (detailMovieInfo.story.length() > 90) {// 字数比较多
				// 则进行缩略
				storyShort = detailMovieInfo.story.substring(0, 89) + "......";
				storyLong = detailMovieInfo.story;
				morestoryButtonTextView.setVisibility(View.VISIBLE);
			} else {
				storyShort = detailMovieInfo.story;
				storyLong = detailMovieInfo.story;
				morestoryButtonTextView.setVisibility(View.GONE);
			}
		} else {// 没有影片介绍
			storyShort = "";
			storyLong = "";
			storyTextView.setVisibility(View.GONE);
			morestoryButtonTextView.setVisibility(View.GONE);
		}

		storyTextView.setText(storyShort);

		StringBuilder builder = new StringBuilder();
		String line = null;
		// The language picks the Chinese or the English name, director and actor fields; type,
		// rating, country and release date are shared. Each shown field becomes one "label:value"
		// line, and rating is left out when it is 0.
		if (Global.getCurrentLanguage().equals("zh")) {// 显示中文名称
			// 电影名称
			if (detailMovieInfo.chs_name == null
					|| "null".equals(detailMovieInfo.chs_name)) {// 中文名称为 空
				titleTextView.setText("");
			} else {
				titleTextView.setText(detailMovieInfo.chs_name);
			}
			// The name is appended even when null, so the builder can hold "null\n\n"; the
			// replaceAll below strips the literal "null" from the whole text, leaving "\n\n".
			builder.append(detailMovieInfo.chs_name);
			builder.append("\n");
			builder.append("\n");

			// 影片项目
			if (!isStringEmpty(detailMovieInfo.video_type)) {
				builder.append(getResources().getString(
						R.string.moviedetails_sort));
				builder.append(":");
				builder.append(detailMovieInfo.video_type);
				builder.append("\n");
			}

			// 导演
			if (!isStringEmpty(detailMovieInfo.director_chsname)) {
				builder.append(getResources().getString(
						R.string.moviedetails_director));
				builder.append(":");
				builder.append(detailMovieInfo.director_chsname);
				builder.append("\n");
			}

			// 演员
			if (!isStringEmpty(detailMovieInfo.actor_chsname)) {
				builder.append(getResources().getString(
						R.string.moviedetails_actors));
				builder.append(":");
				builder.append(detailMovieInfo.actor_chsname);
				builder.append("\n");
			}

			// 评分
			if (detailMovieInfo.rating != 0) {
				builder.append(getResources().getString(
						R.string.moviedetails_rating));
				builder.append(":");
				builder.append(String.valueOf(detailMovieInfo.rating));
				builder.append("\n");
			}

			// 国家
			if (!isStringEmpty(detailMovieInfo.country_name)) {
				builder.append(getResources().getString(
						R.string.moviedetails_country));
				builder.append(":");
				builder.append(detailMovieInfo.country_name);
				builder.append("\n");
			}
			// 上映年份
			if (!isStringEmpty(detailMovieInfo.release_date)) {
				builder.append(getResources().getString(
						R.string.moviedetails_time));
				builder.append(":");
				builder.append(detailMovieInfo.release_date);
				builder.append("\n");
			}
			line = builder.toString();
			if (line != null)
				line = line.replaceAll("null", "");
			movieInfoTextView.setText(line);
		} else {// 显示英文名称
			// 电影名称
			if (detailMovieInfo.en_name == null
					|| "null".equals(detailMovieInfo.en_name)) {// 英文名称为 空
				titleTextView.setText("");
			} else {
				titleTextView.setText(detailMovieInfo.en_name);
			}
			builder.append(detailMovieInfo.en_name);
			builder.append("\n");
			builder.append("\n");

			// 影片项目
			if (!isStringEmpty(detailMovieInfo.video_type)) {
				builder.append(getResources().getString(
						R.string.moviedetails_sort));
				builder.append(":");
				builder.append(detailMovieInfo.video_type);
				builder.append("\n");
			}
			// 导演
			if (!isStringEmpty(detailMovieInfo.director_enname)) {
				builder.append(getResources().getString(
						R.string.moviedetails_director));
				builder.append(":");
				builder.append(detailMovieInfo.director_enname);
				builder.append("\n");
			}

			// 演员
			if (!isStringEmpty(detailMovieInfo.actor_enname)) {
				builder.append(getResources().getString(
						R.string.moviedetails_actors));
				builder.append(":");
				builder.append(detailMovieInfo.actor_enname);
				builder.append("\n");
			}

			// 评分
			if (detailMovieInfo.rating != 0) {
				builder.append(getResources().getString(
						R.string.moviedetails_rating));
				builder.append(":");
				builder.append(String.valueOf(detailMovieInfo.rating));
				builder.append("\n");
			}

			// 国家
			if (!isStringEmpty(detailMovieInfo.country_name)) {
				builder.append(getResources().getString(
						R.string.moviedetails_country));
				builder.append(":");
				builder.append(detailMovieInfo.country_name);
				builder.append("\n");
			}
			// 上映年份
			if (!isStringEmpty(detailMovieInfo.release_date)) {
				builder.append(getResources().getString(
						R.string.moviedetails_time));
				builder.append(":");
				builder.append(detailMovieInfo.release_date);
				builder.append("\n");
			}

			line = builder.toString();
			if (line != null)
				line = line.replaceAll("null", "");
			movieInfoTextView.setText(line);
		}

		// The grid appears only with more than one episode id; one episode or none hides it.
		if (detailMovieInfo.episodeIds != null && detailMovieInfo.episodeIds.length>1) {
			detailsTVLayout.setVisibility(View.VISIBLE);
			addTvs(detailMovieInfo.episodeIds.length);
		}else{
			detailsTVLayout.setVisibility(View.GONE);
		}

	}

	// add the tv list
	int lines = 0;// lines，表示有几行
	/**
	 * countPerLine and lines are recomputed by addTvs; widthPerTv is a nominal pixel width used
	 * only to size the rows.
	 */
	int countPerLine = 0;// 每行的集数
	int widthPerTv = 60;// 每集的宽度

	/**
	 * Zero-based index of the highlighted episode, or -1 for none; matches the tags and tvList
	 * positions.
	 */
	int lastPlayedIndex = -1;

	/**
	 * One shared params object; addTvs sets its weight to 1 so the items in a row split the width
	 * equally.
	 */
	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	ArrayList<TextView> tvList = new ArrayList<TextView>();

	/**
	 * Example: a 720 px screen gives countPerLine = 720/60+1 = 13; 30 episodes give lines =
	 * 30/13+1 = 3, with rows of 13, 13 and 4. 26 episodes also give 3 lines, and the third row
	 * stays empty. The screen size is read once and then cached.
	 */
	private void addTvs(int count) {
		
		if (screenWidth == 0 || screenHeight == 0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		}

		layoutParams.weight = 1.f;
		// Clearing both the views and tvList keeps tvList positions equal to the tag indexes that
		// setBackground relies on.
		detailsTVLayout.removeAllViews();
		tvList.clear();

		countPerLine = screenWidth / widthPerTv + 1;
		lines = count / countPerLine + 1;
		for (int i = 0; i < lines; i++) {
			LinearLayout tempLayout = new LinearLayout(this);
			for (int j = 0; j < countPerLine; j++) {
				TextView tv = new TextView(this);

				// index is one-based for the label, while the tag is zero-based to match
				// episodeIds; break ends the row once index passes the last episode.
				int index = countPerLine * i + j + 1;

				if (detailMovieInfo == null
						|| detailMovieInfo.episodeIds == null
						|| index > detailMovieInfo.episodeIds.length) {
					break;
				}

				tv.setText(String.valueOf(index));
				tv.setTag(countPerLine * i + j);
				tv.setOnClickListener(mOnClickListener);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setPadding(0, 7, 0, 7);
				tv.setTextSize(15.f);
				tv.setTextColor(Color.WHITE);
				tv.setShadowLayer(1, 1, 1, Color.BLACK);
				tempLayout.addView(tv, layoutParams);
				tvList.add(tv);
			}
			detailsTVLayout.addView(tempLayout);
		}

		// 设置已播放的背景
		if (detailMovieInfo != null) {
			setBackground(lastPlayedIndex);
		}
	}

	/**
	 * Greys only the item at index; -1 or any out-of-range value leaves every item transparent.
	 */
	private void setBackground(int index) {
		// set default tv background
		for (int i = 0; i < tvList.size(); i++) {
			if (i == index) {
				tvList.get(i).setBackgroundColor(Color.GRAY);
			} else {
				tvList.get(i).setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Button is a TextView subclass, so the play button must be matched by identity before
			// the instanceof TextView branch.
			if(v==butPlay){
				if(detailMovieInfo!=null){
					String playUrlStr = String.format(videoUrl, detailMovieInfo.movie_id,0,0);
					try{
						startPPTV(playUrlStr);
					}catch (ActivityNotFoundException e) {
						showDownloadDialog();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				if (v == butDownload) {
				
				}else if(v instanceof TextView){//点击了TvItem
					// A missing or non-Integer tag falls back to index 0; an index beyond
					// episodeIds lands in the generic catch.
					int index=0;
					Object obj=v.getTag();
					if(obj!=null&&obj instanceof Integer){
						index=Integer.parseInt(obj.toString());
					}
					setBackground(index);
					lastPlayedIndex=index;
					
					// Stored only for a nonzero movie_id; commit writes synchronously, so onResume
					// and later reloads read the new index.
					if(detailMovieInfo.movie_id!=0){
						edit.putInt(String.valueOf(detailMovieInfo.movie_id), lastPlayedIndex);
						edit.commit();
					}
					
					try{
						int videoId=detailMovieInfo.episodeIds[index];
						String playUrlStr = String.format(videoUrl, detailMovieInfo.movie_id,0,videoId);
						startPPTV(playUrlStr);
					}catch (ActivityNotFoundException e) {
						showDownloadDialog();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	};
	/**
	 * Targets the player by explicit package and class name. startActivity throws
	 * ActivityNotFoundException when that app is absent, which the callers turn into the download
	 * dialog; the upload thread starts only after a launch that did not throw.
	 */
	void startPPTV(String url) throws Exception{
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setClassName("com.pplive.androidphone",
					"com.pplive.androidphone.ui.VideoPlayerActivity");
			Uri uri = Uri.parse(url);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.setData(uri);
			startActivity(it);
			
			//upload times
			new UploadTimesThread().start();
	}
	
	
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Object obj=msg.obj;
			switch(msg.what){
			case msg_got_pptv_download_url:
				if(obj!=null&&obj instanceof String){
					String url=obj.toString();
					new DownloadThread(url).start();
				}
				break;
			case msg_refresh_download_progress:
				// seekBar stays null until the progress dialog exists, so earlier updates are
				// dropped; SeekBar's default maximum of 100 matches the percentages sent.
				if(obj!=null&&obj instanceof Integer&&seekBar!=null){
					seekBar.setProgress(Integer.parseInt(obj.toString()));
				}
				break;
			case msg_download_apk_finished:
				// Closes the progress dialog, then hands the saved file to the installer using the
				// APK MIME type.
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				
				if(obj!=null&&obj instanceof String){
					String path=obj.toString();
					Intent intent=new Intent(Intent.ACTION_VIEW); 
					
					intent.setDataAndType(
							Uri.fromFile(new File(path)),
							"application/vnd.android.package-archive");
					
					startActivity(intent);
				}
				break;
			
			case msg_show_progress_dialog:
				showProgressDialog();
				break;
			}
		}
	};
	/**
	 * Passes mHandler so that the address can come back as msg_got_pptv_download_url, which starts
	 * DownloadThread.
	 */
	void downloadPPTV(){
			new RecommendLib(null).downloadPPTVClientDownloadAddress(mHandler);
	}
	/**
	 * OK starts the download flow; Cancel only closes the dialog.
	 */
	void showDownloadDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(R.string.has_not_install_pptv);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				downloadPPTV();
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		builder.show();
	}
	AlertDialog progressDialog=null;
	/**
	 * Builds a new dialog and SeekBar each time; its cancel button sets cancelDownload, which the
	 * running DownloadThread checks after each read.
	 */
	void showProgressDialog(){
		progressDialog=new AlertDialog.Builder(MovieDetailsActivity.this).create();
		progressDialog.setTitle(getString(R.string.app_name));
		seekBar=new SeekBar(this);
		progressDialog.setView(seekBar);
		
		progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				cancelDownload=true;
			}
		});
		
		progressDialog.show();
	}
	SeekBar seekBar=null;
	
	/**
	 * Shared with DownloadThread, which resets it to false at the start of every run.
	 */
	boolean cancelDownload=false;
	class DownloadThread extends Thread{
		String downloadUrl=null;
		String fileName=null;
		/**
		 * The directory is created if missing; the name is the URL's hashCode plus ".apk", so the
		 * same URL always maps to the same file and overwrites it.
		 */
		String savePath="/sdcard/.mobo/apk/";
		
		public DownloadThread(String downloadUrl){
			this.downloadUrl=downloadUrl;
		}
		public void run() {
			HttpURLConnection conn=null;
			InputStream is=null;
			cancelDownload=false;
			
			try {
				// 构造URL
				URL url = new URL(downloadUrl);
				// 打开连接
				conn = (HttpURLConnection) url.openConnection();
				// 设置读取超时为10秒
				conn.setReadTimeout(10 * 1000);
				// 设置请求方式
				conn.setRequestMethod("GET");
				// 判断请求是否成功
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 获取返回的数据
					is = conn.getInputStream();
				}
				// getContentLength returns -1 when unknown; the progress dialog is requested only
				// for a positive length.
				long fileLength=conn.getContentLength();
				
				if(fileLength>0){
					mHandler.sendEmptyMessage(msg_show_progress_dialog);
				}
				
				fileName=downloadUrl.hashCode()+".apk";
				
				File file=new File(savePath);
				if(!file.exists()){
					file.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(savePath+fileName);
				
				int len=0;
				long hasSavedLength=0l;
				byte[] datas=new byte[7000];
				while((len = is.read(datas))>0){
		
					hasSavedLength+=len;
					//send the percent
					Message msg=new Message();
					msg.what=msg_refresh_download_progress;
					// The product is computed in long, e.g. 700,000 of 1,400,000 bytes gives
					// 100*700000/1400000 = 50.
					msg.obj=(int)(100*hasSavedLength/fileLength);
					mHandler.sendMessage(msg);
					
					// Checked after a chunk is read but before it is written, so a cancelled chunk
					// never reaches the file; the streams are closed and no finished message is
					// sent.
					if(cancelDownload){//exit thread
						fos.flush();
						is.close();
						fos.close();
						return;
					}
					fos.write(datas, 0, len);
				}
				fos.flush();
				is.close();
				fos.close();
				
				//downloaded
				File apkFile=new File(savePath+fileName);
				// The installer message is posted only when the file exists; any exception is
				// printed and ends the thread without a message.
				if(apkFile.exists()){
					Message msg=new Message();
					msg.what=msg_download_apk_finished;
					msg.obj=savePath+fileName;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends one GET to RecommendLib.mobo_ad_visit_address with the movie id, both names, the
	 * device id from tm and Build.MODEL. Only the response code is requested, which makes the
	 * request go out; the body is never read.
	 */
	class UploadTimesThread extends Thread{
		String uploadUrl=null;
		public void run() {
			if(detailMovieInfo!=null){
				uploadUrl=RecommendLib.mobo_ad_visit_address+"?method=movie_view_statistics&movieId="
						+detailMovieInfo.movie_id+"&chsName="+detailMovieInfo.chs_name
						+"&engName="+detailMovieInfo.en_name+"&imei="+tm.getDeviceId()
						+"&deviceName="+Build.MODEL;
				try {
					URL url=new URL(uploadUrl);
					HttpURLConnection conn=(HttpURLConnection) url.openConnection();
					conn.setReadTimeout(10*1000);
					conn.setRequestMethod("GET");
					conn.getResponseCode();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
