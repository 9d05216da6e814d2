/*
 * Builds a grid of category buttons, three per row, from the kind list held by the hosting
 * MoboFrame. Each cell stacks a plain background image under a rounded foreground image loaded
 * from the kind's image_url, with the kind name below. Touching a cell shrinks its foreground
 * while pressed. Releasing it stores the kind's index on the frame and asks the frame to open
 * SortInfoActivity. The activity must run as a child of MoboFrame, because onCreate takes the
 * back/search listeners and the kind list from that parent.
 */
package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;
import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.utils.DataSource;
import com.talrolio.mobo.android.nil.online.utils.ImageSource;
import com.talrolio.mobo.android.nil.online.view.ImageViewWithRoundCorner;

import java.util.ArrayList;
import java.util.List;

public class SortActivity extends Activity {
	private ImageView backButtonImageView, searchButtonImageView;
	private LinearLayout layout;
	private ArrayList<MediaKindInfo> mainKindList = null;
	private MoboFrame frame;
	private List<ImageViewWithRoundCorner> frontList;
	private List<ImageView> backList;
	private int screenWidth;
	private LinearLayout textLayout;
	private DataSource dataSource;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_activity_sort);
		backList = new ArrayList<ImageView>();
		frontList = new ArrayList<ImageViewWithRoundCorner>();
		// getParent() is cast to MoboFrame, so hosting this activity anywhere else fails here, or
		// at the next listener lookup if there is no parent.
		frame = (MoboFrame) getParent();
		backButtonImageView = (ImageView) findViewById(R.id.sort_backButtonImageView);
		searchButtonImageView = (ImageView) findViewById(R.id.sort_searchButtonImageView);
		backButtonImageView.setOnTouchListener(frame.backButtonListener);
		searchButtonImageView.setOnTouchListener(frame.searchButtonListener);
		// Pixel width of the display; every cell, margin and text size below is a fraction of it.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Same list object as the frame's, so initViews sees whatever the frame has loaded at this
		// point.
		mainKindList = frame.mainKindList;
		initViews();
	}

	private void initViews() {
		// Ceiling division: 7 kinds gives 7/3 = 2 plus 1 for the remainder, so 3 rows; an empty
		// list gives 0 rows and an empty grid.
		int lineCounts = mainKindList.size() / 3;// 有多少行
		if (mainKindList.size() % 3 != 0) {
			lineCounts++;
		}
		layout = (LinearLayout) findViewById(R.id.sort_linearlayout);
		// 动态添加行
		for (int i = 0; i < lineCounts; i++) {
			LinearLayout thisline = new LinearLayout(this);
			thisline.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			thisline.setOrientation(android.widget.LinearLayout.HORIZONTAL);
			//图片大小变换
			final FrameLayout.LayoutParams paramsBig = new FrameLayout.LayoutParams(screenWidth*98/400, screenWidth*98/400, Gravity.CENTER);
			final FrameLayout.LayoutParams paramsSmall = new FrameLayout.LayoutParams(screenWidth*95/400, screenWidth*95/400, Gravity.CENTER);
			// 动态添加单元格，每行最多3个
			for (int j = 0; j < 3 && j < mainKindList.size() - i * 3; j++) {
				// 设置相应的单元格
				final LinearLayout thisUnit = new LinearLayout(this);
				thisUnit.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				thisUnit.setOrientation(android.widget.LinearLayout.VERTICAL);
				thisline.addView(thisUnit);
				// 设置包含前景和背景的FrameLayout
				FrameLayout framelayout = new FrameLayout(this);
				// Each cell is 30% of the width plus a 1/40 left margin: at 800 px that is 240 +
				// 20 px, so three cells take 780 px.
				MarginLayoutParams params = new MarginLayoutParams(screenWidth*30/100, screenWidth*30/100);
				params.setMargins(screenWidth*10/400, screenWidth*10/400, 0, 0);
				framelayout.setLayoutParams(new LinearLayout.LayoutParams(params));
				// 设置相应的图片类型分类文字
				TextView textView = new TextView(this);
				MarginLayoutParams params2 = new MarginLayoutParams(screenWidth/4, screenWidth/16);
				params2.setMargins(screenWidth/16, screenWidth/32, 0, 0);
				textView.setLayoutParams(new LinearLayout.LayoutParams(params2));
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				// TextView.setTextSize(float) takes sp units, so an 800 px screen gives 26 sp.
				textView.setTextSize(screenWidth/30);
				textView.setTextColor(Color.WHITE);
				textView.setText(mainKindList.get(i * 3 + j).kind_name);
				thisUnit.addView(framelayout);//加上包含后景和背景的FrameLayout
				thisUnit.addView(textView);//加上对应的图片类型分类文字
				// 加上相应的图片背景ImageView
				final ImageViewWithRoundCorner frontImageView = new ImageViewWithRoundCorner(this);
				final ImageView backImageView = new ImageView(this);				
				backImageView.setImageResource(R.drawable.sort_button_normal);
				backImageView.setScaleType(ScaleType.FIT_XY);
				// The background view finds its foreground through this tag, and the foreground
				// carries a 1-based kind index that the touch listener turns back into a list
				// index by subtracting 1.
				backImageView.setTag(frontImageView);
				frontImageView.setTag(i * 3 + j + 1);
				backImageView.setLayoutParams(new FrameLayout.LayoutParams(
						screenWidth*30/100, screenWidth*30/100));
				// Returning true for every event keeps the UP and CANCEL events coming. DOWN
				// shrinks the foreground and shows the pressed drawable. UP restores both and
				// navigates, while CANCEL restores without navigating.
				backImageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						ImageView tempFront = (ImageView) v.getTag();
						int tempIndex = (Integer) tempFront.getTag()-1;//当前点击的图片类型在列表中的索引
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							tempFront.setLayoutParams(paramsSmall);
							((ImageView)v).setImageResource(R.drawable.sort_button_pressed);
							break;
						case MotionEvent.ACTION_UP:
							tempFront.setLayoutParams(paramsBig);
							((ImageView)v).setImageResource(R.drawable.sort_button_normal);
							startActivity(tempIndex);
							break;
						case MotionEvent.ACTION_CANCEL:
							tempFront.setLayoutParams(paramsBig);
							((ImageView)v).setImageResource(R.drawable.sort_button_normal);
							break;
						}
						return true;
					}
				});
				// The foreground sits on top but returns false, so touches on it fall through to
				// the background view underneath.
				frontImageView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						return false;
					}
				});
				frontImageView.setLayoutParams(paramsBig);
				ImageSource imageSource = new ImageSource(this);
				int kindIndex = i * 3 + j;
				// 设置图片背景
				if (frame.sortMediaListTotal != null) {
					if (frame.sortMediaListTotal.size() > 0) {
						try {
							imageSource.injectBitmap(frontImageView,
									"setImageBitmap",
									mainKindList.get(kindIndex).image_url);
						} catch (Exception e) {
							frontImageView
									.setImageResource(R.drawable.sort_button_normal);
						}						
					}
					// Adding the background first makes the frame draw the foreground above it.
					framelayout.addView(backImageView);// 加入背景按钮					
					framelayout.addView(frontImageView);// 加入子分类网络图片
				}

			}
			layout.addView(thisline);
		}
		layout.postInvalidate();
		layout.invalidate();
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
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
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
	 * Message 0 runs initViews again, which adds rows to the same layout without removing the
	 * existing ones.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 根据获得的bitmap列表动态生成按钮
				initViews();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Returning false leaves key-up events unconsumed by this activity.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
	/**
	 * The index is stored on the shared frame field that SortInfoActivity reads in onResume to
	 * pick its kind.
	 */
	private void startActivity(int index) {
		frame.currentSortIndexForSortInfoActivity = index;
		Intent intent = new Intent();
		intent.setClass(frame, SortInfoActivity.class);
		frame.startInnerActivity(intent, "sortinfo");
	}
}
