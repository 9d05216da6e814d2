/*
 * Keeps app update details in static fields, so the whole process shares one copy. The defaults
 * are zero or null, except for the preset version name.
 */
package com.talrolio.android.recommend.lib;

import java.util.HashMap;

public class VersionUpdateLib {
	
    public static int appVersion	= 0;
    
    public static String appVersionName	= "MoboPlayer 1.2.300";
    
    public static String appPubDate = null;
	
    public static String appChangeLog	= null;
    
    public static String downloadUrl1	= null;
    
    public static String downloadUrl2	= null;
    
    public static int updateForce = 0;
    
    public static int visible = 0;
    public static String appName	= null;
	
	public static HashMap<String, Object>  updateDate= new HashMap<String, Object>();
	
}
