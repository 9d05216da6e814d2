package com.talrolio.android.nil.x86.multiplewindow;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.talrolio.android.nil.x86.R;

/**
 * Plays the videos picked in MultipleWindowListActivity (the String[] extra
 * "multiple_video_paths_key") at the same time, each in a MoboVideoView inside a ViewCreateLib
 * tile, the tile's index being the video's tag. A long press on a video floats it in a
 * WindowCreateLib overlay window; its tile stands for it there and hides while the window is
 * minimised to the logo. The screen finishes when no tile shows any more.
 */
public class MultipleWindowActivity extends Activity implements WindowCreateLib.OnStateChangedListener {
	int screenWidth = 0;
	int screenHeight = 0;
	ViewCreateLib[] viewCreateLibArray = null;
	WindowCreateLib[] windowCreateLibArray = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.multiple_window_layout);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		String[] paths = getIntent().getStringArrayExtra("multiple_video_paths_key");
		LinearLayout layout = (LinearLayout) findViewById(R.id.multiple_layout);
		viewCreateLibArray = new ViewCreateLib[paths.length];
		windowCreateLibArray = new WindowCreateLib[paths.length];
		for (int i = 0; i < paths.length; i++) {
			ViewCreateLib tile = new ViewCreateLib(this);
			tile.setOnVideoPlayedStateChangedListener(mOnVideoPlayedStateChangedListener);
			MoboVideoView video = new MoboVideoView(this);
			video.setTag(String.valueOf(i));
			video.setVideoPath(paths[i]);
			video.setOnLongClickListener(mOnLongClickListener);
			tile.addView(video);
			tile.setTitle(paths[i]);
			layout.addView(tile.getView());
			viewCreateLibArray[i] = tile;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (int i = 0; i < viewCreateLibArray.length; i++) {
			viewCreateLibArray[i].removeView();
			if (windowCreateLibArray[i] != null)
				windowCreateLibArray[i].removeView();
		}
	}

	/** The tiles still showing. */
	public int showingVideoCount() {
		int count = 0;
		for (int i = 0; i < viewCreateLibArray.length; i++) {
			if (viewCreateLibArray[i].getView().getVisibility() == View.VISIBLE)
				count++;
		}
		return count;
	}

	public void invisibleVideoView(int index) {
		viewCreateLibArray[index].invisibleView();
	}

	public void visibleVideoView(int index) {
		viewCreateLibArray[index].visibleView();
	}

	OnVideoPlayedStateChangedListener mOnVideoPlayedStateChangedListener = new OnVideoPlayedStateChangedListener() {
		@Override
		public void onStart() {
		}

		@Override
		public void onFinished(int index) {
			viewCreateLibArray[index].removeView();
			viewCreateLibArray[index].invisibleView();
			if (showingVideoCount() == 0)
				finish();
		}

		@Override
		public void onProgressChanged(int index, int progress) {
			viewCreateLibArray[index].changeProgress(progress);
		}

		@Override
		public void onSizeChanged(int index, int width, int height) {
			viewCreateLibArray[index].resize(width, height);
		}
	};

	/** Floats the video: its player stops here and starts again, where it stopped, in the window. */
	View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			MoboVideoView video = (MoboVideoView) v;
			viewCreateLibArray[video.indexFlag].removeView();
			WindowCreateLib window = new WindowCreateLib(MultipleWindowActivity.this);
			window.setOnStateChangedListener(MultipleWindowActivity.this);
			window.addVideoView(video);
			windowCreateLibArray[video.indexFlag] = window;
			return true;
		}
	};
}
