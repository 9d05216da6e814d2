/*
 * Shows a recommendation dialog built from a MoboAppRecommendData record, with its title, an image
 * and an HTML-formatted message in a scrolling view. A Visit button opens the record's visitUrl,
 * and a Close button does nothing beyond the dialog's own dismissal. The Builder is kept in a
 * field, so later calls to showDialog on the same instance do nothing.
 */
package com.talrolio.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.lib.MoboAppRecommendData;
import com.talrolio.android.recommend.lib.RecommendData;

public class MoboAppRecommendDialogLib {

	Context mContext = null;
	AlertDialog.Builder dialog = null;
	MoboAppRecommendData mMoboAppRecommendData = null;

	public MoboAppRecommendDialogLib(Context con,
			MoboAppRecommendData moboAppRecommendData) {
		mContext = con;
		this.mMoboAppRecommendData = moboAppRecommendData;
	}

	public void showDialog() {
		// Nothing is shown without data, and once the builder exists this guard stops later calls
		// from opening another dialog.
		if (mMoboAppRecommendData != null && dialog == null) {
			dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(mMoboAppRecommendData.title);
			ScrollView view = getView();
			dialog.setView(view);
			dialog.setPositiveButton(
					mContext.getString(R.string.recommend_mobo_app_visit),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Any exception from parsing the link or starting the activity is
							// swallowed, so the press simply closes the dialog.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse(mMoboAppRecommendData.visitUrl));
								mContext.startActivity(intent);
							} catch (Exception e) {

							}
						}
					});
			// The handler is empty; the AlertDialog closes on its own when a button is pressed.
			dialog.setNegativeButton(mContext.getText(R.string.close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog.show();
		}
	}

	public void dismiss() {

	}

	private ScrollView getView() {
		ScrollView tempView = new ScrollView(mContext);
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView contentImage = new ImageView(mContext);
		TextView contentText = new TextView(mContext);
		tempView.addView(layout);
		layout.setPadding(5, 0, 5, 0);
		layout.addView(contentImage);
		layout.addView(contentText);
		// The message is rendered as HTML, so its tags format the text instead of being shown
		// literally.
		contentText.setText(Html.fromHtml(mMoboAppRecommendData.message));

		// The content image is resolved from contentImageUrl to a path by RecommendData and then
		// loaded by Global.getBitmap.
		String imagePath = RecommendData
				.getImagePathByUrl(mMoboAppRecommendData.contentImageUrl);
		contentImage.setImageBitmap(Global.getBitmap(imagePath));

		return tempView;
	}

}
