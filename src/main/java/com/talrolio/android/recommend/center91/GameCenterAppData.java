/*
 * Serializable description of one game in the list, with a nested detail record that starts empty
 * for each instance. The activity passes it to the detail screen as an intent extra.
 */
package com.talrolio.android.recommend.center91;

import java.io.Serializable;

public class GameCenterAppData implements Serializable {
    public String AppName;
    public int AppSoftId;
    public String AppSummay;
    public String AppIconUrl;
    public String StarLevel;
    public int FileSize;
    public String VersionCode;
    public String VersionName;
    public String Identifier;
    public String DownloadUrl;
    public String LastModified;
    public String PackageUri;
    public GameCenterAppDetailData detailData = new GameCenterAppDetailData();
    public String toString() {
    	// Built from only the id and name, so id 7 with name "Foo" gives "7Foo".
    	return AppSoftId+AppName;
    }
    
    /**
     * Two entries count as equal when their id and name match, whatever their other fields hold.
     */
    public boolean equals(GameCenterAppData data) {
    	if(data!=null) {
    		return toString().equals(data.toString());
    	}
    	return true;
    }
}
