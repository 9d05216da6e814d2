package com.talrolio.android.recommend;

import com.talrolio.android.nil.x86.R;
import com.talrolio.mobo.android.nil.online.Activity.DownloadActivity;

/**
 * The portal's download tab: the online download screen, whose layout MoboFrame shows again
 * through init on each later visit to the tab.
 */
public class ActivitySkipToMuGua extends DownloadActivity {

	public void init() {
		setContentView(R.layout.mbo_activity_download);
	}

}
