/*
 * Fetches ad lists from the ad server's getad endpoint and downloads and decodes their images.
 * formatURl builds three request URLs from requestAddress, a SHA-1 hash of the Wi-Fi MAC address
 * and the key, slot and package fields. getWQAD calls it, reads the JSON reply through getData and
 * getString, and maps the "ads" array into ADweiqian objects with their Beacon lists. downloadImg
 * writes bytes fetched by getBlob into the directory given by getPath, and getBitmapByPath decodes
 * a file path into the shared weiqianADBitmap cache. All state lives in static fields, so every
 * caller shares the URLs, dev and the cache.
 */
package com.talrolio.android.nil.x86.weiqian;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiqianUtil {

	/** the ad server's getad address, a setting; the stub server answers it on this machine */
	public static String requestAddress = "http://weiqian.example/wqs2s_test/getad?";
	/**
	 * new String gives each of the three fields its own object, so getWQAD's == comparison can
	 * tell them apart even before formatURl has run.
	 */
	public static String requestUrl1 = new String(requestAddress);
	public static String requestUrl2 = new String(requestAddress);
	public static String requestUrl3 = new String(requestAddress);
	
	/**
	 * Empty until formatURl stores the SHA-1 hex of the MAC address here; it is sent as the dev
	 * parameter.
	 */
	public static String dev = "";
	/**
	 * Sent as the key parameter of every request; as1, as2 and as3 supply the as parameter of
	 * requestUrl1, requestUrl2 and requestUrl3 respectively.
	 */
	public static String key = "YOUR_WEIQIAN_KEY";
	public static String as1 = "YOUR_WEIQIAN_AS_ID_1";
	public static String as2 = "YOUR_WEIQIAN_AS_ID_2";
	public static String as3 = "YOUR_WEIQIAN_AS_ID_3";
	
	public static String pkg = "com.talrolio.android.nil";

	/**
	 * Decoded bitmaps keyed by file path; getBitmapByPath adds or replaces entries, and a recycled
	 * entry is decoded again.
	 */
	public static HashMap<String, Bitmap> weiqianADBitmap = new HashMap<String, Bitmap>();
	
	/**
	 * 得到设备上的mac地址
	 */
	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String result = "";
		// Colons are stripped and letters lowercased, so 0A:1B:2C:3D:4E:5F becomes 0a1b2c3d4e5f;
		// with no connection info or address the literal text "null" is returned, and formatURl
		// hashes that like any other value.
		if (info != null && info.getMacAddress() != null)
			result = info.getMacAddress().replace(":", "").toLowerCase();
		else
			result = "null";
		return result;
	}
	
	/**
	 * 加密
	 * 
	 * @param strSrc
	 *            加密前的字符串
	 * @param encName
	 *            加密算法，如果为 null 则采用默认的 MD5 加密
	 * @return 加密后的字符串
	 */
	public static String encrypt(String strSrc, String encName) {
		// getBytes uses the platform default charset, so the digest of non-ASCII input depends on
		// that charset.
		byte[] bt = strSrc.getBytes();
		MessageDigest md = null;
		String strDes = null;
		try {
			// A null or empty algorithm name falls back to MD5; an unknown name makes getInstance
			// throw, and the method then returns null.
			if (encName == null || encName.equals("")) {
				encName = "MD5";
			}
			md = MessageDigest.getInstance(encName);
			md.update(bt);
			// The hex string is twice the digest length: 32 characters for MD5, 40 for SHA-1.
			strDes = bytes2Hex(md.digest()); // to HexString
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Invalid algorithm.");
			return null;
		}
		return strDes;
	}

	public static String bytes2Hex(byte[] bts) {
		String des = "";
		String tmp = null;
		for (int i = 0; i < bts.length; i++) {
			// Masking with 0xFF turns a negative byte into 0 to 255, so byte -1 gives "ff" rather
			// than a sign-extended value.
			tmp = (Integer.toHexString(bts[i] & 0xFF));
			// Single-digit values are zero-padded so each byte yields two characters, e.g. 10
			// gives "0a".
			if (tmp.length() == 1) {
				des += "0";
			}
			des += tmp;
		}
		return des;
	}
	
	public static JSONObject getData(String requestUrl) {
		try {
			URL url = new URL(requestUrl);

			HttpURLConnection conn;

			conn = (HttpURLConnection) url.openConnection();
			// Only a read timeout of 10 s is set; connecting uses the connection's default
			// timeout. The whole request blocks the calling thread.
			conn.setReadTimeout(10 * 1000);// 超时时间
			conn.setRequestMethod("GET");// 获取的方式
			int responseCode = conn.getResponseCode();

			// Any status other than 200, an empty body, or any caught exception ends in the null
			// return below, so callers must check for null.
			if (responseCode == HttpURLConnection.HTTP_OK) {

				String res = getString(conn.getInputStream(), "UTF-8");

				if (res != null && !"".equals(res)) {
					return new JSONObject(res);
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * 将输入流的指定编码的字符串转换为字符串    
	 * @param is
	 * @param encode
	 * @return
	 */
	public static String getString(InputStream is, String encode){

		try {

			if(is != null){
				// Reads up to 1000 characters at a time until read returns -1 at end of stream;
				// the stream is not closed here. A null stream or any exception gives null.
				StringBuffer sb = new StringBuffer();

				InputStreamReader read = new InputStreamReader(is, encode);

				// 读取数据
				char[] data = new char[1000];
				int readcount = 0;
				while (true) {
					readcount = read.read(data); // 返回读取字符数
					if (readcount <= 0) {
						break;
					}
					sb.append(String.copyValueOf(data, 0, readcount));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	public static void formatURl(Context context){
		// dev is the SHA-1 hex of the MAC string from getLocalMacAddress.
		dev = encrypt(getLocalMacAddress(context), "SHA-1");
		// Each URL is rebuilt from requestAddress, so repeated calls replace the query instead of
		// appending a second one.
		requestUrl1 = requestAddress;
		requestUrl2 = requestAddress;
		requestUrl3 = requestAddress;
		// Each URL ends up as requestAddress followed by dev=<40 hex chars>&key=...&as=<slot
		// id>&pkg=com.talrolio.android.nil.
		requestUrl1 += "dev=" + dev + "&key=" + key + "&as=" + as1 + "&pkg=" + pkg;
		requestUrl2 += "dev=" + dev + "&key=" + key + "&as=" + as2 +  "&pkg=" + pkg;
		requestUrl3 += "dev=" + dev + "&key=" + key + "&as=" + as3 + "&pkg=" + pkg;
	}
	
	/**
	 * Always returns a list, which is empty on any failure. A url argument that is one of the
	 * request URL fields is replaced by that field's value after formatURl has run; any other url
	 * is read as passed.
	 */
	public static ArrayList<ADweiqian> getWQAD(Context context, String url){
		ArrayList<ADweiqian> adwqList = new ArrayList<ADweiqian>();
		// Reference comparison records which request field the caller passed, before formatURl
		// replaces those fields with new String objects.
		int slot = url == requestUrl1 ? 1 : url == requestUrl2 ? 2 : url == requestUrl3 ? 3 : 0;
		formatURl(context);
		// Maps the remembered slot onto the freshly built URL, so a caller holding an old field
		// value still gets the current dev and key.
		url = slot == 1 ? requestUrl1 : slot == 2 ? requestUrl2 : slot == 3 ? requestUrl3 : url;
		JSONObject object = getData(url);
		// A reply with no status field defaults to "error"; only a case-insensitive "ok" reads the
		// ads.
		if(object != null && object.optString("status", "error").equalsIgnoreCase("ok")){
			JSONArray adList = getChildArray(object, "ads");
			if(adList != null){
				for(int i = 0; i < adList.length(); i++){
					// Each ad has its own try, so a JSONException on one entry skips just that ad
					// and the rest are still added.
					try {
						JSONObject adObj = adList.getJSONObject(i);
						ADweiqian adwq = new ADweiqian();
						// The opt getters return "" or 0 for missing fields instead of throwing.
						adwq.type = adObj.optString("type");
						adwq.width = adObj.optInt("width");
						adwq.height = adObj.optInt("height");
						adwq.duration = adObj.optString("duration");
						adwq.clickUrl = adObj.optString("clickUrl");
						adwq.url = adObj.optString("url");
						
						adwq.beaconList = new ArrayList<Beacon>();
						
						// The beacons array is optional; without it the ad keeps an empty beacon
						// list rather than null.
						JSONArray beaList = adObj.optJSONArray("beacons");
						if(beaList != null){
							for(int k = 0; k < beaList.length(); k++){
								JSONObject beaObj = beaList.getJSONObject(k);
								Beacon bea = new Beacon();
								bea.type = beaObj.optString("type");
								bea.url = beaObj.optString("url");
								bea.notifyTime = beaObj.optInt("notifyTime");
								adwq.beaconList.add(bea);
							}
						}
						adwqList.add(adwq);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return adwqList;
	}
	
	
	
	public static JSONArray getChildArray(JSONObject object,String key){
		JSONArray result = null;
		if(object != null){
			try{
				// optString returns "" for a missing key; getDataArray then fails to parse "" and
				// the result is null.
				String content = object.optString(key);
				 result = getDataArray(content);
			}catch(Exception e){e.printStackTrace();}
		}
		return result;
	}
	
	public static JSONArray getDataArray(String content){
		JSONArray array = null;
		try{
			// Any parse failure is printed and null is returned, never an exception.
			array = new JSONArray(content);
				
		}catch(Exception e){e.printStackTrace();}
		return array;
	}
	
	/**
	 * 根据图片路径得到图片bitmap
	 * @param imgUrl
	 * @return
	 */
	public static Bitmap getBitmapByPath(String imgUrl){
		if(imgUrl == null)
			return null;
		// A cached, unrecycled bitmap is returned without touching the file.
		Bitmap temp = weiqianADBitmap.get(imgUrl);
		if(temp == null || temp.isRecycled()){
			try {
				BitmapFactory.Options option = new BitmapFactory.Options();
		        option.inInputShareable = true;
		        option.inPurgeable = true;
		        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, so a 480x800 image
		        // takes about 750 KB instead of 1.5 MB.
		        option.inPreferredConfig = Bitmap.Config.RGB_565;
		        temp = BitmapFactory.decodeFile(imgUrl, option);
			} catch (Exception e) {
				e.printStackTrace();
			} catch(Error e){
				e.printStackTrace();
			}
			
		}
		// A failed decode stores null, and the next call sees null and tries to decode again.
		weiqianADBitmap.put(imgUrl,temp);
		return temp;
	}
	
	/**下载图片
	 * @param url
	 * @param imgname
	 * @param context
	 * @return 如果成功返回地址，失败返回null
	 */
	public static String downloadImg(String url,String imgname,Context context){
		if(url != null && !url.equalsIgnoreCase("")){
			String temp = getPath(context);
			File file = new File(temp);
			// Creates the target directory if needed; for external storage getPath has already
			// done so.
			if(!file.exists()){
				file.mkdirs();
			}
			temp = temp + File.separator + imgname;
			file = new File(temp);
			
			// Any existing file is deleted first, so each call downloads the image again.
			if (file.exists())
				file.delete();
			
			if(!file.exists()){
				try {
					file.createNewFile();
					byte[] blob = null;
					try{
					// Fetch failures are printed and leave blob null, and the method then returns
					// null.
					blob = getBlob(url);
					}catch(Exception e){e.printStackTrace();}
					
					FileOutputStream outStream = null;
					if(blob != null){
						try {
				            outStream = new FileOutputStream(temp);
				            outStream.write(blob);
				            outStream.flush(); 			            
				            // On success returns the full file path; the finally block still
				            // closes the stream.
				            return temp;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (outStream != null) {
								try {
									outStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return temp;
			}
		}
		return null;
	}
	
	public static byte[] getBlob(String url) throws Exception {
        byte[] content = null;
        if (url != null) {
        	HttpParams httpParams = new BasicHttpParams();
    		// Both the connection and socket timeouts are 5 s.
    		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);

    		HttpConnectionParams.setSoTimeout(httpParams, 5000);
    		HttpClient httpclient = new DefaultHttpClient(httpParams);

            HttpGet httpget;
            try {
                httpget = new HttpGet(url);
            } catch (Exception e) {
                e.printStackTrace();
                return content;
            }

            HttpResponse mResponse;
            try {
                mResponse = httpclient.execute(httpget);
                // Any status other than 200 returns null without reading the body.
                if (mResponse.getStatusLine().getStatusCode() != 200) {
                    return content;
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return content;
            } catch (Exception e) {
                e.printStackTrace();
                return content;
            }

            try {
                HttpEntity mEntity = mResponse.getEntity();
                if (mEntity != null) {
                    try {
                        content = EntityUtils.toByteArray(mEntity);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }
	
	
	
	public static String getPath(Context context) {

		if (context == null)
			return null;
		String path = "";

		// External storage gives a hidden .mobo/weiqian/ directory ending in a separator;
		// otherwise the app's internal files directory is used.
		if (isSdcardInsert()) {
			File sdDir = Environment.getExternalStorageDirectory();
			path = sdDir.toString() + File.separator + ".mobo/weiqian/";
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			return path;
		} else
			path = context.getFilesDir().getPath();

		return path;
	}

	
	/**
	 * sd卡是否插入
	 * */
	public static boolean isSdcardInsert() {
		boolean result = true;
		String status = Environment.getExternalStorageState();
		// Only MEDIA_REMOVED counts as absent, so states such as unmounted or shared still return
		// true.
		if (status.equals(Environment.MEDIA_REMOVED))
			result = false;

		return result;
	}

}
