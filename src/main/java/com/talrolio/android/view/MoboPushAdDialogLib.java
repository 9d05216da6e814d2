/*
 * Fetches a push ad on a worker thread, downloads its image and, once the file exists, shows the
 * image in a dialog on the thread that owns mHandler. showPush picks the feed url from ad_flag,
 * and the worker stores the first ad and its image path in fields. The handler's message then runs
 * showDialog, which reads those fields. Showing the dialog sends a "show" statistics request;
 * tapping the image or the Visit button sends a "click" request and opens the ad's clickUrl.
 */
package com.talrolio.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.weiqian.ADweiqian;
import com.talrolio.android.nil.x86.weiqian.AdStatisticsLib;
import com.talrolio.android.nil.x86.weiqian.WeiqianImageView;
import com.talrolio.android.nil.x86.weiqian.WeiqianUtil;
import com.talrolio.android.recommend.lib.RecommendLib;

import java.io.File;
import java.util.ArrayList;

public class MoboPushAdDialogLib {

	Context mContext = null;
	AlertDialog dialog = null;
	/**
	 * Browser component that openAd tries first before falling back to any handler of the link.
	 */
	public static final String packageName = "com.android.browser";
	public static final String className = "com.android.browser.BrowserActivity";

	public MoboPushAdDialogLib(Context con, int flag) {
		mContext = con;
		ad_flag = flag;
	}

	ADweiqian mADweiqian = null;
	String imagePath = null;
	ArrayList<ADweiqian> adDataList = new ArrayList<ADweiqian>();

	Bitmap mBitmap = null;

	public void showPush() {
		// Only the two known flags set url; any other flag leaves url as it was, null on a fresh
		// instance.
		if (ad_flag == WeiqianImageView.flag_ad_chaping) {
			url = RecommendLib.mobo_push_ad_chaping;
		} else if (ad_flag == WeiqianImageView.flag_ad_banner) {
			url = RecommendLib.mobo_push_ad_banner;
		}
		new Thread() {
			public void run() {
				// The list fetch and image download run on this worker thread; their results reach
				// the UI only through mHandler.
				adDataList = WeiqianUtil.getWQAD(mContext, url);
				if (adDataList != null && adDataList.size() > 0) {
					ADweiqian ad = adDataList.get(0);
					if (ad != null) {
						mADweiqian = ad;
						// The file name comes from the hash of the ad's url, so the same url
						// always maps to the same name, e.g. a hash of 12345 gives "12345.png".
						imagePath = WeiqianUtil.downloadImg(ad.url, ad.url
								.hashCode()
								+ ".png", mContext);
						if (imagePath != null) {
							File file = new File(imagePath);
							// A message is posted only when the downloaded file exists, so no
							// dialog appears for an empty list, a null first ad or a null path.
							if (file.exists())
								mHandler.sendEmptyMessage(0);
						}
					}
				}

			};
		}.start();
	}

	String url = null;
	/**
	 * The no-argument Handler runs on the looper of the thread that created this object.
	 * handleMessage casts mContext to Activity, so the context must be an Activity, and no dialog
	 * is shown while it is finishing.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!((Activity) mContext).isFinishing()) {
				showDialog();
			}
		}
	};

	DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.cancel();
		}
	};
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The dialog is closed first; if reporting or opening throws, the exception is
				// dropped.
				dialog.cancel();
				/**
				 * 请求点击上报统计
				 */
				new AdStatisticsLib(mADweiqian).sendRequest(
						"click", WeiqianImageView.type_of_push,
						mADweiqian);
				openAd();
			} catch (Exception e) {
			}
		}
	};
	int ad_flag;

	/**
	 * 点击事件，打开浏览器
	 */
	public void openAd() {
		// If the named browser component cannot be started, the catch repeats the intent without a
		// component so the system picks a handler; an exception there reaches the caller.
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri
					.parse(mADweiqian.clickUrl));
			ComponentName componentName = new ComponentName(packageName,
					className);
			it.setComponent(componentName);
			mContext.startActivity(it);
		} catch (Exception e) {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri
					.parse(mADweiqian.clickUrl));
			mContext.startActivity(it);
		}
	}

	private void showDialog() {
		// Needs the worker to have stored an ad, and the dialog field limits this to one run per
		// instance.
		if (mADweiqian != null && dialog == null) {
			dialog = new AlertDialog.Builder(mContext).create();
			dialog.setTitle(R.string.app_name);
			ScrollView view = getView();
			dialog.setView(view);
			dialog.setButton(mContext
					.getString(R.string.recommend_mobo_app_visit),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								/**
								 * 请求点击上报统计
								 */
								new AdStatisticsLib(mADweiqian).sendRequest(
										"click",
										WeiqianImageView.type_of_push, mADweiqian);
								openAd();
							} catch (Exception e) {
							}
						}
					});
			dialog.setButton2(mContext.getText(R.string.close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog.setOnCancelListener(mOnCancelListener);
			dialog.show();
			/**
			 * 请求展示上报统计
			 */
			new AdStatisticsLib(mADweiqian).sendRequest("show",
					WeiqianImageView.type_of_push, mADweiqian);
		}
	}

	public void dismiss() {

	}

	private ScrollView getView() {
		ScrollView tempView = new ScrollView(mContext);
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView contentImage = new ImageView(mContext);
		tempView.addView(layout);
		layout.setPadding(5, 0, 5, 0);
		layout.addView(contentImage);

		contentImage.setImageBitmap(Global.getBitmap(imagePath));

		// Tapping the image acts like the Visit button.
		contentImage.setOnClickListener(mOnClickListener);
		return tempView;
	}

}
