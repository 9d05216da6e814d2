package com.talrolio.android.nil.x86;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup row of icon actions for one list row: below the row, or above it when there is no room
 * below. Choosing an action closes the popup.
 */
public class QuickActionWindow extends PopupWindow {
	Context mContext;
	View mAnchor;
	/** the anchor's bounds in its window */
	Rect mAnchorRect;
	LayoutInflater inflater;
	LinearLayout mTrack;

	public QuickActionWindow(Context context, View anchor, Rect anchorRectInWindow) {
		super(context);
		mContext = context;
		mAnchor = anchor;
		mAnchorRect = anchorRectInWindow;
		inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.quickaction, null);
		mTrack = (LinearLayout) root.findViewById(R.id.quickaction);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// a background lets a touch outside the popup close it
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	public void addItem(Drawable icon, int titleRes, View.OnClickListener listener) {
		addItem(icon, mContext.getResources().getString(titleRes), listener);
	}

	public void addItem(Drawable icon, String title, final View.OnClickListener listener) {
		View item = inflater.inflate(R.layout.quickaction_item, mTrack, false);
		((ImageView) item.findViewById(R.id.quickaction_icon)).setImageDrawable(icon);
		((TextView) item.findViewById(R.id.quickaction_text)).setText(title);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onClick(v);
			}
		});
		mTrack.addView(item);
	}

	public void show() {
		View root = getContentView();
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int height = root.getMeasuredHeight();
		int y = mAnchorRect.bottom;
		if (y + height > mAnchor.getRootView().getHeight()) {
			y = mAnchorRect.top - height;
		}
		showAtLocation(mAnchor, Gravity.NO_GRAVITY, mAnchorRect.left, y);
	}
}
