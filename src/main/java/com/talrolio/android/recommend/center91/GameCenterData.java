/*
 * Serializable container for the app list, the ad list and two last-modified strings; the activity
 * saves and restores it as a whole. Both add methods skip an item equal to an existing entry and
 * otherwise insert it at the front.
 */
package com.talrolio.android.recommend.center91;

import java.io.Serializable;
import java.util.ArrayList;

public class GameCenterData implements Serializable {
    /**
     * This list is package-private and read directly by the activity and adapter code.
     */
    ArrayList<GameCenterAppData> AppList = new ArrayList<GameCenterAppData>();
    public String AppLastModified = null;
    public String AdsLastModified = null;
    ArrayList<GameCenterAdData> AdsList = new ArrayList<GameCenterAdData>();
    
    public void addToAppList(GameCenterAppData appData) {
    	// A linear scan using GameCenterAppData.equals, which compares id and name.
    	for(int i=0;i<AppList.size();i++) {
    		GameCenterAppData tempData = AppList.get(i);
    		if(tempData.equals(appData)) {
    			return;
    		}
    	}
    	// Adding C to [A, B] gives [C, A, B], so the most recently added app comes first.
    	AppList.add(0, appData);
    }
    
    public void addToAdList(GameCenterAdData appData) {
    	for(int i=0;i<AdsList.size();i++) {
    		GameCenterAdData tempData = AdsList.get(i);
    		if(tempData.equals(appData)) {
    			return;
    		}
    	}
    	// Same front insertion as for apps, with duplicates detected by comparing all four ad
    	// fields.
    	AdsList.add(0, appData);
    }
}
