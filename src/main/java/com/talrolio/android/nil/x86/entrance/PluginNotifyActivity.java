/*
 * Guides the user to obtain a missing native codec plugin: open the store page, or fetch a list of
 * download links, pick one and download it with a progress display. One activity serves two pages
 * chosen by the "activity_id" extra. The list page (0) fetches links through a
 * PluginManager.DownloadThread, and on Next relaunches itself as the progress page (1), which
 * starts the APK download at once. Worker threads report to the handler with the FLAG_* codes. The
 * chosen entry's identity and progress persist in the "file_info" preferences, so a stopped
 * download is offered as "continue" when the same entry reappears in the list.
 */
package com.talrolio.android.nil.x86.entrance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.library.NativeLibrary;

import java.util.ArrayList;

public class PluginNotifyActivity extends Activity{

	/**
	 * Page ids carried in the "activity_id" extra and kept in id.
	 */
	public static final int FLAG_DOWNLOAD_LIST_PAGE = 0;
	public static final int FLAG_DOWNLOAD_PROGRESS_PAGE = 1;
	
	LinearLayout contentLayout1;
	LinearLayout contentLayout2;
	
	TextView versionNotify;
	TextView versionHasDownload;
	TextView versionSize;
	TextView versionPluginInvalid;
	ListView downloadUrlList;
	
	Button butPrevious;
	Button butNext;
	Button downFromMarket;
	Button downFromMobo;
	
	long fileSize;
	long progress;
	/**
	 * These three fields identify the chosen download: restored from preferences, set on Next,
	 * cleared when a download completes, and matched against a fetched list to find a resumable
	 * entry.
	 */
	String pubDate;
	String fileName;
	String downloadUrl;
	int index;
	
	ProgressBar progressBar = null;
	ProgressBar loading = null;
	
	/**
	 * Latest totals from FLAG_UPDATE_PROGRESS; onStop persists them on the progress page.
	 */
	long downloadSize;
	long downloadCurrent;
	/**
	 * The progress bar's maximum, read once after the layout is inflated.
	 */
	int  max;
	
	TextView installOffline = null;
	
	SharedPreferences sp = null;
	SharedPreferences.Editor edit = null;
	
	private int id = 0;// 0 : FLAG_DOWNLOAD_LIST_PAGE; 1 : FLAG_DOWNLOAD_PROGRESS_PAGE;
	/**
	 * List position that matches the saved download, or -1 when none has matched; setButton
	 * compares clicks against it.
	 */
	public int lastIndex = -1;
	
	boolean unzipSuccess = false;
	
	
	DownloadListAdapter adapter = null;
	
	ArrayList<DownloadListAdapter.DownloadUrlItem> urlList = new ArrayList<DownloadListAdapter.DownloadUrlItem>();
	
	
	/**
	 * Message codes for the handler; FLAG_GETTING_INFO and FLAG_OFFLINE_INSTALL_DIALOG also serve
	 * as dialog ids in onCreateDialog.
	 */
	static final int FLAG_GETTING_INFO = 0;
	static final int FLAG_NO_NET = 1;
	static final int FLAG_GETTING_FINISH = 2;
	static final int FLAG_UPDATE_PROGRESS = 3;
	static final int FLAG_DOWNLOAD_FINISH = 4;
	static final int FLAG_UNZIP = 5;
	
	static final int FLAG_OFFLINE_INSTALL_DIALOG = 6;
	
	
	
	
	Handler handler = new Handler(){
		

		@Override
		public void handleMessage(Message msg) {
		
			switch (msg.what) {
			case FLAG_DOWNLOAD_FINISH:
				// temp stays false if obj is not a Boolean or is null (unboxing null throws and is
				// caught), so either case is handled as a failed unpack.
				boolean temp = false;
				try{
					temp = (Boolean)msg.obj;
				}catch(Exception e){
					
				}
				// a download stopped halfway (Home, a dropped connection) keeps what onStop saves
				if(downloadCurrent >= downloadSize){
					// Identity is cleared only when the whole file arrived, so a later list page
					// cannot offer to continue it.
					pubDate = "";
					fileName = "";
					downloadUrl = "";
					saveInfo(0,0);
				}
				if(temp){
					unzipSuccess = true;
					butNext.setVisibility(View.VISIBLE);
					butNext.setEnabled(true);
				}else{
					Toast.makeText(PluginNotifyActivity.this, R.string.uncompressing_failed, Toast.LENGTH_LONG).show();
					Intent intent = new Intent(PluginNotifyActivity.this, PluginNotifyActivity.class);
					intent.putExtra("activity_id", FLAG_DOWNLOAD_LIST_PAGE);
					startActivity(intent);
					finish();
				}
				break;
			case FLAG_UPDATE_PROGRESS:
				
				// Exact class comparison, so only a DownloadUnit itself is accepted, not a
				// subclass.
				if(msg.obj.getClass() == PluginManager.DownloadThread.DownloadUnit.class){
					
					PluginManager.DownloadThread.DownloadUnit unit = (PluginManager.DownloadThread.DownloadUnit)msg.obj;
					downloadSize = unit.fileSize;
					downloadCurrent = unit.hasDownload;
					// The guard avoids dividing by zero and overfilling the bar; multiplying first
					// keeps precision, e.g. max 100, size 2,000,000, current 500,000 gives
					// 100*500000/2000000 = 25.
					if(downloadSize != 0 && downloadSize >= downloadCurrent)
						progressBar.setProgress((int)(max*downloadCurrent/downloadSize));
					getResources().getString(R.string.has_download);
					// Same integer percentage, with 0 shown while the size is still unknown.
					versionHasDownload.setText(getResources().getString(R.string.has_download)+(downloadSize != 0 ? downloadCurrent*100/downloadSize : 0)+"%");
					versionSize.setText(getResources().getString(R.string.file_size)+MainActivity.formatFileSize(downloadSize));
				}
				
				
				
				break;
				
			case FLAG_GETTING_FINISH:
				
				loading.setVisibility(View.GONE);
				
				// If the cast throws, urlList keeps its previous value, and the spinner stays
				// hidden with no buttons changed.
				try{
					urlList = (ArrayList<DownloadListAdapter.DownloadUrlItem>)msg.obj;
				}catch(Exception e){
					e.printStackTrace();
					break;
				}
				
				// A non-empty list replaces the source buttons and offline link with the list and
				// an enabled Next.
				if(urlList != null && urlList.size() > 0){
					downFromMarket.setVisibility(View.GONE);
					downFromMobo.setVisibility(View.GONE);
					
					installOffline.setVisibility(View.GONE);
					
					butNext.setVisibility(View.VISIBLE);
					butNext.setEnabled(true);
					versionPluginInvalid.setVisibility(View.VISIBLE);
					if(adapter == null){
						adapter = new DownloadListAdapter(PluginNotifyActivity.this);
						downloadUrlList.setAdapter(adapter);
					}
					adapter.setData(urlList);
					adapter.notifyDataSetChanged();
					
					// Runs only when a saved download exists. A row must match file name, URL and
					// date to be preselected as "continue" with reDownload false; if several rows
					// match, the last one wins.
					if(!"".equals(fileName)&&!"".equals(downloadUrl)){
						for(int i = 0; i < urlList.size(); i++){
							
							DownloadListAdapter.DownloadUrlItem mDownloadUrlItem = urlList.get(i);
							String mFileName = mDownloadUrlItem.fileName;
							String mDownloadUrl = mDownloadUrlItem.url;
							String mPubdate = mDownloadUrlItem.pubDate;
							if(
									mFileName!=null && mFileName.equals(fileName) 
								  &&
									mDownloadUrl!=null && mDownloadUrl.equals(downloadUrl)
								  &&
									mPubdate != null && mPubdate.equals(pubDate)){
								
								DownloadListAdapter.checkIndex = i;
								lastIndex = i;
								
								adapter.setDataByIndex(i,mDownloadUrlItem);
								
								butNext.setText(R.string.continue_download);
								reDownload = false;
							}
						}
					}
					
					
				}else{
					// Empty or missing list: Next is shown but disabled, so only Previous remains.
					Toast.makeText(PluginNotifyActivity.this, R.string.download_failed, Toast.LENGTH_LONG).show();
					butNext.setVisibility(View.VISIBLE);
					butNext.setEnabled(false);
				}
				
				break;

			case FLAG_NO_NET:
				
				break;
			case FLAG_GETTING_INFO:
				
				break;
			case FLAG_UNZIP:
				try{
					Toast.makeText(PluginNotifyActivity.this, R.string.uncompressing, Toast.LENGTH_LONG).show();
				}catch(Exception e){}
				break;
			default:
				break;
			}
			
		}
		
	};
	/**
	 * Passed to DownloadThread. It starts from the "reDownload" extra (default true), and on the
	 * list page setButton or a saved-entry match changes it.
	 */
	boolean reDownload = true;
	String apkUrl = "";
	String info1 = "";
	String info2 = "";
	String info3 = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		// 获取之前存放的内容
		sp = this.getSharedPreferences("file_info", MODE_PRIVATE);
		edit = sp.edit();
		pubDate = sp.getString("pub_date", "");
		fileName = sp.getString("file_name", "");
		downloadUrl = sp.getString("download_url", "");
		fileSize = sp.getLong("file_size", 0);
		progress = sp.getLong("download_progress", 0);
		index = sp.getInt("index",0);
		
		// 获取传过来的内容
		Intent intent = this.getIntent();
		if(intent != null){
			// Defaults to the list page. A missing "apkUrl" extra becomes the text "null" through
			// the string concatenation.
			id = intent.getIntExtra("activity_id", 0);
			reDownload = intent.getBooleanExtra("reDownload", true);
			apkUrl = intent.getStringExtra("apkUrl")+"";
		}
		
		setContentView(R.layout.version_notify_layout);
		
		contentLayout1 = (LinearLayout)findViewById(R.id.version_content_layout1);
		contentLayout2 = (LinearLayout)findViewById(R.id.version_content_layout2);
		
		versionNotify = (TextView)findViewById(R.id.version_notify);
		versionPluginInvalid = (TextView)findViewById(R.id.version_plugin_invalid);
		versionHasDownload = (TextView)findViewById(R.id.version_has_download);
		versionSize = (TextView)findViewById(R.id.version_size);
		downloadUrlList = (ListView)findViewById(R.id.version_download_list);
		
		butPrevious = (Button)findViewById(R.id.version_previous_step);
		butNext = (Button)findViewById(R.id.version_next_step);
		
		progressBar = (ProgressBar)findViewById(R.id.version_download_progress);
		loading = (ProgressBar)findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		
		max = progressBar.getMax();
		
		butPrevious.setOnClickListener(clickListener);
		butNext.setOnClickListener(clickListener);
		butNext.setVisibility(View.INVISIBLE);
		butNext.setEnabled(false);
		
		downFromMarket = (Button)findViewById(R.id.download_from_market);
		
		if(checkMarket()){
			downFromMarket.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The store page is built from libName. On success the page closes; if no app
					// can open the URI, a toast shows and the page stays open.
					String marketUrl = "market://details?id=com.talrolio.android.nil."+MainActivity.libName;
					try{
						Intent in = new Intent(Intent.ACTION_VIEW,Uri.parse(marketUrl));
						startActivity(in);
						Toast.makeText(PluginNotifyActivity.this, R.string.codec_toast, Toast.LENGTH_LONG).show();
						finish();
					}catch(Exception e){
						Toast.makeText(PluginNotifyActivity.this, R.string.no_market, Toast.LENGTH_LONG).show();
					}
				}
			});
		}else{
			downFromMarket.setVisibility(View.GONE);
		}
		
		downFromMobo = (Button)findViewById(R.id.download_from_mobo);
		downFromMobo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// The spinner is hidden again when FLAG_GETTING_FINISH reaches the handler.
				loading.setVisibility(View.VISIBLE);
				
				// fetch the list of download links
				new PluginManager.DownloadThread(
						PluginNotifyActivity.this,
						reDownload,
						"https://update.player-host.example/DownloadLink.xml",
						PluginManager.FLAG_DOWNLOAD_XML,
						handler);
				
				
			}
		});
		
		
		// Only one of the two content layouts is visible, chosen by the page id.
		if(id == FLAG_DOWNLOAD_LIST_PAGE){
			contentLayout1.setVisibility(View.VISIBLE);
			contentLayout2.setVisibility(View.GONE);
		}else{
			
			butNext.setText(R.string.ok);
			contentLayout2.setVisibility(View.VISIBLE);
			contentLayout1.setVisibility(View.GONE);
		}
		
		// Created here, so the handler's null check normally finds this adapter already attached.
		adapter = new DownloadListAdapter(this);
		downloadUrlList.setAdapter(adapter);
		
		downloadUrlList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				setButton(position);
				DownloadListAdapter.checkIndex = position;
				// Each row's tag holds its URL, which becomes the URL sent to the progress page.
				apkUrl = view.getTag().toString()+"";
				adapter.notifyDataSetChanged();
			}
			
		});
		
		// 生成notify内容
		String soName = NativeLibrary.getNativeFFmpegLibFileName();
		
		dialogInfo = getResources().getString(R.string.plugin_dialog_info)+"<br>"
		+ getResources().getString(R.string.plugin_dialog_info2)+"<br>"
		+ getResources().getString(R.string.plugin_dialog_info3)+"<br>"
		+ getResources().getString(R.string.plugin_dialog_info4)+"";
		
		// Filled with the plugin file name, where every ".so" in the library name becomes ".apk"
		// (e.g. "libx.so" gives "libx.apk"), plus the opening and closing tags of the support
		// link.
		dialogInfo = String.format(dialogInfo, soName.replace(".so", ".apk"),(font1+href1),(href2+font2));
		
		info1 = " &nbsp;&nbsp;&nbsp;&nbsp; " +getResources().getString(R.string.plugin_page_info);
		
		// The wording depends on whether the store app is installed.
		if(checkMarket()){
			info2 = "&nbsp;&nbsp;&nbsp;&nbsp;"+getResources().getString(R.string.plugin_page_info2);
		}else{
			info2 = "&nbsp;&nbsp;&nbsp;&nbsp;"+getResources().getString(R.string.plugin_page_info3);
		}
		
		info3 = "&nbsp;&nbsp;&nbsp;&nbsp;"+getResources().getString(R.string.plugin_page_info4);
		
		info3 = String.format(info3, Build.MODEL,MainActivity.libName);
		
		versionInfo = String.format(getString(R.string.plugin_page_info_version), MainActivity.libName+"");
		
		String notify = getString(R.string.problem);
		
		// The version line and problem note are rendered in red through HTML.
		msg = "  "+info1 + "<br><br>"+ info2+"<br><br>"+"<font color=\"red\">"+versionInfo+"<br><br>"+notify+"<br>"+"</font>";
		
		versionNotify.setText(Html.fromHtml(msg));
		versionPluginInvalid.setText(Html.fromHtml(info3));
		
		
		// Stays hidden until a non-empty link list arrives.
		versionPluginInvalid.setVisibility(View.GONE);
		
		installOffline = (TextView)findViewById(R.id.install_offline);
		installOffline.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				showDialog(FLAG_OFFLINE_INSTALL_DIALOG);
				
			}
		});
		
		// 是否有网络
		if(!PluginManager.checkOutNet(PluginNotifyActivity.this)){
			// Without a network every download path is disabled; the offline-install link remains
			// usable.
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_LONG).show();
			butNext.setEnabled(false);
			downFromMarket.setEnabled(false);
			downFromMobo.setEnabled(false);
		}else{
			
			// The progress page begins downloading immediately; flagDownloading is set here and
			// cleared in onStop.
			if(id != FLAG_DOWNLOAD_LIST_PAGE){
				PluginManager.flagDownloading = true;
				// download the selected file
				new PluginManager.DownloadThread(this, reDownload, apkUrl, PluginManager.FLAG_DOWNLOAD_APK, handler);
				
			}
			
		}

	}
	
	
	/**
	 * getPackageInfo throws when the store package is absent, which yields false.
	 */
	boolean checkMarket(){
		boolean success = false;
		try{
			getPackageManager().getPackageInfo("com.android.vending", 0);
			success = true;
		}catch(Exception e){
			success = false;
		}
		return success;
	}
	
	/**
	 * Choosing the row that matched the saved download resumes it; any other row restarts from
	 * scratch.
	 */
	public void setButton(int index){
		
		
		if(index == lastIndex){
			butNext.setText(R.string.continue_download);
			reDownload = false;
		}else{
			butNext.setText(R.string.download);
			reDownload = true;
		}
		
	}
	
	
	/**
	 * Only the progress page saves, storing the current totals with the identity fields so a later
	 * list page can offer to continue.
	 */
	@Override
	public void onStop() {

		super.onStop();
		if(id == FLAG_DOWNLOAD_PROGRESS_PAGE){
			PluginManager.flagDownloading = false;
			saveInfo(downloadSize,downloadCurrent);
		}
	}
	
	final String mimeType = "text/html";
	final String encoding = "utf-8";
	String dialogInfo = "";
	String versionInfo = "";
	
	String msg = "";
	
	String font1 = "<font color=\"#FFFFFF\">";
	String font2 = "</font>";
	/**
	 * The link target is a marker that the WebView client intercepts, never loaded as a page.
	 */
	String href1 = "<a href=\"http://emailToSupport\">";
	String href2 = "</a>";
	
	/**
	 * Unknown ids return null. The offline dialog is already shown by show() and is also returned
	 * so the activity manages it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case FLAG_GETTING_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.getting_url_list));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			dialog = pd;
			break;
		case FLAG_OFFLINE_INSTALL_DIALOG:
			dialog = new AlertDialog.Builder(PluginNotifyActivity.this)
			.setMessage(R.string.message)
			.setView(getDialogView())
			.setNegativeButton(R.string.ok, null)
			.show();
			break;
		}
		return dialog;
	}
	
	LinearLayout dialogView = null;
	/**
	 * Built lazily once and reused, so the WebView and its content are created a single time.
	 */
	private View getDialogView() {
		if(dialogView == null){
			dialogView = new LinearLayout(this);
			WebView wv = new WebView(this);
			wv.loadDataWithBaseURL("", dialogInfo, mimeType, encoding, null);
			wv.setWebViewClient(new WebViewClient(){

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(url!=null && !"".equals(url)){
						if(url.equalsIgnoreCase("http://emailToSupport/")){
							String[] mailto ={"support@player-host.example"};
					        Intent it = new Intent(Intent.ACTION_SEND);
					        it.setType("message/rfc822");
					        it.putExtra(Intent.EXTRA_EMAIL, mailto);
					        it.putExtra(Intent.EXTRA_TEXT, "");
					        it.putExtra(Intent.EXTRA_SUBJECT, "get ffmpeg library "+MainActivity.libName);
					        startActivity(Intent.createChooser(it, "Email"));

						}
					}
					return true;
				}
				
			});
			dialogView.addView(wv);
		}
		
		return dialogView;
	}
	
	/**
	 * The "" + prefix stores a null field as the text "null". commit writes synchronously before
	 * returning.
	 */
	void saveInfo(long size,long hasDownload){
		
		edit.putString("pub_date", ""+pubDate);
		edit.putString("file_name", ""+fileName);
		edit.putString("download_url", ""+downloadUrl);
		edit.putLong("file_size", size);
		edit.putLong("download_progress", hasDownload);
		edit.commit();
		
	}
	
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.version_previous_step:
				finish();
				break;
			case R.id.version_next_step:
				if(id == FLAG_DOWNLOAD_LIST_PAGE){
					Intent intent = new Intent(PluginNotifyActivity.this,PluginNotifyActivity.class);
					// If no list is loaded or checkIndex is out of range, the exception is
					// swallowed and the previously held identity and URL are used.
					try{
						DownloadListAdapter.DownloadUrlItem temp = urlList.get(DownloadListAdapter.checkIndex);
						apkUrl = temp.url;
						pubDate = temp.pubDate;
						fileName = temp.fileName;
						downloadUrl = temp.url;
					}catch(Exception e){
						
					}
					// Progress is reset to zero for the newly chosen entry before the progress
					// page starts.
					saveInfo(0,0);
					intent.putExtra("activity_id", FLAG_DOWNLOAD_PROGRESS_PAGE);
					intent.putExtra("reDownload", reDownload);
					intent.putExtra("apkUrl", apkUrl);
					startActivityForResult(intent, MainActivity.requestCode_getLib);
					
				}else{
					// On the progress page Next is labelled OK; it reports RESULT_OK to the caller
					// before closing.
					setResult(RESULT_OK);
					
				}
				finish();
			default:
				break;
			}
			
		}
	};



}
