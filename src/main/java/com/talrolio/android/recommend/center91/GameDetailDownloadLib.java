/*
 * Fetches one game's detail record from the server and writes it into the data object handed to
 * the constructor. run() sends the text from getRequestString through the inherited
 * connectToServer, parses the reply as JSON, copies it field by field into the shared
 * GameCenterAppDetailData, and then posts msg_download_finished with that same object to the
 * handler.
 */
package com.talrolio.android.recommend.center91;

import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailDownloadLib extends GameDownloadBase {

	/**
	 * connectToServer appends this number to the base URL to choose the endpoint.
	 */
	final int Act = 102;
	/**
	 * This is the constructor's argument, filled in place, so the handler's receiver sees the
	 * updated object rather than a copy.
	 */
	GameCenterAppDetailData mGameCenterAppDetailData = null;
	
	public GameDetailDownloadLib(GameCenterAppDetailData serializableData, Handler handler) {
		super(serializableData, handler);
		this.mGameCenterAppDetailData = serializableData;
	}

	@Override
	public void run() {
		String resultContent;
		try {
			resultContent = connectToServer(Act);
			JSONObject jsonObj = new JSONObject(resultContent);
			getDetailData(jsonObj);
			sendMessage(msg_download_finished, mGameCenterAppDetailData);
		} catch (Exception e) {
			sendMessage(msg_download_finished, mGameCenterAppDetailData);
		}
	}

	@Override
	public String getRequestString() {
		String requestString = "{\"AppSoftId\": '%s', 'LastModified': '%s', 'PlatformName': '%s' ,'FirmwareVersion': '%s','ChannelUri': '%s'}".trim();
		// A null LastModified becomes empty so String.format does not write the word null into the
		// request.
		String lastModifyStr = (null == mGameCenterAppDetailData.LastModified) ? "" : mGameCenterAppDetailData.LastModified;
		return String.format(requestString, mGameCenterAppDetailData.AppSoftId, lastModifyStr, PlatformName, Build.VERSION.RELEASE, ChannelUri);
	}

	private void getDetailData(JSONObject jsonObject) {
		if (null != jsonObject) {
			// For missing keys, optString gives an empty string and optInt/optLong give 0, so
			// every listed field is overwritten, AppSoftId included.
			mGameCenterAppDetailData.AppDescription = jsonObject.optString("AppDescription");
			mGameCenterAppDetailData.AppFileSize = jsonObject.optLong("AppFileSize");
			mGameCenterAppDetailData.AppIconUrl = jsonObject.optString("AppIconUrl");
			mGameCenterAppDetailData.AppName = jsonObject.optString("AppName");
			mGameCenterAppDetailData.AppSoftId = jsonObject.optInt("AppSoftId");
			mGameCenterAppDetailData.Author = jsonObject.optString("Author");
			mGameCenterAppDetailData.DownloadUrl = jsonObject.optString("DownloadUrl");
			mGameCenterAppDetailData.Identifier = jsonObject.optString("Identifier");
			mGameCenterAppDetailData.LastModified = jsonObject.optString("LastModified");
			mGameCenterAppDetailData.PackageUri = jsonObject.optString("PackageUri");

			// SoftImages is read as text and parsed again. A missing key gives an empty string,
			// which JSONArray rejects; the catch keeps the old screenShotList and lets the
			// remaining fields still be read.
			try {
				mGameCenterAppDetailData.screenShotList = getScreenShotList(new JSONArray(jsonObject.optString("SoftImages")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			mGameCenterAppDetailData.SupportFirmwareVersions = jsonObject.optString("SupportFirmwareVersions");
			mGameCenterAppDetailData.UpdateTime = jsonObject.optString("UpdateTime");
			mGameCenterAppDetailData.VersionCode = jsonObject.optString("VersionCode");
			mGameCenterAppDetailData.VersionName = jsonObject.optString("VersionName");
		}
	}

	private ArrayList<String> getScreenShotList(JSONArray jsonArray) throws JSONException {
		ArrayList<String> list = new ArrayList<String>();
		// A null array yields an empty list, never null.
		if (null != jsonArray) {
			for (int j = 0; j < jsonArray.length(); j++) {
				list.add(jsonArray.getString(j));
			}
			return list;
		}
		return list;
	}

}
