package com.talrolio.android.nil.x86.entrance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of FileTypeListActivity: each scan type with its decode mode (0 auto, 1 off, 2 soft, 3
 * hard, named by R.array.decode_mode_item).
 */
public class ScanFileTypeAdapter extends BaseAdapter {
	LayoutInflater inflater = null;
	List<String> types = new ArrayList<String>();
	String[] modeNames = null;
	/** the decode mode of each row, parallel to the types; starts as Global.typeSelectArray */
	public List<Integer> isTypeChecked = new ArrayList<Integer>();

	public ScanFileTypeAdapter(Context context, String[] types) {
		inflater = LayoutInflater.from(context);
		modeNames = context.getResources().getStringArray(R.array.decode_mode_item);
		for (int i = 0; i < types.length; i++) {
			this.types.add(types[i]);
		}
		isTypeChecked.addAll(Global.typeSelectArray);
	}

	/** Adds a new type, in auto mode. */
	public void setData(String newType) {
		types.add(newType);
		isTypeChecked.add(0);
	}

	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public Object getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.scan_file_type_adapter, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.scan_file_title);
		TextView decode = (TextView) convertView.findViewById(R.id.scan_file_decode);
		title.setText(types.get(position));
		int mode = position < isTypeChecked.size() ? isTypeChecked.get(position) : 0;
		decode.setText(modeNames[mode]);
		return convertView;
	}
}
