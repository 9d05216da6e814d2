/*
 * Lets the user type or pick a stream URL, keeps a history of URLs and hands the chosen URL to a
 * player. Typing filters the history list by prefix through the text watcher, tapping a row copies
 * its URL into the field, and long-pressing a row offers deletion. The open button records the
 * URL, then either starts the soft player at once or probes the URL with MediaPlayer on a worker
 * thread, and mHandler restores the button and spinner on the UI thread. History is serialized to
 * HistoryList.txt, read in onCreate, and saved in onStop and after each deletion or clear.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

 public class ActivityStreamInput extends Activity {

	public ActivityStreamInput() {
	}
	/**
	 * Default history entries, used to seed the list when no saved file exists, when the saved
	 * list is empty, or when the user clears the cache.
	 */
	public String[] reservedField = {"www.","http://","rtsp://" };
	EditText et_context;
    LinearLayout headerLayout;
	AdapterStreamingList historyAdapter;
 /**
  * Master history list; the adapter keeps its own copy, so changes here appear only after
  * historyAdapter.setData is called.
  */
 ArrayList<String> urlList = new ArrayList<String>();	
 /**
  * URL of the row last long-pressed, read by the delete dialog's OK handler.
  */
 String selectedUrl = "";
 ProgressBar loading = null;
 Button but_open;
 TextWatcher mTextWatcher = new TextWatcher() {
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String urlText = String.valueOf(et_context.getText());
			 
			 ArrayList<String> tempList = new ArrayList<String>();
			 for(int i=0;i<urlList.size();i++)
			 {
				 String tempUrl = urlList.get(i);
				 if(tempUrl!=null&&tempUrl.startsWith(urlText))
				 {
					 tempList.add(tempUrl);
				 }
			 }
			 historyAdapter.setData(tempList);
			 historyAdapter.notifyDataSetChanged();
			 
			 
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		public void afterTextChanged(Editable s) {
			
		}
	};	 
	AdapterView.OnItemLongClickListener onLongClickListener = new AdapterView.OnItemLongClickListener()
	{

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row's plain tag holds its URL, set by AdapterStreamingList.getView.
			Object mTag = view.getTag();
			if(mTag!=null)
			{
			 selectedUrl = mTag.toString();
			 showDialogs(0);
			}
			// Returning true consumes the long press, so no regular item click follows it.
			return true;
		}
		
	};
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object mTag = view.getTag();
			if(mTag!=null)
			{
			 String tmpUrl = mTag.toString();
			 et_context.setText(tmpUrl);
			}
		}
		
	};
	static final int FLAG_DELETE_ITEM = 0;
	 /**
	  * Last URL sent down the probing path; the broadcast receiver and onActivityResult replay it
	  * in the soft player.
	  */
	 String currentURL = "";
	final int FLAG_PLAY = 0;
	final int FLAG_PLAY_FAILED = 1;

	
	/**
	 * Registered for PLAY_NEXT_ACTION in onCreate; when the broadcast carries hard_decode_failed
	 * set to true, currentURL is started again with CMPlayer.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
				if(data!=null)
				{
		        	try{
		        		boolean hardDecodeFailed = data.getBooleanExtra("hard_decode_failed",
								false);
		        		if(hardDecodeFailed)
		        		{
		        			CMPlayer.startPlayer(ActivityStreamInput.this, 0, currentURL, "");
		        		}
		        	}
		        	catch(Exception ex)
		        	{
		        		ex.printStackTrace();
		        	}
				}
		}
		};
	/**
	 * Set while a probe runs so the button is disabled only once; mHandler clears it.
	 */
	boolean flag = false;
	/**
	 * Created on the UI thread along with the activity, so messages posted by the probe thread
	 * update views here; both outcomes hide the spinner and re-enable the button.
	 */
	Handler mHandler = new Handler()
	{

		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case FLAG_PLAY:
				loading.setVisibility(View.GONE);
				flag = false;
				but_open.setEnabled(true);
				break;
			case FLAG_PLAY_FAILED:
				flag = false;
				but_open.setEnabled(true);
				loading.setVisibility(View.GONE);
				break;
			}
		}
		
	};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("PLAY_NEXT_ACTION");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, filter);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_streaming);
        headerLayout  = (LinearLayout)findViewById(R.id.streaming_headlayout);
        but_open = (Button)findViewById(R.id.stream_open);
        et_context = (EditText)findViewById(R.id.streaming_input);
        searchedList = (ListView)findViewById(R.id.history_list);
        et_context.clearFocus();
        loading = (ProgressBar)findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        // History must be loaded before the adapter is built, because the adapter copies urlList
        // at construction.
        readHistory();
        et_context.addTextChangedListener(mTextWatcher);
        et_context.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchedList.setVisibility(View.VISIBLE);
			}
		});
        et_context.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
				
				searchedList.setVisibility(View.VISIBLE);
				}
			}
		});
		but_open.setOnClickListener(mOnClickListener);
         historyAdapter = new AdapterStreamingList(urlList,this);
 		searchedList.setCacheColorHint(0);
 		searchedList.setAdapter(historyAdapter);
 		searchedList.setOnItemClickListener(itemClickListener);
 		searchedList.setOnItemLongClickListener(onLongClickListener);
		 goIntent = new Intent(Intent.ACTION_VIEW);
		 // Fades the header in from transparent to opaque over 700 ms.
		 entranceAnim = new AlphaAnimation(0,1);
			entranceAnim.setDuration(700);
			headerLayout.startAnimation(entranceAnim);
			
         } 
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	unregisterReceiver(receiver);
    }
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 9515 returning RESULT_OK is handled; a hard_decode_failed extra
		// replays currentURL in the soft player.
		if (requestCode == 9515 && resultCode == RESULT_OK) {
			
			if (data != null) {
					
					boolean playerFailed = data.getBooleanExtra("hard_decode_failed",
							false);
					if(playerFailed)
					{
						//play with soft decoder
						CMPlayer.startPlayer(this, 0, currentURL, "");
					}

			}
		}
	}     
 	 static final int FLAG_CLEAR_ALL_CACHE = 1;
	    @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
			
			menu.add(0, FLAG_CLEAR_ALL_CACHE, 0, R.string.clear_cache);
			return true;
		}
	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			super.onOptionsItemSelected(item);
			switch(item.getItemId())
			{
			// Clearing pushes an empty list to the adapter, then reseeds urlList with the defaults
			// and saves them, so the view stays empty until the next setData while the file holds
			// the defaults.
			case FLAG_CLEAR_ALL_CACHE:
				 
				 urlList.clear();
				 historyAdapter.setData(urlList);
				 historyAdapter.notifyDataSetChanged(); 
				 for(int i=0;i<reservedField.length;i++)
				 urlList.add(reservedField[i]);
				 saveHistory();
				 break;
			}
			return true;
		}
	    @Override
	    public void onStop()
	    {
	    	super.onStop();
	    	// Persist history whenever the activity leaves the screen.
	    	saveHistory();
	    }
	Intent goIntent;
	String nullNotify = "";
	View.OnClickListener mOnClickListener = new View.OnClickListener(){

		public void onClick(View v) {
			String urlText = String.valueOf(et_context.getText());
			urlText = urlText.trim().replaceAll(" ", "").replaceAll("　","");
			// The empty-input message is loaded from resources on the first click and reused
			// afterwards.
			if("".equals(nullNotify))
			{
				nullNotify = getResources().getString(R.string.content_is_null);
			}
			// Non-empty input is recorded in history before playing; empty input only shows the
			// toast.
			if(urlText!=null&&!"".equals(urlText))
			{
				add2List(urlText);
				playVideo(urlText);
			}
			else
			{
				showToast(nullNotify);
			}
		}
		
	};
	Animation entranceAnim = null;
	ListView  searchedList;


	public void showDialogs(int id)
	{
		switch(id)
		{
		case FLAG_DELETE_ITEM:
			// On OK, removes the first entry equal to selectedUrl, saves, reloads from the file
			// and refreshes the view; Cancel does nothing.
			new AlertDialog.Builder(this).setTitle(R.string.message).setMessage(R.string.delete_url).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					urlList.remove(selectedUrl);
					saveHistory();
					readHistory();
					historyAdapter.setData(urlList);
					historyAdapter.notifyDataSetChanged();
				}
			}).setNegativeButton(R.string.cancel, null).show();
			break;
		}
	}
	/**
	 * Appends url unless an equal entry already exists; nothing is added while urlList is empty,
	 * and the list is saved later rather than here.
	 */
	void add2List(String url)
	{
		if(url!=null&&!"".equals(url))
		{
		    url.trim();
		    if(urlList!=null&&urlList.size()>0)
		    {
		    	for(int i=0;i<urlList.size();i++)
		    	{
		    		String tmpUrl = urlList.get(i);
		    		if(url.equals(tmpUrl))
		    			return;
		    	}
		    	urlList.add(url);
		    }
		}
	}
	Toast toast = null;
    /**
     * Reuses one Toast, giving it a fresh layout holding a shadowed TextView on each call.
     */
    private void showToast(String content) {
		if (toast == null) {
			toast = new Toast(this);
		}
		toast.setDuration(Toast.LENGTH_SHORT);
		LinearLayout layout = new LinearLayout(this);
		TextView textView = new TextView(this);
		textView.setText(content);
		
		textView.setShadowLayer(1, 1, 1, 0xff000000);
		
		layout.addView(textView);
		toast.setView(layout);
		toast.show();
	}
    void playVideo(String url)
    {
    	// Soft mode skips probing and starts CMPlayer directly, leaving currentURL, the button and
    	// the spinner untouched.
    	if(Setting.Default_PlayMode_Soft)
    	{
    		CMPlayer.startPlayer(this, 0, url, "");
    	}
    	else
    	{
        	if(!flag)
        	{
        		flag = true;
        		but_open.setEnabled(false);
        	}
        	// The spinner and currentURL are set on the UI thread before the worker starts, so the
        	// fallbacks see this URL.
        	loading.setVisibility(View.VISIBLE);
        	final String streamUrl = url;
        	currentURL = url;
        	//check the stream with MediaPlayer in Android
        	new Thread()
        	{
        		public void run()
        		{
        			// The handler message is posted before the player starts, so the UI resets
        			// while the player launches.
        			boolean isValid = isUsedSystemPlayer(streamUrl);
        			if(isValid)
        			{
        				mHandler.sendEmptyMessage(FLAG_PLAY);
        				//play with system player
        				SystemPlayer.startPlayer(ActivityStreamInput.this, 0, streamUrl);
        			}
        			else
        			{
        				mHandler.sendEmptyMessage(FLAG_PLAY_FAILED);
        				//play with soft decoder
    					CMPlayer.startPlayer(ActivityStreamInput.this, 0, streamUrl, "");
        			}
        		}
        	}.start();
    	}
        
    }
	/**
	 * Returns false only when a call inside the try block throws; otherwise it returns true,
	 * whatever the height and duration checks give. The MediaPlayer is released on every path.
	 */
	public boolean isUsedSystemPlayer(String path)
	{
		boolean result = true;
		MediaPlayer mSysMp1 = new MediaPlayer();
		try {
			mSysMp1.setDataSource(path);
			mSysMp1.prepareAsync();
			int mHeight = mSysMp1.getVideoHeight();
			int mDuration = mSysMp1.getDuration();
			if(mHeight>0&&mDuration>0)
			{
				mSysMp1.release();
				return result;
			}
		} catch (Exception ex) {
			result = false;
			mSysMp1.release();
			return result;
		}
		
		mSysMp1.release();
		return result;
	}
	   
	   /**
	    * Writes urlList with Java object serialization into HistoryList.txt under the root path,
	    * creating the directory (one level) and the file if missing; does nothing when the root
	    * path is null, and failures are only printed.
	    */
	   void saveHistory()
	   {
		   String recentlyFileDirectory = PlayListActivity.getRootPath(this);
		   if(recentlyFileDirectory!=null)
		   {
			   File recentlyDirFile = new File(recentlyFileDirectory);
			   
			   if(!recentlyDirFile.exists())
			   {
				   recentlyDirFile.mkdir();
			   }
			   String recentlyFilePath = recentlyFileDirectory+File.separator+"HistoryList.txt";
			 
			   File recentlyFile = new File(recentlyFilePath);
			   ObjectOutputStream oos = null;
			   try
			   {
				   if(!recentlyFile.exists())
				   {
					   recentlyFile.createNewFile();
				   }
				   oos = new ObjectOutputStream(new FileOutputStream(recentlyFile));
				   oos.writeObject(urlList);
			   }
			   catch(Exception ex)
			   {
				   ex.printStackTrace();
			   }
			   finally
			   {
				   try
				   {
					   oos.close();
				   }
				   catch(Exception ex)
				   {
					   ex.printStackTrace();
				   }
				   
			   }
		   }
	   }
	   
	   /**
	    * Reloads urlList from HistoryList.txt. A missing file is created empty and the defaults
	    * are used, and a stored empty list also yields the defaults; if opening or deserializing
	    * fails, urlList stays empty because it was cleared first.
	    */
	   void readHistory()
	   {
		   urlList.clear();
		     ArrayList<String> tempList = new ArrayList<String>();
			 String recentlyFilePath = PlayListActivity.getRootPath(this)+File.separator+"HistoryList.txt";
			 File recentlyFile = new File(recentlyFilePath);
					ObjectInputStream ois = null;
					try
					{
						if(!recentlyFile.exists())
						{
							recentlyFile.createNewFile();
							for(int i=0;i<reservedField.length;i++)
							{
								urlList.add(reservedField[i]);
							}
							// The finally block still runs after this return.
							return;
						}
						ois = new ObjectInputStream(new FileInputStream(recentlyFile));
						tempList = (ArrayList<String>) ois.readObject();
						if(tempList!=null&&tempList.size()>0)
						{
							urlList.addAll(tempList);
						}
						else
						{
							for(int i=0;i<reservedField.length;i++)
							{
								urlList.add(reservedField[i]);
							}
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						try
						{
							ois.close();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
	   }
 }
