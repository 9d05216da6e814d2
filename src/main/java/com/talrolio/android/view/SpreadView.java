/*
 * Shows five action buttons stacked at the bottom-right corner and fans them out along a
 * quarter-circle arc, or pulls them back, one button after another. startAnimation() flips the
 * state and starts a Timer. Its Task sends one message per button to mHandler, which starts that
 * button's TranslateAnimation. When each animation ends, a listener clears it and moves the button
 * with layout() so the button stays where the animation left it. The arc offsets are computed once
 * into coordinateArray and shared by the Task, the handler and both listeners.
 */
package com.talrolio.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SpreadView extends RelativeLayout{

	Context mContext = null;
	RelativeLayout layout = null;
	Button action_1 , action_2 , action_3 , action_4 , action_5;
	ArrayList<Button> imgList = new ArrayList<Button>();
	/**
	 * True while the buttons are spread or spreading; it flips as soon as a toggle is scheduled,
	 * not when the animations end.
	 */
	public boolean isSpreaded = false;
	float spreadAngle = 0;
	ArrayList<Coordinate> coordinateArray = null;
	/**
	 * Radius of the arc in pixels; the last button ends exactly this far to the left of its
	 * stacked spot.
	 */
	int distance = 250;
	/**
	 * Applied as bottom padding in initLayout so the stacked buttons sit above the bottom edge.
	 */
	int paddingBottom = 120;
	/**
	 * originX and originY are read in initLayout, before any layout pass has placed the buttons.
	 */
	int originX = 0;
	int originY = 0;
	int disBottom = 0;
	AlphaAnimation mAlphaAnimation = null;
	AlphaAnimation mVisibleAnimation = null;
	/**
	 * Guards startAnimation(); the Task clears it on its first tick and sets it again only after
	 * its trailing idle ticks.
	 */
	boolean hasAnimationFinished = true;
	Timer timer = null;
	int width;
	int height;
	int paddBottom;
	int paddRight;
	int paddLeft;
	int paddTop;
	public SpreadView(Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
		initLayout();
	}
		
	/**
	 * Buttons are added, faded out, then listed in imgList, and that list order sets each button's
	 * slot on the arc.
	 */
	private void initLayout() {
		
		layout = this;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), paddingBottom);
		setLayoutParams(params);
		// The buttons get no layout rules, so this gravity stacks all five at the same
		// bottom-right spot.
		setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		
		layout = this;
		action_1 = new Button(mContext);
		action_2 = new Button(mContext);
		action_3 = new Button(mContext);
		action_4 = new Button(mContext);
		action_5 = new Button(mContext);
		
		action_1.setBackgroundResource(R.drawable.action_bg_color);
		action_2.setBackgroundResource(R.drawable.action_play_list);
		action_3.setBackgroundResource(R.drawable.action_bg_setting);
		action_4.setBackgroundResource(R.drawable.action_help);
		action_5.setBackgroundResource(R.drawable.action_stream);
		action_1.setTag("ACTION_BG_COLOR");
		action_2.setTag("ACTION_PLAY_LIST");
		action_3.setTag("ACTION_SETTING");
		action_4.setTag("ACTION_HELP_US");
		action_5.setTag("ACTION_STREAMING");
		
		addView(action_1);
		addView(action_2);
		addView(action_3);
		addView(action_4);
		addView(action_5);
		
		action_1.setOnClickListener(mOnClickListener);
		action_2.setOnClickListener(mOnClickListener);
		action_3.setOnClickListener(mOnClickListener);
		action_4.setOnClickListener(mOnClickListener);
		action_5.setOnClickListener(mOnClickListener);
		
		setOnClickListener(mOnClickListener);
		
		// Fill-after keeps the buttons fully transparent after this 10 ms fade, so they start
		// hidden while still laid out.
		mAlphaAnimation = new AlphaAnimation(1, 0);
		mAlphaAnimation.setDuration(10);
		mAlphaAnimation.setFillAfter(true);
		
		mVisibleAnimation = new AlphaAnimation(0, 1);
		mVisibleAnimation.setDuration(1);
		mVisibleAnimation.setFillAfter(true);
		
		action_1.startAnimation(mAlphaAnimation);
		action_2.startAnimation(mAlphaAnimation);
		action_3.startAnimation(mAlphaAnimation);
		action_4.startAnimation(mAlphaAnimation);
		action_5.startAnimation(mAlphaAnimation);
		
		imgList.add(action_1);
		imgList.add(action_2);
		imgList.add(action_3);
		imgList.add(action_4);
		imgList.add(action_5);
		
		originX = -action_1.getLeft();
		originY = action_1.getTop();
	}

	class Coordinate{
		float x;
		float y;
		float viewHeight;
		float viewWidth;
	}
	
	/**
	 * Caches the offsets on the first call, so later calls reuse them even if the sizes change.
	 * With five buttons the step is 65/4 = 16.25 degrees, and button i sits at 25 + 16.25·i
	 * degrees from vertical. For i = 0 that gives x = sin 25°·250 ≈ 105.7 and y = cos 25°·250 ≈
	 * 226.6, an offset that is mostly upward.
	 */
	private void calculateDistance() {
		if(coordinateArray == null){
			int size = imgList.size();
			coordinateArray = new ArrayList<Coordinate>();
			spreadAngle = 65f/(size-1);
			for(int i = 0; i<size ; i++){
				Coordinate tempCoordinate = new Coordinate();
				//計算x y 坐標
				Button tempBut = imgList.get(i);
				tempCoordinate.viewHeight = tempBut.getMeasuredHeight();
				tempCoordinate.viewWidth = tempBut.getMeasuredWidth();
				// 25 + 65 = 90 degrees, so the last slot is set directly to (distance, 0) instead
				// of going through sin and cos.
				if(i == size-1){//弧度上最後一個位置的按鈕
					tempCoordinate.x = distance;
					tempCoordinate.y = 0;
				}else{//弧度上位於中間的位置
					// PI / (180 / d) is d degrees expressed in radians.
					double angle = Math.PI/(180.0/(25f + spreadAngle * i));
					tempCoordinate.x =(float)Math.abs((Math.sin(angle) * distance));
					tempCoordinate.y = (float)Math.abs((Math.cos(angle) * distance));
				}
				coordinateArray.add(tempCoordinate);
			}
		}
	}

	/**
	 * Example: a height of 800, top padding 0 and bottom padding 120 give (800 - 0 - 120) / 2 + 0
	 * = 340.
	 */
	public int getCenter(){
		return (getHeight() - getPaddingTop() - getPaddingBottom())/2 + getPaddingTop();
	}
	
	private View.OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the buttons carry tags, so a click on the view's own background forwards
			// nothing and only retracts an open fan. The context must be a MainActivity, or the
			// cast throws.
			Object tag = v.getTag();
			if(tag != null){
				String tags = tag.toString();
				((MainActivity) mContext).onMoreItemClick(tags);
			}
			if(isSpreaded){
				startAnimation();
			}
		}
	};
	
	/**
	 * Runs on the Timer thread every 80 ms and only posts messages, which leaves the view work to
	 * mHandler. Its isSpreaded is the state before the toggle: false means spread and true means
	 * retract.
	 */
	class Task extends TimerTask{
		int index = -1;
		boolean isSpreaded = false;
		public Task(boolean action){
			isSpreaded = action;
		}
		public void reset(){
			index = -1;
		}
		@Override
		public void run() {
			Message msg = new Message();
			// Ticks 1 to 5 start buttons 0 to 4 at 20, 100, 180, 260 and 340 ms. The ticks after
			// that do nothing until index reaches size + 10 = 15, at 20 + 15·80 = 1220 ms. By then
			// the last 700 ms retract, which started at 340 ms, has ended at 1040 ms.
			if(++index <= coordinateArray.size() -1){
				hasAnimationFinished = false;
				if(!isSpreaded){
					msg.what = FLAG_START_SPREAD;
					msg.arg1 = index;
					mHandler.sendMessage(msg);
				}else{
					msg.what = FLAG_START_RETRACT;
					msg.arg1 = index;
					mHandler.sendMessage(msg);
				}
			}else if(index >= coordinateArray.size() + 10){
				hasAnimationFinished = true;
				msg.what = FLAG_END_ANIM;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	private final int FLAG_START_SPREAD = 1;
	private final int FLAG_START_RETRACT = 2;
	private final int FLAG_END_ANIM = 3;
	/**
	 * Built without a looper argument, so it handles messages on the thread that constructed the
	 * view.
	 */
	Handler mHandler = new Handler(){
		int index = 0;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_START_SPREAD:
				index = msg.arg1;
				// Spreading moves the button by (-x, -y), which is left and up from its stacked
				// spot.
				startAnimation(originX , -coordinateArray.get(index).x , originY-disBottom , -coordinateArray.get(index).y-disBottom , imgList.get(index) , false , index);
				break;
			case FLAG_START_RETRACT:
				index = msg.arg1;
				// A retract starts from the button's moved position, so it animates by (+x, +y)
				// back toward the stack.
				startAnimation(-originX , coordinateArray.get(index).x , -originY , coordinateArray.get(index).y , imgList.get(index) , true , index);
				break;
			case FLAG_END_ANIM:
				// Stops further ticks; the next toggle creates a new Timer.
				timer.cancel();
				break;
			}
		}
	};
	
	/**
	 * start show or collapse action
	 */
	public void startAnimation() {
		// A toggle is ignored while a run is still in progress.
		if(hasAnimationFinished){ //動画結束了 才可以繼續處理
			timer = new Timer();
			calculateDistance();
			if(isSpreaded){ //由展開狀態變為收縮
				timer.schedule(new Task(isSpreaded), 20, 80);
				isSpreaded = false;
			} else {
				timer.schedule(new Task(isSpreaded), 20, 80);
				isSpreaded = true;
			}
		}
	}
	
	/**
	 * A spread lasts 600 ms and a retract 700 ms. Both accelerate, and fill-after holds the end
	 * frame until a listener moves the view itself.
	 */
	private void startAnimation(float x , float toX , float y , float toY , Button view , boolean invisibleView , int index){
		TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, x, TranslateAnimation.ABSOLUTE, toX, TranslateAnimation.ABSOLUTE, y, TranslateAnimation.ABSOLUTE, toY);
		AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator(1.5f);
		anim.setInterpolator(accelerateInterpolator);
		anim.setFillAfter(true);

		if(invisibleView){//如果是收起來了才 隱藏
			anim.setDuration(700);
			anim.setAnimationListener(new MyAnimationListener(view , index));
		}else{
			anim.setDuration(600);
			// The previous retract may have set the whole view GONE, so it is shown again before
			// spreading.
			if(layout.getVisibility() == View.GONE){
				layout.setVisibility(View.VISIBLE);
			}
			view.startAnimation(mVisibleAnimation);
			anim.setAnimationListener(new MyAnimationListener2(view , index));
		}
		view.startAnimation(anim);
	}
	
	/**
	 * Runs when a retract animation ends. It moves the button back by (+x, +y), fades it out
	 * again, and hides the whole view once the last button in imgList is home.
	 */
	class MyAnimationListener implements Animation.AnimationListener {

		int left, right, top, bottom;
		View mView = null;
		int index;

		public MyAnimationListener(View view1, int index) {
			mView = view1;
			this.index = index;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			
			// Caches the measured size and paddings the first time, and again whenever any of them
			// is still zero.
			if(width == 0 || height == 0 || paddBottom == 0 || paddRight == 0 || paddLeft == 0 || paddTop == 0){
				width = getMeasuredWidth();
				height = getMeasuredHeight();
				paddBottom = getPaddingBottom();
				paddRight = getPaddingRight();
				paddLeft = getPaddingLeft();
				paddTop = getPaddingTop();
			}

			// The animation is cleared before layout() so the filled-after translation is not
			// added on top of the new position.
			mView.clearAnimation();
			Coordinate coor = coordinateArray.get(index);
			left = (int) (mView.getLeft() + coor.x);
			right = (int) (mView.getRight() + coor.x);
			top = (int) (mView.getTop() + coor.y);
			bottom = (int) (mView.getBottom() + coor.y);
			mView.layout(left, top, right, bottom);
			mView.startAnimation(mAlphaAnimation);
			
			if(mView == imgList.get(imgList.size()-1)) // 最後一個按鈕收起後隱藏
				layout.setVisibility(View.GONE);			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}
	
	
	/**
	 * Runs when a spread animation ends. It moves the button by (-x, -y - disBottom) to where the
	 * animation ended, so it sits and takes clicks there.
	 */
	class MyAnimationListener2 implements Animation.AnimationListener {

		int left, right, top, bottom ;
		View mView = null;
		int index;
        
		public MyAnimationListener2(View view1 , int index) {
			mView = view1;
			this.index = index;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
            
            if(width == 0 || height == 0 || paddBottom == 0 || paddRight == 0 || paddLeft == 0 || paddTop == 0){
				width = getMeasuredWidth();
				height = getMeasuredHeight();
				paddBottom = getPaddingBottom();
				paddRight = getPaddingRight();
				paddLeft = getPaddingLeft();
				paddTop = getPaddingTop();
			}

			mView.clearAnimation();
			Coordinate coor = coordinateArray.get(index);
			left = (int) (mView.getLeft() - coor.x);
			right = (int) (mView.getRight() - coor.x);
			top = (int) (mView.getTop() - coor.y - disBottom);
			bottom = (int) (mView.getBottom() - coor.y - disBottom);
			mView.layout(left, top, right, bottom);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}
}
