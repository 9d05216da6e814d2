/*
 * Activity that fills its layout with an app list from the com.umeng.newxp exchange library.
 */
package com.talrolio.android.nil.x86.ad;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrolio.android.nil.x86.R;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;

public class UmengAd extends Activity{

	LinearLayout appLayout = null;
	ListView appList = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobo_umeng_ad_layout);
		appList = (ListView)findViewById(R.id.umeng_app_list);
		appLayout = (LinearLayout)findViewById(R.id.umeng_app_layout);
		
		// The service gets keyword "app" and autofill 0 before ExchangeViewManager adds its views
		// into appLayout and appList.
		ExchangeDataService ed = new ExchangeDataService();
		
		ed.setKeywords("app");
		ed.autofill = 0;
		new ExchangeViewManager(this, ed).addView(appLayout, appList);
	}
	
}
