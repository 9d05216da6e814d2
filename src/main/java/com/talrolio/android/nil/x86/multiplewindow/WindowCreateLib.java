/*
 * Runs a floating video window above other apps: the constructor inflates the control layout,
 * addVideoView inserts a MoboVideoView and adds the layout to the WindowManager, and listeners
 * handle clicks, seeking, dragging and pinch resizing. addVideoView must run before any listener
 * fires, because nearly every handler uses mMoboVideoView and mWindowManager. One wmParams object
 * is shared by the video window and the small logo window that replaces it when minimised. A Timer
 * counts seconds while the control bars are visible and hides them through mHandler. removeView
 * tears everything down.
 */
package com.talrolio.android.nil.x86.multiplewindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;

import java.util.Timer;
import java.util.TimerTask;

public class WindowCreateLib {
	Context mContext = null;
	RelativeLayout layout = null;
	LayoutInflater inflater = null;
	MoboVideoView mMoboVideoView = null;
	LinearLayout topLayout = null;
	LinearLayout bottomLayout = null;
	ImageView topLogo = null;
	ImageView topEntrance = null;
	ImageView topClose = null;
	ImageView bottomPlay = null;
	ImageView topIncrease = null;
	ImageView topDecrease = null;
	TextView subtitleView = null;
	SeekBar playProgress = null;
	ImageView mutipleLogo = null;
	WindowManager mWindowManager = null;
	/**
	 * Holds position and size for whichever window is showing; drags write x and y here before
	 * updateViewLayout is called.
	 */
	WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	/**
	 * Saved by minisizeWindow so restoreWindow can put the video window's size back; both stay 0
	 * until the first minimise.
	 */
	int windowWidth = 0, windowHeight = 0;
	OnStateChangedListener mOnStateChangedListener = null;
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == topClose) {
				mMoboVideoView.stop();
				mMoboVideoView.setVisibility(View.GONE);
				if (mOnVideoPlayedStateChangedListener != null) {
					mOnVideoPlayedStateChangedListener
							.onFinished(mMoboVideoView.indexFlag);
				}
			} else if (v == topLogo) {
				minisizeWindow();
			} else if (v == mutipleLogo) {
				restoreWindow();
			} else if (v == topEntrance) {
				// Builds a launcher-style intent for the class of mContext; the cast means
				// mContext must be an Activity. The intent is started from the application
				// context, so FLAG_ACTIVITY_NEW_TASK is required.
				Intent i = new Intent((Activity) mContext, mContext
						.getClass());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				i.setAction(Intent.ACTION_MAIN);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				mContext.getApplicationContext().startActivity(i);
			} else if (v == bottomPlay) {
				if (mMoboVideoView.isPlaying()) {
					mMoboVideoView.pause();
					bottomPlay
							.setBackgroundResource(R.drawable.videoplayer_control_play);
				} else {
					mMoboVideoView.startPlay();
					bottomPlay
							.setBackgroundResource(R.drawable.videoplayer_control_pause);
				}
			} else if (v == topIncrease) {
				mMoboVideoView.increase();
			} else if (v == topDecrease) {
				mMoboVideoView.decrease();
			}
		}
	};
	SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks once when the user lets go of the bar, not on every progress change.
			mMoboVideoView.seekTo(seekBar.getProgress());
		}
	};
	OnVideoPlayedStateChangedListener mOnVideoPlayedStateChangedListener = new OnVideoPlayedStateChangedListener() {
		boolean resize = false;

		@Override
		public void onStart() {
			// Reports progress as a percentage, guarded against a zero duration. Example: position
			// 30000 and duration 120000 give 3000000 / 120000 = 25.
			if (mMoboVideoView.duration != 0) {
				playProgress
						.setProgress(mMoboVideoView.currentPosition * 100 / mMoboVideoView.duration);
			}
			bottomPlay.setBackgroundResource(R.drawable.videoplayer_control_pause);
		}

		@Override
		public void onFinished(int index) {
			// Removes this window, then hides the matching entry in the activity's
			// viewCreateLibArray. It finishes the activity when no videos remain. mContext must be
			// a MultipleWindowActivity.
			removeView();
			mMoboVideoView.setVisibility(View.GONE);
			((MultipleWindowActivity) mContext).viewCreateLibArray[mMoboVideoView.indexFlag]
					.invisibleView();
			if (((MultipleWindowActivity) mContext).showingVideoCount() == 0) {
				((MultipleWindowActivity) mContext).finish();
			}
		}

		@Override
		public void onProgressChanged(int index, int progress) {
			playProgress.setProgress(progress);
		}

		@Override
		public void onSizeChanged(int index, int width, int height) {
			// Any failure, for example when the window is not attached, is swallowed, so the new
			// size may not take effect.
			wmParams.width = width;
			wmParams.height = height;
			try {
				mWindowManager.updateViewLayout(layout, wmParams);
				layout.layout(wmParams.x, wmParams.y,
						wmParams.x + wmParams.width, wmParams.y
								+ wmParams.height);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						width, height);
				mMoboVideoView.setLayoutParams(layoutParams);
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Shared by the layout, the video view and the logo. Its fields carry drag and pinch state
	 * from one event to the next.
	 */
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		float disX;

		float disY = 0;
		float endX;
		float endY;
		float oldDist = 1;
		float newDist = 1;
		final int scaleBase = 30;

		final int NONE = 0;
		final int DRAG = 1;
		final int ZOOM = 2;
		int action_mode = NONE;
		long startTime = 0;
		long endTime = 0;
		int flag = 0;

		public boolean onTouch(View view, MotionEvent event) {
			endX = event.getRawX();
			endY = event.getRawY();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Keeps the offset between the finger and the window's corner so the window does
				// not jump. Example: a touch at raw x 150 on a window at x 100 gives disX 50;
				// moving to 210 places the window at 160.
				disX = endX - wmParams.x;
				disY = endY - wmParams.y;
				updateViewPosition(wmParams.x, wmParams.y);
				topLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				action_mode = DRAG;
				startTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// A second finger starts zooming only when it is more than 30 px from the first.
				if (oldDist > scaleBase) {
					action_mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Any move restarts the timer's count, so the bars stay visible while the window
				// is being handled.
				showTime = 0;
				if (action_mode == DRAG) {
					updateViewPosition(((int) (endX - disX)),
							((int) (endY - disY)));
				} else if (action_mode == ZOOM) {
					newDist = spacing(event);
					// oldDist is set only on pointer down, so once the gap has changed by more
					// than 10 px every qualifying move counts. Example: oldDist 100 and newDist
					// 115 make flag 0 increase the size; flags 1 and 2 skip, and flag 3 increases
					// it again.
					if (Math.abs(newDist - oldDist) > 10) {
						// only every third qualifying move event resizes
						if (flag++ % 3 != 0) {
							break;
						}
						if (newDist - oldDist > 10) {
							mMoboVideoView.increase();
						} else if (oldDist - newDist > 10) {
							mMoboVideoView.decrease();
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				action_mode = NONE;
				endTime = System.currentTimeMillis();
				break;
			}
			// For the logo, returning false passes the event on to the view's own handling, so a
			// short press can still reach the click listener and restore the window. Other events
			// are consumed as drags.
			if (view == mutipleLogo && endTime - startTime < 300) { 
				return false;
			} else {
				return true;
			}
		}
	};
	/**
	 * Counts timer ticks while a bar is visible; reset by moves and by the timer itself.
	 */
	int showTime = 0;
	Timer mTimer = null;
	TimerTask task = null;
	/**
	 * Created on the constructing thread, so the bars are hidden there and not on the Timer's
	 * background thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		}
	};

	public WindowCreateLib(Context con) {
		mContext = con;
		inflater = LayoutInflater.from(con);
		init();
	}

	/**
	 * The logo is built in code rather than in the layout. It becomes its own window only when
	 * minimised.
	 */
	void init() {
		layout = (RelativeLayout) inflater.inflate(R.layout.window_layout,
				null);
		mutipleLogo = new ImageView(mContext);
		mutipleLogo.setBackgroundResource(R.drawable.mobo_small);
		mutipleLogo.setOnTouchListener(mOnTouchListener);
		topLayout = (LinearLayout) layout.findViewById(R.id.top_layout);
		bottomLayout = (LinearLayout) layout.findViewById(R.id.bottom_layout);
		topLogo = (ImageView) layout.findViewById(R.id.top_logo);
		topEntrance = (ImageView) layout.findViewById(R.id.top_entrance);
		topClose = (ImageView) layout.findViewById(R.id.top_close);
		topIncrease = (ImageView) layout.findViewById(R.id.top_increase);
		topDecrease = (ImageView) layout.findViewById(R.id.top_decrease);
		bottomPlay = (ImageView) layout.findViewById(R.id.bottom_play);
		subtitleView = (TextView) layout.findViewById(R.id.subtitle_view);
		playProgress = (SeekBar) layout.findViewById(R.id.bottom_progress);
		topLogo.setOnClickListener(mOnClickListener);
		topEntrance.setOnClickListener(mOnClickListener);
		topClose.setOnClickListener(mOnClickListener);
		bottomPlay.setOnClickListener(mOnClickListener);
		topIncrease.setOnClickListener(mOnClickListener);
		topDecrease.setOnClickListener(mOnClickListener);
		mutipleLogo.setOnClickListener(mOnClickListener);
		// A range of 0 to 100 matches the percentage that onStart computes.
		playProgress.setMax(100);
		playProgress.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		layout.setOnTouchListener(mOnTouchListener);
	}

	void initWindowManager() {
		mWindowManager = (WindowManager) mContext.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// A system-alert window draws above other apps. FLAG_NOT_FOCUSABLE leaves key input with
		// the window underneath.
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP; 
		int width = mMoboVideoView.viewWidth;
		int height = mMoboVideoView.viewHeight;
		// Falls back to 320x180 while the video view has no size.
		if (width != 0 && height != 0) {
			wmParams.width = width;
			wmParams.height = height;
		} else {
			wmParams.width = 320;
			wmParams.height = 180;
		}
		wmParams.x = 0;
		// Stacks windows by index: index 2 with height 180 starts at y 360.
		wmParams.y = wmParams.height * mMoboVideoView.indexFlag;
		mWindowManager.addView(layout, wmParams);
		// Measures the video view to exactly the window's size.
		mMoboVideoView.onMeasure(
				View.MeasureSpec.makeMeasureSpec(wmParams.width,
						View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(wmParams.height,
						View.MeasureSpec.EXACTLY));
		mTimer = new Timer();
		// hides the control bars after they have been shown for a while
		task = new TimerTask() {

			@Override
			public void run() {
				if (topLayout.getVisibility() == View.VISIBLE
						|| bottomLayout.getVisibility() == View.VISIBLE) {

					// Ticks every second after a one-second delay. showTime climbs from 0 to 8, so
					// the bars hide on about the ninth tick without a move.
					if (showTime++ > 7) {
						showTime = 0;
						mHandler.sendEmptyMessage(0);
					}
				}
			}
		};
		mTimer.schedule(task, 1000, 1000);
	}

	/**
	 * Each step has its own try, so a failure such as removing a logo window that was never added
	 * does not skip the steps after it.
	 */
	public void removeView() {
		try {
			if (mMoboVideoView != null) {
				mMoboVideoView.stop();
			}
		} catch (Exception e) {
		}
		try {
			if (mWindowManager != null && layout != null) {
				mMoboVideoView.setOnTouchListener(null);
				try {
					layout.removeView(mMoboVideoView);
					mWindowManager.removeView(layout);
				} catch (Exception e) {
				}
				try {
					mWindowManager.removeView(mutipleLogo);
				} catch (Exception e) {
				}
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (task != null) {
				task.cancel();
				task = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserting at index 0 puts the video beneath the control bars, since a RelativeLayout draws
	 * later children on top. Errors are printed and the window may then not appear.
	 */
	public void addVideoView(MoboVideoView videoView) {
		if (videoView != null) {
			try {
				mMoboVideoView = videoView;
				mMoboVideoView
						.setOnVideoPlayedStateChangedListener(mOnVideoPlayedStateChangedListener);
				mMoboVideoView.setOnTouchListener(mOnTouchListener);
				layout.addView(mMoboVideoView, 0);
				initWindowManager();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When minimised the layout is GONE, so the drag moves the logo window instead.
	 */
	private void updateViewPosition(int x, int y) {
		wmParams.x = x;
		wmParams.y = y;
		try {
			if (layout.getVisibility() == View.VISIBLE) {
				mWindowManager.updateViewLayout(layout, wmParams);
			} else {
				mWindowManager.updateViewLayout(mutipleLogo, wmParams);
			}
		} catch (Exception e) {
		}
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mOnStateChangedListener = listener;
	}

	public void minisizeWindow() {
		mMoboVideoView.pause();
		if (mOnStateChangedListener != null) {
			mOnStateChangedListener.invisibleVideoView(mMoboVideoView.indexFlag);
		}
		// The logo window reuses wmParams with only its size changed, so it appears where the
		// video window was; the window's size is kept for the restore.
		windowWidth = wmParams.width;
		windowHeight = wmParams.height;
		wmParams.width = topLogo.getMeasuredWidth();
		wmParams.height = topLogo.getMeasuredHeight();
		mWindowManager.addView(mutipleLogo, wmParams);
		layout.setVisibility(View.GONE);
		mutipleLogo.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the saved size into wmParams but keeps any x and y from dragging the logo. The next
	 * layout update therefore places the video window where the logo was left.
	 */
	public void restoreWindow() {
		if (mOnStateChangedListener != null) {
			mOnStateChangedListener.visibleVideoView(mMoboVideoView.indexFlag);
		}
		wmParams.width = windowWidth;
		wmParams.height = windowHeight;
		mWindowManager.removeView(mutipleLogo);
		layout.setVisibility(View.VISIBLE);
		mutipleLogo.setVisibility(View.GONE);
	}

	/**
	 * Returns the distance between the first two pointers, for example 5 for offsets of 3 and 4.
	 * It returns 0 with fewer than two pointers or on error, and 0 never passes the 30 px zoom
	 * threshold.
	 */
	private float spacing(MotionEvent event) {
		if (event.getPointerCount() >= 2) {
			float x, y;
			try {
				x = event.getX(0) - event.getX(1);
				y = event.getY(0) - event.getY(1);
			} catch (Exception e1) {
				e1.printStackTrace();
				return 0;
			}
			try {
				return (float) FloatMath.sqrt(x * x + y * y);
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Receives mMoboVideoView.indexFlag when this window is minimised and again when it is
	 * restored.
	 */
	public interface OnStateChangedListener {
		public void invisibleVideoView(int index);

		public void visibleVideoView(int index);
	}
}
