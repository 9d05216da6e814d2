package com.talrolio.android.nil.x86;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The page indicator under a paged view: one grey dot in the middle of each page's slot, and a
 * white mark, 20 px wide, where refrushView places it (the left edge, in pixels).
 */
public class PagesView extends View {
	int pageCount = 0;
	int viewWidth = 0;
	int viewHeight = 0;
	int markLeft = 0;
	int markTop = 0;
	Paint paint = new Paint();

	public PagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The strip's size; a height of 0 takes the view's own height. */
	public void setSize(int height, int width) {
		viewHeight = height;
		viewWidth = width;
		invalidate();
	}

	/** One slot a page; the mark starts on the first one. */
	public void setPageCount(int count) {
		pageCount = count;
		if (count > 0) {
			markLeft = viewWidth / count / 2 - 10;
		}
		invalidate();
	}

	public void refrushView(int left, int top) {
		markLeft = left;
		markTop = top;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int height = viewHeight != 0 ? viewHeight : getHeight();
		int size = Math.min(20, height);
		paint.setColor(Color.GRAY);
		for (int i = 0; i < pageCount; i++) {
			int center = viewWidth * (2 * i + 1) / (2 * pageCount);
			canvas.drawCircle(center, markTop + size / 2, size / 4, paint);
		}
		paint.setColor(Color.WHITE);
		canvas.drawRect(markLeft, markTop, markLeft + 20, markTop + size, paint);
	}
}
