/*
 * Serializable record of one advertisement: an image URL, an area size, a target type and a target
 * action.
 */
package com.talrolio.android.recommend.center91;

import java.io.Serializable;

public class GameCenterAdData implements Serializable {
	/*
	 * 图片Url
	 * */
    public String ImageUrl;
    /*
     * 广告区域位置
     * */
    public String AreaSize;
    /*
     * 相应页面类型
     * */
    public int TargetType;
    /*
     * 相应页面附属信息
     * */
    public String TargetAction;
    public String toString() {
    	// Joins all four fields, so an entry with "a.png", "1", 2 and "x" gives "a.png12x".
    	return ImageUrl+AreaSize+TargetType+TargetAction;
    }
    
    /**
     * GameCenterData.addToAdList uses this to skip duplicate ads.
     */
    public boolean equals(GameCenterAdData data) {
    	if(data!=null) {
    		return toString().equals(data.toString());
    	}
    	return true;
    }
}
