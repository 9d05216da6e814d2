/*
 * Lists directories as rows with a checkbox and a next arrow, each row built by its DirName entry.
 * The adapter passes its stored click and checked-change listeners into DirName.getView. That
 * method tags the row, checkbox and arrow with the directory path, so a shared listener can tell
 * which directory was touched.
 */
package com.talrolio.android.nil.x86;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class FileBrowseAdapter extends BaseAdapter {
	// 实例对象
	ArrayList<DirName> arraylist = new ArrayList<DirName>();
	Context context;
	View.OnClickListener listener;
	CompoundButton.OnCheckedChangeListener clistener;

	public FileBrowseAdapter(Context cx, View.OnClickListener nl,
			CompoundButton.OnCheckedChangeListener cl) {
		context = cx;
		listener = nl;
		clistener = cl;
	}

	// 设置数据源
	public void setList(ArrayList<DirName> al) {
		// The previous list is emptied in place before the reference is swapped, so a caller still
		// holding that earlier list finds it empty.
		if (arraylist != null) {
			arraylist.clear();
		}
		arraylist = al;
	}

	@Override
	public int getCount() {
		return arraylist != null ? arraylist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return arraylist != null ? arraylist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Ignores convertView, so each call inflates a fresh row.
		return arraylist.get(position).getView(context, null, position,
				listener, clistener);
	}

	public static class DirName {
		public String dname = null; // 文件目录名
		public String dirpath = null;// 文件路径
		boolean isMediaDir = false;
		View myview = null;
		CheckBox cb = null;

		public DirName(String filename, String path, boolean ismediadir) {
			dname = filename; // 文件名
			dirpath = path;
			isMediaDir = ismediadir;
		}

		// 加载适配器中itemView
		public View getView(Context context, View.OnClickListener onclick, int pos,
				View.OnClickListener listener, CompoundButton.OnCheckedChangeListener clistener) {
			myview = LayoutInflater.from(context).inflate(R.layout.a_file, null);
			myview.setTag(dirpath);
			TextView tv_filename = (TextView) myview
					.findViewById(R.id.tv_dirname);
			cb = (CheckBox) myview.findViewById(R.id.CheckBox01);
			// The checkbox starts from isMediaDir and is made non-focusable so the list row itself
			// can still take clicks.
			cb.setChecked(isMediaDir);
			cb.setFocusable(false);
			cb.setOnCheckedChangeListener(clistener);
			cb.setTag(dirpath);

			tv_filename.setText(dname);

			TextView tvtime = (TextView) myview.findViewById(R.id.tvtime);
			// Shows the time the row was built.
			tvtime.setText(new Date().toLocaleString());

			ImageView iviewnext = (ImageView) myview
					.findViewById(R.id.iv_nextdir);
			iviewnext.setOnClickListener(listener);
			iviewnext.setTag(dirpath);
			return myview;
		}

		/**
		 * Acts on the checkbox from the most recent getView, so a row must have been built first;
		 * setChecked also fires the checked-change listener.
		 */
		public void changeCheckStatue() {
			if (cb.isChecked()) {
				cb.setChecked(false);
			} else {
				cb.setChecked(true);
			}
		}
	}
}
