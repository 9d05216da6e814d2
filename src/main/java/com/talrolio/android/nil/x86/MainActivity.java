package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.entrance.ActivityPicker;
import com.talrolio.android.nil.x86.entrance.PlayListManager;
import com.talrolio.android.nil.x86.lib.DownloadActivity;
import com.talrolio.android.nil.x86.lib.OperationLog;
import com.talrolio.android.nil.x86.library.MediaChecker;
import com.talrolio.android.nil.x86.library.MediaLibrary;
import com.talrolio.android.nil.x86.multiplewindow.MultipleWindowListActivity;
import com.talrolio.android.recommend.center91.GameCenterActivity;
import com.talrolio.android.view.BackgroundAdapter;
import com.talrolio.android.view.SpreadView;
import com.talrolio.mobo.android.nil.online.Activity.MoboFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The main screen, started by WelcomeActivity once the codec is loaded: the media library as a
 * grid, or in list form as folders whose files show on a tap, and a guide that fills an empty
 * library. It also holds what the other screens share: starting a player, the time and size
 * formats, thumbnails and adding to a playlist.
 */
public class MainActivity extends Activity {
	/** WelcomeActivity's request for the first-run help */
	public static int requestCode_help = 101;
	/** the request for the codec plugin page */
	public static int requestCode_getLib = 102;
	static final int requestCode_setting = 103;
	/** ActivityScanIntelligentList, the folders a scan found */
	static final int requestCode_scan_list = 104;
	/** ThumbCreateActivity, the library scan */
	static final int requestCode_scan = 105;
	/** ScanFileActivity, picking the library folders */
	static final int requestCode_select_folder = 106;

	/** the folder the browsers start in */
	public static String Root_Path = Environment.getExternalStorageDirectory().getPath();
	/** true: the library shows as folders (the "file layout" setting is "1") */
	public static boolean isList = false;
	/** the file startPlay started last; "" for none */
	public static String currentplayPath = "";
	/** the file or folder that ShowSelectDialog adds to a playlist */
	public static String addFilePath = null;
	/** the codec plugin's name, set by WelcomeActivity */
	public static String libName = "";
	/** what NativeLibrary reports while loading the native libraries */
	public static String content = "";
	/** the beta user's number, which EntranceActivity stores as "userCode"; the log upload sends it */
	public static int userId = 0;
	/** the suffix of the thumbnails the scan writes, which the browser hides */
	public static String Video_Thumb_Suffixes = ScanFileActivity.Video_Thumb_Suffixes;
	/** the background pictures by Global.bgImgIndex; entry 0, the plain colour, is null */
	public static Drawable[] imageBgs = null;
	/** true: the players start in full-screen display mode; no setting sets it */
	public static boolean full_screen_play = false;
	/** the players add a line for each file played */
	public static OperationLog mOperationLog = null;

	LinearLayout actionbarActions = null;
	View mainLayout = null;
	GridView gridView = null;
	ListView listView = null;
	View noMediaLayout = null;
	SpreadView spreadView = null;
	GridAdapter gridAdapter = null;
	MediaLibAdapter folderAdapter = null;
	ListAdapter fileAdapter = null;
	/** in list form, the folder whose files are shown; null while the folders are shown */
	String currentFolder = null;
	/** true while this screen shows; only then are the players' broadcasts read */
	boolean isVisible = false;
	/** when Back was last pressed, for Global.double_click_to_quit */
	long lastBackTime = 0;
	Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		Setting.initSp(this);
		Setting.loadSetting(this);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		userId = sp.getInt("userCode", 0);
		currentplayPath = sp.getString("last_play_path", "");
		readLibrary();
		// what earlier sessions logged is uploaded now; this session's plays are written at exit
		mOperationLog = new OperationLog(Global.logPassword, isWifiConnected());
		mOperationLog.readLog();
		GridAdapter.normalBg = BitmapFactory.decodeResource(getResources(), R.drawable.mobo_video_default);
		GridAdapter.musicBg = BitmapFactory.decodeResource(getResources(), R.drawable.player_music_bg);
		imageBgs = new Drawable[BackgroundAdapter.resourceId.length];
		for (int i = 1; i < imageBgs.length; i++) {
			imageBgs[i] = getResources().getDrawable(BackgroundAdapter.resourceId[i]);
		}
		if (Global.bgImgIndex < imageBgs.length) {
			Global.currentBitmapDrawable = imageBgs[Global.bgImgIndex];
		}

		mainLayout = findViewById(R.id.media_view_layout);
		actionbarActions = (LinearLayout) findViewById(R.id.actionbar_actions);
		addAction(R.drawable.action_download, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, DownloadActivity.class));
			}
		});
		addAction(R.drawable.mobo_online_resource, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MoboFrame.class));
			}
		});
		addAction(R.drawable.mobo_game, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, GameCenterActivity.class));
			}
		});
		addAction(R.drawable.action_mutiple_window, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MultipleWindowListActivity.class));
			}
		});
		addAction(R.drawable.icon_more, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spreadView.startAnimation();
			}
		});
		spreadView = (SpreadView) findViewById(R.id.spread_view);
		gridView = (GridView) findViewById(R.id.GridView01);
		gridAdapter = new GridAdapter(this);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playItem(gridAdapter.getItem(position));
			}
		});
		listView = (ListView) findViewById(R.id.media_file_list);
		folderAdapter = new MediaLibAdapter(this);
		fileAdapter = new ListAdapter(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// rows are tagged "path;type": 1 a folder, 2 a media file
				String tag = String.valueOf(view.getTag());
				String path = tag.substring(0, tag.lastIndexOf(";"));
				if (currentFolder == null) {
					currentFolder = path;
					showLibrary();
				} else if (MediaLibrary.mediaHashMap.containsKey(path)) {
					playItem(MediaLibrary.mediaHashMap.get(path));
				}
			}
		});
		noMediaLayout = findViewById(R.id.no_media_layout);
		findViewById(R.id.scan_all).setOnClickListener(guideListener);
		findViewById(R.id.scan_intelligent).setOnClickListener(guideListener);
		findViewById(R.id.scan_list_file).setOnClickListener(guideListener);

		IntentFilter filter = new IntentFilter(ScanFileActivity.PLAY_NEXT_ACTION);
		// the players and the colour picker send it inside the app only
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		showLibrary();
	}

	@Override
	public void onStart() {
		super.onStart();
		isVisible = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		isVisible = false;
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("last_play_path", currentplayPath).commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		mOperationLog.writeLog();
	}

	private boolean isWifiConnected() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Global.setBackground(mainLayout, newConfig.orientation);
	}

	void addAction(int iconRes, View.OnClickListener listener) {
		ImageButton action = (ImageButton) LayoutInflater.from(this).inflate(R.layout.actionbar_item,
				actionbarActions, false);
		action.setImageResource(iconRes);
		action.setOnClickListener(listener);
		actionbarActions.addView(action);
	}

	/**
	 * Reads the stored library: the folders, the items, the play positions, the folder passwords,
	 * the files the scan skips, the playlists' last entries and the scan types.
	 */
	void readLibrary() {
		MediaLibrary.mediaPath = MediaLibrary.readFilePathList(this);
		if (MediaLibrary.mediaPath == null) {
			MediaLibrary.mediaPath = new ArrayList<String>();
		}
		MediaLibrary.mediaHashMap = MediaLibrary.readMediaMapInfo(this);
		MediaLibrary.mediaPlayTimeMap = MediaLibrary.readMediaTimeMap(this);
		MediaLibrary.readEncryptMap(this);
		MediaLibrary.readExcludeMap(this);
		MediaLibrary.readPlayIndexMap(this);
		MediaLibrary.readTypeChecked(this);
		String[] allTypes = MediaLibrary.readScanTypeList(this);
		Global.typeArray.clear();
		for (int i = 0; i < allTypes.length; i++) {
			Global.typeArray.add(allTypes[i]);
		}
		Global.typeList = MediaLibrary.getSelectType(allTypes);
	}

	/** Shows the guide for an empty library, else the grid or the list form. */
	void showLibrary() {
		Global.setBackground(mainLayout, getResources().getConfiguration().orientation);
		boolean empty = MediaLibrary.mediaHashMap == null || MediaLibrary.mediaHashMap.isEmpty();
		noMediaLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
		gridView.setVisibility(!empty && !isList ? View.VISIBLE : View.GONE);
		listView.setVisibility(!empty && isList ? View.VISIBLE : View.GONE);
		if (empty) {
			return;
		}
		if (!isList) {
			ArrayList<MediaLibrary.MediaItem> items = new ArrayList<MediaLibrary.MediaItem>(
					MediaLibrary.mediaHashMap.values());
			Collections.sort(items, new MyComparator());
			gridAdapter.setData(items);
		} else if (currentFolder == null) {
			TreeSet<String> folders = new TreeSet<String>();
			for (Iterator<String> i = MediaLibrary.mediaHashMap.keySet().iterator(); i.hasNext();) {
				folders.add(new File(i.next()).getParent());
			}
			ArrayList<MediaLibAdapter.MediaLibItem> rows = new ArrayList<MediaLibAdapter.MediaLibItem>();
			for (Iterator<String> i = folders.iterator(); i.hasNext();) {
				MediaLibAdapter.MediaLibItem row = new MediaLibAdapter.MediaLibItem();
				row.init(i.next());
				rows.add(row);
			}
			Collections.sort(rows, new MediaLibAdapter.MyComparator());
			folderAdapter.setData(rows);
			listView.setAdapter(folderAdapter);
		} else {
			ArrayList<ListAdapter.ListItem> rows = new ArrayList<ListAdapter.ListItem>();
			for (Iterator<MediaLibrary.MediaItem> i = MediaLibrary.mediaHashMap.values().iterator(); i.hasNext();) {
				MediaLibrary.MediaItem item = i.next();
				if (currentFolder.equals(new File(item.filefullpath).getParent())) {
					rows.add(new ListAdapter.ListItem(item.name, item.filefullpath, true, 2));
				}
			}
			Collections.sort(rows, new MyComparator());
			fileAdapter.setList(rows);
			listView.setAdapter(fileAdapter);
		}
	}

	/** Plays a library item, with the other media files of its folder to play next. */
	void playItem(MediaLibrary.MediaItem item) {
		Global.initVideoList(item.filefullpath, this);
		startPlay(item, this);
	}

	View.OnClickListener guideListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.scan_all:
				findMediaFolders(false);
				break;
			case R.id.scan_intelligent:
				findMediaFolders(true);
				break;
			case R.id.scan_list_file:
				startActivityForResult(new Intent(MainActivity.this, ScanFileActivity.class),
						requestCode_select_folder);
				break;
			}
		}
	};

	/**
	 * Adds the folders holding media files under Root_Path to the library folders, off the UI
	 * thread, then lets the user confirm them (ActivityScanIntelligentList). The smart scan looks
	 * only at Root_Path and its folders, the full scan at the whole tree.
	 */
	void findMediaFolders(final boolean intelligent) {
		final ProgressDialog wait = ProgressDialog.show(this, null, getString(R.string.wait_scan), true, false);
		new Thread() {
			public void run() {
				File root = new File(Root_Path);
				if (intelligent) {
					MediaLibrary.scanIntelligent(root, MainActivity.this);
				} else {
					MediaLibrary.scanAll(root);
				}
				mHandler.post(new Runnable() {
					public void run() {
						wait.dismiss();
						startActivityForResult(new Intent(MainActivity.this, ActivityScanIntelligentList.class),
								requestCode_scan_list);
					}
				});
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestCode_scan_list) {
			if (resultCode == RESULT_OK) {
				startActivityForResult(new Intent(this, ThumbCreateActivity.class), requestCode_scan);
			}
		} else if (requestCode == requestCode_scan || requestCode == requestCode_select_folder
				|| requestCode == requestCode_setting) {
			// a scan left in the background still fills the library; the receiver shows it at its end
			if (resultCode == RESULT_OK && (data == null || !data.getBooleanExtra("scan_in_background", false))) {
				readLibrary();
				currentFolder = null;
				showLibrary();
			}
		} else if (requestCode == CMPlayer.REQ_CODE_PLAYER || requestCode == 9515) {
			if (resultCode == RESULT_OK && data != null) {
				onPlayerResult(data);
			}
		}
	}

	/**
	 * The players report through onActivityResult; the broadcast they send from onStop repeats
	 * that result, and only a file the system player failed to decode is taken from it, while this
	 * screen shows. The colour picker sends it on each change to repaint the background,
	 * ThumbCreateActivity when its scan ends.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int requestCode = intent.getIntExtra("requestCode", 9515);
			if (requestCode == ActivityPicker.requestCode) {
				Global.setBackground(mainLayout, getResources().getConfiguration().orientation);
			} else if (requestCode == requestCode_scan) {
				showLibrary();
			} else if (isVisible && (requestCode == CMPlayer.REQ_CODE_PLAYER || requestCode == 9515)
					&& intent.getIntExtra("result", 0) == RESULT_OK
					&& intent.getBooleanExtra("hard_decode_failed", false)) {
				onPlayerResult(intent);
			}
		}
	};

	/**
	 * After a player: a file the system player failed to decode is played again in CMPlayer; the
	 * position is stored; the next file of Global.teleplayList is played when asked (the player has
	 * already moved Global.currentIndex to it).
	 */
	void onPlayerResult(Intent data) {
		if (data.getBooleanExtra("hard_decode_failed", false)) {
			CMPlayer.startPlayer(this, 0, data.getStringExtra("file_name"), "");
		}
		String playedPath = data.getStringExtra("video_path");
		if (playedPath != null) {
			MediaLibrary.TimeItem titem = new MediaLibrary.TimeItem();
			titem.startTime = data.getLongExtra(CMPlayer.EXT_START_TIME, 0);
			titem.totalTime = data.getLongExtra(CMPlayer.EXT_TOTAL_TIME, 0);
			if (MediaLibrary.mediaPlayTimeMap == null) {
				MediaLibrary.mediaPlayTimeMap = new HashMap<String, MediaLibrary.TimeItem>();
			}
			MediaLibrary.mediaPlayTimeMap.put(playedPath, titem);
			MediaLibrary.seliMediaTimeList(this);
		}
		if (data.getBooleanExtra("next", false) && Global.currentIndex > 0
				&& Global.currentIndex < Global.teleplayList.size()) {
			String next = Global.teleplayList.get(Global.currentIndex);
			if (MediaLibrary.mediaHashMap != null && MediaLibrary.mediaHashMap.containsKey(next)) {
				startPlay(MediaLibrary.mediaHashMap.get(next), this);
			} else {
				startPlay(next, this, "");
			}
		}
		showLibrary();
	}

	private static final int MENU_SORT = Menu.FIRST;
	private static final int MENU_RESCAN = Menu.FIRST + 1;
	private static final int MENU_PLAY_LAST = Menu.FIRST + 2;
	private static final int MENU_SETTING = Menu.FIRST + 3;
	private static final int MENU_EXIT = Menu.FIRST + 4;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SORT, 0, R.string.sort);
		menu.add(0, MENU_RESCAN, 0, R.string.action_title_refrush);
		menu.add(0, MENU_PLAY_LAST, 0, R.string.play_last_file);
		menu.add(0, MENU_SETTING, 0, R.string.setting);
		menu.add(0, MENU_EXIT, 0, R.string.exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_SORT:
			showSortDialog();
			break;
		case MENU_RESCAN:
			startActivityForResult(new Intent(this, ThumbCreateActivity.class), requestCode_scan);
			break;
		case MENU_PLAY_LAST:
			if (currentplayPath != null && new File(currentplayPath).isFile()) {
				if (MediaLibrary.mediaHashMap != null && MediaLibrary.mediaHashMap.containsKey(currentplayPath)) {
					playItem(MediaLibrary.mediaHashMap.get(currentplayPath));
				} else {
					Global.initVideoList(currentplayPath, this);
					startPlay(currentplayPath, this, "");
				}
			} else {
				Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
			}
			break;
		case MENU_SETTING:
			startActivityForResult(new Intent(this, Setting.class), requestCode_setting);
			break;
		case MENU_EXIT:
			finish();
			break;
		}
		return true;
	}

	/**
	 * The grid sorts by sort_count, the files of a folder by list_sort_count. Choosing the key in
	 * use again turns its order around.
	 */
	void showSortDialog() {
		final boolean list = isList;
		int current = list ? MyComparator.list_sort_count : MyComparator.sort_count;
		new AlertDialog.Builder(this).setTitle(R.string.sort)
				.setSingleChoiceItems(list ? R.array.list_sort_item : R.array.sort_item, current,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (list) {
									if (which == MyComparator.list_sort_count) {
										MyComparator.exchangeListSort();
									} else {
										MyComparator.list_sort_count = which;
									}
									Setting.saveSetting(MainActivity.this, "list_sort_count", which);
								} else {
									if (which == MyComparator.sort_count) {
										MyComparator.exchangeGridSort();
									} else {
										MyComparator.sort_count = which;
									}
									Setting.saveSetting(MainActivity.this, "sort_count", which);
								}
								dialog.dismiss();
								showLibrary();
							}
						}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (spreadView.isSpreaded) {
				spreadView.startAnimation();
			} else if (isList && currentFolder != null) {
				currentFolder = null;
				showLibrary();
			} else if (Global.double_click_to_quit) {
				long now = System.currentTimeMillis();
				if (now - lastBackTime < 2000) {
					finish();
				} else {
					lastBackTime = now;
					Toast.makeText(this, R.string.notify_quit_after_next_back, Toast.LENGTH_SHORT).show();
				}
			} else {
				new AlertDialog.Builder(this).setMessage(R.string.sure_exit)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The actions of the "more" menu (SpreadView), by tag. */
	public void onMoreItemClick(String tag) {
		if ("ACTION_BG_COLOR".equals(tag)) {
			startActivity(new Intent(this, ActivityPicker.class));
		} else if ("ACTION_PLAY_LIST".equals(tag)) {
			startActivity(new Intent(this, PlayListActivity.class));
		} else if ("ACTION_SETTING".equals(tag)) {
			startActivityForResult(new Intent(this, Setting.class), requestCode_setting);
		} else if ("ACTION_HELP_US".equals(tag)) {
			showHelpUsDialog();
		} else if ("ACTION_STREAMING".equals(tag)) {
			startActivity(new Intent(this, ActivityStreamInput.class));
		}
	}

	void showHelpUsDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.help_us_title).setMessage(R.string.help_us_content)
				.setPositiveButton(R.string.help_us_feedback, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("message/rfc822");
						sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@vendor.example"});
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_name) + "]Suggest");
						sendIntent.putExtra(Intent.EXTRA_TEXT, HelpUs.getBaseInfo());
						try {
							startActivity(sendIntent);
						} catch (Exception e) {
							Toast.makeText(MainActivity.this, R.string.about_no_email_app, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNeutralButton(R.string.help_us_rate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + getPackageName())));
						} catch (Exception e) {
							Toast.makeText(MainActivity.this, R.string.no_market, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.help_us_close, null).show();
	}

	/**
	 * Plays a library item. An item with several audio or subtitle tracks first opens its details
	 * once, to choose them (DetailDialogActivity plays it from there).
	 */
	public static void startPlay(MediaLibrary.MediaItem item, Activity c) {
		if ((item.audioInfoList.size() > 1 || item.subtitleList.size() > 1) && !item.hasAlert) {
			Intent intent = new Intent(c, DetailDialogActivity.class);
			intent.putExtra("open_video", true);
			intent.putExtra("pathKey", item.filefullpath);
			c.startActivity(intent);
			return;
		}
		startPlay(item.filefullpath, c, item.soundTrackSelectedIndex + "\n" + item.subtitleSelectedIndex + "\n"
				+ item.hasSubTitle);
	}

	/**
	 * Plays a file in the player useSystemPlayer picks, from the stored position when more than 5 s
	 * of it remain. param is CMPlayer's "soundTrack\nsubtitle\nhasSubTitle", "" or null.
	 */
	public static void startPlay(String path, Activity c, String param) {
		currentplayPath = path;
		long startTime = 0;
		if (MediaLibrary.mediaPlayTimeMap != null && MediaLibrary.mediaPlayTimeMap.containsKey(path)) {
			MediaLibrary.TimeItem titem = MediaLibrary.mediaPlayTimeMap.get(path);
			if (titem.totalTime - titem.startTime > 5000) {
				startTime = titem.startTime;
			}
		}
		if (useSystemPlayer(path)) {
			SystemPlayer.startPlayer(c, startTime, path);
		} else {
			CMPlayer.startPlayer(c, startTime, path, param);
		}
	}

	/**
	 * The decode mode of the file's type decides (2 soft: CMPlayer, 3 hard: SystemPlayer); in auto
	 * mode the settings do: SystemPlayer unless soft decoding is the default and the system player
	 * is not. A file the system player cannot decode goes on to CMPlayer ("hard_decode_failed").
	 */
	static boolean useSystemPlayer(String path) {
		int mode = MediaChecker.getMediaProcess(path);
		if (mode == 2) {
			return false;
		} else if (mode == 3) {
			return true;
		}
		return Setting.bSystemPlayerDefault || !Setting.Default_PlayMode_Soft;
	}

	/**
	 * Offers the playlists, and a new one, to add addFilePath to; lists are the .m3u paths
	 * PlayListActivity.getSystemPlayList gives. The caller shows the dialog.
	 */
	public static Dialog ShowSelectDialog(final ArrayList<String> lists, final Context c) {
		String[] names = new String[lists.size() + 1];
		for (int i = 0; i < lists.size(); i++) {
			String name = new File(lists.get(i)).getName();
			names[i] = name.substring(0, name.lastIndexOf("."));
		}
		names[lists.size()] = c.getString(R.string.new_play_list);
		return new AlertDialog.Builder(c).setTitle(R.string.add_playlist)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which < lists.size()) {
							PlayListManager.addFile2M3U(addFilePath, lists.get(which));
						} else {
							showNewPlayListDialog(c);
						}
					}
				}).create();
	}

	/** Asks for a name and makes a playlist of addFilePath, a file or a folder's media files. */
	static void showNewPlayListDialog(final Context c) {
		final EditText input = new EditText(c);
		new AlertDialog.Builder(c).setTitle(R.string.main_activity_input_name).setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString().trim();
						if (name.length() > 0) {
							String m3u = PlayListManager.createM3U(name, addFilePath, c);
							// createM3U writes a file's path, but none of a folder's
							if (new File(addFilePath).isDirectory()) {
								PlayListManager.addFile2M3U(addFilePath, m3u);
							}
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** The time as CMPlayer shows it: "01:02:05" for 3725000 ms, "01:05" under an hour. */
	public static String formatTime(long ms) {
		return CMPlayer.playtime2Display(ms);
	}

	/**
	 * The size in whole B, KB or MB, rounded down: 1536 gives "1KB", 5500000 "5MB". A negative
	 * size shows as the bare number.
	 */
	public static String formatFileSize(long fileSize) {
		String showSize = String.valueOf(fileSize);
		if (fileSize >= 0 && fileSize < 1024) {
			showSize += "B";
		} else if (fileSize >= 1024 && fileSize < 1024 * 1024) {
			showSize = Long.toString(fileSize / 1024) + "KB";
		} else if (fileSize >= 1024 * 1024) {
			showSize = Long.toString(fileSize / (1024 * 1024)) + "MB";
		}
		return showSize;
	}

	/** The picture in imagePath; null when there is none or it is no image. */
	public static Bitmap resetBitmap(Context c, String imagePath) {
		return Global.getBitmap(imagePath);
	}
}
