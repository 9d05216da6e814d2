/*
 * Shows the text passed in the video_info extra as white, centred text on a transparent
 * full-window layout, and closes when tapped anywhere.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityVideoInfo extends Activity {
	LinearLayout mLayout = null;
	TextView videoInfo = null;
	LinearLayout.LayoutParams params;
	String videoInfoText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// An empty extra leaves the text empty and finishes the activity; finish() does not end
		// onCreate, so the view is still built.
		videoInfoText += getIntent().getStringExtra("video_info");
		if ("".equals(videoInfoText)) {
			finish();
		}
		videoInfo = new TextView(this);
		videoInfo.setTextColor(Color.WHITE);
		mLayout = new LinearLayout(this);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		videoInfo.setText(videoInfoText);
		mLayout.addView(videoInfo);
		mLayout.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		setContentView(mLayout);
		mLayout.setBackgroundColor(Color.parseColor("#00000000"));
		

		mLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	

	}

}
