/*
 * Shows a list of games from a GameCenterData restored under the key "flag_game_center", or from
 * an empty one if nothing was restored. It then starts GameListDownloadLib on a background thread
 * with that data object and mHandler. When the handler gets msg_download_finished, it hides the
 * progress bar and hands the returned data's list to GameCenterAdapter. Tapping a row opens
 * GameDetailActivity, and tapping a row's download button opens the app's download URL and logs an
 * event. onDestroy saves whichever data object is current back under the same key.
 */
package com.talrolio.android.recommend.center91;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talrolio.android.nil.x86.R;
import com.talrolio.android.recommend.lib.DataSaveLib;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class GameCenterActivity extends Activity{
	/*
	 * 游戏中心数据
	 * */
	GameCenterData mGameCenterData = null;
	/*
	 * 应用列表
	 * */
	ListView appList = null;
	/*
	 * 正在加载...
	 * */
	ProgressBar loading = null;
	/*
	 * 应用列表适配器
	 * */
	GameCenterAdapter adapter = null;
	/*
	 * 应用详细界面
	 * */
	public static final int result_code_game_detail = 111;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.setDebugMode(true);
		MobclickAgent.onError(this);
		
		/*
		 * 初始化数据
		 * */
		mGameCenterData = (GameCenterData)new DataSaveLib(this,null, "flag_game_center").getData();
		if(mGameCenterData == null) {
			mGameCenterData = new GameCenterData();
		}
		/*
		 * 初始化UI
		 * */
		setContentView(R.layout.layout_game_center);
		appList = (ListView) findViewById(R.id.game_center_list);
		// A transparent cache colour hint keeps the list from painting a solid background behind
		// the rows while it scrolls.
		appList.setCacheColorHint(Color.TRANSPARENT);
		loading = (ProgressBar) findViewById(R.id.loading);
		// The adapter holds a copy of the cached list, which the worker extends, until the handler
		// hands it the fetched list with setData.
		adapter = new GameCenterAdapter(this, new ArrayList<GameCenterAppData>(mGameCenterData.AppList));
		adapter.setOnClickListener(mOnClickListener);
		appList.setOnItemClickListener(mOnItemClickListener);
		appList.setAdapter(adapter);
		/*
		 * 获取Applist数据
		 * */
		new Thread(new GameListDownloadLib(mGameCenterData, mHandler)).start();
		
	}
	
	/*
	 * 
	 * listener
	 * */
	
	/*
	 * 处理Applist异步返回的数据
	 * */
	Handler mHandler = new Handler() {
		// The Handler is created in a field initializer while the activity is constructed on the
		// main thread, so this method runs there and may touch views.
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case GameDownloadBase.msg_download_finished:
				loading.setVisibility(View.GONE);
				Object obj = msg.obj;
				// A null or wrongly typed payload still hides the spinner but leaves the list as
				// it was.
				if(obj!=null && obj instanceof GameCenterData) {
					mGameCenterData = (GameCenterData)obj;
					// From here on the adapter holds the new data object's own list, not a copy.
					adapter.setData(mGameCenterData.AppList);
				}
			default:
				break;
			}
		}
	};
	/*
	 * 应用列表item点击监听
	 * */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// getView sets each row's tag to its GameCenterAppData; a click on a row without one
			// is ignored.
			Object obj = view.getTag();
			if(obj!=null && obj instanceof GameCenterAppData) {
				Intent intent = new Intent(GameCenterActivity.this,GameDetailActivity.class);
				// The object is sent as a Serializable extra, so it and its nested detail record
				// must stay serializable.
				intent.putExtra("data", (GameCenterAppData)obj);
				startActivityForResult(intent, result_code_game_detail);
			}
		}
	};
	/*
	 * 
	 * Click Listener
	 * 以网页打开方式进下载应用程序
	 * */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button's tag is set in getView to the same app data as its row.
			Object obj = v.getTag();
			if(obj!=null && obj instanceof GameCenterAppData) {
				GameCenterAppData data = (GameCenterAppData)obj;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(data.DownloadUrl));
				startActivity(intent);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("appname", data.AppName);
				// Logged under the event name "91GameCenter" with the app's name as the "appname"
				// attribute.
				MobclickAgent.onEvent(GameCenterActivity.this, "91GameCenter", map);
			}
		}
	};
	
	
	/*
	 * 友盟分析统计
	 * */
	@Override
	protected void onPause() {
		super.onPause();
		// The analytics agent is paused and resumed in step with the activity so it can track
		// sessions.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the fetched data if the handler has replaced it, otherwise the restored or empty
		// data.
		new DataSaveLib(this, null, "flag_game_center").saveData(mGameCenterData);
	}
}
