package com.talrolio.android.nil.x86.entrance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;

import java.util.ArrayList;

/**
 * Rows of PluginNotifyActivity's mirror list, one per plugin download link read by PluginManager.
 * The chosen row (checkIndex) is marked; the row given to setDataByIndex is the earlier download
 * that can be continued. Each row's tag is its link.
 */
public class DownloadListAdapter extends BaseAdapter {
	/** the chosen row */
	public static int checkIndex = 0;

	LayoutInflater inflater = null;
	ArrayList<DownloadUrlItem> list = new ArrayList<DownloadUrlItem>();
	int continueIndex = -1;

	public DownloadListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/** A new list; its first row is chosen. */
	public void setData(ArrayList<DownloadUrlItem> data) {
		list = data;
		checkIndex = 0;
		continueIndex = -1;
	}

	/** Puts item at index as the row whose download can be continued. */
	public void setDataByIndex(int index, DownloadUrlItem item) {
		list.set(index, item);
		continueIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.download_url_adapter, null);
		}
		DownloadUrlItem item = list.get(position);
		((RadioButton) convertView.findViewById(R.id.download_list_check)).setChecked(position == checkIndex);
		((TextView) convertView.findViewById(R.id.download_list_title)).setText(item.source + "\n" + item.fileName + "  " + item.pubDate);
		convertView.findViewById(R.id.download_list_progress).setVisibility(position == continueIndex ? View.VISIBLE : View.GONE);
		convertView.setTag(item.url);
		return convertView;
	}

	/** One download link of the mirror list. */
	public static class DownloadUrlItem {
		public String pubDate;
		public String fileName;
		public String url;
		public String source;
		public String libType;
	}
}
