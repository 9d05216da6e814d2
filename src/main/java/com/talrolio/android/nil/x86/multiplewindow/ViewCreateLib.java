/*
 * Wraps one MoboVideoView in an inflated overlay with a title bar, a close button, a play/pause
 * button and a 0 to 100 seek bar, for use as one tile of a multi-window player. The constructor
 * inflates the layout and wires the controls. addView then inserts the video beneath the controls,
 * hands it the state listener and starts a one-second Timer that hides the bars after about nine
 * seconds. removeView stops playback, detaches the video and cancels that timer.
 * setOnVideoPlayedStateChangedListener must run before addView for the video itself to receive the
 * listener.
 */
package com.talrolio.android.nil.x86.multiplewindow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;

import java.util.Timer;
import java.util.TimerTask;

public class ViewCreateLib {
  OnVideoPlayedStateChangedListener mOnVideoPlayedStateChangedListener=null;
  Context mContext = null;
  RelativeLayout layout = null;
  LayoutInflater inflater = null;
  MoboVideoView mMoboVideoView = null;
  ImageView topClose=null;
  ImageView bottomPlay=null;
  LinearLayout topLayout=null;
  LinearLayout bottomLayout=null;
  TextView subtitleView=null;
  TextView titleView=null;
  SeekBar playProgress=null;
  /**
   * Shared by the close button, the play button and the added video, and branches on which view
   * was clicked, so all three fields must be assigned before any click arrives.
   */
  OnClickListener mOnClickListener=new OnClickListener() {
    
    @Override
    public void onClick(View v) {
      if(v==topClose){
        mMoboVideoView.stop();
        if(mOnVideoPlayedStateChangedListener!=null){
          mOnVideoPlayedStateChangedListener.onFinished(mMoboVideoView.indexFlag);
        }
      }else if(v==bottomPlay){
        // Toggles playback and swaps the icon to show what the next press will do: the play icon
        // while paused and the pause icon while playing.
        if(mMoboVideoView.isPlaying()){
          mMoboVideoView.pause();
          bottomPlay.setBackgroundResource(R.drawable.videoplayer_control_play);
        }else{
          mMoboVideoView.startPlay();
          bottomPlay.setBackgroundResource(R.drawable.videoplayer_control_pause);
        }
      }else if(v instanceof MoboVideoView){
        // A tap on the video toggles both bars together and restarts the auto-hide count.
        showTime=0;
        if(topLayout.getVisibility()==View.VISIBLE){
          topLayout.setVisibility(View.GONE);
          bottomLayout.setVisibility(View.GONE);
        }else{
          topLayout.setVisibility(View.VISIBLE);
          bottomLayout.setVisibility(View.VISIBLE);
        }
      }
    }
  };
  OnSeekBarChangeListener mOnSeekBarChangeListener=new OnSeekBarChangeListener() {
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      // Seeks only when the drag ends, not on each change; the value lies in 0..100 because init
      // sets that maximum.
      mMoboVideoView.seekTo(seekBar.getProgress());
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
        boolean fromUser) {
    }
  };
  
  
  public ViewCreateLib(Context con){
    mContext=con;
    inflater = LayoutInflater.from(con);
    init();
  }
  void init(){
    // Inflated without a parent, so the caller attaches the view returned by getView; each
    // findViewById cast depends on the view types in that layout.
    layout = (RelativeLayout) inflater
        .inflate(R.layout.mutiple_video_item_layout, null);
    topLayout=(LinearLayout)layout.findViewById(R.id.top_layout);
    bottomLayout=(LinearLayout)layout.findViewById(R.id.bottom_layout);
    topClose=(ImageView)layout.findViewById(R.id.top_close);
    bottomPlay=(ImageView)layout.findViewById(R.id.bottom_play);
    subtitleView=(TextView)layout.findViewById(R.id.subtitle_view);
    playProgress=(SeekBar)layout.findViewById(R.id.bottom_progress);
    titleView=(TextView)layout.findViewById(R.id.top_title);
    topClose.setOnClickListener(mOnClickListener);
    bottomPlay.setOnClickListener(mOnClickListener);
    
    playProgress.setMax(100);
    playProgress.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
  }
  
  
  int showTime=0;
  Timer mTimer=null;
  TimerTask task =null;
  /**
   * Called from addView. The task runs on the Timer's own thread, so it only counts and posts to
   * mHandler, which changes the views on the thread that created this object.
   */
  void initWindowManager(){
    mTimer=new Timer();
    task=new TimerTask(){
      @Override
      public void run() {
        // hide the controls once they have been shown for a while
        if(topLayout.getVisibility()==View.VISIBLE||bottomLayout.getVisibility()==View.VISIBLE){
          // The comparison uses the old value, so ticks with old values 0 to 7 pass and the ninth
          // tick (old value 8) hides the bars, about nine seconds after the count last restarted.
          if(showTime++>7){
            showTime=0;
            mHandler.sendEmptyMessage(0);
          }
        }
      }
    };
    mTimer.schedule(task, 1000,1000);
  }
  
  /**
   * Created with no Looper argument, so it binds to the constructing thread's Looper, which must
   * exist; any message hides both bars.
   */
  Handler mHandler=new Handler(){
    @Override
    public void handleMessage(Message msg) {
      topLayout.setVisibility(View.GONE);
      bottomLayout.setVisibility(View.GONE);
    }
  };
  
  public void setOnVideoPlayedStateChangedListener(
      OnVideoPlayedStateChangedListener listener) {
    mOnVideoPlayedStateChangedListener = listener;
  }
  
  
  public void addView(MoboVideoView view) {
    try{
      if(view!=null){
        mMoboVideoView=view;
        mMoboVideoView.setOnVideoPlayedStateChangedListener(mOnVideoPlayedStateChangedListener);
        mMoboVideoView.setOnClickListener(mOnClickListener);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin=4;
        // Index 0 makes the video the first child of the overlay, so the control bars are drawn
        // over it.
        layout.addView(mMoboVideoView,0,layoutParams);
        initWindowManager();
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  
  public void removeView() {
    try{
      if(mMoboVideoView!=null){
        // Stopping is tried in its own block so a failure there does not skip detaching the view
        // and cancelling the timer.
        mMoboVideoView.stop();
      }
    }catch(Exception e){}
    try{
      if(layout!=null){
        mMoboVideoView.setOnTouchListener(null);
        mMoboVideoView.setOnClickListener(null);
        layout.removeView(mMoboVideoView);
      }
      if(mTimer!=null){
        mTimer.cancel();
        mTimer=null;
      }
      // Both are nulled so a later addView starts a fresh Timer and task.
      if(task!=null){
        task.cancel();
        task=null;
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  public void setTitle(String path){
    // Takes the text between the last slash and the last dot, so "/sdcard/video/clip.mp4" gives
    // "clip". If the last dot comes before the last slash, substring throws, the exception is
    // caught and the title is left unchanged.
    if(path!=null&&path.contains("/")&&path.contains(".")){
      try{
        String title=path.substring(path.lastIndexOf("/")+1, path.lastIndexOf("."));
        titleView.setText(title);
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }
  /**
   * Requires addView to have run; moves both playback and the bar to the same value, while
   * changeProgress moves only the bar.
   */
  public void setProgress(int progress) {
    mMoboVideoView.seekTo(progress);
    changeProgress(progress);
  }

  public void changeProgress(int progress) {
    playProgress.setProgress(progress);
  }
  

  public void stop() {
    if (mMoboVideoView != null) {
      mMoboVideoView.stop();
    }
  }

  public void pause() {
    if (mMoboVideoView != null) {
      try{
        if (mMoboVideoView.isPlaying()) {
          mMoboVideoView.pause();
          bottomPlay.setBackgroundResource(R.drawable.videoplayer_control_play);
        }
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }

  public void startPlay() {
    if (mMoboVideoView != null) {
      try{
        mMoboVideoView.startPlay();
        bottomPlay.setBackgroundResource(R.drawable.videoplayer_control_pause);
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }
  
  public View getView() {
    return layout;
  }

  public boolean isPlaying() {
    // Throws if no video has been added, unlike the null-checked control methods.
    return mMoboVideoView.isPlaying();
  }

  public void invisibleView() {
    layout.setVisibility(View.GONE);
    if(mMoboVideoView!=null){
      mMoboVideoView.setVisibility(View.GONE);
    }
  }

  public void visibleView() {
    layout.setVisibility(View.VISIBLE);
    if(mMoboVideoView!=null){
      mMoboVideoView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Measures the overlay at exactly width by height and gives it LinearLayout parameters, which
   * expects its parent to be a LinearLayout. Children are centred horizontally.
   */
  public void resize(int width, int height) {
    layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        width, height);
    layout.setLayoutParams(layoutParams);
    layout.setGravity(Gravity.CENTER_HORIZONTAL);
  }
}
