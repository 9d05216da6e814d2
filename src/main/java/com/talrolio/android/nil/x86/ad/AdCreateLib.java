/*
 * Owns one ad backend, built by use_AdAdmob, and the view it hands out. getAdView builds and
 * caches that view lazily. getNewer rebuilds the backend after a failed load before reloading.
 * closeAd destroys the backend, so the next getAdView starts fresh. The backend writes
 * adLoadFailed from its load callbacks, and the listener set here is passed on to each backend
 * built later.
 */
package com.talrolio.android.nil.x86.ad;

import android.content.Context;
import android.view.View;

public class AdCreateLib {
	/**
	 * Static, so every instance shares it; use_AdAdmob reads it.
	 */
	public static int ad_type=1;
	private boolean isClosed=false;
	/**
	 * The two-argument constructor leaves this at type_of_banner.
	 */
	int type = type_of_banner;
	Context mContext = null;
	String language = null;
	AdCreateLibBase mAdCreateLibBase = null;
	View adView = null;
	public boolean adLoadFailed = false;
	
	public static final int type_of_banner = 1;
	public static final int type_of_square = 2;
	
	
	
	String ad_id = null;
	
	public AdCreateLib(Context con, int type, String ad_id)
	{
		this.ad_id = ad_id;
		
		mContext = con;
		this.type = type;
		use_AdAdmob(type);
	}
	
	public AdCreateLib(Context con, String ad_id)
	{
		this.ad_id = ad_id;
		
		mContext = con;
		use_AdAdmob(type);
	}
	
	
	
	private void use_AdAdmob(int type)
	{
		// Every branch builds an AdmobCreateLib, whatever ad_type and adLoadFailed hold.
		if(ad_type == 1)
		{
			if(adLoadFailed)
			{
				mAdCreateLibBase = new AdmobCreateLib(mContext, type, this, ad_id);
			}
			else
			{
				mAdCreateLibBase = new AdmobCreateLib(mContext, type, this, ad_id);
			}
		}
		else
		{
			if(adLoadFailed)
				mAdCreateLibBase = new AdmobCreateLib(mContext, type, this, ad_id);
			else 
				mAdCreateLibBase = new AdmobCreateLib(mContext, type, this, ad_id);
		}
		
		
		// Reattaches any listener that is already set, so a rebuilt backend still reports its
		// loads.
		mAdCreateLibBase.setOnAdLoadedListener(mOnAdLoadedListener);
	}
	
	public View getAdView()
	{
		if(adView == null)
		{
			if(mAdCreateLibBase == null)
			{
				use_AdAdmob(type);
			}
			adView = mAdCreateLibBase.getAdView();
			isClosed = false;
		}
		return adView;
	}
	
	
	
	/**
	 * Returns the reloaded view without caching it in adView.
	 */
	public View getNewer()
	{
		if(adLoadFailed || mAdCreateLibBase == null)
		{
			use_AdAdmob(type);
		}
		mAdCreateLibBase.loadNewer();
		return mAdCreateLibBase.getAdView();
	}
	
	
	public void closeAd()
	{
		// Does nothing unless getAdView handed out a view that has not been closed yet.
		if(adView == null || isClosed)
		{
			
		}
		else 
		{
			mAdCreateLibBase.closeAd();
			mAdCreateLibBase = null;
			isClosed = true;
			adView = null;
		}
	}
	
	public boolean isClosed()
	{
		return isClosed;
	}
	
	
	public interface OnAdLoadedListener 
	{
		public void onLoaded(AdCreateLibBase adLibBase, AdCreateLib adCreateLib);
		
		public void onLoadedFailed(AdCreateLibBase adLibBase, AdCreateLib adCreateLib);
		
	}
	
	OnAdLoadedListener mOnAdLoadedListener = null;
	public void setOnAdLoadedListener(OnAdLoadedListener l)
	{
		mOnAdLoadedListener = l;
		if(mAdCreateLibBase != null)
		{
			mAdCreateLibBase.setOnAdLoadedListener(this.mOnAdLoadedListener);
		}
	}

}
