/*
 * Feeds an expandable list with two fixed groups of download entries: group 0 holds unfinished
 * downloads and group 1 holds finished ones. setData rebuilds both lists from one source list and
 * notifies the view. refreshData swaps a single entry in place by file name. Each group header
 * shows its list's current length, and each child row is inflated anew with a progress bar, sizes
 * and state icons taken from its DownloadData.
 */
package com.talrolio.android.nil.x86.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.lib.DownloadData;

import java.util.ArrayList;

public class DownloadContentAdapter extends BaseExpandableListAdapter {
	/**
	 * Both lists are indexed by child position, so their order is the row order within each group.
	 */
	ArrayList<DownloadData> finishedList = new ArrayList<DownloadData>();
	ArrayList<DownloadData> downloadingList = new ArrayList<DownloadData>();
	LayoutInflater infalter = null;
	Context context = null;

	public DownloadContentAdapter(Context con) {
		infalter = LayoutInflater.from(con);
		context = con;
	}

	/**
	 * A null list is ignored and leaves the current rows unchanged, while an empty list clears
	 * both groups. An entry counts as finished only when its size is known (above zero) and the
	 * bytes done reach it, so an entry with size 0 always lands in the downloading group.
	 */
	public void setData(ArrayList<DownloadData> list) {
		if (list != null) {
			finishedList.clear();
			downloadingList.clear();
			for (int i = 0; i < list.size(); i++) {
				DownloadData tempData = list.get(i);
				if (tempData.size > 0
						&& tempData.finished_size >= tempData.size) {
					finishedList.add(tempData);
				} else {
					downloadingList.add(tempData);
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Searches the finished list first, then the downloading list, and replaces the first entry
	 * whose file name matches. The entry keeps its group even if its progress changed, because
	 * grouping is decided only in setData, and no change notification is sent here. Appending ""
	 * turns a stored null name into the text "null", so equals never receives null.
	 */
	public void refreshData(DownloadData data) {
		if (data != null && data.fileName != null) {
			for (int i = 0; i < finishedList.size(); i++) {
				DownloadData tempData = finishedList.get(i);
				if (data.fileName.equals(tempData.fileName
						+ "")) {
					finishedList.set(i, data);
					return;
				}
			}
			for (int i = 0; i < downloadingList.size(); i++) {
				DownloadData tempData = downloadingList.get(i);
				if (data.fileName.equals(tempData.fileName
						+ "")) {
					downloadingList.set(i, data);
					return;
				}
			}
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		DownloadData tempData;
		boolean isFinished = false;
		// Any group other than 0 is read from the finished list, matching getChildrenCount.
		if (groupPosition == 0) {
			tempData = downloadingList.get(childPosition);
		} else {
			isFinished = true;
			tempData = finishedList.get(childPosition);
		}
		// Blanks a missing format so the finished row's text never shows "null"; this writes back
		// into the shared data object.
		if (tempData.format == null)
			tempData.format = "";

		// A fresh row is inflated on every call and convertView is not reused, so no state from an
		// earlier row carries over.
		convertView = infalter.inflate(R.layout.mbo_download_adapter, null);
		ImageView image1 = (ImageView) convertView
				.findViewById(R.id.download_img);
		ImageView image2 = (ImageView) convertView
				.findViewById(R.id.download_img_2);
		TextView title = (TextView) convertView
				.findViewById(R.id.download_title);
		TextView info = (TextView) convertView
				.findViewById(R.id.download_info);
		SeekBar progress = (SeekBar) convertView
				.findViewById(R.id.download_progress);
		progress.setFocusable(false);

		title.setText(tempData.fileName + "");
		if (isFinished) {
			progress.setVisibility(View.GONE);
			info.setText(MainActivity.formatFileSize(tempData.size) + " "+ " "
					+ tempData.format);
			image1.setBackgroundResource(R.drawable.download_video_icon_1);
			image2.setBackgroundResource(R.drawable.mbo_download_play);
		} else {
			progress.setVisibility(View.VISIBLE);
			progress.setMax(100);
			// Percentage of bytes done: for example, 30 of 120 gives 3000 / 120 = 25. A size of 0
			// would divide by zero, so it shows 0 instead.
			if (tempData.size > 0) {
				progress
						.setProgress((int) ((tempData.finished_size * 100) / tempData.size));
			} else {
				progress.setProgress(0);
			}
			info.setText(MainActivity.formatFileSize(tempData.finished_size)
					+ "/" + MainActivity.formatFileSize(tempData.size));
			if (tempData.downloading)
				image2.setBackgroundResource(R.drawable.mbo_download_ing);
			else
				image2.setBackgroundResource(R.drawable.mbo_download_pause);
			image1.setBackgroundResource(R.drawable.download_video_icon_2);
		}
		// The row's data is stored as the view tag, so code holding only the view can read it
		// back.
		convertView.setTag(tempData);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupPosition == 0 ? downloadingList.size() : finishedList
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The header is built in code on every call. The text takes the spare width through weight
		// 1, and the arrow icon follows it at the end.
		LinearLayout layout = new LinearLayout(this.context);
		TextView tv = new TextView(this.context);
		ImageView iv = new ImageView(this.context);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		params.weight = 1;
		params.leftMargin = 5;
		params.rightMargin = 5;
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		layout.addView(tv, params);
		layout.addView(iv);
		if (groupPosition == 0)
			tv.setText(context.getString(R.string.mbo_download_title_1) + "("
					+ downloadingList.size() + ")");
		else
			tv.setText(context.getString(R.string.mbo_download_title_2) + "("
					+ finishedList.size() + ")");

		if (isExpanded) {
			layout.setBackgroundResource(R.drawable.download_title_opened);
			iv.setBackgroundResource(R.drawable.download_opened);
		} else {
			layout.setBackgroundResource(R.drawable.download_title_closed);
			iv.setBackgroundResource(R.drawable.download_closed);
		}
		return layout;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
