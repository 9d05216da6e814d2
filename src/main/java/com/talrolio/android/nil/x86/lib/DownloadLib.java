package com.talrolio.android.nil.x86.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download of DownloadService: fetches data.downloadUrl into the download folder and keeps
 * data's size, finished_size, savePath and downloading current. Progress and the end are reported
 * to the service (keys 1111 and 1112) and to the handler (what 1111, 1112, or msg_stop_download
 * when it stopped or failed; obj = data).
 */
public class DownloadLib extends Thread{
	public static final int msg_download_progress=1111;		//下载进度
	public static final int msg_download_finished=1112;		//下载完成
	Context context = null;
	Handler mHandler = null;
	DownloadData data = null;
	boolean stop = false;
	
	public DownloadLib(Context context,Handler handler,DownloadData data){
		this.context = context;
		this.mHandler = handler;
		this.data = data;
		data.downloading = true;
	}
	
	public void setHandler(Handler handler){
		mHandler = handler;
	}
	
	public void stopDownload(){
		stop = true;
	}
	
	public boolean isDownloading(){
		return data.downloading;
	}
	
	@Override
	public void run(){
		boolean finished = false;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try{
			conn = (HttpURLConnection)new URL(data.downloadUrl).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			if(conn.getResponseCode()==200){
				long length = conn.getContentLength();
				File folder = new File(Global.rootPath + File.separator + "download");
				folder.mkdirs();
				if(length > folder.getUsableSpace()){
					showToast(R.string.mbo_no_enough_space);
				}else{
					data.size = length > 0 ? length : 0;
					data.finished_size = 0;
					data.savePath = new File(folder, data.fileName).getPath();
					is = conn.getInputStream();
					fos = new FileOutputStream(data.savePath);
					byte[] buffer = new byte[8192];
					int len = 0;
					int progress = 0;
					while(!stop&&(len = is.read(buffer))>0){
						fos.write(buffer, 0, len);
						data.finished_size += len;
						if(data.size>0&&data.finished_size*100/data.size>progress){
							progress = (int)(data.finished_size*100/data.size);
							report(msg_download_progress);
						}
					}
					if(!stop){
						//长度未知时以已下载的大小为准
						if(data.size==0){
							data.size = data.finished_size;
						}
						finished = true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(fos!=null)fos.close();
				if(is!=null)is.close();
			}catch(Exception e){}
			if(conn!=null)conn.disconnect();
		}
		data.downloading = false;
		if(finished){
			report(msg_download_finished);
		}else if(mHandler!=null){
			Message msg = new Message();
			msg.what = DownloadService.msg_stop_download;
			msg.obj = data;
			mHandler.sendMessage(msg);
		}
	}
	
	//通知服务和界面
	private void report(int key){
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra(DownloadService.msg_download_data, data);
		intent.putExtra(DownloadService.msg_download_key, key);
		context.startService(intent);
		if(mHandler!=null){
			Message msg = new Message();
			msg.what = key;
			msg.obj = data;
			mHandler.sendMessage(msg);
		}
	}
	
	private void showToast(final int resId){
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				Toast.makeText(context, context.getString(resId), Toast.LENGTH_LONG).show();
			}
		});
	}
}
