package com.talrolio.mobo.android.nil.online.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.widget.ImageView;

/**
 * Poster of a hot-genre row: the image with a thin white border drawn over its edges.
 */
public class ImageViewWithBorder extends ImageView {
	private Paint borderPaint = new Paint();

	public ImageViewWithBorder(Context context) {
		super(context);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setStrokeWidth(2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, borderPaint);
	}
}
