/*
 * Callbacks for screen scrolling: a press, each move with its offset, the release, and a change of
 * screen index.
 */
package com.talrolio.android.nil.x86.entrance;

public interface OnScreenChangedListener {
	public void screenChanged(int scrollIndex);
	public void onDown();
	public void onMove(int scrollIndex,float offset);
	public void onUp(int scrollIndex);
}
