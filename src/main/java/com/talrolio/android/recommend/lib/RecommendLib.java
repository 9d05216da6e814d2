package com.talrolio.android.recommend.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talrolio.android.nil.x86.Version;
import com.talrolio.android.nil.x86.ad.TableScreenAdData;
import com.talrolio.android.nil.x86.entrance.NewVersionView;
import com.talrolio.mobo.android.nil.online.Activity.MovieDetailsActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The player's own server: the addresses of its ad feeds (in the weiqian JSON format that
 * WeiqianUtil.getWQAD reads) and of its statistics, the update check and the address of the PPTV
 * client's installer. Results go back through a Handler.
 */
public class RecommendLib {
	/** the player's own server, a setting; the stub server answers it on this machine */
	public static String serverAddress = "http://recommend.player.example";

	/** statistics base; callers append "?method=..." */
	public static String mobo_ad_visit_address = serverAddress + "/statistics";
	public static String mobo_ad_banner = serverAddress + "/ad/banner";
	public static String mobo_welcome_ad_banner = serverAddress + "/ad/welcome_banner";
	public static String mobo_push_ad_banner = serverAddress + "/ad/push_banner";
	public static String mobo_ad_chaping = serverAddress + "/ad/chaping";
	public static String mobo_welcome_ad_chaping = serverAddress + "/ad/welcome_chaping";
	public static String mobo_push_ad_chaping = serverAddress + "/ad/push_chaping";
	/** XML of the newest version: version_code, version_name, pub_date, change_log, download_url1/2, force, visible, app_name */
	public static String updateAddress = serverAddress + "/update/version.xml";
	/** XML whose download_url is the PPTV client's installer */
	public static String pptvAddress = serverAddress + "/update/pptv.xml";
	/** XML of the ad settings: ad_open_net, ad_open_country and, for the player's own ads, ad_flag and weiqian_flag */
	public static String welcomeAdSettingAddress = serverAddress + "/ad_setting/welcome_ad_setting.xml";
	public static String recommendAdSettingAddress = serverAddress + "/ad_setting/recommend_ad_setting.xml";
	public static String bannerAdSettingAddress = serverAddress + "/ad_setting/duomeng_banner_ad_setting.xml";

	// what Setting's handler expects
	private static final int msg_new_version = 2223;
	private static final int msg_check_finished = 2224;
	// its MSGID_SHOW_NO_NEWVERSION
	private static final int msg_no_new_version = 2;

	Handler mHandler = null;

	public RecommendLib(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Blocks, so callers run it on a worker thread. When the server answers, VersionUpdateLib and
	 * NewVersionView get its version, and 2223 is posted if that version is newer than this build's
	 * Version.versionNum, else 2 (no newer version, also when the server gives none). 2224 ends
	 * every check.
	 */
	public void checkUpdate(Context context) {
		boolean newer = false;
		try {
			HashMap<String, String> info = readXml(updateAddress);
			if (info != null) {
				VersionUpdateLib.appVersion = Integer.parseInt(info.get("version_code"));
				VersionUpdateLib.appVersionName = info.get("version_name");
				VersionUpdateLib.appPubDate = info.get("pub_date");
				VersionUpdateLib.appChangeLog = info.get("change_log");
				VersionUpdateLib.downloadUrl1 = info.get("download_url1");
				VersionUpdateLib.downloadUrl2 = info.get("download_url2");
				VersionUpdateLib.updateForce = Integer.parseInt(info.get("force"));
				VersionUpdateLib.visible = Integer.parseInt(info.get("visible"));
				VersionUpdateLib.appName = info.get("app_name");

				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("version_name", VersionUpdateLib.appVersionName);
				data.put("pub_date", VersionUpdateLib.appPubDate);
				data.put("change_log", VersionUpdateLib.appChangeLog);
				VersionUpdateLib.updateDate = data;
				NewVersionView.setData(data);

				newer = VersionUpdateLib.appVersion > Version.versionNum;
				if (newer) {
					mHandler.sendEmptyMessage(msg_new_version);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!newer) {
			mHandler.sendEmptyMessage(msg_no_new_version);
		}
		mHandler.sendEmptyMessage(msg_check_finished);
	}

	/**
	 * Returns at once; a thread of its own asks the server and posts what=1 with the installer's
	 * URL to handler. Nothing is posted when the server gives no address.
	 */
	public void downloadPPTVClientDownloadAddress(final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> info = readXml(pptvAddress);
				if (info != null && info.get("download_url") != null) {
					Message msg = new Message();
					msg.what = MovieDetailsActivity.msg_got_pptv_download_url;
					msg.obj = info.get("download_url");
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Blocks, so callers run it on a worker thread. Saves the ad settings with DataSaveLib where the
	 * splash (welcome_ad_setting.tmp) and the players (recommend_ad_setting.tmp,
	 * duomeng_banner_ad_setting.tmp) read them at their next start; a setting the server doesn't
	 * give keeps the file it had.
	 */
	public void downloadAdSetting(Context context) {
		saveAdSetting(context, welcomeAdSettingAddress, new RecommendAdData(), "welcome_ad_setting.tmp");
		saveAdSetting(context, recommendAdSettingAddress, new RecommendAdData(), "recommend_ad_setting.tmp");
		saveAdSetting(context, bannerAdSettingAddress, new TableScreenAdData(), "duomeng_banner_ad_setting.tmp");
	}

	private static void saveAdSetting(Context context, String address, TableScreenAdData data, String fileName) {
		HashMap<String, String> info = readXml(address);
		if (info == null) {
			return;
		}
		try {
			data.ad_open_net = Integer.parseInt(info.get("ad_open_net"));
			data.ad_open_country = Integer.parseInt(info.get("ad_open_country"));
			if (data instanceof RecommendAdData) {
				((RecommendAdData) data).ad_flag = Integer.parseInt(info.get("ad_flag"));
				((RecommendAdData) data).weiqian_flag = Integer.parseInt(info.get("weiqian_flag"));
			}
			new DataSaveLib(context, "", fileName).saveData(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The text of each child element of the document's root, by element name; null when the file
	 * can't be had or read.
	 */
	private static HashMap<String, String> readXml(String address) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			HashMap<String, String> result = new HashMap<String, String>();
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					result.put(node.getNodeName(), node.getTextContent().trim());
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
