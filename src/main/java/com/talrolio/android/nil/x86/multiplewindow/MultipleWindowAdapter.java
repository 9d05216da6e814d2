package com.talrolio.android.nil.x86.multiplewindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;

import java.util.ArrayList;

/**
 * The folder page of MultipleWindowListActivity: one row a file or folder, tagged with its
 * FileData, whose isSelected the row's tap toggles and the check box shows.
 */
public class MultipleWindowAdapter extends BaseAdapter {
	Context mContext = null;
	ArrayList<FileData> dataList = new ArrayList<FileData>();

	public MultipleWindowAdapter(Context context) {
		mContext = context;
	}

	public void setData(String parentPath, ArrayList<FileData> list) {
		dataList = list;
		notifyDataSetChanged();
	}

	/** The files picked in the folder shown, in list order. */
	public ArrayList<FileData> getSelected() {
		ArrayList<FileData> selected = new ArrayList<FileData>();
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).isSelected)
				selected.add(dataList.get(i));
		}
		return selected;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.multiple_window_adapter, parent, false);
		FileData data = dataList.get(position);
		convertView.setTag(data);
		((ImageView) convertView.findViewById(R.id.multiple_image_view))
				.setImageResource(data.fileType == 0 ? R.drawable.file : R.drawable.file1png);
		((TextView) convertView.findViewById(R.id.multiple_name)).setText(data.fileName);
		((TextView) convertView.findViewById(R.id.multiple_last_modify)).setText(data.fileType == 0
				? data.lastModify : data.lastModify + "  " + data.fileSize);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.multiple_check);
		check.setVisibility(data.fileType == 0 ? View.GONE : View.VISIBLE);
		check.setChecked(data.isSelected);
		return convertView;
	}
}
