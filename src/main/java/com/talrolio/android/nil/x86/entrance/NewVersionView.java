/*
 * Builds a scrolling panel describing a new app version. It shows a fixed message line, then the
 * version name, publish date and change log, each only when non-empty. The values come from the
 * static setData, which must be called before a view is constructed, because the constructor reads
 * them once. All fields are static, so constructing another view replaces the shared TextViews,
 * and setData changes what later views show.
 */
package com.talrolio.android.nil.x86.entrance;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;

import java.util.HashMap;

public class NewVersionView extends ScrollView{
	
	
	static TextView versionName=null;
	static TextView pubDate=null;
	static TextView changeLog=null;
	static TextView message=null;
	
	static String vName="";
	static String pDate="";
	static String cLog="";
	
	public NewVersionView(Context context) {
		super(context);
		
		LinearLayout ll=new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(Color.BLACK);
		
		versionName=new TextView(context);
		pubDate=new TextView(context);
		changeLog=new TextView(context);
		message=new TextView(context);
		
		versionName.setTextColor(Color.WHITE);
		pubDate.setTextColor(Color.WHITE);
		changeLog.setTextColor(Color.WHITE);
		message.setTextColor(Color.WHITE);
		
		versionName.setShadowLayer( 1, 1, 1, Color.BLACK);	
		pubDate.setShadowLayer( 1, 1, 1, Color.BLACK);	
		changeLog.setShadowLayer( 1, 1, 1, Color.BLACK);	
		message.setShadowLayer( 1, 1, 1, Color.BLACK);	
		
		versionName.setPadding(20, 0, 0, 0);
		pubDate.setPadding(20, 0, 0, 0);
		changeLog.setPadding(20, 0, 0, 0);
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		
		message.setText(context.getResources().getString(R.string.versiondialog_message));
		ll.addView(message);
		
		if(vName!=null&&!"".equals(vName)){
			versionName.setText(context.getResources().getString(R.string.version_name)+vName);
			ll.addView(versionName);
		}
		
		if(pDate!=null&&!"".equals(pDate)){
			pubDate.setText(context.getResources().getString(R.string.pub_date)+pDate);
			ll.addView(pubDate);
		}
		
		
		if(cLog!=null&&!"".equals(cLog)){
			changeLog.setText(cLog);
			ll.addView(changeLog);
		}
		
		addView(ll);
	}
	
	/**
	 * Reads the keys version_name, pub_date and change_log. A null map keeps the previous values.
	 * A missing key sets its value to null, which the constructor treats as empty. Values must be
	 * Strings, or the cast throws.
	 */
	public static void setData(HashMap<String,Object> hashMap){
		if(hashMap!=null){
			vName=(String) hashMap.get("version_name");
			pDate=(String) hashMap.get("pub_date");
			cLog=(String) hashMap.get("change_log");
			// Turn escaped "\n" sequences into real line breaks
			if(cLog!=null&&cLog.contains("\\n")){
				cLog=cLog.replace("\\n", "\n");
			}
		}
	}

	
}
