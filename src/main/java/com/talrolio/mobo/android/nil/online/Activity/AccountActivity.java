package com.talrolio.mobo.android.nil.online.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.talrolio.android.nil.x86.R;

/**
 * The portal's account tab: it only shows the account layout.
 */
public class AccountActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_activity_account);
	}

}
