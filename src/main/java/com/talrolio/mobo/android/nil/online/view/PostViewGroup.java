/*
 * A paging carousel that lays its children side by side and moves between them with a Scroller.
 * Pages 1 to count-2 are reported to the activity as content indices 0 to count-3. When a scroll
 * ends on page count-1, computeScroll jumps to page 1; when it ends on page 0, it jumps to page
 * count-2, so paging wraps around. A drag follows the finger, and a release picks a page from
 * position plus fling velocity. setScreenWidth and setActivity must be called before touches or
 * auto-advance, since page math divides by screenWidth and every page change calls the activity.
 */
package com.talrolio.mobo.android.nil.online.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.talrolio.mobo.android.nil.online.Activity.RecommendActivity;

import java.util.Date;

/**
 * 
 * 首页的循环轮播图
 *
 */

public class PostViewGroup extends ViewGroup {
	Context context;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	/**
	 * Pixel scroll offset where the current drag started; after a release or an advance it is set
	 * to the chosen page's offset.
	 */
	private int currentPosition;
	private int targetPosition;
	
	private int touchDownX,touchDownY;  //按下时的坐标，用于判定滑动方向
	private int screenWidth;
	
	private RecommendActivity activity;//activity的实例
	/**
	 * False means a scroll toward the last page is running and must end in a jump to page 1;
	 * isFirstSolved does the same for page 0 and page count-2.
	 */
	private boolean isCircleSolved=true;
	private boolean isFirstSolved=true;
	private long onTouchDownTime;//down的时间
	private boolean isOnTouch=false;
	public PostViewGroup(Context context,AttributeSet attr) {
		super(context,attr);
		this.context=context;
		currentPosition=0;                  //起始位置， 然后在setScreenWidth中被修改过
		scroller = new Scroller(context);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left=0;
		for(int i=0;i<getChildCount();i++){
			View child=this.getChildAt(i);
			int childWidth=child.getMeasuredWidth();
			// Children sit left to right from x 0; the scroll offset, not the layout, decides
			// which child is visible.
			child.layout(left, 0, left+childWidth, child.getMeasuredHeight());
			left+=childWidth;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width=MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Children get the group's own specs only when both are EXACTLY, which makes each child as
		// wide and tall as the group.
		if(widthMode==MeasureSpec.EXACTLY){
			int heightMode=MeasureSpec.getMode(heightMeasureSpec);
			if(heightMode==MeasureSpec.EXACTLY){
				final int count=getChildCount();
				for(int i=0;i<count;i++){
					View child=this.getChildAt(i);
					if(child!=null){
						child.measure(widthMeasureSpec, heightMeasureSpec );
					}
				}
			}
		}
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame scrolls to its current offset and asks for another
		// frame.
		if(scroller.computeScrollOffset()){
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}else{
			if(!isCircleSolved){
				Log.d("isCircleSolved","isCircleSolved");
				scrollTo(screenWidth, 0);
				currentPosition=screenWidth;
				postInvalidate();
				isCircleSolved=true;
			}
			if(!isFirstSolved){
				// With 5 children and width 400, a scroll that ends at page 0 jumps to offset
				// 1200, which is page 3.
				scrollTo((getChildCount()-2)*screenWidth, 0);
				currentPosition=(getChildCount()-2)*screenWidth;
				postInvalidate();
				isFirstSolved=true;
			}
		}
	}
	
	public void scrollToTargetScreen(int targetScreen){
		targetPosition=screenWidth*targetScreen;
		int dx=targetPosition-getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0);
		invalidate();
		// Page count-1 reports index 0, page 0 reports count-3, and page p reports p-1. With 5
		// children, pages 0 to 4 report 2, 0, 1, 2, 0.
		if(targetScreen==getChildCount()-1){
			activity.postIndexChanged(0);
		}else if(targetScreen==0){
			activity.postIndexChanged(getChildCount()-3);
		}else{
			activity.postIndexChanged(targetScreen-1);
		}
		if(targetScreen==getChildCount()-1){
			isCircleSolved=false;
		}
		if(targetScreen==0){
			isFirstSolved=false;
		}
	}
	/**
	 * 获取目标屏幕的序号
	 * @param currentPosition:当前滑动位置
	 * @param velocity：横向速度
	 * @return
	 */
	public int getTargetScreen(int currentPosition,int velocity){
		// The fling shifts the aim by minus velocity/9 px, then rounds to a page at the half-width
		// mark and clamps to the strip. This also writes the targetPosition field, which callers
		// read next. With width 400, position 500 and velocity -900, the aim is 600, the remainder
		// is 200 (not under 200), the target is 800, and the result is page 2.
		int gapSlip=-velocity/9;
		int targetPosition1=currentPosition+gapSlip;
		int gapOver=targetPosition1%screenWidth;			//绝对超出的长度
		if(gapOver<screenWidth/2){
			targetPosition=targetPosition1-gapOver;	//代表手指只稍稍划动，targetPosition并未发现变化，还是本屏幕
		}else{
			targetPosition=screenWidth+targetPosition1-gapOver;//代表达到半屏以上的阈值了，targetPosition会转到下一屏幕
		}
		//对于手动进行滑动时的targetPosition的修正
		if(targetPosition<0){
			targetPosition=0;
		}
		if(targetPosition>screenWidth*(getChildCount()-1))
			targetPosition=screenWidth*(getChildCount()-1);
		return targetPosition/screenWidth;
	}
	/**
	 * Same rounding and clamping as getTargetScreen, but the velocity is divided by 10 and the
	 * result is in pixels rather than a page number.
	 */
	private int getTargetPosition(int currentPosition,int velocity){
		int gapSlip=-velocity/10;
		int targetPosition1=currentPosition+gapSlip;
		int gapOver=targetPosition1%screenWidth;			//绝对超出的长度
		if(gapOver<screenWidth/2){
			targetPosition=targetPosition1-gapOver;	//代表手指只稍稍划动，targetPosition并未发现变化，还是本屏幕
		}else{
			targetPosition=screenWidth+targetPosition1-gapOver;//代表达到半屏以上的阈值了，targetPosition会转到下一屏幕
		}
		//对于手动进行滑动时的targetPosition的修正
		if(targetPosition<0){
			targetPosition=0;
		}
		if(targetPosition>screenWidth*(getChildCount()-1))
			targetPosition=screenWidth*(getChildCount()-1);
		return targetPosition;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker is obtained once and then keeps collecting movements across gestures.
		if(velocityTracker==null){
			velocityTracker=VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				isOnTouch=true;
				this.touchDownX=((int)event.getX());
				this.touchDownY=((int)event.getY());
				onTouchDownTime=new Date().getTime();
				Log.d("touch", "down");
				break;
			case MotionEvent.ACTION_CANCEL:
				isOnTouch=false;
				Log.d("touch", "cancel");
				int gapX_cancel=((int)event.getX())-touchDownX;
				currentPosition+=(-gapX_cancel);

				// Velocity is in pixels per second, capped at ten screen widths per second.
				velocityTracker.computeCurrentVelocity(1000, screenWidth*10);
				int targetScreen_cancel=this.getTargetScreen(currentPosition, (int)velocityTracker.getXVelocity());
				// targetPosition holds the snapped pixel offset just set by getTargetScreen.
				currentPosition=targetPosition;
				this.scrollToTargetScreen(targetScreen_cancel);
				break;
			case MotionEvent.ACTION_UP:
				isOnTouch=false;
				Log.d("touch", "up");
				int gapX=((int)event.getX())-touchDownX;
				currentPosition+=(-gapX);
				velocityTracker.computeCurrentVelocity(1000, screenWidth*10);
				long upTime=new Date().getTime();
				// A release within 500 ms that moved under 30 px counts as a tap. The page still
				// snaps afterwards.
				if(upTime-onTouchDownTime<500&&Math.abs(gapX)<30){
					//相当于认为是点击
					this.resolveClick();
				}
				int targetScreen=this.getTargetScreen(currentPosition, (int)velocityTracker.getXVelocity());
				currentPosition=targetPosition;
				this.scrollToTargetScreen(targetScreen);
				break;
			case MotionEvent.ACTION_MOVE:
				Log.d("touch", "move");
				// The view scrolls only when horizontal travel exceeds vertical travel, offset
				// from where the drag began.
				if(Math.abs(event.getX()-touchDownX)>Math.abs(event.getY()-this.touchDownY)){
					int gapX2=((int)event.getX())-touchDownX;
					scrollTo((currentPosition-gapX2), 0);
				}
				break;
			  default:break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
		// The start offset is one width in, which is page 1, the first content page.
		this.currentPosition=screenWidth;
	}
	public void setActivity(RecommendActivity activity) {
		this.activity=activity;
	}
	/**
	 * Skipped during a touch. From page count-2 it animates back across the strip to page 1 rather
	 * than using the wrap jump.
	 */
	public void getToNextScreen(){
		if(isOnTouch)
			return;
		int targetScreen=currentPosition/screenWidth;
		if(targetScreen==getChildCount()-2){//已到最后一张内容页，回到第一张
			targetScreen=1;
		}else{
			targetScreen++;
		}
		targetPosition=screenWidth*targetScreen;//先确定scrollToTargetScreen的目标位置
		currentPosition=targetPosition;
		this.scrollToTargetScreen(targetScreen);
	}
	/**
	 * The context is cast to RecommendActivity, so this group only works when created inside that
	 * activity.
	 */
	public void resolveClick(){
		((RecommendActivity)context).resolvedClickOfPosterViewGroup();
	}
}
