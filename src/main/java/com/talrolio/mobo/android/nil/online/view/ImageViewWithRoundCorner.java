package com.talrolio.mobo.android.nil.online.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Category tile image, drawn clipped to a rectangle with rounded corners.
 */
public class ImageViewWithRoundCorner extends ImageView {
	private Path clip = new Path();

	public ImageViewWithRoundCorner(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// corners rounded by a tenth of the smaller side
		float radius = Math.min(getWidth(), getHeight()) / 10f;
		clip.reset();
		clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		canvas.clipPath(clip);
		super.onDraw(canvas);
	}
}
