package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.talrolio.android.nil.x86.R;

/**
 * The portal's history tab: it only shows the history layout.
 */
public class HistoryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_activity_history);
	}

}
