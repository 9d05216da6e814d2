/*
 * Supplies background thumbnails, one per entry of resourceId, and shows a frame image for the
 * entry at selectedIndex. setSelected stores the new index and asks the attached view to redraw,
 * so getView re-checks each visible position against it.
 */
package com.talrolio.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrolio.android.nil.x86.R;

public class BackgroundAdapter extends BaseAdapter {
	int selectedIndex = 0;
	/**
	 * Slot 0 holds 0 rather than a drawable; getView shows background_0 for position 0 and never
	 * reads this entry.
	 */
	public static int[] resourceId = {0, R.drawable.pad_layout_bg,
			R.drawable.pad_layout_bg_1, R.drawable.pad_layout_bg_2,
			R.drawable.pad_layout_bg_3, R.drawable.pad_layout_bg_4,
			R.drawable.pad_layout_bg_5};
	Context con = null;

	public BackgroundAdapter(Context context) {
		super();
		con = context;
	}
	
	public void setSelected(int index) {
		selectedIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return resourceId.length;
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
	public View getView(int position, View v, ViewGroup arg2) {
		if (v == null) {
			RelativeLayout r = new RelativeLayout(con);
			ImageView img = new ImageView(con);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageView sp = new ImageView(con);
			sp.setBackgroundResource(R.drawable.bg_img_frame);
			// The frame image is visible only for the selected position; both images are added
			// with the same 100 by 100 size and 2-pixel margins.
			if (position == selectedIndex)
				sp.setVisibility(View.VISIBLE);
			else
				sp.setVisibility(View.INVISIBLE);

			if (position == 0) {
				img.setBackgroundResource(R.drawable.background_0);
			} else {
				img.setBackgroundResource(resourceId[position]);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					100, 100);
			lp.setMargins(2, 2, 2, 2);

			r.setGravity(Gravity.CENTER);
			r.addView(sp, lp);
			r.addView(img, lp);

			v = r;
		} else {
			// A recycled row keeps its children in the order they were added, the frame at 0 and
			// the thumbnail at 1, so they are fetched by index and repainted for the new position.
			RelativeLayout r = (RelativeLayout) v;
			ImageView sp = (ImageView) r.getChildAt(0);
			ImageView img = (ImageView) r.getChildAt(1);
			if (position == 0)
				img.setBackgroundResource(R.drawable.background_0);
			else
				img.setBackgroundResource(resourceId[position]);
			if (position == selectedIndex)
				sp.setVisibility(View.VISIBLE);
			else
				sp.setVisibility(View.INVISIBLE);
			if (position == selectedIndex)
				v.setBackgroundResource(R.drawable.bg_img_frame);
			else
				v.setBackgroundResource(0);
		}
		return v;
	}
}
