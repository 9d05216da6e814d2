/*
 * Shows a drop-down popup under a given view that lists the player_scale string array, with a
 * checkbox marking the selected entry. showDialog builds a new ListView and ScaleAdapter on each
 * call and keeps the PopupWindow in popWindow. Item taps and scroll events go to the caller's
 * OnPopwindowSelectedListener, which receives popWindow so it can close it. dismiss closes the
 * last popup only if it is still showing.
 */
package com.talrolio.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.R;

public class PlayerScaleViewLib {
	Activity mActivity=null;
	int arrayId=0;
	Drawable drawable;

	public PlayerScaleViewLib(Activity act,int arrayId){
		this.mActivity=act;
		this.arrayId=arrayId;
		// The divider drawable is loaded once here and reused by every list that showDialog
		// builds.
		drawable=act.getResources().getDrawable(R.drawable.download_sep_h);
	}
	
	PopupWindow popWindow=null;
	public void showDialog(View view,int selectPosition,final OnPopwindowSelectedListener popListener){
		// Nothing is shown for a finishing activity or a null anchor.
		if(!mActivity.isFinishing()&&view!=null){
			LinearLayout middleLayout=new LinearLayout(mActivity);
			ListView lv = new ListView(mActivity);
			lv.setCacheColorHint(Color.TRANSPARENT); 
			
			LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			middleLayout.addView(lv, params5);
			
			final String [] arrays=mActivity.getResources().getStringArray(R.array.player_scale);
			final ScaleAdapter adapter = new ScaleAdapter(arrays);
			
			lv.setAdapter(adapter);
			// Called right after setAdapter, before the list lays out any rows, so the first
			// drawing already checks selectPosition; the adapter sends no change notice of its
			// own.
			adapter.setChecked(selectPosition);
			lv.setDivider(drawable);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
	                    long arg3) {
	 
					// Only the position and the popup are passed on; closing the popup is left to
					// the listener.
					popListener.selectItem(arg2, popWindow);
	            }
	        });
			
			lv.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Both scroll callbacks report the same event and pass no scroll details.
					popListener.onScrolling();
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					popListener.onScrolling();
				}
			});
			
			int width=300;
			int height=240;
			
			if(height<Global.screenHeight/2)
				height=Global.screenHeight/2;
			if(width<Global.screenWidth/3)
				width=Global.screenWidth/3;
			
			popWindow = new PopupWindow(mActivity);

			popWindow.setFocusable(true);
			popWindow.setOutsideTouchable(true);
			// The popup uses a fixed size of 200 by 300 pixels and is placed directly under the
			// anchor with no offset.
			popWindow.setWidth(200);
			popWindow.setHeight(300);
			popWindow.setContentView(middleLayout);
			
			popWindow.showAsDropDown(view,0,0);
		}
	}
	
	public void dismiss(){
		if(popWindow!=null&&popWindow.isShowing())
			popWindow.dismiss();
	}
	
	public interface OnPopwindowSelectedListener{
		public void selectItem(int position,PopupWindow popWindow);
		public void onScrolling();
	}
	
	class ScaleAdapter extends BaseAdapter{
		String[] data=null;
		LayoutInflater inflater=null;
		public ScaleAdapter(String[] data) {
			this.data=data;
			inflater=LayoutInflater.from(mActivity);
		}
		/**
		 * -1 leaves every row unchecked until setChecked supplies a position.
		 */
		int selectIndex=-1;
		public void setChecked(int index){
			selectIndex=index;
		}
		@Override
		public int getCount() {
			return data!=null?data.length:0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// Each call inflates a new row instead of reusing the recycled view, so every row
			// reflects the current selectIndex when drawn.
			LinearLayout ll=(LinearLayout)inflater.inflate(R.layout.player_scale_adapter, null);
			TextView tv=(TextView)ll.findViewById(R.id.scale_title);
			CheckBox checkBox=(CheckBox)ll.findViewById(R.id.scale_select);
			// The checkbox takes neither focus nor clicks, so a tap on a row reaches the
			// ListView's item click listener instead of toggling the box.
			checkBox.setFocusable(false);
			checkBox.setClickable(false);
			tv.setText(data[arg0]);
			if(selectIndex==arg0)
				checkBox.setChecked(true);
			else
				checkBox.setChecked(false);
			return ll;
		}
		
	}
}
