/*
 * Shows one line of text with a row of dots at the bottom right, one dot per list entry. The dot
 * at index is green and the rest are grey. changeIndex sets the text to that entry and requests a
 * redraw, while setList only swaps the list.
 */
package com.talrolio.mobo.android.nil.online.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 首页海报栏（内容由一个text textview和下子DOT）的view
 *
 */

public class PostTextBar extends TextView {

	private List<String> list=new ArrayList<String>();
	public int index=0;
	private Context context;
	public PostTextBar(Context context) {
		super(context);
		this.context=context;
	}
	/**
	 * Both constructors set context, which onDraw reads.
	 */
	public PostTextBar(Context context, AttributeSet attr){
		super(context,attr);
		this.context=context;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint ptGrey=new Paint();
		ptGrey.setAntiAlias(true);
		ptGrey.setStyle(Style.FILL);
		ptGrey.setColor(context.getResources().getColor(R.color.recommend_posttextbar_paint_grey));
		Paint ptGreen=new Paint();
		ptGreen.setAntiAlias(true);
		ptGreen.setStyle(Style.FILL);
		ptGreen.setColor(context.getResources().getColor(R.color.recommend_posttextbar_paint_green));
		canvas.drawColor(Color.TRANSPARENT);
		// The dot radius is a tenth of the height, and the centres sit three radii above the
		// bottom. For example, a height of 50 gives radius 5 at y 35.
		int radio=this.getHeight()/10;
		int circleY=this.getHeight()-radio*3;
		// On every draw, the text size is reset to two fifths of the view height in pixels.
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getHeight()*2/5);
		for(int i=0;i<list.size();i++){
			if(i!=index){
				// Dot i is centred (size-i)*4 radii left of the right edge. With 3 entries and
				// radius 5, the centres are 60, 40 and 20 px from the right.
				canvas.drawCircle(this.getWidth()-(list.size()-i)*4*radio, circleY, radio, ptGrey);
			}
			if(i==index){//假如是目前选中的 则画一个绿色 中间小圆点
				canvas.drawCircle(this.getWidth()-(list.size()-i)*4*radio, circleY, radio, ptGreen);
			}
		}
	}
	public void setList(List<String> list){
		this.list=list;
	}
	public void changeIndex(int index){
		// The text only changes for an index inside the list; the dots are redrawn in any case.
		this.index=index;
		if(list.size()!=0&&this.index>=0&&this.index<list.size()){
			this.setText(list.get(this.index));
		}
		this.postInvalidate();
	}
}
