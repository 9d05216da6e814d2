/*
 * Backs a list of video entries, where each FileIconItem holds a preformatted title, a size and a
 * thumbnail path. The adapter forwards getView to the item at that position, along with the play
 * click listener from its constructor. The item inflates its view once, keeps it, and refreshes
 * the texts and thumbnail on each call. getItem returns null and getItemId returns 0 for every
 * position.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {

	Context context;
	ArrayList<FileIconItem> al = new ArrayList<FileIconItem>();
	View.OnClickListener plistener;

	public FileListAdapter(Context c, View.OnClickListener listener) {
		context = c;
		plistener = listener;
	}

	public void setList(ArrayList<FileIconItem> list) {
		// Holds the caller's list by reference; a null list makes getCount throw a
		// NullPointerException.
		al = list;
	}

	@Override
	public int getCount() {
		return al.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		// Ignores convertView; each item returns the one view it cached.
		return al.get(arg0).getView(context, plistener);
	}

	public static class FileIconItem {

		public FileIconItem(String path, String title, String playtime,
				String format, String size) {
			thumbpath = path;
			ftitle = title;
			fplaytime = playtime;
			fformat = format;
			fsize = size;
		}

		View mMainView = null;
		LinearLayout llnormal = null, llselect = null;
		String thumbpath, ftitle, fplaytime, fformat, fsize;

		public View getView(Context context, View.OnClickListener playlistener) {
			// Inflation happens once per item, and later calls reuse mMainView and only reset its
			// contents; the cast requires the context to be an Activity.
			if (mMainView == null) {
				LayoutInflater flater = ((Activity) context)
						.getLayoutInflater();
				mMainView = flater.inflate(R.layout.afilelist, null);
			}
			// find views
			// 显示名称
			TextView tvnName = (TextView) mMainView
					.findViewById(R.id.tvfname);
			tvnName.setText(ftitle);
			// 大小
			TextView tvnsize = (TextView) mMainView.findViewById(R.id.tvfsize);
			tvnsize.setText(fsize);
			ImageView imgvnormal = (ImageView) mMainView
					.findViewById(R.id.imgvthumbnail);
			ImageView imgvsel = (ImageView) mMainView
					.findViewById(R.id.ImageView01);
			// The thumbnail and the play listener on the second image are set only when the file
			// exists and MainActivity.resetBitmap returns a bitmap; otherwise the images keep what
			// the layout or an earlier call set.
			if (new File(thumbpath).exists()) {
				Bitmap newbmp = MainActivity.resetBitmap(
						context, thumbpath);

				if (newbmp != null) {
					imgvnormal.setImageBitmap(newbmp);
					imgvnormal.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgvsel.setImageBitmap(newbmp);
					imgvsel.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgvsel.setOnClickListener(playlistener);
				}
			}
			return mMainView;
		}

		// 切换显示形式
		public void changeLayout(boolean select) {
			// Does nothing until both layouts are set; after that, exactly one of the two is
			// visible.
			if (llnormal == null || llselect == null) {
				return;
			}
			if (select) {
				llnormal.setVisibility(View.GONE);
				llselect.setVisibility(View.VISIBLE);
			} else {
				llnormal.setVisibility(View.VISIBLE);
				llselect.setVisibility(View.GONE);
			}

		}

	}

}
