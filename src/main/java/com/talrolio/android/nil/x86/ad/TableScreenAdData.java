/*
 * Serializable ad-display settings; checkNeedShow combines them with the Play check, ad removal,
 * locale language and network state.
 */
package com.talrolio.android.nil.x86.ad;

import android.content.Context;

import com.talrolio.android.nil.x86.Global;

import java.io.Serializable;
import java.util.Locale;

public class TableScreenAdData implements Serializable{
	
	/**
	 * 0 needs wifi, 1 needs mobile network and 3 hides ads; any other value allows either network.
	 */
	public int ad_open_net = 0;
	/**
	 * 3 hides ads, 0 hides them outside zh locales and 1 hides them in zh locales, so the default
	 * 2 shows ads in both.
	 */
	public int ad_open_country = 2;
	
	public boolean checkNeedShow(boolean is_wifi, boolean is_mNet, Context con)
	{
		if(!Global.hasInstalledGooglePlay(con))
			return false;
		return checkFlags(is_wifi, is_mNet);
	}

	/** The country and network flags above; no ad once the user has removed ads. */
	protected boolean checkFlags(boolean is_wifi, boolean is_mNet)
	{
		if(Global.hasRemovedAd)
			return false;
		
		if(ad_open_country == 3 || ad_open_net == 3)
			return false;
		
		if(Locale.getDefault().getLanguage().contains("zh"))
		{
			if(ad_open_country == 1)
				return false;
		}
		else
		{
			if(ad_open_country == 0)
				return false;
		}
		
		if(ad_open_net == 0 && !is_wifi) return false;
		if(ad_open_net == 1 && !is_mNet) return false;
		
		return true;
	}
}
