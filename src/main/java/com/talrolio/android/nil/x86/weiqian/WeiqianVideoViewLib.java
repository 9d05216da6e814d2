package com.talrolio.android.nil.x86.weiqian;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The players' video ad: hosts a WeiqianVideoView in the given container and plays the first ad
 * of the video feed in it. The feed is fetched off the UI thread.
 */
public class WeiqianVideoViewLib {
	Activity mActivity = null;
	LinearLayout mLayout = null;
	WeiqianVideoView mVideoView = null;
	RecordLib mRecordLib = null;
	/** set by close, so a feed that arrives afterwards is not played */
	boolean isClosed = false;

	public WeiqianVideoViewLib(Activity activity, LinearLayout layout) {
		mActivity = activity;
		mLayout = layout;
	}

	public void setLib(RecordLib lib) {
		mRecordLib = lib;
	}

	/**
	 * Video ads come from the weiqian video feed (WeiqianUtil.requestUrl1) whatever the source, as
	 * in WeiqianImageView; adSource (WeiqianImageView.type_of_*) labels the ad's statistics.
	 */
	public void initAdd(final int adSource) {
		isClosed = false;
		new Thread() {
			@Override
			public void run() {
				final ArrayList<ADweiqian> adList = WeiqianUtil.getWQAD(mActivity, WeiqianUtil.requestUrl1);
				if (adList.size() > 0) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isClosed) {
								play(adList.get(0), adSource);
							}
						}
					});
				}
			}
		}.start();
	}

	private void play(ADweiqian ad, int adSource) {
		if (mVideoView == null) {
			mVideoView = new WeiqianVideoView(mActivity, null);
			mLayout.addView(mVideoView);
		}
		mVideoView.setType(adSource);
		mVideoView.setLib(mRecordLib);
		mVideoView.playCurrentADweiqian(ad);
	}

	/**
	 * Hides and stops the ad; before any ad was shown it only keeps a pending one from starting.
	 */
	public void close() {
		isClosed = true;
		if (mVideoView != null) {
			mVideoView.setVisibility(View.GONE);
			mVideoView.close();
		}
	}
}
