package com.talrolio.android.recommend;

import android.app.Activity;
import android.os.Bundle;

import com.talrolio.android.nil.x86.R;

/**
 * The portal's download tab. MoboFrame calls init again on each later visit to the tab.
 */
public class ActivitySkipToMuGua extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		setContentView(R.layout.mbo_activity_download);
	}

}
