package com.talrolio.android.recommend.lib;

import com.talrolio.android.nil.x86.ad.TableScreenAdData;

/**
 * Settings of the player's own ads (and, from its own file, of the welcome screen's ad), with the
 * same country and network flags as TableScreenAdData.
 */
public class RecommendAdData extends TableScreenAdData {
	
	public int ad_flag = 1;					// ad source (WeiqianImageView.type_of_*: 1 mobo, 2 weiqian, 3 welcome, 4 push)
	public int weiqian_flag = 1;			// ad kind (WeiqianImageView.flag_ad_*: 1 video, 2 interstitial, 3 banner)
	
	/**
	 * The country and network gate of TableScreenAdData. The settings hold no flags for streams
	 * or slots, so isStreaming and slot (0 video, 1 pause image, -1 welcome) don't change the answer.
	 */
	public boolean needShowAd(boolean is_wifi, boolean is_mNet, boolean isStreaming, int slot)
	{
		return checkFlags(is_wifi, is_mNet);
	}
}
