/*
 * Serializable record of a game's full details, such as version, size, URLs, author, description
 * and screenshot entries. The screenshot list and LastModified start as an empty list and an empty
 * string rather than null.
 */
package com.talrolio.android.recommend.center91;

import java.io.Serializable;
import java.util.ArrayList;

public class GameCenterAppDetailData implements Serializable{
	public int AppSoftId;
    public String AppName;
    public String VersionCode;
    public String VersionName;
    public String UpdateTime;
    public long AppFileSize;
    public String AppIconUrl;
    public String DownloadUrl;
    public ArrayList<String> screenShotList = new ArrayList<String>();
    public String SupportFirmwareVersions;
    public String Author;
    public String AppDescription;
    public String PackageUri;
    public String Identifier;
    public String LastModified = "";
}
