/*
 * Holds one MoboVideoView inside a black child panel with a close button and a percentage label,
 * as a selectable tile. A click on the outer layout, the child panel or the video flips a
 * selection flag and paints the panel green when selected and black when not. A click on close
 * stops the video and reports its indexFlag to the listener. addView must precede removeView,
 * setProgress and isPlaying, because they use the video without a null check.
 */
package com.talrolio.android.nil.x86.multiplewindow;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;

public class ViewCreateLib_temp {
  Context mContext = null;
  OnVideoPlayedStateChangedListener mOnVideoPlayedStateChangedListener = null;
  RelativeLayout layout;

  ImageView close = null;
  LayoutInflater inflater = null;
  LinearLayout childLayout;
  TextView progressText = null;
  MoboVideoView mMoboVideoView = null;

  public ViewCreateLib_temp(Context context) {
    mContext = context;
    inflater = LayoutInflater.from(mContext);
    initViews();
  }

  void initViews() {
    layout = (RelativeLayout) inflater
        .inflate(R.layout.mutiple_view_layout, null);
    childLayout = (LinearLayout) layout.findViewById(R.id.view_child_layout);
    close = (ImageView) layout.findViewById(R.id.view_close);
    progressText = (TextView) layout.findViewById(R.id.view_progress_text);

    layout.setOnClickListener(mOnClickListener);
    childLayout.setOnClickListener(mOnClickListener);
    close.setOnClickListener(mOnClickListener);
    childLayout.setBackgroundColor(Color.parseColor("#ff000000"));
  }

  public void setOnVideoPlayedStateChangedListener(
      OnVideoPlayedStateChangedListener listener) {
    mOnVideoPlayedStateChangedListener = listener;
  }

  /**
   * Starts false to match the black background set in initViews; read through isSelected.
   */
  boolean hasSelected = false;
  OnClickListener mOnClickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      if (v == close) {
        if (mMoboVideoView != null) {
          mMoboVideoView.stop();
          if (mOnVideoPlayedStateChangedListener != null) {
            mOnVideoPlayedStateChangedListener
                .onFinished(mMoboVideoView.indexFlag);
          }
        }
      } else {
        // The colour is chosen from the state before toggling: the first click paints green and
        // sets true, and the second restores black and sets false.
        if (hasSelected) {
          childLayout.setBackgroundColor(Color.parseColor("#ff000000"));
        } else {
          childLayout.setBackgroundColor(Color.GREEN);
        }
        hasSelected = hasSelected ? false : true;

      }
    }
  };

  public void addView(MoboVideoView view) {
    mMoboVideoView = view;
    mMoboVideoView.setOnClickListener(mOnClickListener);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // Inserted at index 0 of the child panel, ahead of any children the layout already places
    // there.
    childLayout.addView(mMoboVideoView, 0, layoutParams);
  }

  public void removeView() {
    mMoboVideoView.setOnClickListener(null);
    childLayout.removeView(mMoboVideoView);
  }

  public void setProgress(int progress) {
    mMoboVideoView.seekTo(progress);
    changeProgress(progress);
  }

  public void changeProgress(int progress) {
    // Shows the value with a percent sign, so 42 becomes "42%"; no range check is made.
    progressText.setText(progress + "%");
  }

  public void stop() {
    if (mMoboVideoView != null) {
      mMoboVideoView.stop();
    }
  }

  public void pause() {
    if (mMoboVideoView != null) {
      mMoboVideoView.pause();
    }
  }

  public void startPlay() {
    if (mMoboVideoView != null) {
      mMoboVideoView.startPlay();
    }
  }

  public boolean isSelected() {
    return hasSelected;
  }

  public View getView() {
    return layout;
  }

  public boolean isPlaying() {
    return mMoboVideoView.isPlaying();
  }

  public void invisibleView() {
    layout.setVisibility(View.GONE);
    if (mMoboVideoView != null) {
      mMoboVideoView.setVisibility(View.GONE);
    }
  }

  public void visibleView() {
    layout.setVisibility(View.VISIBLE);
    if (mMoboVideoView != null) {
      mMoboVideoView.setVisibility(View.VISIBLE);
    }
  }

  public void resize(int width, int height) {

    // Pads the panel by 4 pixels in width and 5 in height beyond the requested size, so 320x240
    // becomes 324x245. It uses RelativeLayout parameters, which assumes the panel's parent is a
    // RelativeLayout.
    childLayout.measure(
        MeasureSpec.makeMeasureSpec(width + 4, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height + 5, MeasureSpec.EXACTLY));
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        width + 4, height + 5);
    childLayout.setLayoutParams(layoutParams);
    // The added video is stacked vertically with any other children of the panel.
    childLayout.setOrientation(LinearLayout.VERTICAL);
  }
}
