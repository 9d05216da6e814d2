/*
 * Browses folders on external storage in a list and starts playback of a chosen media file, either
 * in the platform's player or through CMPlayer. Click, back-key and context-menu events all go
 * through listFile to rebuild the adapter or through openPlayFile to launch playback. Each launch
 * can resume from a position kept in a static map keyed by absolute path. That map is loaded from
 * a private file on create, updated from player results and written back on destroy. Shared
 * preferences keep the last folder and last played file across runs. A registration check and an
 * asset digest check run on create, and either can close the activity.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class FileListActivity extends Activity {
	
	private static final String KEY_LAST_PLAYED_PATH = "KEY_LAST_PLAYED_PATH";
	private static final String KEY_LAST_PATH = "KEY_LAST_PATH";
	
	public static Drawable rpng;
	/**
	 * Starts at ROOT_PATH, but onCreate replaces it with the saved last folder when that folder
	 * still exists. Back navigation and the ".." row both move it up.
	 */
	private File mCurrentDirectory = new File(ROOT_PATH);
	SharedPreferences mSharedPreferences;
	
	public static final int MSG_ID_CLEAR_HISTORY = 3;
	static String ROOT_PATH = "/sdcard";

	private static final String PLAYER_LIST_FILE = "player.ser";
	/**
	 * Static, so every instance shares one play history keyed by absolute path. initHashMap must
	 * run before any list row is drawn or file opened, because both read it without a null check.
	 */
	static HashMap<String, PlayFileInfo> mPlayFileHashMap = null;

	/**
	 * Lowercase extensions without the dot. matchType compares them ignoring case, while
	 * checkMediaExt lowercases its input first, so both accept "MKV" and "mkv".
	 */
	String []fileEndings = {"avi","mp3","rmvb","dat","rm","3gp",
			"wmv","mp4","mov","mkv","flv","3gpp","mpg","mlv","mpeg",
			"m2v","vob","tp","ts","asf","ra","ram","hlv","ogg"};
	
	/**
	 * Takes the text after the last dot, so "Clip.MKV" gives "MKV" and matches "mkv". A name with
	 * no dot yields lastIndexOf -1 plus 1 = 0, so the whole name is compared and "README" matches
	 * nothing.
	 */
	private boolean matchType(String name)  
	{  
		String fileEnd=name.substring(name.lastIndexOf(".")+1);  
		
		Log.v("tag", fileEnd);
		
		for (int i=0;i<fileEndings.length;i++)
		{
			if(fileEnd.equalsIgnoreCase(fileEndings[i]))  
				return true;  
		}
		return false;  
	}  

	ListView lv;
	ExpBaseAdapter ap;

	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
			
		// Writes the resume positions gathered during this run to the private file that
		// initHashMap reads on the next create.
		saveHashMap(this);
	}
	
	
	static final int MENU_ID_PLAY_WITH_BEGIN = 1;
	static final int MENU_ID_DELETE_FILE = 2;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		
	    if (v == lv) 
	    	try
	    	{
	    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
     		 	View selectedView = info.targetView;
     		 	
     		 	// Only file rows get the menu. Directory rows, including "..", carry no fullPath
     		 	// to play.
     		 	if (ap.getItemType(info.position) == FileData.PATH_TYPE_FILE ) {
     		 		
     		 	menu.setHeaderTitle(getResources().getString(R.string.app_name));
     		 	
     		 	menu.add(0, MENU_ID_PLAY_WITH_BEGIN, 1, getResources().getString(R.string.play_again));
    		 	menu.add(0, MENU_ID_DELETE_FILE, 1, getResources().getString(R.string.delete_file));
    		 	// The third entry offers the player that is not the default, matching the inverted
    		 	// flag passed in onContextItemSelected.
    		 	if(Setting.bSystemPlayerDefault)
     		 		menu.add(0, MENU_ID_PLAY_SAFE_MODE, 2, getResources().getString(R.string.play_normal_mode));
     		 	else
     		 		menu.add(0, MENU_ID_PLAY_SAFE_MODE, 2, getResources().getString(R.string.play_sys_mode));
     		 	}
     		 	
	    	}
    		catch (ClassCastException e) 
	    	{
	    		Log.e("tag", "bad menuInfo", e);
	    	}
    	}
	
	static final int MENU_ID_PLAY_SAFE_MODE = 7;

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		

		try 
		{

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (item.getItemId() == MENU_ID_PLAY_WITH_BEGIN) 
		{
			// Passing false ignores any stored position, so the file plays from the start.
			openPlayFile(ap.getItem(info.position).fullPath, false,Setting.bSystemPlayerDefault);
			return true;
		}
		else if (MENU_ID_DELETE_FILE == item.getItemId())
		{
			Toast.makeText(this, "I AM NOT A FILE MANAGER!", Toast.LENGTH_LONG).show();
			return true;
		}
		else if (MENU_ID_PLAY_SAFE_MODE == item.getItemId())
		{
			// Resumes from the stored position but flips the player choice, e.g. the internal
			// player when the platform one is the default.
			openPlayFile(ap.getItem(info.position).fullPath, true,Setting.bSystemPlayerDefault==true?false:true);
			return true;
		}

		return true;
		} catch (ClassCastException e) {
			Log.e("tag", "bad menuInfo", e);
		try{
		return false;
		}catch (ClassCastException  e1) {
			Log.e("tag", "bad menuInfo", e);
		}
		return true;
			}
		}
 
    @Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent){
        if(paramInt == KeyEvent.KEYCODE_BACK){
            // Compares path strings, which works because java.io.File drops a trailing slash, so
            // "/sdcard/" built by the click handler still reads as "/sdcard". At the root, back
            // closes the activity.
            if(!mCurrentDirectory.getPath().equals(ROOT_PATH))
            {
               mCurrentDirectory = mCurrentDirectory.getParentFile();
               listFile(mCurrentDirectory);
               return true;
            }
            else 
            	finish(); 
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }
	

	// get IMEI
	String mImei;
	public String getIMEI() {
		return "12345";
	}
	
	String mKey;
	public static boolean mReged = false;
	/**
	 * Treats a stored key as valid only when EncodeString.checkIMEI accepts it for the current
	 * IMEI, and then sets the static mReged flag that the adapter reads. With no key, or a
	 * rejected one, it shows a dialog that can open a purchase page or ask the server for a code.
	 */
	public void userCheck() {
		
		String imei = getIMEI();
		final String imeiFinal = imei;
		
		
		final SharedPreferences shareRegister = 
				this.getSharedPreferences(MainPlayer.SHAREDP_REGISTER_NAME, MODE_PRIVATE);
		final Editor regiterEditor = shareRegister.edit();
		
		String strKey = shareRegister.getString(MainPlayer.SHAREDP_REGISTER_KEYNAME, null);
		mKey = null;
		if( strKey != null )
		{
			if( ! EncodeString.checkIMEI(imei, strKey) )
			{
				strKey = null;
			}
			else
				mReged = true;
			// mKey ends up null when the stored key was rejected, because strKey was cleared just
			// above.
			mKey = strKey;
		}

		
		if( strKey == null )
		{


			AlertDialog.Builder dialogActive = new AlertDialog.Builder(this);
			dialogActive.setTitle(getResources().getString(R.string.dialog_message));
			
			// get dialog view by a view;
			LayoutInflater inflater = LayoutInflater.from(this);
			View textEntryView = inflater.inflate(R.layout.dialog_register, null);
			
			TextView mTextView = (TextView) textEntryView.findViewById(R.id.tvIMEI);
			String strIMEI_new = getResources().getString(R.string.phone_imei);
			mTextView.setText(strIMEI_new + imei);
			
			dialogActive.setView(textEntryView);
			dialogActive.setNeutralButton(getResources().getString(R.string.buy), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse(Register.URL_FOR_BUY + "?phoneImei=" + imeiFinal);
							Intent intent = new Intent(Intent.ACTION_VIEW,uri);
							startActivity(intent);
						}
					}
					);
			dialogActive.setPositiveButton(getResources().getString(R.string.active),
					new DialogInterface.OnClickListener() {

							
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// A null reply is treated as a network failure. Any other reply is kept only
					// if it passes the same IMEI check as a stored key.
					String registerCodeWeb = Register.registerOnServer(imeiFinal);
					
					if( registerCodeWeb == null )
					{
						// show dialog for the net
						showNetDialog(FileListActivity.this);
					}
					else if(EncodeString.checkIMEI(imeiFinal, registerCodeWeb))
					{
						regiterEditor.putString(MainPlayer.SHAREDP_REGISTER_KEYNAME, registerCodeWeb);
						regiterEditor.commit();
						Toast.makeText(FileListActivity.this, getResources().getString(R.string.active_success), Toast.LENGTH_SHORT).show();
						// Closes this activity after a successful activation, so the new key is
						// checked the next time the activity is created.
						finish();
					}
					else
					{
						Toast.makeText(FileListActivity.this, getResources().getString(R.string.active_failure), Toast.LENGTH_SHORT).show();
					}
					
				}
			}
					);
			dialogActive.setNegativeButton(getResources().getString(R.string.back),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}
					);
			dialogActive.show();
		}
	}
	

	static final int MENU_ID_PLAY_LAST_FILE = 3;
	static final int MENU_ID_EXIT = 4;
	static final int MENU_ID_ABOUT = 5;
	static final int MENU_ID_ABOUT_US = 6;
	static final int MENU_ID_CLEAR_ALL_PLAYED_HISTORY = 8;
	static final int MENU_ID_ACTIVE = 9;
	static final int MENU_ID_SETTING = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle("MoboPlayer");
		lv = new ListView(this);
		setContentView(lv);

		// Must come before the adapter and listFile, because updateView and openPlayFile read
		// mPlayFileHashMap.
		initHashMap();
		

		// Preferences are named after the package, and the last-folder and last-played helpers
		// read them. They must exist before getLastFilePath runs below.
		mSharedPreferences = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
		
		ap = new ExpBaseAdapter(this);
		lv.setAdapter(ap);
		// 注册上下文菜单事件
		registerForContextMenu(lv);
		
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView a, View v, int position, long id) 
			{
				// The id equals the position, because getItemId returns the index unchanged.
				if (ap.getItemType((int)id) == FileData.PATH_TYPE_DIR) 
				{
					String mPath = "";
					String cmdName = ap.getItem((int)id).name;
					
					if (cmdName.equals("..")) {
						// The ".." row has no fullPath, so the parent comes from the current
						// folder instead.
						mPath = mCurrentDirectory.getParent();// "..",to goto parent directory
					} else {
						mPath = mCurrentDirectory.getPath() + "/"
								+ ap.getItem((int)id).name + "/";
					}
					mCurrentDirectory = new File(mPath);
					listFile(mCurrentDirectory);
				}
				else {
					onFileSelected(ap.getItem((int)id));
				}
			}
		};
		
		String lastPath = getLastFilePath();
		if(lastPath != null)
		{
			File tempDir = new File(lastPath);
			if(tempDir.exists() && tempDir.isDirectory())
			{
				mCurrentDirectory = tempDir;
			}
		}
		listFile(mCurrentDirectory);
		lv.setOnItemClickListener(listener);
		
		// Both checks run after the list is built, and either can call finish or show a dialog
		// over it.
		getFileName();
		userCheck();
	}
	
	
	
	public void showNetDialog(Context context)
	{
		AlertDialog.Builder dialogAboutNet = new AlertDialog.Builder(context);
		dialogAboutNet.setTitle(getResources().getString(R.string.dialog_message));
		dialogAboutNet.setMessage(getResources().getString(R.string.connect_net_failure));
		dialogAboutNet.setNeutralButton(getResources().getString(R.string.sure), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
		
		dialogAboutNet.show();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saved on every stop, not only on destroy, so the folder survives even if the process is
		// killed later.
		saveLastPath();
	}

	public static final int WAIT_DIALOG_KEY = 1;
	private static final int MSG_SHOW_PROGRESS_DIALOG = 0;
	private static final int MSG_DISMASS_PROGRESS_DIALOG = MSG_SHOW_PROGRESS_DIALOG + 1;
	public static final int MSG_SHOW_NET_DIALOG = MSG_SHOW_PROGRESS_DIALOG + 2;
	/**
	 * Receives progress messages from Register, which gets this handler in onStart.
	 * MSG_SHOW_PROGRESS_DIALOG creates a wait dialog, and the next value dismisses whichever
	 * dialog was last stored in the dialog field.
	 */
	public Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what)
			{
			case MSG_SHOW_PROGRESS_DIALOG:
				showDialogs(WAIT_DIALOG_KEY);
				break;
			case MSG_DISMASS_PROGRESS_DIALOG:
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				break;
			}
		}
	};
	ProgressDialog dialog = null;
	
	@Override
	protected void onStart() {

		super.onStart();
		// Only fills an empty slot, so an earlier instance's handler stays registered if one was
		// already set.
		if(Register.handler == null)
			Register.handler = handler;
	}
	
	/**
	 * show dialogs by id
	 * 
	 * @param iId
	 *            id of the dialog you want to show;
	 */
	protected void showDialogs(int iId) {
		switch (iId) {
		case WAIT_DIALOG_KEY:
			// A new dialog replaces the field each time, so only the most recent one can be
			// dismissed by a message.
			dialog = new ProgressDialog(this);
			
			dialog.setTitle(getResources().getString(R.string.dialog_message));
			dialog.setMessage(getResources().getString(R.string.waiting));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.show();
			break;
		default:
			break;
		}
	}
	
	private void getFileName() 
	{

		String deviceid = "";

		String[] mWhiteList = new String[] {};

		checked = true;

		for (int i = 0; i < mWhiteList.length; i++) 
		{
			if (mWhiteList[i] != null && 
					mWhiteList[i].equals(deviceid))
				checked = checked || true;
		}
		Date nowDate = new Date();
		Date endDate = null;

		if (!checked && endDate != null && 
				nowDate.getTime()>endDate.getTime())
			gotoNext();
		InputStream is = null;
		try {
			is = this.getAssets().open("r.png");
			rpng = Drawable.createFromStream(is, "r.png");
			is.reset();
		} catch (IOException e) {

		}

		String mm = FileUtils.getInputStreamMD5(is);

		try {
			if (is != null)
				is.close();
		} catch (IOException e) {

		}
		// Any failure to read the asset, or a digest that fails the check, ends in finish inside
		// getMM.
		getMM(mm);
	}

	boolean checked;

	/**
	 * Parses the last six characters of the digest as a decimal integer. If they contain any
	 * letter, e.g. "9fa210", parsing throws and i stays 0. The activity finishes unless i shifted
	 * right by 8 equals the fixed constant.
	 */
	void getMM(String mm) {
		int i = 0;
		try {
			String m1 = mm.substring(mm.length() - 6, mm.length());
			i = Integer.valueOf(m1);
		} catch (Exception e) {
		}
		if (i >> 8 != 2944)
		{
			finish();
		}
	}
	
	private void gotoNext()
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example"));
		startActivity(i);
		finish();
	}
	
	/**
	 * Rebuilds the adapter from scratch. Below the root it adds a ".." row first, then the sorted
	 * entries from FileUtils.dirListByName, skipping hidden or dot-prefixed names unless Setting
	 * allows them. Files also pass the media-extension filter when Setting.bOnlyShowMediaFile is
	 * set.
	 */
	private void listFile(File aDirectory) 
	{

		ap.clearItems();
		if (!aDirectory.getPath().equals(ROOT_PATH)) 
		{
			FileData fd = new FileData();
			fd.name = "..";
			fd.type = FileData.PATH_TYPE_DIR;
			ap.addItem(fd);
		}
		
		// list returns null for an unreadable or missing folder, and then only the ".." row is
		// shown.
		if (aDirectory.list() != null)
		{
			for (File f : FileUtils.dirListByName(aDirectory))
			{
				if(Setting.bShowHideFile || !(f.isHidden() || f.getName().startsWith(".")))
				{
	    
					if (f.isDirectory())
					{
						FileData fd = new FileData();
						fd.name = f.getName();
						fd.type = FileData.PATH_TYPE_DIR;
						ap.addItem(fd);
					}
					else
					{
						FileData fd = new FileData();
						fd.name = f.getName();
						fd.type = FileData.PATH_TYPE_FILE;
						// Only file rows get a size and absolute path. That path is the key into
						// the play history and the argument to openPlayFile.
						fd.fileSize = f.length();
						fd.fullPath = f.getAbsolutePath();
						if (Setting.bOnlyShowMediaFile) 
						{
							if ((fd.name != null) && matchType(fd.name))
							{
								ap.addItem(fd);
							}
						} 
						else
						{
							ap.addItem(fd);
						}
					}
				}
			}
		}
		// The adapter is mutated directly, so the ListView sees the new rows only after this
		// notification.
		ap.notifyDataSetChanged();
		lv.postInvalidate();
		lv.scrollBy(0, 0);
	}
	
	/**
	 * Unlike matchType it takes an extension that is already split off. getExtName returns "" when
	 * there is no dot or the name ends with one, and "" matches nothing.
	 */
	private boolean checkMediaExt(String checkItsEnd)
	{
		boolean ret = false;
		checkItsEnd = checkItsEnd.toLowerCase();
		for (String aEnd : fileEndings)
		{
			if (checkItsEnd.equals(aEnd))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}

	
	
	/**
	 * Resumes from the stored mCurrentTime only when starWithLast is set and the path has an
	 * entry; otherwise it starts at 0. With the platform player chosen, files that
	 * SystemPlayer.checkPlayerSystemMode rejects get a toast instead of playback.
	 */
	private void openPlayFile(String fullPath, boolean starWithLast,boolean useSystemPlayer) {
		if(fullPath == null)
			return;
		PlayFileInfo pfi = mPlayFileHashMap.get(fullPath);
		long beginTime = 0;
		if(pfi != null && starWithLast)
		{
			beginTime = pfi.mCurrentTime;
		}
		boolean needCheckSys = useSystemPlayer;
		if(useSystemPlayer)
		{
			if(SystemPlayer.checkPlayerSystemMode(fullPath))
			SystemPlayer.startPlayer(this, beginTime, fullPath);
			else
				Toast.makeText(this, getResources().getString(R.string.toast_msg_nosupport), Toast.LENGTH_SHORT).show();
				
		}
		else
		{
			// In this branch needCheckSys holds the same false value as useSystemPlayer, so the
			// file goes to CMPlayer.startPlayer.
			if(needCheckSys == true && SystemPlayer.checkPlayerSystemMode(fullPath) == true)
			{
				SystemPlayer.startPlayer(this, beginTime, fullPath);
			}
			else
			{
				 // 应用内部打开文件
			CMPlayer.startPlayer(this, beginTime, fullPath, "");
			}
		}
	}
	
    protected void onFileSelected(FileData file) 
    {
		
    	openPlayFile(file.fullPath, true,Setting.bSystemPlayerDefault);
	}
    
    /**
     * Serialized as map values into the private history file, so changing its fields can make
     * older files fail to load. initHashMap then falls back to an empty map.
     */
    public static class PlayFileInfo implements Serializable
    {
    	long mCurrentTime;
    	long mDurationTime;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// The player returns the path, the reached position and the total length in the extras. A
    	// result where both times are 0 adds no history entry.
    	if (resultCode == RESULT_OK && data != null)
    	{
    		String path = data.getStringExtra("EXT_FILE_PATH");
	    	long currTime = data.getLongExtra("EXT_START_TIME", 0);
	    	long durationTime = data.getLongExtra("EXT_TOTAL_TIME", 0);
    		if(path != null && (currTime != 0 || durationTime != 0))
    		{
    			// A position within 5000 units of the end counts as finished and is reset. For
    			// example, with total 600000, current 597000 gives 602000 > 600000, so the next
    			// play starts from 0.
    			if((5000 + currTime) > durationTime)
    				currTime = 0;
    			PlayFileInfo pfi = new PlayFileInfo();
    			pfi.mCurrentTime = currTime;
    			pfi.mDurationTime = durationTime;
    			mPlayFileHashMap.put(path, pfi);
    			
    			Log.d("tag", "!!!!!get player info!!!! current=" + currTime +",durationTime=" + durationTime);
    		}
    		// Runs even when no history entry was added, so the "play last file" menu item points
    		// at whatever the player returned.
    		saveLastPlayedFilePath(path);
    		// Redraws the rows so the new [position / duration] text shows without reloading the
    		// folder.
    		refrashListView();
    	}
    	
    }
    
    @Override
    protected void onRestart() 
    {
    	mImei = getIMEI();
    	super.onRestart();
    	
    	boolean bclearHistory = Setting.bclearHistory;
    }
    
    private void refrashListView() {
    	ExpBaseAdapter sAdapter = (ExpBaseAdapter)lv.getAdapter();
    	sAdapter.notifyDataSetChanged();
    	lv.invalidate();
	}
    
    

    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The menu is rebuilt every time it opens, so the "play last file" entry appears only once
		// a last-played path is stored.
		menu.clear();
		
		String lastFileName = getLastPlayedFilePath();
		if (lastFileName != null)
			menu.add(0, MENU_ID_PLAY_LAST_FILE, 0, getResources().getString(R.string.play_last_file));
		menu.add(0, MENU_ID_SETTING, 1, getResources().getString(R.string.setting));
		menu.add(0, MENU_ID_ACTIVE, 2, getResources().getString(R.string.active));
		menu.add(0, MENU_ID_EXIT, 3, getResources().getString(R.string.exit));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item == null)
			return false;
		else
		{
			switch (item.getItemId()) {
			case MENU_ID_PLAY_LAST_FILE:
			{
				String lastFileName = getLastPlayedFilePath();
				openPlayFile(lastFileName, true,Setting.bSystemPlayerDefault);
			}
				break;
				case MENU_ID_ACTIVE:
					userCheck();
					break;
			case MENU_ID_EXIT:
				finish();
				break;
			case MENU_ID_SETTING:
				Intent intent = new Intent(this,Setting.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
		
		return true;
	}
	
	/**
	 * Holds FileData rows in list order. listFile is the only place that fills it, and clicks and
	 * context menus look rows up by position.
	 */
	private class ExpBaseAdapter extends BaseAdapter {
		private Vector<FileData> mItems = new Vector<FileData>();
		private Context mContext;
		private LinearLayout layout_more, layout;
		
		public ExpBaseAdapter(Context c) {
			mContext = c;
		}

		public void addItem(FileData it) 
		{
	    	mItems.add(it); 
	    	
		}
		
		public FileData getItem(int index) {
			return mItems.elementAt(index);
		}

		/**
		 * Unregistered use reports one row more than mItems holds.
		 */
		public int getCount() {
			if(mReged)
				return mItems.size();
			return 1 + mItems.size();
		}

		public long getItemId(int index) {
			return index;
		}

		public int getItemType(int position) {
			return getItem(position).type;
		}

		public void clearItems() {
			mItems.clear();
		}
		LayoutInflater inflater = getLayoutInflater();

		/**
		 * Directories show a folder icon and hide the file details. Files with a listed media
		 * extension get a media icon, a lowercase extension label and the name with or without
		 * extension per Setting. Every file shows its formatted size, plus the stored position and
		 * length when history exists.
		 */
		private void updateView(View layout, FileData itemData) {
			TextView tvFileName = (TextView) layout.findViewById(R.id.tvFileName);
			TextView tvTime = (TextView) layout.findViewById(R.id.tvTime);
			TextView tvExt = (TextView) layout.findViewById(R.id.tvExt);
			ImageView ivImg = (ImageView) layout.findViewById(R.id.ivImage);
			LinearLayout llFileInfo = (LinearLayout) layout.findViewById(R.id.llFileInfo);
			TextView tvFileSize = (TextView) layout.findViewById(R.id.tvFileSize);
		
			
			if (itemData.type == FileData.PATH_TYPE_DIR) 
			{
				ivImg.setImageResource(R.drawable.file);
			
				tvExt.setVisibility(View.GONE);
				llFileInfo.setVisibility(View.GONE);
				tvFileName.setText(itemData.name);
			} 
			else if (itemData.type == FileData.PATH_TYPE_FILE) 
			{
				String fileExt = itemData.getExtName();
				if (!checkMediaExt(fileExt)) 
				{
					tvFileName.setText(itemData.name);
					tvExt.setVisibility(View.GONE);
					ivImg.setImageResource(R.drawable.file1png);
				}
				else 
				{
					ivImg.setImageResource(R.drawable.about);
					
					
					tvExt.setText("" + fileExt.toLowerCase());
					if(Setting.bshowFileExtension)
						tvFileName.setText(itemData.name);
					else
						tvFileName.setText("" + itemData.getDisplayName());	
				}
				
				tvFileSize.setText("" + formatSize(itemData.fileSize) + "B");
				
				PlayFileInfo pfi = mPlayFileHashMap.get(itemData.fullPath);
				if(pfi == null)
				{
					tvTime.setVisibility(View.GONE);
				} 
				else if(pfi.mCurrentTime > 0 || pfi.mDurationTime > 0)
				{
					// The time label is only set here, so an entry whose two values are both 0
					// leaves the label as inflated.
					tvTime.setText(String.format("  [%s / %s]", 
							CMPlayer.playtime2Display(pfi.mCurrentTime), 
							CMPlayer.playtime2Display(pfi.mDurationTime)));
				}
			}
		}
		

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Inflates a fresh row for every call, so convertView is never reused.
			View layout = inflater.inflate(R.layout.fileitem, null);
			int lenth = mItems.size();
			
			updateView(layout, getItem(position));
			return layout;
		}
	}

	public static class FileData {
		public static final int PATH_TYPE_FILE = 0;
		public static final int PATH_TYPE_DIR = 1;
		public int type;
		public String name;
		public long fileSize;
		public String fullPath;
		public String getDisplayName() 
		{
			return (name == null) ? "" : trimExtension(name);
		}
		public String getExtName() 
		{
			return (name == null) ? "" : getExtension(name, "");
		}
		/**
		 * Returns the text after the last dot only when that dot is not the final character:
		 * "a.mp4" gives "mp4", while "a." and "a" both give defExt.
		 */
		private static String getExtension(String filename, String defExt) 
	    {
	        if ((filename != null) && (filename.length() > 0)) 
	        {
	            int i = filename.lastIndexOf('.');
	            if ((i >-1) && (i < (filename.length() - 1))) 
	            {
	                return filename.substring(i + 1);
	            }
	        }
	        

	        return defExt;
	    }
	    /**
	     * Cuts at the last dot: "movie.mp4" gives "movie", ".nomedia" gives "", and "clip" is
	     * returned unchanged.
	     */
	    private static String trimExtension(String filename)
	    {
	        if ((filename != null) && (filename.length() > 0)) 
	        {
	            int i = filename.lastIndexOf('.');
	            if ((i >-1) && (i < (filename.length())))
	            {
	                return filename.substring(0, i);
	            }
	        }
	        return filename;
	    }
	}
	
	/**
	 * Any failure, including the missing file on first run or a class mismatch, is only logged.
	 * The map is then created empty so callers never see null.
	 */
	void initHashMap()
	{
		try
		{
	    	FileInputStream fis = null;
	    	ObjectInputStream ois = null;
			try 
			{
				fis = FileListActivity.this.openFileInput(PLAYER_LIST_FILE);
				ois = new ObjectInputStream(fis);
				mPlayFileHashMap = (HashMap<String, PlayFileInfo>) ois.readObject();
			} 
			catch (Throwable t) 
			{
				Log.e("tag", "", t);
			}
			finally
			{
				try 
				{
					if(ois != null)
						ois.close();
					if(fis != null)
						fis.close();
				}
				catch (IOException e) 
				{
					Log.e("tag", "", e);
				}
			}
			if(mPlayFileHashMap == null)
				mPlayFileHashMap = new HashMap<String, PlayFileInfo>();
		}
		finally{}
	}
	
	/**
	 * Static and takes an Activity so any caller can persist the shared map. Errors are logged and
	 * the old file may be left as it was.
	 */
	public static void saveHashMap(Activity activity)
	{
		try
		{
	    	FileOutputStream fos = null;
	    	ObjectOutputStream oos = null;
			try 
			{
				fos = activity.openFileOutput(PLAYER_LIST_FILE, MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(mPlayFileHashMap);
				oos.close();
			} 
			catch (Throwable t) 
			{
				Log.e("tag", "", t);
			}
			finally
			{
				try 
				{
					if(oos != null)
						oos.close();
					if(fos != null)
						fos.close();
				}
				catch (IOException e) 
				{
					Log.e("tag", "", e);
				}
			}
		}
		finally{}
	}
	
	
	// 文件大小格式化
	public static String formatSize(long size) 
	{  
        String suffix = null;  
  
        if (size >= 1024) {  
            suffix = "K";  
            size /= 1024;  
  
            if (size >= 1024) {  
                suffix = "M";  
                size /= 1024;  
            }  
        }  
  
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));  
  
        int commaOffset = resultBuffer.length() - 3;  
        while (commaOffset > 0) {  
            resultBuffer.insert(commaOffset, ',');  
            commaOffset -= 3;  
        }  
  
        if (suffix != null)  
            resultBuffer.append(suffix);  
        return resultBuffer.toString();  
    } 
	
	private void saveLastPlayedFilePath(String path)
	{
		Editor edit = mSharedPreferences.edit();
		edit.putString(KEY_LAST_PLAYED_PATH, path);
		edit.commit();
	}
	
	private String getLastPlayedFilePath()
	{
		String path = mSharedPreferences.getString(KEY_LAST_PLAYED_PATH, null);
		return path;
	}
	
	
	private void saveLastPath()
	{
		Editor edit = mSharedPreferences.edit();
		// Stores the path as shown, so a folder outside ROOT_PATH is restored as well, as long as
		// it still exists on the next create.
		edit.putString(KEY_LAST_PATH, mCurrentDirectory.getPath());
		edit.commit();
	}
	
	private String getLastFilePath()
	{
		String path = mSharedPreferences.getString(KEY_LAST_PATH, null);
		return path;
	}
    
}
