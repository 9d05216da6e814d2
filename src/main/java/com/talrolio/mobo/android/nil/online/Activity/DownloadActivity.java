/*
 * Shows the download screen by inflating its layout when the activity is created; nothing more
 * happens here.
 */
package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.talrolio.android.nil.x86.R;

public class DownloadActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_activity_download);
	}

}
