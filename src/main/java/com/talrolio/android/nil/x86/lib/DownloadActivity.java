package com.talrolio.android.nil.x86.lib;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.adapter.DownloadContentAdapter;

import java.util.ArrayList;

/**
 * The download manager: DownloadService's list in two groups (downloading, finished). A tap on a
 * downloading item stops or restarts it, a tap on a finished one plays it; the menu clears the
 * finished items or all. Opened by the service's notifications; the finished one passes the file
 * to play in the extra msg_download_data.
 */
public class DownloadActivity extends ExpandableListActivity{
	static final int menu_clear_finished=Menu.FIRST;
	static final int menu_clear_all=Menu.FIRST+1;
	DownloadContentAdapter adapter = null;
	
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what==DownloadLib.msg_download_progress){
				adapter.refreshData((DownloadData)msg.obj);
				adapter.notifyDataSetChanged();
			}else{
				refreshList();
			}
		}
	};
	
	Runnable refreshRunnable = new Runnable(){
		public void run(){
			refreshList();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_download_manager);
		setTitle(R.string.mbo_download_manager);
		adapter = new DownloadContentAdapter(this);
		setListAdapter(adapter);
		getExpandableListView().expandGroup(0);
		getExpandableListView().expandGroup(1);
		if(DownloadService.getService()==null){
			//服务未运行时启动它并读取保存的列表
			Intent intent = new Intent(this, DownloadService.class);
			intent.putExtra(DownloadService.msg_download_key, DownloadService.msg_refresh_data);
			startService(intent);
		}
		if(savedInstanceState==null){
			playFinished(getIntent());
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		playFinished(intent);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		refreshList();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		mHandler.removeCallbacks(refreshRunnable);
		if(DownloadService.getService()!=null){
			DownloadService.getService().setHandler(null);
		}
	}
	
	void refreshList(){
		DownloadService service = DownloadService.getService();
		if(service==null){
			//服务还在启动中
			mHandler.postDelayed(refreshRunnable, 200);
			return;
		}
		service.setHandler(mHandler);
		adapter.setData(service.downloadList);
	}
	
	//完成通知传来的文件
	void playFinished(Intent intent){
		String path = intent.getStringExtra(DownloadService.msg_download_data);
		if(path!=null){
			MainActivity.startPlay(path, this, "");
		}
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
		DownloadData data = (DownloadData)v.getTag();
		if(groupPosition==0){
			sendToService(data, data.downloading?DownloadService.msg_stop_download:DownloadService.msg_start_download);
		}else{
			MainActivity.startPlay(data.savePath, this, "");
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(0, menu_clear_finished, 0, R.string.mbo_download_clear_finished);
		menu.add(0, menu_clear_all, 0, R.string.mbo_download_clear_all);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		DownloadService service = DownloadService.getService();
		if(service!=null){
			ArrayList<DownloadData> list = new ArrayList<DownloadData>(service.downloadList);
			for(DownloadData data : list){
				if(item.getItemId()==menu_clear_all||(data.size>0&&data.finished_size>=data.size)){
					sendToService(data, DownloadService.msg_remove_download);
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	void sendToService(DownloadData data,int key){
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra(DownloadService.msg_download_data, data);
		intent.putExtra(DownloadService.msg_download_key, key);
		startService(intent);
	}
}
