/*
 * An AbsoluteLayout menu sized from a given width. Its inner MenuView builds a vertical
 * LinearLayout that is screenWidth wide and half as tall, placed at y 100 through its params, with
 * the menu background colour and one text view. MenuView's own layout measures its first child to
 * that size and pins it at the top left.
 */
package com.talrolio.mobo.android.nil.online.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;

public class SortSelectMenu extends AbsoluteLayout{
	/**
	 * Set only by the two-argument constructor; it stays zero when the menu is inflated from XML.
	 */
	int screenWidth;
	public SortSelectMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SortSelectMenu(Context context,int screenWidth) {
		super(context);
		this.screenWidth=screenWidth;
	}
	private class MenuView extends ViewGroup{
		Context context;
		LinearLayout layout;
		public MenuView(Context context) {
			super(context);
			this.context=context;
			layout=new LinearLayout(this.context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// screenWidth here is read from the enclosing SortSelectMenu instance.
			layout.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenWidth/2, 0, 100));
			layout.setBackgroundColor(this.context.getResources().getColor(R.color.sortmenu_background));
			TextView tv=new TextView(this.context);
			tv.setText("test");
			layout.addView(tv);
		}
		public MenuView(Context context, AttributeSet attr){
			super(context,attr);
			this.context=context;
		}
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Only the first child is shown and laid out; any later children are not placed.
			View child=this.getChildAt(0);
			child.setVisibility(View.VISIBLE);
			child.measure(screenWidth, screenWidth/2);
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
		
	}
}
