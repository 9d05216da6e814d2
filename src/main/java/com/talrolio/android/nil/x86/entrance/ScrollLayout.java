package com.talrolio.android.nil.x86.entrance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: each child fills one screen, side by side; a swipe drags the pages and on
 * release they settle on one screen (the next or previous one after a fling). The listener hears
 * the touch down, each drag step in pixels, the release with the screen it settles on, and every
 * change of screen. Used by UserHelpActivity's guide pages and MultipleWindowListActivity.
 */
public class ScrollLayout extends ViewGroup {
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int currentScreen = 0;
	private float lastMotionX, lastMotionY;
	private boolean dragging = false;
	private int touchSlop;
	private OnScreenChangedListener listener = null;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenChangedListener(OnScreenChangedListener l) {
		listener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		if (scroller.isFinished()) {
			scrollTo(currentScreen * getWidth(), 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/** Jumps to the given screen. */
	public void setToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scroller.forceFinished(true);
		currentScreen = whichScreen;
		scrollTo(whichScreen * getWidth(), 0);
		if (listener != null) {
			listener.screenChanged(whichScreen);
		}
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int dx = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		invalidate();
		if (whichScreen != currentScreen) {
			currentScreen = whichScreen;
			if (listener != null) {
				listener.screenChanged(whichScreen);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// a horizontal drag past the touch slop is taken from the children (lists, for one)
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = ev.getX();
			lastMotionY = ev.getY();
			dragging = !scroller.isFinished();
			if (listener != null) {
				listener.onDown();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - lastMotionX);
			if (dx > touchSlop && dx > Math.abs(ev.getY() - lastMotionY)) {
				dragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			scrollBy(deltaX, 0);
			if (listener != null) {
				listener.onMove(currentScreen, deltaX);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// a fling turns one page; otherwise the screen showing more than half wins
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			int whichScreen;
			if (velocityX > 600 && currentScreen > 0) {
				whichScreen = currentScreen - 1;
			} else if (velocityX < -600 && currentScreen < getChildCount() - 1) {
				whichScreen = currentScreen + 1;
			} else {
				whichScreen = getWidth() == 0 ? currentScreen : (getScrollX() + getWidth() / 2) / getWidth();
			}
			whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
			if (listener != null) {
				listener.onUp(whichScreen);
			}
			snapToScreen(whichScreen);
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}
}
