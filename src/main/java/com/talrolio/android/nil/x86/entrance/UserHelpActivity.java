/*
 * Shows a swipeable guide in a full-screen portrait window and lets the user page through it or
 * leave. onCreate wires up the views and chooses the content images from the default locale's
 * language. The ScrollLayout reports page changes to MyOnScreenChangedListener, which stores
 * currentIndex and updates the button label and the page indicators. The skip button reads
 * currentIndex to either advance one page or finish on the last page. Back finishes with RESULT_OK
 * and an intent whose action is "show_tips".
 */
package com.talrolio.android.nil.x86.entrance;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrolio.android.nil.x86.R;

import java.util.Locale;

public class UserHelpActivity extends Activity {

	ImageView guideContentImg1, guideContentImg2, guideContentImg3,guideContentImg4;
	ImageView guidePageIndex1, guidePageIndex2, guidePageIndex3, guidePageIndex4;
	ImageView[] pageIndexImg = null;
	ScrollLayout mScrollLayout = null;
	LinearLayout layoutAnzhuo = null;
	LinearLayout layout91 = null;
	int pageIndexBg[] = null;
	Button butSkip = null;
	int currentIndex = 0;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.user_help);
		guideContentImg1 = (ImageView) findViewById(R.id.guide_content_1);
		guideContentImg2 = (ImageView) findViewById(R.id.guide_content_2);
		guideContentImg3 = (ImageView) findViewById(R.id.guide_content_3);
		guideContentImg4 = (ImageView) findViewById(R.id.guide_content_4);
		guidePageIndex1 = (ImageView) findViewById(R.id.guide_page_bg_1);
		guidePageIndex2 = (ImageView) findViewById(R.id.guide_page_bg_2);
		guidePageIndex3 = (ImageView) findViewById(R.id.guide_page_bg_3);
		guidePageIndex4 = (ImageView) findViewById(R.id.guide_page_bg_4);
		mScrollLayout = (ScrollLayout) findViewById(R.id.slide_layout);
		layoutAnzhuo = (LinearLayout) findViewById(R.id.layout_anzhuo);
		layout91 = (LinearLayout) findViewById(R.id.layout_91);
		layoutAnzhuo.setVisibility(android.view.View.GONE);
		layout91.setVisibility(android.view.View.GONE);
		mScrollLayout.setOnScreenChangedListener(new MyOnScreenChangedListener());
		// pageIndexImg and pageIndexBg are parallel arrays, so entry i of pageIndexBg is the
		// highlighted indicator for page i. Their length of 4 makes 3 the last page index.
		pageIndexImg = new ImageView[]{guidePageIndex1,guidePageIndex2,guidePageIndex3,guidePageIndex4};
		pageIndexBg = new int[]{R.drawable.gude_pageindex_1,R.drawable.gude_pageindex_2,R.drawable.gude_pageindex_3,R.drawable.gude_pageindex_4};
		butSkip = ((Button) findViewById(R.id.guide_skip));
		butSkip.setText(getString(R.string.skip));
		butSkip.setOnClickListener(mOnClickListener);
		String language = Locale.getDefault().getLanguage();
		// For language codes containing "zh", no backgrounds are set here and the images keep what
		// the layout gives them. "ru" gets the Russian set and every other language gets the
		// English set.
		if (!language.contains("zh")) {
			if (language.contains("ru")) {
				guideContentImg1.setBackgroundResource(R.drawable.guide_content_ru_1);
				guideContentImg2.setBackgroundResource(R.drawable.guide_content_ru_2);
				guideContentImg3.setBackgroundResource(R.drawable.guide_content_ru_3);
				guideContentImg4.setBackgroundResource(R.drawable.guide_content_ru_4);
			} else {
				guideContentImg1.setBackgroundResource(R.drawable.guide_content_en_1);
				guideContentImg2.setBackgroundResource(R.drawable.guide_content_en_2);
				guideContentImg3.setBackgroundResource(R.drawable.guide_content_en_3);
				guideContentImg4.setBackgroundResource(R.drawable.guide_content_en_4);				
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK, new Intent().setAction("show_tips"));
			finish();
		}
		// Returns false for every key without calling super.onKeyDown, so Activity's default key
		// handling is not run from here.
		return false;
	}

	class MyOnScreenChangedListener implements OnScreenChangedListener {
		public void screenChanged(int whichScreen) {
			currentIndex = whichScreen;
			// On the last page (index 3) the label becomes the entrance text, which matches the
			// onClick branch that finishes instead of advancing.
			if (currentIndex == pageIndexImg.length - 1) {
				butSkip.setText(getString(R.string.guide_entrance));
			} else {
				butSkip.setText(getString(R.string.skip));
			}
			// Example: for whichScreen 2, pageIndexImg[2] gets pageIndexBg[2] and the other three
			// get the shared unselected background.
			for(int i =0 ; i < pageIndexImg.length; i++) {
				if (whichScreen == i) {
					pageIndexImg[i].setBackgroundResource(pageIndexBg[i]);
				} else {
					pageIndexImg[i].setBackgroundResource(R.drawable.gude_pageindex_bg);					
				}
			}
		}

		/**
		 * These callbacks are required by the interface and are left empty.
		 */
		public void onUp(int whichScreen) {
		}

		public void onMove(int whichScreen, float offset) {
		}

		public void onDown() {
		}
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (butSkip == v) {
				// currentIndex changes only through screenChanged, so this compares against the
				// page the ScrollLayout last reported. On page 1, a tap calls setToScreen(2).
				if (currentIndex == pageIndexImg.length -1) {
					finish();
				} else {
					mScrollLayout.setToScreen(currentIndex+1);
				}
			}
		}
	};
}
