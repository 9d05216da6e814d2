/*
 * Runs downloads in the background: it keeps a saved list of download entries, shows one
 * notification per file and starts or stops DownloadLib workers when intents arrive. onStart reads
 * an int command and a serialized DownloadData. Progress commands only redraw the notification,
 * while every other command also goes through setData, which updates the list and writes it to
 * storage. Notifications are keyed by file name, using its hashCode as the notification id, and
 * workers are keyed by download URL. getService returns the running instance between onCreate and
 * onDestroy, and setHandler hands a UI handler to current and later workers.
 */
package com.talrolio.android.nil.x86.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.talrolio.android.nil.x86.R;
import com.talrolio.android.recommend.lib.DataSaveLib;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadService extends Service{
	/**
	 * Set in onCreate and cleared in onDestroy, so getService returns null while the service is
	 * not running.
	 */
	private static DownloadService downloadService=null;
	HashMap<String, Notification> notificationMap = new HashMap<String, Notification>();
	/**
	 * Keyed by downloadUrl+"", so a null URL is stored under the key "null".
	 */
	HashMap<String, DownloadLib> downloadLibList = new HashMap<String, DownloadLib>();
	NotificationManager manager = null;
	Handler mHandler = null;
	public static final int msg_start_download=1;				//开始下载消息
	public static final int msg_stop_download=2;				//停止下载的消息
	public static final int msg_refresh_data=3;					//刷新数据
	public static final int msg_remove_download=4;				//移除下载
	public static final String msg_download_data="msg_download_data";		//下载数据
	public static final String msg_download_key="msg_download_key";			//下载消息
	public ArrayList<DownloadData> downloadList = new ArrayList<DownloadData>();
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		downloadService=this;
		manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		readData();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(intent!=null){
			// An intent without the key counts as msg_stop_download, which never creates a
			// notification.
			int msg = intent.getIntExtra(msg_download_key, msg_stop_download);
			if(msg_refresh_data==msg){
				readData();
			}else{
				DownloadData data = (DownloadData)intent.getSerializableExtra(msg_download_data);
				if(data!=null){
					// Adding "" turns a null file name into "null", so it can still serve as a map
					// key and notification id.
					String fileName = data.fileName+"";
					if(msg!=msg_stop_download&&msg!=msg_remove_download){
						if(notificationMap.containsKey(fileName)){
							refreshNotification(notificationMap.get(fileName), data, msg);
						}else{
							// A new notification appears only for an unknown size (0) or an
							// unfinished file; size 100 with finished_size 100 gets none.
							if(data.size == 0||data.finished_size<data.size){
								Notification notification = getNotification(data);
								notificationMap.put(fileName, notification);
								manager.notify(fileName.hashCode(), notification);
							}
						}
					}
					// Progress ticks bypass setData, so the list is not saved on every update.
					if(msg!=DownloadLib.msg_download_progress){
						setData(data,msg);
						if(msg==DownloadLib.msg_download_finished){
							Toast.makeText(this, String.format(getString(R.string.mbo_download_finished), data.fileName), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onDestroy(){
		manager.cancelAll();
		downloadService=null;
		saveData();
	}
	
	public static DownloadService getService(){
		return downloadService;
	}
	
	/**
	 * The handler is also kept for workers that startDownload creates later.
	 */
	public void setHandler(Handler handler){
		mHandler = handler;
		DownloadLib tempDownloadLib = null;
		for(String key : downloadLibList.keySet()){
			tempDownloadLib = downloadLibList.get(key);
			if(tempDownloadLib!=null){
				tempDownloadLib.setHandler(mHandler);
			}
		}
	}
	
	private Notification getNotification(DownloadData data){
		Notification notification = new Notification(R.drawable.download_ing_icon,"MoboPlayer",System.currentTimeMillis());
		notification.contentView = new RemoteViews(getApplication().getPackageName(),R.layout.mbo_download_notification);
		notification.contentView.setTextViewText(R.id.mbo_notification_title, data.fileName+"");
		notification.contentView.setProgressBar(R.id.mbo_notification_progress, 100, 0, false);
		try{
			Intent notificationIntent = new Intent(this, DownloadActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;
		}catch(Exception e){}
		return notification;
	}
	
	//移除notification
	private void removeNotification(DownloadData data){
		if(data!=null&&data.fileName!=null){
			manager.cancel(data.fileName.hashCode());
		}
	}
	
	private void refreshNotification(Notification notification,DownloadData data,int msg){
		int progress=0;
		if(data.size>0){
			// Percent done, for example finished_size 512 of size 2048 gives 512*100/2048 = 25;
			// size 0 leaves 0.
			progress = (int)(data.finished_size*100/data.size);
		}
		notification.contentView.setTextViewText(R.id.mbo_notification_title, data.fileName+"");
		// The thread replaces contentView, so the title set just above lasts only until it runs.
		new NotifiyThread(notification,data,progress).start();
	}
	
	class NotifiyThread extends Thread{
		String name = null;
		int progress = 0;
		DownloadData data = null;
		Notification notification = null;
		public NotifiyThread(Notification notification,DownloadData data,int progress){
			this.notification = notification;
			this.name = data.fileName;
			this.progress = progress;
			this.data = data;
		}
		
		@Override
		public void run(){
			//刷新通知
			if(progress<100){
				notification.contentView = new RemoteViews(getApplication().getPackageName(),R.layout.mbo_download_notification);
				notification.contentView.setTextViewText(R.id.mbo_notification_title, ""+name);
				notification.contentView.setProgressBar(R.id.mbo_notification_progress, 100, progress, false);
			}else{
				notification.contentView = new RemoteViews(getApplication().getPackageName(),R.layout.mbo_download_finished_notification);
				notification.contentView.setTextViewText(R.id.mbo_notification_title, String.format(DownloadService.this.getString(R.string.mbo_download_finished), name));
				try{
					Intent notificationIntent = new Intent(DownloadService.this, DownloadActivity.class);
					// A unique action per call keeps PendingIntent.getActivity with request code 0
					// from returning an earlier intent with stale extras.
					notificationIntent.setAction(System.currentTimeMillis()+"");
					Bundle bundle=new Bundle();
					bundle.putString(msg_download_data, data.savePath);
					notificationIntent.putExtras(bundle);
					PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, notificationIntent, 0);
					// Tapping the finished notification dismisses it.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.contentIntent = contentIntent;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			try{
				// Uses the same file-name hash as getNotification and removeNotification, so all
				// three address one notification.
				manager.notify(name.hashCode(), notification);
			}catch(Exception e){}
		}
	}
	
	/*
	 * 保存数据
	 */
	void saveData(){
		// readData uses the same file name, so the two methods share one store.
		DataSaveLib mDataSaveLib = new DataSaveLib(DownloadService.this, "", "recommend_download_data.tmp");
		mDataSaveLib.saveData(downloadList);
	}
	/*
	 * 读取数据
	 */
	void readData(){
		DataSaveLib mDataSaveLib = new DataSaveLib(DownloadService.this, "", "recommend_download_data.tmp");
		// Replaces the in-memory list with the stored one; a null result becomes an empty list.
		downloadList = (ArrayList<DownloadData>) mDataSaveLib.getData();
		if(downloadList==null){
			downloadList = new ArrayList<DownloadData>();
		}
	}
	/*
	 * 更新数据
	 */
	void setData(DownloadData data,int msg){
		// Entries are matched by fileName only.
		if(data!=null&&data.fileName!=null){
			if(downloadList==null){
				
			}else if(downloadList.size()==0){
				// With an empty list only a start command adds an entry; other commands add
				// nothing, but the list is still saved.
				if(msg==msg_start_download){
					if(!data.downloading){
						downloadList.add(data);
						startDownload(data);
					}
				}
			}else{
				//首先先找到有没有这个名字的对象
				DownloadData tempData = null;
				for(int i=0;i<downloadList.size();i++){
					tempData = downloadList.get(i);
					if(tempData.fileName!=null&&data.fileName.equals(tempData.fileName)){
						if(msg==msg_start_download){
							// If either the stored or the incoming copy is complete, it shows a
							// toast and returns without downloading.
							if((tempData.size>0&&tempData.finished_size>=tempData.size)||
									(data.size>0&&data.finished_size>=data.size)){
								removeNotification(data);
								Toast.makeText(this, getString(R.string.mbo_was_downloaded), Toast.LENGTH_LONG).show();
								return;
							}else{
								//判断是否在下载
								if(isDownloading(tempData)){
									removeNotification(data);
									Toast.makeText(this, getString(R.string.mbo_is_downloading), Toast.LENGTH_LONG).show();
									return;
								}else{
									// Restarts using the stored entry, not the incoming one.
									startDownload(tempData);
								}
							}
						}else if(msg==msg_stop_download||msg==msg_remove_download){
							stopDownload(tempData,msg);
						}
						if(msg==msg_remove_download){
							downloadList.remove(tempData);
						}
						// This return skips saveData, so changes to a matched entry are not
						// written here.
						return;
					}
				}
				//如果没有这个对象，依据标志判断是否开始下载，然后添加到列表
				if(msg==msg_start_download){
					if(!data.downloading){
						startDownload(data);
					}
				}
				// An unknown file is added for any command, but a download starts only on a start
				// command.
				downloadList.add(data);
			}
			saveData();
		}
	}
	/*
	 * 开始下载
	 */
	void startDownload(DownloadData data){
		DownloadLib tempDownloadLib = new DownloadLib(DownloadService.this,mHandler,data);
		tempDownloadLib.start();
		// A second start for the same URL overwrites the map entry for that URL.
		downloadLibList.put(data.downloadUrl+"", tempDownloadLib);
	}
	/*
	 * 停止下载
	 */
	void stopDownload(DownloadData data,int flag){
		String key=data.downloadUrl+"";
		// With no worker for this URL, only the flag on the entry is cleared.
		if(downloadLibList.containsKey(key)){
			downloadLibList.get(key).stopDownload();
			downloadLibList.remove(key);
		}else{
			data.downloading=false;
		}
			// The handler receives the command flag as what and the entry as obj.
			if(mHandler!=null){
				Message msg = new Message();
				msg.what=flag;
				msg.obj=data;
				mHandler.sendMessage(msg);
			}
		removeNotification(data);
	}
	
	//判断是否下载中
	public boolean isDownloading(DownloadData data){
		if(data!=null){
			// Returns false when no worker exists for the URL, and true for null data.
			return downloadLibList.containsKey(data.downloadUrl+"")?(downloadLibList.get(data.downloadUrl+"").isDownloading()):false;
		}
		return true;
	}
}
