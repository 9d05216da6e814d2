/*
 * Callback contract for a played video reporting start, progress, size and finish.
 */
package com.talrolio.android.nil.x86.multiplewindow;

public interface OnVideoPlayedStateChangedListener {
	void onFinished(int reason);
	void onProgressChanged(int position, int total);
	void onStart();
	void onSizeChanged(int width, int height, int sar);
}
