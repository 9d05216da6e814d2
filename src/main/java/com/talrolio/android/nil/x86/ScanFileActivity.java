/*
 * Lets the user browse the device's folders, pick media files and folders into the shared
 * MediaLibrary.mediaPath selection, and play, delete or password-protect entries along the way.
 * onCreate resolves the starting folder from the "file_path" preferences and loads the selection,
 * keeping a snapshot in originalList. Every listing goes through changeFileList, which either asks
 * for a folder password or calls changeList; changeList builds sorted rows with initListData.
 * Confirming writes the selection with seliFilelist and waits for ThumbCreateActivity; quitting
 * puts the snapshot back. A Timer, mHandler and the flags counter hide the top toolbar after idle
 * seconds, and a broadcast receiver records play positions after playback.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.library.MediaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own row-click and long-press listener for the ListView, so onItemClick and
 * onCreateContextMenu below get the list's events directly.
 */
public class ScanFileActivity extends Activity implements
		OnItemClickListener, OnCreateContextMenuListener {

	/**
	 * Copy of the selection taken in onCreate after missing paths are dropped; checkMediaLibrary
	 * compares against it and resetMediaData copies it back.
	 */
	ArrayList<String> originalList = new ArrayList<String>();
	/**
	 * Editor for the "file_path" preferences; onDestroy stores last_file_path through it.
	 */
	Editor edit;
	RelativeLayout imgBgLayout;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Global.setBackground(imgBgLayout, newConfig.orientation);
	}

	// 选项菜单项的ID
	private static final int MENU_BACK = Menu.FIRST;
	private static final int MENU_CANCEL = Menu.FIRST + 1;
	private static final int MENU_OK = Menu.FIRST + 2;

	/**
	 * Dialog id accepted by showDialogs; it is also 0, the same value as FLAG_SHOW, but the two
	 * are used by unrelated code.
	 */
	public static final int FLAG_REFRUSH_MEDIA = 0;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN) {
			if (Current_Path == null) {
				this.setResult(RESULT_CANCELED);
				this.finish();
				return super.dispatchKeyEvent(event);
			} else {
				File f = new File(Current_Path);
				String parentPath = f.getParent();
				if (parentPath == null) {
					if (this.checkMediaLibrary()) {
						showDialogs(FLAG_REFRUSH_MEDIA);
					} else {
						this.setResult(RESULT_CANCELED);
						this.finish();
						return super.dispatchKeyEvent(event);
					}
				} else {
					changeFileList(parentPath, false);
				}
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	/**
	 * Returns true when the current selection differs from the snapshot. Different sizes always
	 * count as changed; equal sizes count as changed only if some current path is missing from the
	 * snapshot. Example: snapshot [A, B], current [A, C]: C is not found, so true. Current [A, A]
	 * against [A, B] has equal size and every entry is found, so false. A null selection gives
	 * false.
	 */
	boolean checkMediaLibrary() {
		boolean result = false;
		if (MediaLibrary.mediaPath != null) {
			if (MediaLibrary.mediaPath.size() == originalList.size()) {// 大小相等的时候检测内容是否有差异
				for (int i = 0; i < MediaLibrary.mediaPath.size(); i++) {
					String tempPath = MediaLibrary.mediaPath.get(i);
					if (!originalList.contains(tempPath)) {
						result = true;
						break;
					}
				}
			} else// 大小不相等，原来的数据被操作过
				result = true;

		}
		return result;
	}

	/**
	 * Restores the selection in place (clear, then add all) rather than assigning a new list, so
	 * every holder of the MediaLibrary list sees the restored contents.
	 */
	private void resetMediaData() {
		if (MediaLibrary.mediaPath != null) {
			MediaLibrary.mediaPath.clear();
			MediaLibrary.mediaPath.addAll(originalList);
		}
	}

	private final static int CONTEXT_MENUID_PLAY = Menu.FIRST;
	private final static int CONTEXT_MENUID_DELETE = Menu.FIRST + 1;
	private final static int CONTEXT_MENUID_DETAIL = Menu.FIRST + 2;
	private final static int CONTEXT_MENUID_SOFT_SOLUTIONCONTROL = Menu.FIRST + 3;
	private final static int CONTEXT_MENUID_HARD_SOLUTIONCONTROL = Menu.FIRST + 8;
	private final static int CONTEXT_MENUID_ADD_PLAYLIST = Menu.FIRST + 11;
	private final static int CONTEXT_MENUID_ENCRYPTION = Menu.FIRST + 13;
	private final static int CONTEXT_MENUID_CANCEL_ENCRYPTION = Menu.FIRST + 14;
	/**
	 * The menu built in onCreateContextMenu adds only LIST_ADDFILE_PLAYLIST, ENCRYPTION and
	 * CANCEL_ENCRYPTION; onContextItemSelected also handles the other ids.
	 */
	private final static int CONTEXT_MENUID_LIST_ADDFILE_PLAYLIST = Menu.FIRST + 12;

	/**
	 * Row tags have the form "path;type". Type 1 (folder) gets menu items; type 2 (media file)
	 * gets the quick action popup instead, and 2 is also the fallback when no type follows. The
	 * row's path is stored in pathkey for the popup's buttons.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("ContextMenu");

		AdapterView.AdapterContextMenuInfo adView = (AdapterView.AdapterContextMenuInfo) menuInfo;
		View view = adView.targetView;
		int type = 2;
		if (view.getTag() != null) {
			String tag = view.getTag().toString();
			String path = tag.substring(0, tag.indexOf(";"));
			pathkey = path;
			if (!(tag == null || !tag.contains(";"))) {
				type = Global.parseInt(tag.substring(tag.indexOf(";") + 1));
			}
			if (type == 1) {
				menu.add(0, CONTEXT_MENUID_LIST_ADDFILE_PLAYLIST, 1,
						getResources().getString(R.string.addall_file));
				// The "/mnt" folder itself offers only the add item. Other folders show the remove
				// or set password item, depending on whether encryptMap already has a key for the
				// path.
				if (!"/mnt".equals(pathkey)) {
					if (MediaLibrary.encryptMap.containsKey(path)) {// 已加密
						menu.add(
								0,
								CONTEXT_MENUID_CANCEL_ENCRYPTION,
								2,
								getResources().getString(
										R.string.encrypt_reset_title));
					} else {
						menu.add(0, CONTEXT_MENUID_ENCRYPTION, 2,
								getResources().getString(R.string.encrypt_title));
					}
				}
			} else if (type == 2) {
				showMediaItemQuickAction(view);
			}
		}
	}
	
	/**
	 * Path of the row last long-pressed. The quick action handlers read it when clicked, not when
	 * built, so they act on the latest row.
	 */
	String pathkey = "";
	QuickActionWindow mQuickActionWindow = null;

	/**
	 * Only FLAG_REFRUSH_MEDIA is handled. OK saves the selection and starts ThumbCreateActivity;
	 * onActivityResult finishes this screen once that returns RESULT_OK. Cancel finishes with
	 * RESULT_CANCELED.
	 */
	public void showDialogs(int id) {
		switch (id) {
		case FLAG_REFRUSH_MEDIA:
			new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_message)
					.setMessage(R.string.refrush_media)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MediaLibrary.seliFilelist(ScanFileActivity.this);
									Intent intent = new Intent(
											ScanFileActivity.this,
											ThumbCreateActivity.class);
									startActivityForResult(intent,
											REQUEST_CODE_CREATE_THUMB);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ScanFileActivity.this.setResult(RESULT_CANCELED);
									ScanFileActivity.this.finish();
								}
							}).show();
			break;
		}
	}
	
	/**
	 * Anchors the popup to the row's bounds in window coordinates. Example: a row at (0, 240)
	 * sized 480 by 80 gives Rect(0, 240, 480, 320). It adds five actions: replay, delete, details,
	 * the other decoder, and add to playlist.
	 */
	public void showMediaItemQuickAction(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		Rect rect = new Rect(xy[0], xy[1], xy[0] + v.getWidth(),
				xy[1] + v.getHeight());

		mQuickActionWindow = new QuickActionWindow(this, v, rect);
		mQuickActionWindow.addItem(getResources().getDrawable(
				R.drawable.quick_replay), R.string.action_replay,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Replay clears the saved resume point so MainActivity.startPlay begins at
						// the start.
						if (MediaLibrary.mediaPlayTimeMap != null
								&& MediaLibrary.mediaPlayTimeMap
										.containsKey(pathkey)) {
							MediaLibrary.TimeItem titem = MediaLibrary.mediaPlayTimeMap
									.get(pathkey);
							titem.startTime = 0;
							MediaLibrary.mediaPlayTimeMap.put(pathkey, titem);
						}
						MainActivity.startPlay(pathkey,
								ScanFileActivity.this,"");
					}
				});
		mQuickActionWindow.addItem(getResources().getDrawable(
				R.drawable.quick_delete), R.string.action_delete,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Builder delDialog = new AlertDialog.Builder(
								ScanFileActivity.this);
						delDialog.setTitle(getResources().getString(
								R.string.message));
						delDialog.setMessage(getResources().getString(
								R.string.sure_cancel));
						delDialog.setPositiveButton(
								getResources().getString(R.string.del),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Deletion only runs once mediaHashMap is loaded. The
										// thumbnail at getThumbPath is removed first, then the
										// file. If the file was a known media item, the media list
										// is saved again; in both cases the parent folder is
										// listed again.
										if (MediaLibrary.mediaHashMap != null) {
											File delFile = new File(pathkey);
											String parentPath = delFile
													.getParent();
											File picfile = new File(
													MediaLibrary.getThumbPath(pathkey));
											if (picfile.exists()
													&& picfile.isFile()) {
												picfile.delete();
											}
											if (delFile.exists()
													&& delFile.isFile()) {
												delFile.delete();
												Object o = MediaLibrary.mediaHashMap
														.remove(pathkey);
												if (o == null) {
													changeFileList(parentPath,
															false);
												} else {
													MediaLibrary.seliMediaList(ScanFileActivity.this);
													changeFileList(parentPath,
															false);
												}
											}
										}
									}
								});
						delDialog.setNegativeButton(getResources().getString(
								R.string.cancel), null);
						delDialog.show();
					}
				});
		mQuickActionWindow.addItem(getResources().getDrawable(
				R.drawable.quick_attribute), R.string.action_attribute,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent dIntent = new Intent(ScanFileActivity.this,
								DetailDialogActivity.class);
						dIntent.putExtra("open_video", false);
						dIntent.putExtra("pathKey", pathkey);
						startActivity(dIntent);
					}
				});

		String title;
		Drawable temp;

		// The button offers the decoder that is not the default. When Default_PlayMode_Soft is
		// set, it shows the hard label and launches SystemPlayer; otherwise it shows the soft
		// label and launches CMPlayer. The setting is read again at click time.
		if (Setting.Default_PlayMode_Soft) {
			title = getResources().getString(R.string.action_hard);
			temp = getResources().getDrawable(R.drawable.quick_hard);
		} else {
			title = getResources().getString(R.string.action_soft);
			temp = getResources().getDrawable(R.drawable.quick_soft);
		}

		mQuickActionWindow.addItem(temp, title, new OnClickListener() {

			@Override
			public void onClick(View v) {
				File f = new File(pathkey);
				if (!f.exists()) {
					Toast.makeText(
							ScanFileActivity.this,
							getResources().getString(R.string.file_not_exist),
							Toast.LENGTH_SHORT).show();
				} else {
					long startTime = 0;
					// Resumes only when a saved entry exists and more than 5000 remains between
					// totalTime and startTime. Example: total 60000 and start 57000 leave 3000, so
					// playback starts at 0.
					if (!(MediaLibrary.mediaPlayTimeMap == null
							|| !MediaLibrary.mediaPlayTimeMap
									.containsKey(pathkey) || !(MediaLibrary.mediaPlayTimeMap
							.get(pathkey).totalTime
							- MediaLibrary.mediaPlayTimeMap.get(pathkey).startTime > 5000))) {
						startTime = MediaLibrary.mediaPlayTimeMap
								.get(pathkey).startTime;
					}
					if (Setting.Default_PlayMode_Soft) {
						SystemPlayer.startPlayer(ScanFileActivity.this,
								startTime, pathkey);
					} else {
						CMPlayer.startPlayer(ScanFileActivity.this, startTime,
								pathkey,"");
					}
				}
			}
		});
		mQuickActionWindow.addItem(
				getResources().getDrawable(R.drawable.quick_add),
				R.string.action_add, new OnClickListener() {

					@Override
					public void onClick(View v) {
						// addFilePath is handed over through a static field for the playlist
						// selection dialog to pick up.
						MainActivity.addFilePath = pathkey;
						Dialog dialog = MainActivity
								.ShowSelectDialog(
										PlayListActivity.getSystemPlayList(ScanFileActivity.this),
										ScanFileActivity.this);
						dialog.show();
					}
				});
		mQuickActionWindow.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo adView = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		View view = adView.targetView;
		path = view.getTag().toString();
		if (path.contains(";")) {
			path = path.substring(0, path.indexOf(";"));
		}
		switch (item.getItemId()) {
		case CONTEXT_MENUID_ADD_PLAYLIST:
		case CONTEXT_MENUID_LIST_ADDFILE_PLAYLIST:
			MainActivity.addFilePath = path;
			Dialog dialog = MainActivity.ShowSelectDialog(
					PlayListActivity.getSystemPlayList(this), this);
			dialog.show();
			break;
		case CONTEXT_MENUID_CANCEL_ENCRYPTION:// 修改或解除加密(输入以前的密码）
			showResetEncryptDialog(path);
			break;
		case CONTEXT_MENUID_ENCRYPTION:// 加密
			showEncryptDialog(path, 1);
			break;
		case CONTEXT_MENUID_PLAY:
			if (MediaLibrary.mediaPlayTimeMap != null
					&& MediaLibrary.mediaPlayTimeMap.containsKey(path)) {
				MediaLibrary.TimeItem titem = MediaLibrary.mediaPlayTimeMap
						.get(path);
				titem.startTime = 0;
				MediaLibrary.mediaPlayTimeMap.put(path, titem);
			}
			MainActivity.startPlay(path, this,"");
			break;
		case CONTEXT_MENUID_HARD_SOLUTIONCONTROL:
		case CONTEXT_MENUID_SOFT_SOLUTIONCONTROL: {
			File f = new File(path);
			if (!f.exists()) {
				Toast.makeText(this,
						getResources().getString(R.string.file_not_exist),
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				long startTime = 0;
				// Same resume rule as the quick action, but with a margin of 5. Example: total 100
				// and start 96 leave 4, so playback starts at 0.
				if (!(MediaLibrary.mediaPlayTimeMap == null
						|| !MediaLibrary.mediaPlayTimeMap.containsKey(path) || !(MediaLibrary.mediaPlayTimeMap
						.get(path).totalTime
						- MediaLibrary.mediaPlayTimeMap.get(path).startTime > 5))) {
					startTime = MediaLibrary.mediaPlayTimeMap.get(path).startTime;
				}
				// The soft id goes to CMPlayer with param, the extra tag of the last clicked row;
				// the hard id goes to SystemPlayer.
				if (item.getItemId() == CONTEXT_MENUID_SOFT_SOLUTIONCONTROL) {
					CMPlayer.startPlayer(this, startTime, path,param);
				} else if (item.getItemId() == CONTEXT_MENUID_HARD_SOLUTIONCONTROL) {
					SystemPlayer.startPlayer(this, startTime, path);
				}
			}
		}
			break;
		case CONTEXT_MENUID_DELETE: {
			Builder delDialog = new AlertDialog.Builder(this);
			delDialog.setTitle(R.string.message);
			delDialog.setMessage(R.string.sure_cancel);
			delDialog.setPositiveButton(R.string.del,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							File delFile = new File(path);
							String parentPath = delFile.getParent();
							// This path finds the thumbnail by appending Video_Thumb_Suffixes to
							// the file path. After deleting, the listing is reloaded only when the
							// file was not in mediaHashMap; otherwise the media list is saved.
							File picfile = new File(path + Video_Thumb_Suffixes);
							if (picfile.exists() && picfile.isFile()) {
								picfile.delete();
							}
							if (delFile.exists() && delFile.isFile()) {
								delFile.delete();
								Object o = MediaLibrary.mediaHashMap
										.remove(path);
								if (o == null) {
									changeFileList(parentPath, false);
								} else {
									MediaLibrary.seliMediaList(ScanFileActivity.this);
								}
							}
						}
					});
			delDialog.setNegativeButton(
					getResources().getString(R.string.cancel), null);
			delDialog.show();
		}

			break;
		case CONTEXT_MENUID_DETAIL: {
			Intent dIntent = new Intent(this, DetailDialogActivity.class);
			dIntent.putExtra("pathKey", path);
			startActivity(dIntent);
		}
			break;
		}
		return true;
	}

	/**
	 * Second tag (key R.layout.amedialist) of the last clicked row, set in onItemClick and passed
	 * on to the players.
	 */
	String param = "";

	public static final int REQUEST_CODE_CREATE_THUMB = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("mytag", "ScanFileActivity OnResult");
		if (requestCode == REQUEST_CODE_CREATE_THUMB) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				this.finish();
			}
		} else if (requestCode == CMPlayer.REQ_CODE_PLAYER) {

		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		isVisible = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		String savePath = fileAdapter.getCurrentPath();
		if (savePath == null || "".equals(savePath)) {
			savePath = Current_Path;
		}
		edit.putString("last_file_path", savePath);
		edit.commit();
		if(timer!=null){
			timer.cancel();
		}
		mHandler = null;
		this.unregisterReceiver(receiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_BACK, 0, R.string.previous_dir).setIcon(
				R.drawable.media_file_up);
		menu.add(0, MENU_CANCEL, 0, R.string.cancel).setIcon(
				R.drawable.media_file_close);
		menu.add(0, MENU_OK, 0, R.string.sure).setIcon(R.drawable.media_file_ok);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// The menu's OK saves and creates thumbnails whether or not the selection changed, while
		// the scan_ok button checks checkMediaLibrary first.
		case MENU_OK:
			MediaLibrary.seliFilelist(this);
			Intent intent = new Intent(this, ThumbCreateActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CREATE_THUMB);
			break;
		case MENU_BACK: {
			// With no current path, the item is reported as not handled. At "/" getParent is null,
			// so changeFileList ignores it and nothing happens.
			if (Current_Path == null) {
				return false;
			}
			File f = new File(Current_Path);
			changeFileList(f.getParent(), false);
		}
			break;
		case MENU_CANCEL:
			this.setResult(RESULT_CANCELED);
			this.finish();
			break;
		}
		return true;
	}

	/**
	 * Suffix of thumbnail files. initListData hides files ending with it unless hidden files are
	 * shown, and the context menu delete builds the thumbnail name with it.
	 */
	public static String Video_Thumb_Suffixes = ".ppng";
	TextView tv_currentpath = null;
	TextView tvFileCount = null;
	/**
	 * Gate for the broadcast receiver: true from onCreate and onRestart, false after onStop.
	 */
	boolean isVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isVisible = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ScanFileActivity.PLAY_NEXT_ACTION);
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
		// The no-title feature has to be requested before setContentView, or the platform rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filebrowse);
		mSharedPreferences = this.getSharedPreferences("file_path",
				MODE_PRIVATE);
		edit = mSharedPreferences.edit();
		tv_currentpath = (TextView) findViewById(R.id.tv_currentpath);
		tvFileCount = (TextView) findViewById(R.id.tvfile);
		tvFileCount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelectedFileDialog();
			}
		});

		bgLayout = (RelativeLayout) findViewById(R.id.file_browser_layout);
		bgLayout.setBackgroundColor(Global.backgroundColor);
		bgLayout.setOnTouchListener(mOnTouchListener);
		imgBgLayout = (RelativeLayout)findViewById(R.id.file_browser_bg_layout);
		Global.setBackground(imgBgLayout, getResources().getConfiguration().orientation);
		touchView = (LinearLayout) findViewById(R.id.touch_view);
		touchView.setOnTouchListener(mOnTouchListener);
		lv = (ListView) findViewById(R.id.ListView01);
		quit = (Button) findViewById(R.id.scan_quit);
		quit.setOnClickListener(listener);
		ok = (Button) findViewById(R.id.scan_ok);
		ok.setOnClickListener(listener);
		headerLayout = (RelativeLayout) findViewById(R.id.scan_header_layout);
		headerLayout.setVisibility(View.GONE);
		fileAdapter = new ListAdapter(this);
		fileAdapter.setChangedListener(new CheckChangedListener());
		rootPath = Environment.getExternalStorageDirectory().getPath();
		if (rootPath == null || "".equals(rootPath)) {
			rootPath = "/";
		}
		Current_Path = mSharedPreferences.getString("last_file_path",
				MainActivity.Root_Path);

		if (Current_Path == null) {
			Current_Path = rootPath;
		}
		File lastFile = new File(Current_Path);
		if (lastFile == null || !lastFile.exists()) {
			Current_Path = rootPath;
		}

		// The label first shows Root_Path. changeList replaces it with the real folder, unless the
		// saved folder is encrypted and the password prompt appears instead.
		tv_currentpath.setText(MainActivity.Root_Path);
		lv.setAdapter(fileAdapter);
		lv.setOnItemClickListener(this);
		lv.setOnCreateContextMenuListener(this);
		lv.setFocusable(false);
		// Scrolling shows a hidden toolbar through FLAG_SET, or restarts the idle count when the
		// toolbar is already visible.
		lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (headerLayout.getVisibility() == View.GONE) {
					mHandler.sendEmptyMessage(FLAG_SET);
				} else {
					flags = 0;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		// Passing true makes an encrypted start folder ask for its password before listing.
		changeFileList(Current_Path, true);
		MediaLibrary.mediaPath = MediaLibrary.readFilePathList(this);
		if (MediaLibrary.mediaPath != null) {
			// Stepping i back after a removal rechecks the slot the next entry shifted into.
			// Example: [A, B, C] with B missing removes index 1, i returns to 0, and the next pass
			// checks C at index 1.
			for (int i = 0; i < MediaLibrary.mediaPath.size(); i++) {
				File f = new File(MediaLibrary.mediaPath.get(i));
				if (!f.exists()) {
					MediaLibrary.mediaPath.remove(i);
					i--;
				}
			}
			tvFileCount.setText(getResources().getString(
					R.string.select_filecount)
					+ MediaLibrary.mediaPath.size());
			originalList.addAll(MediaLibrary.mediaPath);
		} else {
			tvFileCount.setText(getResources().getString(
					R.string.select_filecount)
					+ 0);
		}
		// Show slides the toolbar from one own height above into place over 300 ms. Hide slides it
		// down by one own height, and only its end sets GONE, so the slide stays visible.
		aiBottomToolbarShow = new TranslateAnimation(Animation.ABSOLUTE, 0f,
				Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		aiBottomToolbarShow.setDuration(300);
		aiBottomToolbarShow.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				headerLayout.setVisibility(View.VISIBLE);
			}
		});

		aiBottomToolbarHide = new TranslateAnimation(Animation.ABSOLUTE, 0f,
				Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		aiBottomToolbarHide.setDuration(300);
		aiBottomToolbarHide.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				headerLayout.setVisibility(View.GONE);
			}
		});
		// Runs immediately and then every 1000 ms on the timer's thread. It only counts and sends
		// messages; mHandler does the view work on the UI thread.
		timer = new Timer();
		// 隔几秒没有操作就隐藏顶部工具栏
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Compares the value before the increment. Starting from 0, the ticks see 0
				// through 6, and the seventh tick, about six seconds after the last reset, sends
				// FLAG_SHOW, which hides the toolbar.
				if (flags++ > 5) {
					mHandler.sendEmptyMessage(FLAG_SHOW);
					flags = 0;
				}
			}
		};
		timer.schedule(task, 0, 1000);
	}

	@Override
	public void onStop() {
		super.onStop();
		isVisible = false;
	}

	/**
	 * Callback given to the ListAdapter. A change shows the toolbar through FLAG_SET, and the
	 * selected count label is refreshed either way.
	 */
	class CheckChangedListener {

		/**
		 * 选中状态改变时显示顶部工具栏
		 */
		public void onChanged(boolean isChange) {
			if (isChange && mHandler != null) {
				Message msg = new Message();
				msg.what = FLAG_SET;
				mHandler.sendMessage(msg);
			}
			// the adapter calls this before it edits mediaPath, so the count is shown after
			tvFileCount.post(new Runnable() {
				public void run() {
					if (MediaLibrary.mediaPath != null) {
						tvFileCount.setText(getResources().getString(
								R.string.select_filecount)
								+ MediaLibrary.mediaPath.size());
					}
				}
			});
		}
	}

	Button ok;

	/**
	 * Returns the subfolders of filePath as DirName entries, each flagged when its path is in the
	 * selection. It returns null when the path is missing, is a file or cannot be listed, and an
	 * empty list when filePath is null.
	 */
	public ArrayList<FileBrowseAdapter.DirName> getFileDir(String filePath) {
		ArrayList<FileBrowseAdapter.DirName> dirpathlist = new ArrayList<FileBrowseAdapter.DirName>();
		if (filePath != null) {
			File f = new File(filePath);
			if (!f.exists()) {
				dirpathlist = null;
			} else if (f.isFile()) {
				dirpathlist = null;
			} else if (f.isDirectory()) {
				File[] file = f.listFiles();
				if (file == null) {
					dirpathlist = null;
				} else {
					for (int i = 0; i < file.length; i++) {
						if (file[i] != null && file[i].isDirectory()) {
							if (MediaLibrary.mediaPath != null
									&& MediaLibrary.mediaPath.contains(file[i]
											.getPath())) {
								dirpathlist
										.add(new FileBrowseAdapter.DirName(file[i]
												.getName(), file[i].getPath(),
												true));
							} else {
								dirpathlist
										.add(new FileBrowseAdapter.DirName(file[i]
												.getName(), file[i].getPath(),
												false));
							}

						}
					}
				}
			}
		}
		return dirpathlist;
	}

	/**
	 * Static, so it depends only on the Setting and MediaLibrary state. When hidden files are off,
	 * dot names, hidden files and thumbnails are skipped. In media-only mode, only media files and
	 * folders remain. Otherwise any name ending in "m3u" becomes type 4. A missing or unreadable
	 * folder gives an empty list, not null.
	 */
	public static ArrayList<ListAdapter.ListItem> initListData(String path) {
		ArrayList<ListAdapter.ListItem> list = new ArrayList<ListAdapter.ListItem>();
		if (path != null) {
			File f = new File(path);
			if (f.exists()) {
				File[] files = f.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File child = files[i];
						if (!Setting.bShowHideFile
								&& (child.getName().startsWith(".")
										|| child.isHidden() || child.getName()
										.endsWith(Video_Thumb_Suffixes))) {
							continue;
						}
						// 类型：1 文件夹，2 媒体文件，3 普通文件，4 播放列表
						boolean isMedia = false;
						int type = -1;
						if (Setting.bOnlyShowMediaFile) {
							if (child != null && child.isFile()
									&& MediaLibrary.checkIsMedia(child)) {
								type = 2;
								isMedia = true;
							} else if (child != null && child.isDirectory()) {
								type = 1;
							} else {
								continue;
							}
						} else {
							if (child != null && child.isFile()) {
								if (MediaLibrary.checkIsMedia(child)) {
									type = 2;
									isMedia = true;
								} else if (child.getName().endsWith("m3u")) {
									type = 4;
								} else {
									type = 3;
								}
							} else if (child != null && child.isDirectory()) {
								type = 1;
							}
						}

						ListAdapter.ListItem item = new ListAdapter.ListItem(
								child.getName(), child.getPath(), isMedia, type);
						list.add(item);
					}
				}
			}

		}
		return list;
	}

	public boolean isDefaultDir(String path) {
		return false;
	}

	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		startActivity(intent);
	}

	/**
	 * Lists the selected paths read-only, with no item click action. Nothing is shown while the
	 * selection is null.
	 */
	private void showSelectedFileDialog() {
		if (MediaLibrary.mediaPath != null) {
			CharSequence[] s = new CharSequence[MediaLibrary.mediaPath.size()];
			for (int i = 0; i < MediaLibrary.mediaPath.size(); i++) {
				s[i] = MediaLibrary.mediaPath.get(i);
			}
			Builder dialog = new AlertDialog.Builder(this);
			dialog.setItems(s, null);
			dialog.setNegativeButton(getResources().getString(R.string.close),
					null);
			dialog.show();
		}
	}

	/**
	 * A null path is ignored, which is why moving up from "/" does nothing.
	 */
	private void changeFileList(String path, boolean encryptable) {
		if (path != null) {
			// Encrypted folders ask for the password only when encryptable is true. Moves up
			// and reloads open them directly.
			if (MediaLibrary.encryptMap.containsKey(path) && encryptable) {// 加密
				showEncryptDialog(path, 0);
			} else {
				changeList(path);
			}
		}
	}

	/**
	 * Rows without a "path;type" tag, or with a type that fails to parse, are ignored. Type 3 also
	 * does nothing. Type 4, and any other type besides 1 and 2, opens PlayListActivity with action
	 * 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String tag = view.getTag().toString();
		param = (String) view.getTag(R.layout.amedialist);
		if (tag == null || "".equals(tag) || !tag.contains(";")) {
			return;
		}
		String[] params = tag.split(";");
		// Current_Path takes the clicked row's path even for files. The receiver later stores the
		// play position under it and lists its parent folder.
		Current_Path = params[0];
		int type = -1;
		try {
			type = Global.parseInt(params[1]);
		} catch (Exception e) {
		}
		if (type == -1) {
			return;
		}
		if (type == 1) {
			File f = new File(Current_Path);
			String parentPath = f.getParent();
			if (parentPath != null) {
				// Remembers the clicked row under the parent folder, so changeList can scroll
				// back. Example: clicking row 7 in "/sdcard" maps "/sdcard" to 7, and returning
				// there selects row 7.
				pathLocationMap.put(parentPath, position);
			}
			changeFileList(Current_Path, true);
		} else if (type == 2) {
			// 只有文件夹有加密的属性
			Global.currentIndex = -1;
			// Resets the play index and builds the video list around this file before playing. A
			// file already in mediaHashMap is played from its MediaItem; otherwise it plays by
			// path with param.
			Global.initVideoList(Current_Path, this);
			boolean hasItem = false;
			if (MediaLibrary.mediaHashMap != null
					&& MediaLibrary.mediaHashMap.containsKey(Current_Path)) {
				hasItem = true;
			}
			if (hasItem) {
				MediaLibrary.MediaItem playitem = MediaLibrary.mediaHashMap
						.get(Current_Path);
				MainActivity.startPlay(playitem, this);
			} else {
				MainActivity.startPlay(Current_Path, this,param);
			}
		} else if (type != 3) {
			Intent intent = new Intent(this, PlayListActivity.class);
			intent.putExtra(PlayListActivity.ACTION_NAME, 2);
			intent.putExtra(PlayListActivity.ACTION_DATA, Current_Path);
			startActivity(intent);
		}
	}

	/**
	 * Lists the folder without any password check, so callers must handle encryption first. The
	 * adapter is set again and the saved row, or 0, is selected.
	 */
	void changeList(String path) {
        int index = 0;
		if(pathLocationMap.containsKey(path)){
			index = pathLocationMap.get(path);
		}
		Current_Path = path;
		ArrayList<ListAdapter.ListItem> fileList = initListData(path);
		if (fileList == null) {
			fileList = new ArrayList<ListAdapter.ListItem>();
		}
		if (fileList.size() > 0) {
			Collections.sort(fileList, new MyComparator());
		}
		fileAdapter.setList(fileList);
		tv_currentpath.setText(Current_Path);
		lv.setAdapter(fileAdapter);
		lv.setSelection(index);
	}

	/**
	 * flag 1 sets a password and flag 0 unlocks a folder. A password is stored under the path and
	 * its "/mnt"-toggled twin. Example: "/mnt/sdcard/Movies" is also stored as "/sdcard/Movies",
	 * and "/sdcard/x" as "/mnt/sdcard/x". Then encyptedFilter runs and the map is saved.
	 */
	void showEncryptDialog(final String filePath, final int flag) {

		final EditText editText = new EditText(this);
		Builder delDialog = new AlertDialog.Builder(this);
		delDialog.setTitle(R.string.encrypt_title);
		delDialog.setMessage(R.string.encrypt_message);
		delDialog.setView(editText);
		delDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Editable editable = editText.getText();
						if (editable != null) {
							String content = editable.toString();
							if (flag == 1) {// 输入密码
								if (!(content == null || "".equals(content))) {
									MediaLibrary.encryptMap.put(filePath,
											content);
									if (filePath.startsWith("/mnt")) {
										MediaLibrary.encryptMap.put(
												filePath.replaceFirst("/mnt",
														""), content);
									} else {
										MediaLibrary.encryptMap.put("/mnt"
												+ filePath, content);
									}
									MediaLibrary
											.encyptedFilter(filePath);
									MediaLibrary
											.writeEncryptMap(ScanFileActivity.this);
								} else {
									// An empty entry on a protected folder removes both keys,
									// which clears its password; on an unprotected folder it only
									// shows a toast.
									if (MediaLibrary.encryptMap
											.containsKey(filePath)) {
										MediaLibrary.encryptMap
												.remove(filePath);
										if (filePath.startsWith("/mnt")) {
											MediaLibrary.encryptMap
													.remove(filePath
															.replaceFirst(
																	"/mnt", ""));
										} else {
											MediaLibrary.encryptMap
													.remove("/mnt" + filePath);
										}
										MediaLibrary
												.writeEncryptMap(ScanFileActivity.this);
									} else {
										Toast.makeText(
												ScanFileActivity.this,
												R.string.encrypt_content_null,
												Toast.LENGTH_SHORT).show();
									}
								}
							} else if (flag == 0) {// 输入密码查看
								if (content == null || "".equals(content)) {
									Toast.makeText(ScanFileActivity.this,
											R.string.encrypt_wrong,
											Toast.LENGTH_SHORT).show();
								} else {
									// The stored value is turned into a String by concatenation
									// before comparing. A match opens the folder through
									// changeList, which skips the prompt.
									String password = MediaLibrary.encryptMap
											.get(filePath) + "";
									if (password.equals(content)) {
										changeList(filePath);
									} else {
										Toast.makeText(ScanFileActivity.this,
												R.string.encrypt_wrong,
												Toast.LENGTH_SHORT).show();
									}
								}
							}
							fileAdapter.notifyDataSetChanged();
						}
					}
				});
		delDialog.setNegativeButton(getResources().getString(R.string.cancel),
				null);
		delDialog.show();
	}

	/**
	 * Changes or removes a folder password after the old one matches. An empty new password
	 * removes both the path and its "/mnt" twin; otherwise both get the new one. The map is saved
	 * either way, and a mismatch only shows a toast.
	 */
	void showResetEncryptDialog(final String path) {
		final EditText oldEditText = new EditText(this);
		final EditText newEditText = new EditText(this);
		TextView oldTitle = new TextView(this);
		TextView newTitle = new TextView(this);
		oldTitle.setText(getString(R.string.encrypt_reset_old));
		newTitle.setText(getString(R.string.encrypt_reset_new));
		oldTitle.setTextSize(17);
		newTitle.setTextSize(17);
		oldTitle.setTextColor(Color.WHITE);
		newTitle.setTextColor(Color.WHITE);
		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.addView(oldTitle);
		ll.addView(oldEditText, lp);
		ll.addView(newTitle);
		ll.addView(newEditText, lp);
		ll.setOrientation(LinearLayout.VERTICAL);
		Builder delDialog = new AlertDialog.Builder(this);
		delDialog.setTitle(R.string.encrypt_title);
		delDialog.setMessage(R.string.encrypt_reset_title);
		delDialog.setView(ll);
		delDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Editable oldText = oldEditText.getText();
						Editable newText = newEditText.getText();
						String password = MediaLibrary.encryptMap.get(path)
								+ "";
						if (oldText != null
								&& oldText.toString() != null
								&& !"".equals(oldText.toString())
								&& password.equals(oldText.toString())) {
							if (newText == null
									|| newText.toString() == null
									|| "".equals(newText.toString())) {
								MediaLibrary.encryptMap.remove(path);
								if (path.startsWith("/mnt")) {
									MediaLibrary.encryptMap.remove(path
											.replaceFirst("/mnt", ""));
								} else {
									MediaLibrary.encryptMap.remove("/mnt"
											+ path);
								}
							} else {
								String passwords = newText.toString() + "";
								MediaLibrary.encryptMap.put(path, passwords);
								if (path.startsWith("/mnt")) {
									MediaLibrary.encryptMap.put(path
											.replaceFirst("/mnt", ""), passwords);
								} else {
									MediaLibrary.encryptMap.put("/mnt" + path,
											passwords);
								}
							}
							MediaLibrary
									.writeEncryptMap(ScanFileActivity.this);
						} else {
							Toast.makeText(ScanFileActivity.this,
									R.string.encrypt_wrong, Toast.LENGTH_SHORT)
									.show();
						}
						fileAdapter.notifyDataSetChanged();
					}
				});
		delDialog.setNegativeButton(getResources().getString(R.string.cancel),
				null);
		delDialog.show();
	}

	/**
	 * Acts only while visible, for PLAY_NEXT_ACTION with RESULT_OK and a request code from
	 * CMPlayer or missing (the default 9515 is accepted). A failed hard decode restarts the named
	 * file in CMPlayer from 0.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isVisible && intent != null) {
				String action = intent.getAction();
				int result = intent.getIntExtra("result", 0);
				int requestCode = intent.getIntExtra("requestCode", 9515);
				if ((requestCode == CMPlayer.REQ_CODE_PLAYER || requestCode == 9515)
						&& result == RESULT_OK
						&& PLAY_NEXT_ACTION.equals(action)) {
					MediaLibrary.TimeItem titem = new MediaLibrary.TimeItem();
					boolean hardDecodeFailed = intent.getBooleanExtra(
							"hard_decode_failed", false);
					if (hardDecodeFailed) {
						String fileName = intent.getStringExtra("file_name");
						CMPlayer.startPlayer(
								ScanFileActivity.this, 0, fileName,"");
					}
					boolean next = intent.getBooleanExtra("next", false);
					if (next) {
						// Plays the entry at Global.currentIndex only when the list has more than
						// one item and the index is above 0 and below the size. Example: size 3
						// and index 1 plays entry 1.
						if (Global.teleplayList.size() > 1
								&& Global.currentIndex > 0
								&& Global.currentIndex < Global.teleplayList
										.size()) {
							String paths = Global.teleplayList
									.get(Global.currentIndex);
							if (paths == null) {
								return;
							}
							if (MediaLibrary.mediaHashMap!=null && MediaLibrary.mediaHashMap
									.containsKey(paths)) {
								MediaLibrary.MediaItem tempItem = MediaLibrary.mediaHashMap
										.get(paths);
								if (tempItem == null) {
									return;
								}
								MainActivity.startPlay(
										tempItem,
										ScanFileActivity.this);
							} else {
								MainActivity.startPlay(paths,
										ScanFileActivity.this,"");
							}
						}
					}
					titem.startTime = intent.getLongExtra(
							"EXT_START_TIME", 0);
					titem.totalTime = intent.getLongExtra(
							"EXT_TOTAL_TIME", 0);
					// Reloads the stored time map before adding the new entry, so the saved file
					// keeps entries written elsewhere. A failed read starts a new map.
					MediaLibrary.mediaPlayTimeMap = MediaLibrary
							.readMediaTimeMap(ScanFileActivity.this);
					if (MediaLibrary.mediaPlayTimeMap == null) {
						MediaLibrary.mediaPlayTimeMap = new HashMap<String, MediaLibrary.TimeItem>();
					}
					if (Current_Path != null) {
						MediaLibrary.mediaPlayTimeMap.put(Current_Path, titem);
						MediaLibrary.seliMediaTimeList(ScanFileActivity.this);
						File f = new File(Current_Path);
						if (f != null && f.exists()) {
							changeFileList(f.getParent(), false);
						}
					}
				}
			}
		}
	};
	/**
	 * Action string the receiver filters on and checks again in onReceive.
	 */
	public static final String PLAY_NEXT_ACTION = "PLAY_NEXT_ACTION";
	String rootPath = "/";
	ListView lv = null;
	RelativeLayout bgLayout = null;
	SharedPreferences mSharedPreferences = null;
	/**
	 * The folder being shown, or the file last clicked in onItemClick.
	 */
	String Current_Path = null;
	ListAdapter fileAdapter = null;
	ArrayList<String> fileName = null;
	ArrayList<FileBrowseAdapter.DirName> allFileName = null;

	Button quit = null;
	RelativeLayout headerLayout = null;
	LinearLayout touchView = null;
	Animation aiBottomToolbarShow = null;
	Animation aiBottomToolbarHide = null;

	/**
	 * Maps a parent folder to the row position last clicked in it; changeList reads it.
	 */
	HashMap<String,Integer> pathLocationMap = new HashMap<String,Integer>();
	/**
	 * Idle seconds counted by the timer task; touch, scroll and FLAG_SET on a visible toolbar
	 * reset it to 0.
	 */
	int flags = 0;
	private final int FLAG_SHOW = 0;
	private final int FLAG_SET = FLAG_SHOW + 1;
	/**
	 * Created in a field initializer on the UI thread, so messages from the timer thread run on
	 * the UI thread. FLAG_SHOW starts the hide slide on a visible toolbar. FLAG_SET makes a hidden
	 * toolbar visible before its slide-in, or resets the idle count.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FLAG_SHOW) {
				if (headerLayout.getVisibility() == View.VISIBLE) {
					headerLayout.startAnimation(aiBottomToolbarHide);
				}
			} else {
				if (headerLayout.getVisibility() == View.GONE) {
					headerLayout.setVisibility(View.VISIBLE);
					headerLayout.startAnimation(aiBottomToolbarShow);
				} else {
					flags = 0;
				}
			}
		}
	};
	Timer timer = null;

	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		// Returns false so touches still reach the views underneath after the toolbar logic runs.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (headerLayout.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessage(FLAG_SET);
			} else {
				flags = 0;
			}
			return false;
		}
	};

	/**
	 * Path from the last context menu selection, kept so the delete dialog's handler can read it
	 * after the menu closes.
	 */
	String path = "";
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// For an iv_nextdir view, the tag holds the folder to open, with a password check.
			// Quit restores the snapshot when the selection changed and finishes without setting a
			// result. OK saves and builds thumbnails only when something changed, and otherwise
			// finishes with RESULT_CANCELED.
			switch (v.getId()) {
			case R.id.iv_nextdir: {
				String path = v.getTag().toString();
				changeFileList(path, true);
			}
				break;
			case R.id.scan_quit:
				if (checkMediaLibrary()) {
					resetMediaData();
				}
				ScanFileActivity.this.finish();
				break;
			case R.id.scan_ok:
				if (checkMediaLibrary()) {
					MediaLibrary.seliFilelist(ScanFileActivity.this);
					Intent intent = new Intent(ScanFileActivity.this,
							ThumbCreateActivity.class);
					startActivityForResult(intent, REQUEST_CODE_CREATE_THUMB);
				} else {
					ScanFileActivity.this.setResult(RESULT_CANCELED);
					ScanFileActivity.this.finish();
				}
				break;
			}

		}

	};
}
