/*
 * Ad backend built on the com.google.ads AdView. init picks a size from the ad type and the
 * screen, creates a new AdView with ad_id, registers this object as its listener and loads a fresh
 * AdRequest. getAdView runs init only when no view exists, while loadNewer always runs it. The
 * receive and fail callbacks set the owning AdCreateLib's adLoadFailed flag and then notify the
 * listener, if one is set.
 */
package com.talrolio.android.nil.x86.ad;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;

import com.talrolio.android.nil.x86.Global;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdmobCreateLib implements AdCreateLibBase, AdListener
{
	final String key = "ADMOB_PUBLISHER_ID_PLACEHOLDER";
	
	public final static String key_1 = "ADMOB_PUBLISHER_ID_1_PLACEHOLDER";
	public final static String key_2 = "ADMOB_PUBLISHER_ID_2_PLACEHOLDER";
	public final static String key_3 = "ADMOB_PUBLISHER_ID_3_PLACEHOLDER";
	public final static String key_4 = "ADMOB_PUBLISHER_ID_4_PLACEHOLDER";
	private AdView adView = null;
	
	/**
	 * The constructor overwrites this default with its ad_id argument.
	 */
	String ad_id = key_1;
	private AdRequest mAdRequest = null;
	Context mContext = null;
	int type = 0;
	AdCreateLib mAdCreateLib = null;
	public AdmobCreateLib(Context con, int type, AdCreateLib adCreateLib, String ad_id)
	{
		this.ad_id = ad_id;
		
		mContext=con;
		this.type = type;
		mAdCreateLib = adCreateLib;
	}
	
	AdCreateLib.OnAdLoadedListener mOnAdLoadedListener = null;
	@Override
	public void setOnAdLoadedListener(
			com.talrolio.android.nil.x86.ad.AdCreateLib.OnAdLoadedListener l) {
		this.mOnAdLoadedListener = l;
	}
	
	@Override
	public void loadNewer()
	{
		init();
	}
	
	private void init()
	{
		AdSize adSize = AdSize.BANNER;
		
		// Square ads use IAB_MRECT when Global.screenHeight is 480 or more, otherwise BANNER.
		// Other types use IAB_BANNER when the display is wider than 1000 pixels, so a 1280-wide
		// display gets IAB_BANNER and a 720-wide one gets BANNER.
		if(type == AdCreateLib.type_of_square)
		{
			if(Global.screenHeight < 480)
			{
				adSize = AdSize.BANNER;
			}
			else
			{
				adSize = AdSize.IAB_MRECT;
			}
		}
		else
		{
			// mContext must be an Activity here, or the cast throws ClassCastException.
			Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
			if(display.getWidth() > 1000)
			{
				adSize = AdSize.IAB_BANNER;
			}
			else
			{
				adSize  = AdSize.BANNER;
			}
		}
		
		adView = new AdView((Activity)mContext, adSize, ad_id);
		adView.setAdListener(this);
		mAdRequest = new AdRequest();
		adView.loadAd(mAdRequest);
	}
	
	@Override
	public View getAdView() 
	{
		if(adView == null)
		init();
		return adView;
	}

	@Override
	public void closeAd() 
	{
		// A second call finds adView null and does nothing.
		if(adView != null)
		{
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void onDismissScreen(Ad arg0)
	{
		
	}
	
	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1)
	{
		
		// AdCreateLib.getNewer reads this flag and rebuilds the backend on its next call.
		mAdCreateLib.adLoadFailed = true;
		
		if(this.mOnAdLoadedListener != null)
		{
			this.mOnAdLoadedListener.onLoadedFailed(AdmobCreateLib.this, this.mAdCreateLib);
		}
		
		
	}

	@Override
	public void onLeaveApplication(Ad arg0)
	{
		
	}

	@Override
	public void onPresentScreen(Ad arg0)
	{
		
	}

	@Override
	public void onReceiveAd(Ad arg0) 
	{
		
		mAdCreateLib.adLoadFailed = false;
		
		if(this.mOnAdLoadedListener != null)
		{
			this.mOnAdLoadedListener.onLoaded(AdmobCreateLib.this, this.mAdCreateLib);
		}
	}

}
