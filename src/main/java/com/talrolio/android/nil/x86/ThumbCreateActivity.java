/*
 * Dialog-style activity that runs the media scan on a worker thread and shows its progress.
 * onStart exposes the UI handler as MediaLibrary.createThumbHandler and starts ScanMediaFileThread
 * once per instance. Messages to the handler update the thumbnail, counters and seek bar, enable
 * the background button, swap it for the close button when the scan finishes, and finish the
 * activity. CloseThread posts through sendMsg to relabel the close button and then close. Every
 * button finishes with RESULT_OK, and adds scan_in_background=true when the user leaves before the
 * finish message.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrolio.android.nil.x86.library.MediaLibrary;

import java.io.File;

public class ThumbCreateActivity extends Activity{
	/**
	 * Codes read from msg.what by handler; within this class sendMsg only posts MSGID_CLOSE_TIME
	 * and MSGID_CLOSE, from CloseThread.
	 */
	public final static int MSGID_CHANGE_THUMB = 1;
	public final static int MSGID_FINISH = 2;
	public final static int MSGID_CLEAR = 3;
	public final static int MSGID_SCAN_FINISH = 4;
	public final static int MSGID_CLOSE_TIME = 5;

	public final static int MSGID_CLOSE = 6;
	
	ImageView ivthumb=null;
	TextView info=null;
	SeekBar progressbar=null;
	TextView tvadd=null;
	TextView tvdel=null;
	Button btncancel=null;
	Button btnclose=null;
	ImageButton searchClose = null;
	LinearLayout bgLayout = null;
	
	/**
	 * Shared by the three buttons. close_search adds scan_in_background only while btncancel is
	 * visible, which holds until MSGID_FINISH hides it; btnclose never adds it and btnCancel
	 * always does.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.close_search:
				if(btncancel.getVisibility() == View.VISIBLE)
				{
					Intent intent = new Intent();
					intent.putExtra("scan_in_background", true);
					setResult(RESULT_OK,intent);
					ThumbCreateActivity.this.finish();
				}
				else
				{
					setResult(RESULT_OK);
					ThumbCreateActivity.this.finish();
				}
				
				break;
			case R.id.btnclose:
				setResult(RESULT_OK);
				ThumbCreateActivity.this.finish();
				break;
			case R.id.btnCancel:
				Intent intent = new Intent();
				intent.putExtra("scan_in_background", true);
				setResult(RESULT_OK,intent);
				ThumbCreateActivity.this.finish();
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * onStart runs on every return to the foreground, so this flag keeps the scan to one thread
	 * per activity instance.
	 */
	private boolean scanStarted = false;
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Set again on every start because onStop clears it; between onStop and the next onStart
		// the static field is null.
		MediaLibrary.createThumbHandler=handler;
		if(!scanStarted)
		{
			scanStarted = true;
			// Is_Run is set before the thread starts; the MSGID_FINISH case checks it and then
			// clears it, so a repeated finish message does nothing.
			MediaLibrary.Is_Run=true;
			new ScanMediaFileThread().start();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		MediaLibrary.createThumbHandler = null;
	}
	
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);
		
		Display display = getWindowManager().getDefaultDisplay(); 
		ViewGroup.LayoutParams layout=getWindow().getAttributes();
		// Window size as a fraction of the display: landscape is 70% high and 80% wide, portrait
		// 50% high and 90% wide, so a 1280x720 landscape display gives 504 high by 1024 wide. Any
		// other orientation leaves the attributes unchanged.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			layout.height = (int) (display.getHeight() * 0.7); 
			layout.width = (int) (display.getWidth() * 0.8); 
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { 
			layout.height = (int) (display.getHeight() * 0.5); 
			layout.width = (int) (display.getWidth() * 0.9); 
		}
		
		ivthumb = (ImageView)findViewById(R.id.ivthumb);
		info=(TextView)findViewById(R.id.tvinfo);
		info.setText(getResources().getString(R.string.create_thumb));
		progressbar=(SeekBar)findViewById(R.id.SeekBar01);
		tvadd=(TextView)findViewById(R.id.tvadd);
		tvdel=(TextView)findViewById(R.id.tvdelete);
		
		btnclose = (Button)findViewById(R.id.btnclose);
		btncancel = (Button)findViewById(R.id.btnCancel);
		searchClose = (ImageButton)findViewById(R.id.close_search);
		searchClose.setOnClickListener(this.mOnClickListener);
		// The background button starts visible but disabled until MSGID_SCAN_FINISH; the close
		// button stays hidden until MSGID_FINISH.
		btnclose.setVisibility(View.GONE);
		btncancel.setVisibility(View.VISIBLE);
		btncancel.setEnabled(false);
		btnclose.setOnClickListener(mOnClickListener);
		
		
		btncancel.setOnClickListener(mOnClickListener);
		
		bgLayout = (LinearLayout)findViewById(R.id.refrush_dialog_bg);
		bgLayout.setBackgroundColor(Global.backgroundColor);
	}
	
	String closeText = null;
	
	Handler handler=new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			// Messages that arrive after finish() has been called are dropped, so late posts do
			// not touch the views of a closing activity.
			if(!isFinishing())
			{
				switch(msg.what)
				{
				
				case MSGID_CHANGE_THUMB:
					
					// arg1 is the count found so far and arg2 the total; arg1 3 with arg2 10 sets
					// the bar to 3 of a maximum of 10.
					MediaLibrary.MediaItem item=(MediaLibrary.MediaItem) msg.obj;
					if(item != null)
					{
						File f_thumbPath = new File(MediaLibrary.getThumbPath(item.filefullpath));
						// If the thumbnail file exists but resetBitmap returns null, the previous
						// image stays shown.
						if(f_thumbPath.exists())
						{
							Bitmap bmp= MainActivity.resetBitmap(ThumbCreateActivity.this, MediaLibrary.getThumbPath(item.filefullpath));
							if(bmp!=null)
							{
								ivthumb.setImageBitmap(bmp);
							}
						}
						else
						{
							ivthumb.setImageBitmap(null);
							ivthumb.setBackgroundResource(R.color.black);
						}
						
						info.setText(item.fileName);
						tvadd.setText(getResources().getString(R.string.findfiles_count)+String.valueOf(msg.arg1));
						tvdel.setText(getResources().getString(R.string.findfiles_totalcount)+String.valueOf(msg.arg2));
						ivthumb.setBackgroundResource(0);
						progressbar.setMax(msg.arg2);
						progressbar.setProgress(msg.arg1);
						
						btncancel.setText(getResources().getString(R.string.scan_in_bg));
					}
						
					
					break;
				case MSGID_FINISH:
					// Only the first finish message acts: it starts the CloseThread countdown,
					// swaps the background button for the close button, fills the bar to its max
					// and clears Is_Run.
					if(MediaLibrary.Is_Run)
					{
						new CloseThread().start();
						btnclose.setVisibility(View.VISIBLE);
						btncancel.setVisibility(View.GONE);
						tvadd.setText(getResources().getString(R.string.addfile_count)+String.valueOf(msg.arg1));
						tvdel.setText(getResources().getString(R.string.delfile_count)+String.valueOf(msg.arg2));
						progressbar.setProgress(progressbar.getMax());
						MediaLibrary.Is_Run=false;
					}
					break;
				case MSGID_CLEAR:
					ThumbCreateActivity.this.setResult(Activity.RESULT_OK);
					ThumbCreateActivity.this.finish();
					break;
					
				case MSGID_SCAN_FINISH:
					btncancel.setEnabled(true);
					break;
				case MSGID_CLOSE_TIME:
					// The button's plain label is captured once, so each update appends to that
					// text: label L becomes L(1) and then L(2) instead of gathering suffixes.
					if(closeText == null)
					{
						closeText = btnclose.getText().toString();
					}
					Object closeTimeCount = msg.obj;
					if(closeTimeCount != null)
					{
						if(closeTimeCount instanceof Integer)
						{
							// The boxed count is read back through its string form.
							int total = Integer.parseInt(closeTimeCount.toString());
							btnclose.setText(closeText+"("+total+")");
						}
					}
					
					break;
				case MSGID_CLOSE:
					ThumbCreateActivity.this.setResult(Activity.RESULT_OK);
					ThumbCreateActivity.this.finish();
					break;
				}
			}
		}
	};
	
	/**
	 * Posts what and obj to the UI handler; this is how CloseThread, running off the UI thread,
	 * reaches the views.
	 */
	private void sendMsg(int what, Object obj)
	{
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
	
	// Counts down on the close button once a second, then closes the dialog
	class CloseThread extends Thread
	{
		@Override
		public void run() 
		{
			
			// One message per second: i 0 and 1 post MSGID_CLOSE_TIME with 1 and 2, then i 2 posts
			// MSGID_CLOSE about two seconds after the finish message. The post from i 3 finds the
			// activity finishing and is dropped.
			for(int i = 0; i < 4; i ++)
			{
				if(i < 2)
				{
					sendMsg(MSGID_CLOSE_TIME, i + 1);
				}
				else
				{
					sendMsg(MSGID_CLOSE, i + 1);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	private class ScanMediaFileThread extends Thread 
	{
		public ScanMediaFileThread() 
		{
		}
		
		@Override
		public void run() 
		{
			
			// The MediaLibrary steps run in this order on the worker thread: mediaPath is stored
			// before findAllMediaFile runs, and mediaHashMap is reloaded before the broadcast goes
			// out.
			MediaLibrary.mediaPath = MediaLibrary.readFilePathList(ThumbCreateActivity.this);
			MediaLibrary.findAllMediaFile(ThumbCreateActivity.this);

			MediaLibrary.seliMediaList(ThumbCreateActivity.this);
			
			MediaLibrary.mediaHashMap = MediaLibrary.readMediaMapInfo(ThumbCreateActivity.this);
			// the main screen shows the library then, also after a scan left in the background
			sendBroadcast(new Intent(ScanFileActivity.PLAY_NEXT_ACTION).putExtra("requestCode",
					MainActivity.requestCode_scan));
			
		}
	}
}
