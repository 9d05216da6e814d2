/*
 * Asks the server for the game list and ads on a background run, parses the JSON reply into the
 * shared GameCenterData and posts that object to the handler. run passes Act to connectToServer,
 * parses the reply with getGameCenterData, then calls sendMessage. getRequestString reads the
 * last-modified stamps from the same object that parsing later overwrites. Because of this, each
 * request carries the stamps saved from the previous reply. The handler gets a message whether or
 * not the download and parse succeed.
 */
package com.talrolio.android.recommend.center91;

import android.os.Build;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

//游戏列表下载类。
public class GameListDownloadLib extends GameDownloadBase{
	/**
	 * Act is used both as the request code for connectToServer and as the message code for
	 * sendMessage.
	 */
	final  int  Act = 1;
	GameCenterData mGameCenterData = null;
	public GameListDownloadLib(GameCenterData gameCenterData, Handler handler){
		super(gameCenterData,handler);
		mGameCenterData = gameCenterData;
		
	}
	@Override
	public void run() {
		
		try{
			String str = connectToServer(Act);
			JSONObject jsonobj = new JSONObject(str);
			getGameCenterData(jsonobj);
			sendMessage(Act, mGameCenterData);
		}catch (Exception e ) {
			// On any failure the same object is still sent, holding whatever it held before, so
			// the receiver always gets a reply for Act.
			sendMessage(Act, mGameCenterData);
		}
		
		
	}
	@Override
	public String getRequestString() {
		//AppLastModified AdsLastModified PlatformName FirmwareVersion ChannelUri
		String str = ("{\"AppLastModified\": '%s', 'AdsLastModified': '%s', 'PlatformName': '%s' ,'FirmwareVersion': '%s','ChannelUri': '%s'}").trim();
		
		// Null stamps become empty strings, so a first request sends 'AppLastModified': ''. The
		// firmware slot takes the Android release string from Build.
		str = String.format(str, 
				mGameCenterData.AppLastModified == null?"":mGameCenterData.AppLastModified, 
						mGameCenterData.AdsLastModified == null ? "": mGameCenterData.AdsLastModified,
								PlatformName,
								Build.VERSION.RELEASE,
								ChannelUri);
		return str;
	}
	/**
	 * Each list is parsed inside its own try, so a missing or bad AppList does not stop AdsList
	 * from being read. A bad entry ends its own list early, but entries already added stay in it.
	 */
	private  void getGameCenterData (JSONObject jsonobj) {
		if (jsonobj == null || mGameCenterData == null)
			return;
		// "AppLastModified", "AdsLastModified", "AppList", "AdsList"
		JSONArray temp = null;
		
		try {
			temp = new JSONArray(jsonobj.getString("AppList"));
			if (temp != null)
				for(int i = 0; i <  temp.length(); i ++ ) {
					GameCenterAppData tempData = getGameCenterAppData(
							temp.getJSONObject(i)
							);
					mGameCenterData.addToAppList(tempData);
				}
		} catch (Exception e) {
			
		}
		try {
			temp = new JSONArray(jsonobj.getString("AdsList"));
			if (temp != null)
				for(int i = 0; i <  temp.length(); i ++ ) {
					GameCenterAdData tempData = getGameCenterAdData(
							temp.getJSONObject(i)
							);
					mGameCenterData.addToAdList(tempData);
				}
		} catch (Exception e) {
			
		}
		
		// Stamps fall back to "0" when absent, and optString does not throw, so they are always
		// updated once the reply parses.
		mGameCenterData.AppLastModified = jsonobj.optString("AppLastModified","0");
		mGameCenterData.AdsLastModified = jsonobj.optString("AdsLastModified","0");
	}
	
	/**
	 * Returns null only for null input. Missing fields become optString's empty string or optInt's
	 * 0.
	 */
	private  GameCenterAppData getGameCenterAppData(JSONObject jsonobj) {
		GameCenterAppData appData = new GameCenterAppData() ;
		if (jsonobj != null) {
			appData.AppIconUrl  = jsonobj.optString("AppIconUrl");
			appData.AppName = jsonobj.optString("AppName");
			appData.AppSoftId = jsonobj.optInt("AppSoftId");
			// The detail record is given the same id, so later detail lookups can match this
			// entry.
			appData.detailData.AppSoftId = appData.AppSoftId;
			appData.AppSummay   = jsonobj.optString("AppSummay") ;
			appData.DownloadUrl  = jsonobj.optString("DownloadUrl");
			appData.FileSize  = jsonobj.optInt("FileSize");
			appData.Identifier =  jsonobj.optString("Identifier") ;
			appData.LastModified  = jsonobj.optString("LastModified") ;
			appData.PackageUri  = jsonobj.optString("PackageUri");
			appData.StarLevel = jsonobj.optString("StarLevel");
			appData.VersionCode    =  jsonobj.optString("VersionCode");
			appData.VersionName = jsonobj.optString("VersionName");
		}else {
			appData = null;
		}
		return appData;
	}
	/**
	 * Works like getGameCenterAppData: null input gives null, and missing fields get empty or zero
	 * defaults.
	 */
	private  GameCenterAdData getGameCenterAdData(JSONObject jsonobj) {
		GameCenterAdData adData = new GameCenterAdData();
		if (jsonobj != null) {
			adData.AreaSize  = jsonobj.optString("AreaSize");
			adData.ImageUrl = jsonobj.optString("ImageUrl") ;
			adData.TargetAction = jsonobj.optString("TargetAction");
			adData.TargetType = jsonobj.optInt("TargetType") ;
		}else {
			adData = null;
		}
		return adData;
	}
	
	
}
