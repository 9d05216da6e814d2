/*
 * Contract that AdCreateLib uses to drive an ad backend such as AdmobCreateLib.
 */
package com.talrolio.android.nil.x86.ad;

import android.view.View;

public interface AdCreateLibBase 
{
	public View getAdView();
	public void closeAd();
	public void loadNewer();
	public void setOnAdLoadedListener(AdCreateLib.OnAdLoadedListener l);
}
