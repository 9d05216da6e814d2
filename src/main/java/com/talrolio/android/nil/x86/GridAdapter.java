package com.talrolio.android.nil.x86;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrolio.android.nil.x86.library.MediaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The main screen's grid of library items: thumbnail, name, duration and resolution, an HD badge
 * and how far the item was played. Thumbnails are decoded off the UI thread into mBitmapTable,
 * which the other library adapters share.
 */
public class GridAdapter extends BaseAdapter {
	/** decoded thumbnails by thumbnail path */
	public static Map<String, Bitmap> mBitmapTable = new Hashtable<String, Bitmap>();
	/** the picture of a video without a thumbnail; MainActivity sets it at start */
	public static Bitmap normalBg = null;
	/** the picture of a music file without a thumbnail; MainActivity sets it at start */
	public static Bitmap musicBg = null;
	/** thumbnail paths being decoded */
	static HashSet<String> loadingSet = new HashSet<String>();

	Context mContext = null;
	LayoutInflater inflater = null;
	List<MediaLibrary.MediaItem> itemList = new ArrayList<MediaLibrary.MediaItem>();

	public GridAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<MediaLibrary.MediaItem> list) {
		itemList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public MediaLibrary.MediaItem getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.thumbnail, null);
		}
		MediaLibrary.MediaItem item = itemList.get(position);

		TextView title = (TextView) convertView.findViewById(R.id.a_title);
		title.setText(Setting.bshowFileExtension ? item.name : item.fileName);
		TextView info = (TextView) convertView.findViewById(R.id.a_titleinfo);
		String infoText = MainActivity.formatTime(item.videoFullTime);
		if (item.resolution != null) {
			infoText += " " + item.resolution;
		}
		info.setText(infoText);
		convertView.findViewById(R.id.ivHD).setVisibility(item.isHD ? View.VISIBLE : View.GONE);

		ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.play_progress);
		MediaLibrary.TimeItem time = null;
		if (MediaLibrary.mediaPlayTimeMap != null) {
			time = MediaLibrary.mediaPlayTimeMap.get(item.filefullpath);
		}
		if (time != null && time.totalTime > 0) {
			progress.setVisibility(View.VISIBLE);
			progress.setProgress((int) (time.startTime * 100 / time.totalTime));
		} else {
			progress.setVisibility(View.INVISIBLE);
		}

		boolean isMusic = Global.checkIsMusic(item.filefullpath);
		Bitmap bitmap = null;
		if (Setting.createThumb) {
			bitmap = getBitmapByPath(MediaLibrary.getThumbPath(item.filefullpath), isMusic, mHandler);
			if (bitmap == null) {
				bitmap = MediaLibrary.getThumbPathFromLocal(item.filefullpath, mContext);
			}
		}
		if (bitmap == null) {
			bitmap = isMusic ? musicBg : normalBg;
		}
		((ImageView) convertView.findViewById(R.id.imageview)).setImageBitmap(bitmap);
		return convertView;
	}

	/** A thumbnail decoded later redraws the grid. */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
		}
	};

	/**
	 * The decoded thumbnail at thumbPath; musicBg or normalBg when there is no such file; null while
	 * it is still being decoded. The decode runs on its own thread, which then sends an empty
	 * message to notify, if that is not null.
	 */
	public static Bitmap getBitmapByPath(final String thumbPath, boolean isMusic, final Handler notify) {
		Bitmap bitmap = mBitmapTable.get(thumbPath);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		if (!new File(thumbPath).isFile()) {
			return isMusic ? musicBg : normalBg;
		}
		synchronized (loadingSet) {
			if (!loadingSet.add(thumbPath)) {
				return null;
			}
		}
		new Thread() {
			public void run() {
				Bitmap decoded = Global.getBitmap(thumbPath);
				if (decoded != null) {
					mBitmapTable.put(thumbPath, decoded);
				}
				synchronized (loadingSet) {
					loadingSet.remove(thumbPath);
				}
				// a file that is no image is not announced, so the redraw does not try it again
				if (decoded != null && notify != null) {
					notify.sendEmptyMessage(0);
				}
			}
		}.start();
		return null;
	}
}
