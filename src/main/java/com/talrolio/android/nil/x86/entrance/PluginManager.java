/*
 * Fetches an XML list of plugin packages, downloads a chosen package with resume support, and
 * pulls one native library out of it into the app's private directory. Callers create a
 * DownloadThread, which starts itself; its id chooses one of three jobs in run. The job reports
 * back through Handler messages to the caller's Activity. The static flagDownloading is shared by
 * all threads: the copy loops run only while it is true, and run clears it when a download ends.
 * The download job streams into a "tmp"-prefixed file and renames it only once the byte count
 * matches the expected size.
 */
package com.talrolio.android.nil.x86.entrance;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.entrance.DownloadListAdapter.DownloadUrlItem;
import com.talrolio.android.nil.x86.library.NativeLibrary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginManager{
	/**
	 * Values for a DownloadThread's id, which run uses to pick XML listing, package download plus
	 * unzip, or unzip only.
	 */
	public static final int FLAG_DOWNLOAD_XML = 0;			//下载并返回xml下载地址列表
	public static final int FLAG_DOWNLOAD_APK = 1;			//下载apk文件
	public static final int FLAG_UPZIP_APK = 2;				//解压apk文件
	/**
	 * Shared by every DownloadThread; it must be true before a download starts, or the copy loops
	 * in saveFile and saveFileFromBroken write nothing, and clearing it from another thread stops
	 * them at the next chunk.
	 */
	public static boolean flagDownloading = false;
	/**
	 * 解压apk
	 * @param apkFile
	 * @return
	 */
	public static boolean unZipFile(File apkFile){
		// Returns true only if the one wanted library entry was written; any exception resets it
		// to false.
		boolean flag = false;
		if(apkFile!=null&&apkFile.exists()&&apkFile.length()>0){
			String 	pPath = "/data/data/com.talrolio.android.nil.x86/ffmpeg";
			File pFile = new File(pPath);
			if(!pFile.exists()){
				pFile.mkdirs();
			}
			byte[] dataUnit = new byte[50000];
			FileOutputStream fos;
			BufferedOutputStream bos;
			try{
				ZipFile zipFile = new ZipFile(apkFile.getPath());
				for(Enumeration<?> e = zipFile.entries();e.hasMoreElements();){
					ZipEntry tmpEntry = (ZipEntry)e.nextElement();
					String name = tmpEntry.getName();
					String path = pPath+File.separator+name;
					// Directory entries are still created under the target directory even though
					// only one file entry is extracted.
					if(tmpEntry.isDirectory()){
						File dirFile = new File(path);
						dirFile.mkdirs();
					}else{
						// Only the entry named "lib/armeabi/" plus
						// NativeLibrary.getNativeFFmpegLibFileName() is copied, and it is
						// flattened to its last path part, e.g. "lib/armeabi/x.so" is written as
						// pPath/x.so.
						if(name!=null&&name.contains("/")&&("lib/armeabi/"+NativeLibrary.getNativeFFmpegLibFileName()).equals(name)){
							name = name.substring(name.lastIndexOf("/")+1);
							String path1 = pPath+File.separator+name;
							InputStream is = zipFile.getInputStream(tmpEntry);
							BufferedInputStream bis = new BufferedInputStream(is);
							fos = new FileOutputStream(path1);
							bos = new BufferedOutputStream(fos);
							int len;
							while((len = bis.read(dataUnit))!=-1){
								bos.write(dataUnit, 0, len);
							}
							bos.close();
							fos.close();
							bis.close();
							is.close();
							flag = true;
						}
					}
				}
			}catch(Exception ioe){
				flag = false;
				ioe.printStackTrace();
			}
		}
		return flag;
	}
	/**
	 * 获取下载路径
	 * @return
	 */
	public static String getDownloadPath(){
		// Builds <external storage>/.mobo/library and creates it if absent, so callers can write
		// into it at once.
		String path = Environment.getExternalStorageDirectory().getPath()+File.separator+".mobo"
			+File.separator+"library";
		File pFile = new File(path);
		if(!pFile.exists()){
			pFile.mkdirs();
		}
		return path;
	}
	/**
	 * 下载线程---每次只接受一次xml列表下载
	 * @param context
	 * @param newDownload 为false说明本地已存在部分数据，需要断点下载
	 * @param url
	 * @param id
	 * @param handler
	 */	
	public static class DownloadThread extends Thread{
		boolean newDownload = true;
		String url = "";
		int id = -1;
		Handler handler = null;
		public ArrayList<DownloadUrlItem> urlList = new ArrayList<DownloadUrlItem>();
		File unZipFile = null;
		byte[] unit = null;
		Context con = null;
		
		/**
		 * Constructor for the XML and download jobs; it is the only one that creates downloadUnit,
		 * which the unzip-only job never uses.
		 */
		public DownloadThread(Context context,boolean flag,String downloadUrl,int downloadFlag,Handler h){
			downloadUnit = new DownloadUnit();
			con = context;
			newDownload = flag;
			url = downloadUrl;
			id = downloadFlag;
			handler = h;
			start();
		}
		
		public DownloadThread(Context context,File file,int flag,Handler h){
			unZipFile = file;
			id = flag;

			con = context;
			handler = h;
			start();
		}
		
		/**
		 * The context is cast to Activity, so it must be one; isFinishing is checked before each
		 * message so nothing is posted to a closing screen.
		 */
		public void run(){
			if(id==FLAG_DOWNLOAD_XML){
				urlList = getDownloadList(url);
				if(!((Activity)con).isFinishing()&&handler!=null){
					Message msg = new Message();
					msg.what = PluginNotifyActivity.FLAG_GETTING_FINISH;
					msg.obj = urlList;
					handler.sendMessage(msg);
				}
			}else if(id==FLAG_DOWNLOAD_APK){
				File temp = downloadNew(url);
				// The unzip notice is sent only if the flag is still set, i.e. the download was
				// not stopped; the unzip still runs either way.
				if(!((Activity)con).isFinishing()&&handler!=null&&flagDownloading){
					flagDownloading = false;
					Message dMsg = new Message();
					dMsg.what = PluginNotifyActivity.FLAG_UNZIP;
					dMsg.obj = temp;
					handler.sendMessage(dMsg);
				}
				boolean unzip = unZipFile(temp);
				if(!((Activity)con).isFinishing()&&handler!=null){
					flagDownloading = false;
					Message msg = new Message();
					msg.what = PluginNotifyActivity.FLAG_DOWNLOAD_FINISH;
					msg.obj = unzip;
					handler.sendMessage(msg);
				}
			}else if(id==FLAG_UPZIP_APK){
				boolean unzip = unZipFile(unZipFile);
				if(!((Activity)con).isFinishing()&&handler!=null){
					Message msg = new Message();
					msg.what = 2;
					msg.obj = unzip;
					handler.sendMessage(msg);
				}
			}
		}
		/**
		 * 下载新的文件（如果前面存在不完整的，断点下载）
		 * @param DownloadString
		 * @return
		 */
		public File downloadNew(String DownloadString){
			File file = null;
			// The file name is the text after the last "/", e.g. ".../a/lib.apk" gives lib.apk,
			// saved first as tmplib.apk.
			if(DownloadString!=null&&!"".equals(DownloadString)&&DownloadString.contains("/")){
				String filename = DownloadString.substring(DownloadString.lastIndexOf("/")+1);
				String filePath = getDownloadPath()+File.separator+filename;
				String saveTmpPath = getDownloadPath()+File.separator+"tmp"+filename;
				File tmpFile = new File(saveTmpPath);
				// The temp file is deleted before its length is read, so a new download always
				// resumes from 0.
				if(tmpFile.exists()&&newDownload){
					tmpFile.delete();
				}
				file = new File(filePath);
				long downloadFrom = tmpFile.length();
				if(file.exists()&&newDownload){
					file.delete();
				}
				unit = new byte[1024*10];
				URL myurl=null;
				try{
					myurl= new URL(DownloadString);
					HttpURLConnection conn=(HttpURLConnection)myurl.openConnection();
					if(newDownload==false){
						conn.setRequestProperty("User-Agent","android");
						// For a resume, the request asks only for bytes from the temp file's
						// current length onward.
						conn.setRequestProperty("RANGE", "bytes=" + downloadFrom + "-");//告诉远端服务器当前要取的文件的开始位置
					}
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(3000);
					conn.setRequestMethod("GET");
					conn.connect();
					//获取大小
					downloadUnit.fileSize = conn.getContentLength();
					InputStream is=conn.getInputStream();
					conn.getResponseCode();
					if(newDownload){
						saveFile(is, saveTmpPath);
					}else if(newDownload==false){
						saveFileFromBroken(is, saveTmpPath, downloadFrom);
					}
					conn.disconnect();
					is.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
				try{
					// Example resume: 4000 bytes stored, server sends 6000; both counters become
					// 10000 and the temp file is renamed. If the length is unknown (-1) the counts
					// never match, so the file stays under its temp name and the returned file may
					// not exist, which makes unZipFile return false.
					if(downloadUnit.fileSize!=0&&downloadUnit.hasDownload!=0&&downloadUnit.fileSize==downloadUnit.hasDownload){	//说明下载成功
						tmpFile.renameTo(file);						
					}
				}catch(Exception e){
					
				}
			}
			return file;
		}
		/**
		 * 写入文件
		 * @param is
		 * @param path
		 */
		public void saveFile(InputStream is,String path){
			// Each chunk is flushed and its size added to hasDownload before the progress message
			// goes out.
			if(is!=null){

				try {
					FileOutputStream fs=new FileOutputStream(path);
					while(flagDownloading){
						int ch=is.read(unit);
						if(ch<=0){
							break;
						}
						fs.write(unit,0,ch);
						fs.flush();
						downloadUnit.hasDownload+=ch;
						if(handler!=null){
							Message dMsg = new Message();
							dMsg.what = PluginNotifyActivity.FLAG_UPDATE_PROGRESS;
							// The same DownloadUnit instance goes with every message, so the
							// handler reads the live counters.
							dMsg.obj = downloadUnit;
							handler.sendMessage(dMsg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		/**
		 * 从断点处保存
		 * @param is
		 * @param path
		 * @param from
		 */
		public void saveFileFromBroken(InputStream is,String path,long from){
			if(is!=null){
				try {
					RandomAccessFile mRandomAccess=new RandomAccessFile(path,"rw");
					// Writing starts at the end of the bytes already on disk, and both counters
					// are first shifted by that amount so the totals cover the whole file.
					mRandomAccess.seek(from);
					downloadUnit.hasDownload+=from;
					downloadUnit.fileSize+=from;
					while(flagDownloading){
						int ch=is.read(unit);
						if(ch<=0){
							break;
						}
						mRandomAccess.write(unit, 0, ch);
						downloadUnit.hasDownload += ch;
						if(handler!=null){
							Message dMsg = new Message();
							dMsg.obj = downloadUnit;
							dMsg.what = PluginNotifyActivity.FLAG_UPDATE_PROGRESS;									
							handler.sendMessage(dMsg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		/**
		 * 下载并解析xml，返回与当前库类型相符的下载地址列表
		 * @param xmlLink
		 * @return
		 */
		public ArrayList<DownloadUrlItem> getDownloadList(String xmlLink){
			// Stays empty if the response is not 200 or anything fails, so callers get a list,
			// never null.
			ArrayList<DownloadUrlItem> urlList = new ArrayList<DownloadUrlItem>();
			try{
				URL url = new URL(xmlLink);							//创建一个url对象
				//网络本身是一个IO操作,因此下面的代码就是开启网络协议建立连接
				URLConnection urlConn = url.openConnection();			//试图与url所在的源建立联系
				HttpURLConnection httpconnection = (HttpURLConnection) urlConn;
				httpconnection.setConnectTimeout(5000);				//设置连接超时为5秒
				httpconnection.setReadTimeout(3000);
				httpconnection.setRequestMethod("GET");				//设置请求方式为GET
				httpconnection.connect();
				int response = httpconnection.getResponseCode();
				 if(response == 200){
					 InputStream insput = httpconnection.getInputStream();
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				    factory.setNamespaceAware(true);
					factory.setIgnoringElementContentWhitespace(true);
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder;  
					Document doc;
					builder = factory.newDocumentBuilder();
					doc = builder.parse(insput);
					doc.normalize();//规范化,推荐使用
					NodeList itemList = doc.getElementsByTagName("item");
					// Only item elements are visited; each one keeps the first text child of its
					// child elements, with newlines and tabs removed.
					for(int i=0;i<itemList.getLength();i++){
						Element book = (Element) itemList.item(i);
						if(book.getNodeType()==Node.TEXT_NODE) 	
						{
							continue;
						}
						DownloadUrlItem tmpItem = new DownloadUrlItem();
						NodeList item = book.getChildNodes();
						boolean flag = true;
						for(int j=0;j<item.getLength();j++){
							Node node = (Node) item.item(j);
							if(node.getNodeType()==Node.TEXT_NODE) 
							 {    
								 continue;
							 }
							String nodeName = node.getNodeName();
							String nodeValue = node.hasChildNodes() ? node.getFirstChild().getNodeValue() : null;
							if(nodeValue==null){
								nodeValue = "";
							}
							nodeValue = nodeValue.replaceAll("\n", "");
							nodeValue = nodeValue.replaceAll("\t", "");
							if(node.hasChildNodes()&&nodeName!=null){
								if("pubdate".equals(nodeName)){
									tmpItem.pubDate = nodeValue;
								}else if("filename".equals(nodeName)){
									tmpItem.fileName = nodeValue;
								}else if("donwloadlink".equals(nodeName)){
									tmpItem.url = nodeValue;
								}else if("linksource".equals(nodeName)){
									tmpItem.source = nodeValue;
								}else if("libtype".equals(nodeName)){
									// An item whose lowercased libtype differs from
									// MainActivity.libName is dropped; an item with no libtype is
									// kept.
									if(!MainActivity.libName.equals(nodeValue.toLowerCase())){
										flag = false;										
									}else{
										tmpItem.libType = nodeValue;
									}
								}
							}
						}
						if(flag){
							urlList.add(tmpItem);							
						}

					}
				 }
				 httpconnection.disconnect();
			}catch(Exception e){
				e.printStackTrace();
			}
			return urlList;
		}

		/**
		 * 每次下载的数据包中的成员
		 *
		 */
		public static class DownloadUnit{
			/**
			 * fileSize comes from the response length and hasDownload grows per chunk; equality
			 * marks a finished download.
			 */
			long fileSize = 0;
			long hasDownload = 0;
		}
		DownloadUnit downloadUnit;
	}
	/**
	 * 检测是否有网络
	 * @param c
	 * @return
	 */
	public static boolean checkOutNet(Context c){
		// Returns true only when an active network exists and reports itself available.
		ConnectivityManager cManager = (ConnectivityManager)c.getSystemService(c.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
        if(info!=null&&info.isAvailable()){
			return true;
        }else{
			return false;
        }
	}
}
