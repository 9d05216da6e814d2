package com.talrolio.android.nil.x86;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the native player draws the video on. Callers size its buffer through holder and
 * read the picture size from the native side, which may be asked before any view exists.
 */
public class NativeSurfaceView extends SurfaceView {
	SurfaceHolder holder;

	public NativeSurfaceView(Context context) {
		super(context);
		holder = getHolder();
	}

	public NativeSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = getHolder();
	}

	/** The opened video's picture size in pixels, 0 until known and for audio-only files. */
	public static native int getVideoWidth();

	public static native int getVideoHeight();
}
