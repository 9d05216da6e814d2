/*
 * Serves as the player's settings screen and also as a static holder for its settings, which are
 * read from the app's default SharedPreferences. loadSetting copies stored values into static
 * fields here and in Global, CMPlayer, MainActivity and MyComparator. While the screen is open,
 * onSharedPreferenceChanged keeps part of those fields in step, and saveSetting and getByKey read
 * and write single typed values. initSp must have stored a Context before the static helpers can
 * reach the store. The activity reports back to its caller through setResult, adding the action
 * "background_color" when Global.backgroundColor differs from the color recorded at load time.
 */
package com.talrolio.android.nil.x86;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.entrance.FileTypeListActivity;
import com.talrolio.android.nil.x86.entrance.NewVersionView;
import com.talrolio.android.nil.x86.entrance.UserHelpActivity;
import com.talrolio.android.nil.x86.library.MediaLibrary;
import com.talrolio.android.recommend.lib.RecommendLib;
import com.talrolio.android.recommend.lib.VersionUpdateLib;

import java.io.File;

public class Setting extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Id for the managed progress dialog shown during the update check. It shares the value 1 with
	 * a message id, but dialog ids and handler message ids are matched separately, so they do not
	 * clash.
	 */
	private static final int DIALOG_WATING = 1;
	/**
	 * Message ids handled by handler, alongside the raw codes 2223 and 2224 that it also receives.
	 */
	private static final int MSGID_SHOW_NEWVERSION_DIALOG = 1;
	private static final int MSGID_SHOW_NO_NEWVERSION = 2;
	private static final int MSGID_DISMISS_DIALOG = 3;
	private static final int DIALOG_REFRUSH = 2;

	/**
	 * Set by initSp and used by loadSetting for resource lookups and by getByKey to create the
	 * preferences lazily.
	 */
	static Context context;
	/**
	 * Background color as of the last load or report. onStop and onKeyDown compare it with
	 * Global.backgroundColor to decide whether to send the "background_color" result.
	 */
	private static int originalColor;
	/**
	 * Created once and shared by every static helper. The editor is created on the first
	 * saveSetting call and reused afterwards.
	 */
	private static SharedPreferences sharepDefault = null;
	private static Editor edit = null;

	/**
	 * Request codes that onActivityResult uses to tell the launched activities apart.
	 */
	public static int requestCode_Change_MediaFile = 1;
	public static int request_code_type_select = 2;

	public static int requestCode_Reflash = 3;
	public static boolean bclearHistory = false;

	public static boolean bOnlyShowMediaFile = false;
	public static boolean bshowFileExtension = false;
	public static boolean bSystemPlayerDefault = false;
	public static boolean bShowSubtitleOrNot = true;
	public static boolean bShowBettoryMsg = true;
	public static boolean bShowHideFile = false;

	/**
	 * Preference keys resolved from string resources in onCreate so that click and change handlers
	 * can compare keys.
	 */
	private static String key_for_ifshow_mediafile = null;
	private static String key_for_ifshow_fileextension = null;
	private static String key_for_ifshow_hiddenfile = null;
	private static String key_for_clear_history = null;
	private static String key_for_about = null;
	private static String key_for_ifshow_subtitle = null;
	private static String key_for_ifshow_batterymsg = null;

	/**
	 * Set to true when the user opens the media file selection screen.
	 */
	public static boolean changeFile = false;

	/**
	 * Volume and brightness intervals for volume levels "1" (HIGH), "2" (MODEL) and "3" (LOW). A
	 * higher level number picks a larger interval.
	 */
	public static int VOLUME_INTERVAL_HIGH = 100;
	public static int VOLUME_INTERVAL_MODEL = 1000;
	public static int VOLUME_INTERVAL_LOW = 1900;

	public static int LIGHT_INTERVAL_HIGH = 3000;
	public static int LIGHT_INTERVAL_MODEL = 15000;
	public static int LIGHT_INTERVAL_LOW = 31000;

	public static boolean createThumb = true;
	/**
	 * These defaults match the fallbacks loadSetting passes to the preference getters. Level "2"
	 * gives intervals of 1000 and 15000.
	 */
	public static String volumeChangeLevel = "2";
	public static int volumeChangeInterval = VOLUME_INTERVAL_MODEL;
	public static int lightChangeInterval = LIGHT_INTERVAL_MODEL;
	public static boolean CLOSE_GUESTURE = false;
	public static boolean Default_PlayMode_Soft = false ;

	/**
	 * Replaces the stored context on every call, but fetches the default SharedPreferences only
	 * the first time.
	 */
	public static void initSp(Context con) {
		context = con;
		if (sharepDefault == null) {
			sharepDefault = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	/**
	 * Copies every persisted setting into static fields. Call it again after the stored values
	 * change outside this screen, because only some keys are re-read by onSharedPreferenceChanged.
	 */
	public static void loadSetting(Context con) {

		if (sharepDefault == null) {
			initSp(con);
		}
		// The seek interval is stored as a string. Any exception while parsing it, for example on
		// an empty value, falls back to 80.
		String ss = sharepDefault.getString(context.getResources()
				.getString(R.string.setting_key_btn_seek_interval), "80");
		try {
			CMPlayer.SEEK_INTERVAL_MIN = Global.parseInt(ss);
		} catch (Exception e) {
			CMPlayer.SEEK_INTERVAL_MIN = 80;
		}

		createThumb = sharepDefault.getBoolean(context.getResources().getString(
				R.string.setting_cpreference_key_thumb), true);
		volumeChangeLevel = sharepDefault.getString(context.getResources()
				.getString(R.string.setting_lpreference_key_volume), "2");

		// Maps the level to intervals: "1" gives 100/3000, "2" gives 1000/15000 and "3" gives
		// 1900/31000. Any other value sets CLOSE_GUESTURE to true and leaves both intervals at
		// their previous values.
		if ( (volumeChangeLevel != null) && volumeChangeLevel.equals("1")) {
			volumeChangeInterval = VOLUME_INTERVAL_HIGH;
			CLOSE_GUESTURE = false;
			lightChangeInterval = LIGHT_INTERVAL_HIGH;
		} else if ( (volumeChangeLevel != null) && volumeChangeLevel.equals("2")) {
			CLOSE_GUESTURE = false;
			volumeChangeInterval = VOLUME_INTERVAL_MODEL;
			lightChangeInterval = LIGHT_INTERVAL_MODEL;
		} else if ( (volumeChangeLevel != null) && volumeChangeLevel.equals("3")) {
			CLOSE_GUESTURE = false;
			volumeChangeInterval = VOLUME_INTERVAL_LOW;
			lightChangeInterval = LIGHT_INTERVAL_LOW;
		} else {
			CLOSE_GUESTURE = true;
		}

		Default_PlayMode_Soft = sharepDefault.getBoolean(context.getResources().getString(R.string.setting_cpreference_key_default_palymode), false);

		bOnlyShowMediaFile = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_key_show_media_file_only), false);
		bShowHideFile = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_key_show_hidefile), false);
		bShowBettoryMsg = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_key_show_batterymsg_ornot), true);
		bShowSubtitleOrNot = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_key_showsubtitle_ornot), true);

		// From here on, several settings are read with literal keys instead of resource strings.
		// These must match the keys in the preference XML.
		Global.screen_ratation = sharepDefault.getBoolean(
				"setting_screen_rotation", false);
		Global.characterSet = sharepDefault.getString("setting_encode_style", "Auto");
		
		bshowFileExtension = sharepDefault
				.getBoolean(
						context.getResources().getString(
								R.string.setting_key_show_file_ext_name), true);
		bSystemPlayerDefault = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_key_set_systemplayer_default),
				false);
		Log.v("tag", "currentPlayMode=" + bSystemPlayerDefault);
		Global.volumeKeySetting = sharepDefault.getString("volume_keys_setting",
				"volume_key_valume");
		Global.screenTips = sharepDefault.getBoolean("setting_screen_tips", true);
		Global.showBatteryInfo = sharepDefault.getBoolean("setting_key_show_battery_ornot", true);
		
		String layout = sharepDefault.getString(context.getResources().getString(
				R.string.setting_lpreference_key_filelayout), "2");

		// Only "1" selects the list layout. The default "2" and any other value select the
		// non-list layout.
		if ( (layout != null) && layout.equals("1")) {
			MainActivity.isList = true;
		} else {
			MainActivity.isList = false;
		}
		
		// Color.parseColor throws on a malformed string, so a bad stored color falls back to the
		// default. Setting originalColor here means that only changes made after this load count
		// as changes.
		String bgColor = sharepDefault.getString("background_keys_setting", "#676C81");
		try {
			originalColor = Color.parseColor(bgColor);
			Global.backgroundColor = Color.parseColor(bgColor);
		} catch(Exception e) {
			originalColor = Color.parseColor("#676C81");
			Global.backgroundColor = originalColor;
		}
		Global.tempBgColor = Global.backgroundColor;
		// A result of -1 means no brightness or volume has been saved under these keys.
		Global.defaultLight = sharepDefault.getFloat("CMLight", -1);
		Global.defaultVolume = sharepDefault.getFloat("CMVolume", -1);
				
		Global.bgColorRandom = sharepDefault.getBoolean("bg_color_random", false);
		// Random opaque color: Math.random() * 0x1000000 lies in 0..0xFFFFFF, and OR-ing in
		// 0xff000000 sets full alpha. For example, 0.5 gives 0x800000 and then 0xff800000. All
		// three fields get the same value, so this alone does not trigger a background-color
		// result.
		if (Global.bgColorRandom) {
			originalColor = Global.tempBgColor = Global.backgroundColor = 0xff000000 | (int) (Math.random() * 0x1000000);
		}
		Global.playNext = sharepDefault.getBoolean("setting_play_next", true);
		Global.save_brightness_volume = sharepDefault.getBoolean("setting_save_volume_brightness", false);
		Global.double_click_to_quit = sharepDefault.getBoolean("setting_key_double_click_to_quit", false);
		Global.seek_by_percent = sharepDefault.getBoolean("setting_skip_checkbox_key", false);
		Global.setting_thumb_animation = sharepDefault.getBoolean("setting_thumb_animation", false);
		
		MyComparator.sort_count = sharepDefault.getInt("sort_count", 0);
		MyComparator.list_sort_count = sharepDefault.getInt("list_sort_count", 1);
		Global.bgImgIndex  = sharepDefault.getInt("setting_background_index", 0);
		
		Global.operation_of_home_key = sharepDefault.getString("setting_key_home_operation", "1");
		Global.exitCompletely = sharepDefault.getBoolean("setting_exit_completely", false);
		Global.displayFileNameCircular = sharepDefault.getBoolean("setting_roll_file_name", true);
		Global.playWhileScreenOff = sharepDefault.getBoolean("setting_play_screen_off", false);
		
		Global.scanFilter = sharepDefault.getBoolean("setting_key_file_filter", false);
		Global.hasRemovedAd = sharepDefault.getBoolean("hasRemovedAd", false);		
		Global.saveProportionAuto = sharepDefault.getBoolean("setting_save_player_scale", false);
		Global.saveDecodeMode = sharepDefault.getBoolean("setting_save_decode_mode", false);
		// The default custom proportion is a width of 16 and a height of 9.
		Global.lastProportion = sharepDefault.getInt("player_last_proportion", 0);
		Global.lastCustomProportionHeight = sharepDefault.getInt("player_last_proportion_height", 9);
		Global.lastCustomProportionWidth = sharepDefault.getInt("player_last_proportion_width", 16);
		Global.showCloseAdDialog = sharepDefault.getBoolean("showCloseAdDialog", true);
	}

	/**
	 * Stores one value under key and commits it synchronously. The put method is chosen by the
	 * value's exact boxed class. A value of any other class, such as a Double, writes nothing, but
	 * commit still runs. If no preferences exist yet and no context was stored earlier, the call
	 * returns without writing.
	 */
	public static void saveSetting(Context con, String key, Object value) {
		if (sharepDefault == null) {
			if (context == null) {
				return;
			} else {
				initSp(con);
			}
		}
		if (edit == null) {
			edit = sharepDefault.edit();
		}		
		// A null value goes through putString.
		if (value == null || value.getClass() == String.class) {
			edit.putString(key, (String) value);
		} else if (value.getClass() == Integer.class) {
			edit.putInt(key, (Integer) value);
		} else if (value.getClass() == Long.class) {
			edit.putLong(key, (Long) value);
		} else if (value.getClass() == Boolean.class) {
			edit.putBoolean(key, (Boolean) value);
		} else if (value.getClass() == Float.class) {
			edit.putFloat(key, (Float)value);
		}
		edit.commit();
	}

	/**
	 * Reads key with a getter chosen by the default's class, so the returned type follows the
	 * default: getByKey("k", 5) returns an Integer, and getByKey("k", null) returns a String or
	 * null. A default of another class is returned unchanged. Returns "" when neither preferences
	 * nor a context are available.
	 */
	public static Object getByKey(String key, Object defaultValue) {
		if (sharepDefault == null) {
			if (context == null) {
				return "";
			} else {
				sharepDefault = PreferenceManager.getDefaultSharedPreferences(context);
			}			
		}
		if ("" == defaultValue || defaultValue == null || defaultValue.getClass() == String.class) {
			defaultValue = sharepDefault.getString(key, (String) defaultValue);
		} else {
			if (defaultValue.getClass() == Integer.class) {
				defaultValue = sharepDefault.getInt(key, (Integer) defaultValue);
			} else if (defaultValue.getClass() == Long.class) {
				defaultValue = sharepDefault.getLong(key, (Long) defaultValue);
			} else if (defaultValue.getClass() == Boolean.class) {
				defaultValue = sharepDefault.getBoolean(key, (Boolean) defaultValue);
			} else if (defaultValue.getClass() == Float.class) {
				defaultValue = sharepDefault.getFloat(key, (Float) defaultValue);
			}
		}
		return defaultValue;
	}

	/**
	 * Builds the managed dialogs opened through showDialog. Any other id is passed to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_WATING) {
			// Cannot be cancelled, so it stays open until the handler receives
			// MSGID_DISMISS_DIALOG.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getResources().getString(R.string.checking));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		} else if (id == DIALOG_REFRUSH) {
			// Shown after the set of scan types changes. Choosing OK starts ThumbCreateActivity,
			// and its result makes this screen finish.
			Dialog dialog = new AlertDialog.Builder(this).setTitle(
					R.string.dialog_message).setMessage(
							R.string.scan_type_changed).setPositiveButton(R.string.ok,
									new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivityForResult(new Intent(Setting.this,
											ThumbCreateActivity.class),
											requestCode_Reflash);
								}
							}).setNegativeButton(R.string.cancel, null).create();
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * If the background color changed while this screen was visible, reports it to the caller and
	 * closes. Updating originalColor first keeps a later stop or back press from reporting the
	 * same change again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (originalColor != Global.backgroundColor) {
			originalColor = Global.backgroundColor;
			Intent intent = new Intent();
			intent.setAction("background_color");
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// A successful media file selection is passed straight through to this screen's caller.
		if (requestCode == requestCode_Change_MediaFile) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
		} else if (requestCode == request_code_type_select) {
			// Compares only the number of selected scan types with Global.typeList. For example,
			// going from 3 types to 4 shows the refresh prompt. If either list is null, nothing is
			// shown.
			String[] tempList = MediaLibrary
					.getSelectType(MediaLibrary.readScanTypeList(this));
			if (tempList != null && Global.typeList != null) {
				if (tempList.length != Global.typeList.length) {
					showDialog(DIALOG_REFRUSH);
				}
			}
		} else if (requestCode == requestCode_Reflash) {
			// Whatever code the thumbnail activity returned, this screen reports RESULT_OK with
			// its data and closes.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * The preferences must be inflated from XML before findPreference and getPreferenceScreen can
	 * return anything.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.CustomTheme);
		addPreferencesFromResource(R.xml.setting);
		
		key_for_ifshow_mediafile = getResources().getString(
				R.string.setting_key_show_media_file_only);
		key_for_ifshow_fileextension = getResources().getString(
				R.string.setting_key_show_file_ext_name);
		key_for_ifshow_hiddenfile = getResources().getString(
				R.string.setting_key_show_hidefile);
		key_for_clear_history = getResources().getString(
				R.string.setting_key_clear_history);
		key_for_about = getResources().getString(R.string.setting_key_about);
		key_for_ifshow_subtitle = getResources().getString(
				R.string.setting_key_showsubtitle_ornot);
		key_for_ifshow_batterymsg = getResources().getString(
				R.string.setting_key_show_batterymsg_ornot);

		// Registered on the screen's SharedPreferences, so edits made in this screen reach
		// onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		cbpOnlyShowMediaFile = (CheckBoxPreference) findPreference(key_for_ifshow_mediafile);
		cbpShowHiddenFile = (CheckBoxPreference) findPreference(key_for_ifshow_hiddenfile);

		// Tiles the bitmap in both directions so it fills the whole list at any screen size.
		Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.setting_bg);
		settingBg = new BitmapDrawable(tempBitmap);
		if (settingBg != null) {
			settingBg.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
			settingBg.setDither(true);
		}
		ListView pListView = getListView();		
		// A cache color hint of 0 stops the list from painting a solid color over the tiled
		// background while scrolling.
		pListView.setCacheColorHint(0);
		pListView.setBackgroundDrawable(settingBg);		
		
		PreferenceScreen screen = this.getPreferenceScreen();
		if (screen != null) {
			setBg(screen);			
		}
	}

	CheckBoxPreference cbpOnlyShowMediaFile = null;
	CheckBoxPreference cbpShowHiddenFile = null;

	BitmapDrawable settingBg = null;

	/**
	 * Walks the preference tree. Each nested PreferenceScreen gets a click listener that paints
	 * the background onto the window of its dialog. Under a PreferenceCategory, only children that
	 * are PreferenceScreens are visited.
	 */
	void setBg(Preference preference) {
		if (preference == null) {
			return;
		}
		if (preference instanceof PreferenceScreen) {
			preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					PreferenceScreen tempScreen = (PreferenceScreen) preference;
					Window window = tempScreen.getDialog().getWindow();
					if (window != null) {
						window.setBackgroundDrawableResource(R.drawable.setting_bg);
					}
					// Returning false lets the framework go on and open the nested screen as
					// usual.
					return false;
				}
			});
			PreferenceScreen tempScreen = (PreferenceScreen) preference;
			for (int j = 0; j < tempScreen.getPreferenceCount(); j++) {
				Preference tempPreference = tempScreen.getPreference(j);
				setBg(tempPreference);
			}
		} else if (preference instanceof PreferenceCategory) {
			PreferenceCategory pc = (PreferenceCategory) preference;
			for (int i = 0; i < pc.getPreferenceCount(); i++) {
				Preference tempPreverence = pc.getPreference(i);
				if (tempPreverence instanceof PreferenceScreen) {
					setBg(tempPreverence);
				}
			}
		}
	}	

	/**
	 * Deletes a file, or a directory tree with children first so each directory is empty when it
	 * is removed. A path that does not exist is ignored, and the results of delete are not
	 * checked.
	 */
	public void deleteAll(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteAll(files[i]);
				}

				file.delete();
			}
		}
	}

	/**
	 * Handles clicks by matching the preference key against resource and literal keys. When the
	 * key is not null the superclass is always called afterwards, so nested screens and checkboxes
	 * keep their default behavior. A null key returns false.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		boolean result = false;
		String currentKey = preference.getKey();
		if (currentKey != null) {
			if ( (key_for_about != null) && (currentKey.equals(key_for_about))) {
				showAbout();
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_key_mediafile_select))) {
				changeFile = true;
				startActivityForResult(new Intent(this, ScanFileActivity.class),
						requestCode_Change_MediaFile);
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_key_show_media_file_only))) {
				// Flips the in-memory flag on each click so it follows the checkbox state the
				// framework toggles.
				bOnlyShowMediaFile = bOnlyShowMediaFile ? false : true;
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_key_show_hidefile))) {
				bShowHideFile = bShowHideFile ? false : true;
			} else if (currentKey.equals(key_for_ifshow_batterymsg)) {
				// updated in onSharedPreferenceChanged
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_preference_key_clearmedia))) {
				// Deletes thumbnails first, then clears the media and excluded maps and writes the
				// empty maps back to storage. It then resets the current play path so no removed
				// item stays selected.
				clearThumbs();
				if (MediaLibrary.mediaHashMap != null) {
					MediaLibrary.mediaHashMap.clear();
					MediaLibrary.seliMediaList(this);
				}
				if (MediaLibrary.excludedMap != null) {
					MediaLibrary.excludedMap.clear();
					MediaLibrary.writeExcludeMap(Setting.this);
				}
				MainActivity.currentplayPath = "";
				Toast.makeText(this,
						getResources().getString(R.string.setting_toast_string),
						Toast.LENGTH_SHORT).show();
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_key_clear_history))) {
				if (MediaLibrary.mediaPlayTimeMap != null) {
					MediaLibrary.mediaPlayTimeMap.clear();
					MediaLibrary.seliMediaTimeList(this);
				}
				MainActivity.currentplayPath = "";
				Toast.makeText(
						this,
						getResources().getString(R.string.setting_toast_string),
						Toast.LENGTH_SHORT).show();
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_preference_key_clearmediapath))) {
				if (MediaLibrary.mediaPath != null) {
					MediaLibrary.mediaPath.clear();
					MediaLibrary.seliFilelist(this);
				}
				Toast.makeText(
						this,
						getResources().getString(R.string.setting_toast_string),
						Toast.LENGTH_SHORT).show();
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_preference_key_clearall))) {
				// Runs every clearing step: thumbnails, media map, excluded map, media paths and
				// play times. Each emptied collection is saved again.
				clearThumbs();
				if (MediaLibrary.mediaHashMap != null) {
					MediaLibrary.mediaHashMap.clear();
					MediaLibrary.seliMediaList(this);
				}
				if (MediaLibrary.excludedMap != null) {
					MediaLibrary.excludedMap.clear();
					MediaLibrary.writeExcludeMap(Setting.this);
				}
				if (MediaLibrary.mediaPath != null) {
					MediaLibrary.mediaPath.clear();
					MediaLibrary.seliFilelist(this);
				}
				if (MediaLibrary.mediaPlayTimeMap != null) {
					MediaLibrary.mediaPlayTimeMap.clear();
					MediaLibrary.seliMediaTimeList(this);
				}
				MainActivity.currentplayPath = "";
				Toast.makeText(
						this,
						getResources().getString(R.string.setting_toast_string),
						Toast.LENGTH_SHORT).show();
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_key_update_manul_preference))) {
				// Shows the waiting dialog before the check starts. CheckVersionThread reports
				// back through handler, which closes the dialog or shows the result.
				showDialog(DIALOG_WATING);
				CheckVersionThread cvt = new CheckVersionThread();
				cvt.start();
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_cpreference_key_thumb))) {
				createThumb = createThumb ? false : true;
			} else if (currentKey.equals("setting_key_help")) {
				Intent intent = new Intent(this, UserHelpActivity.class);
				startActivity(intent);
			}

			else if (currentKey.equals("setting_key_screen_lock")) {
				// no action on click
			} else if (currentKey.equals("setting_key_scan_type")) {
				Intent intent = new Intent(this, FileTypeListActivity.class);
				startActivityForResult(intent, request_code_type_select);
			}			

			Log.v("condition", bOnlyShowMediaFile+"/"+bShowHideFile);

			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return result;

	}

	/**
	 * Posts to handler, so the follow-up work runs on the thread that owns handler and not on the
	 * caller's thread.
	 */
	private void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * Created as a field during activity construction on the UI thread, so handleMessage can show
	 * dialogs and toasts even when the messages come from CheckVersionThread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case MSGID_SHOW_NEWVERSION_DIALOG:
				Builder dialog = new AlertDialog.Builder(Setting.this);
				dialog.setTitle(getResources().getString(
						R.string.versiondialog_title));
				dialog.setView(new NewVersionView(Setting.this));

				dialog.setPositiveButton(getResources().getString(R.string.yes),
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Opens the first download address. If that throws, for example
								// because no activity can view it, it tries the second address and
								// otherwise gives up silently.
								try {
									Uri myuri = Uri
											.parse(VersionUpdateLib.downloadUrl1);
									Intent downloadIntent = new Intent(
											Intent.ACTION_VIEW, myuri);
									startActivity(downloadIntent);
								} catch (Exception e) {
									try {
										Uri myuri = Uri
												.parse(VersionUpdateLib.downloadUrl2);
										Intent downloadIntent = new Intent(
												Intent.ACTION_VIEW, myuri);
										startActivity(downloadIntent);
									} catch (Exception ee) {
									}
								}
							}
						});
				dialog.setNegativeButton(getResources().getString(
						R.string.no), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				dialog.show();
				break;
			case MSGID_SHOW_NO_NEWVERSION:
				Toast.makeText(
						Setting.this,
						getResources().getString(R.string.already_lastversion),
						Toast.LENGTH_SHORT).show();
				break;
			case MSGID_DISMISS_DIALOG:
				dismissDialog(DIALOG_WATING);
				break;
			// result codes posted by RecommendLib
			case 2223:
				// Turns the library's raw result codes into this class's own message ids and
				// handles them in a second pass.
				sendMsg(MSGID_SHOW_NEWVERSION_DIALOG);
				break;
			case 2224:
				sendMsg(MSGID_DISMISS_DIALOG);
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Deletes the thumbnail directory and empties the in-memory bitmap cache so deleted thumbnails
	 * are not shown again. The path is set to null even when it was already null.
	 */
	private void clearThumbs() {
		if (MediaLibrary.thumb_path != null) {
			String thumb_path = MediaLibrary.thumb_path;
			File f = new File(thumb_path);
			deleteAll(f);
			if (GridAdapter.mBitmapTable != null) {
				GridAdapter.mBitmapTable.clear();
			}
		}
		MediaLibrary.thumb_path = null;
	}

	/**
	 * On back, sets the result with the "background_color" action if the color changed, or else a
	 * plain RESULT_OK, then finishes. The event is still passed to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (originalColor != Global.backgroundColor) {
				originalColor = Global.backgroundColor;
				Intent intent = new Intent();
				intent.setAction("background_color");
				setResult(RESULT_OK, intent);				
			} else {
				setResult(RESULT_OK);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Re-reads only the keys handled below when a preference changes while this screen is
	 * registered. Other flags, such as createThumb or the media file filter, are kept in step by
	 * onPreferenceTreeClick instead.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (sharedPreferences != null) {
			if (key.equals(getResources().getString(
					R.string.setting_key_btn_seek_interval))) {
				String ss = sharedPreferences.getString(getResources().getString(
						R.string.setting_key_btn_seek_interval), "80");
				try {
					CMPlayer.SEEK_INTERVAL_MIN = Global.parseInt(ss);
				} catch (Exception e) {
					CMPlayer.SEEK_INTERVAL_MIN = 80;
				}
			}
			if (sharedPreferences != null) {
				if (key.equals(key_for_ifshow_subtitle)) {
					bShowSubtitleOrNot = sharedPreferences.getBoolean(
							key_for_ifshow_subtitle, true);
				} else if (key.equals(key_for_ifshow_batterymsg)) {
					bShowBettoryMsg = sharedPreferences.getBoolean(
							key_for_ifshow_batterymsg, true);
				}
				if (key.equals(getResources().getString(
						R.string.setting_lpreference_key_volume))) {
					// CLOSE_GUESTURE is cleared before the level is read, so picking "1", "2" or
					// "3" turns gestures back on. Any other value turns them off and keeps the
					// previous intervals.
					CLOSE_GUESTURE = false;
					volumeChangeLevel = sharedPreferences.getString(
							getResources().getString(
									R.string.setting_lpreference_key_volume), "2");
					if ( (volumeChangeLevel != null)
							&& volumeChangeLevel.equals("1")) {
						volumeChangeInterval = VOLUME_INTERVAL_HIGH;
						lightChangeInterval = LIGHT_INTERVAL_HIGH;
					} else if ( (volumeChangeLevel != null)
							&& volumeChangeLevel.equals("2")) {
						volumeChangeInterval = VOLUME_INTERVAL_MODEL;
						lightChangeInterval = LIGHT_INTERVAL_MODEL;
					} else if ( (volumeChangeLevel != null)
							&& volumeChangeLevel.equals("3")) {
						volumeChangeInterval = VOLUME_INTERVAL_LOW;
						lightChangeInterval = LIGHT_INTERVAL_LOW;
					} else {
						CLOSE_GUESTURE = true;
					}
				}
				if (key.equals(getResources().getString(
						R.string.setting_lpreference_key_filelayout))) {
					String layout = sharedPreferences.getString(getResources()
							.getString(R.string.setting_lpreference_key_filelayout),
							"2");
					if ( (layout != null) && layout.equals("1")) {
						MainActivity.isList = true;
					} else {
						MainActivity.isList = false;
					}
				}
							
				if (key.equals(getResources().getString(
						R.string.setting_cpreference_key_default_palymode))) {
					Default_PlayMode_Soft = sharedPreferences.getBoolean(getResources().getString(R.string.setting_cpreference_key_default_palymode), false);
				}
				
				if ("setting_screen_rotation".equals(key)) {
					Global.screen_ratation = sharedPreferences.getBoolean("setting_screen_rotation", false);
				} else if ("setting_encode_style".equals(key)) {
					Global.characterSet = sharedPreferences.getString("setting_encode_style", "Auto");
				} else if ("volume_keys_setting".equals(key)) {
					Global.volumeKeySetting = sharedPreferences.getString(key, "volume_key_valume");
				} else if ("setting_screen_tips".equals(key)) {
					Global.screenTips = sharedPreferences.getBoolean(key, true);
				} else if ("background_keys_setting".equals(key)) {
					// Only Global.backgroundColor changes here. originalColor keeps the loaded
					// color, so onStop and onKeyDown notice the difference and report it.
					String bgColor = sharedPreferences.getString("background_keys_setting", "#616C81");
					Global.backgroundColor = Color.parseColor(bgColor);
				} else if ("setting_play_next".equals(key)) {
					Global.playNext = sharedPreferences.getBoolean("setting_play_next", true);
				} else if ("setting_save_volume_brightness".equals(key)) {
					Global.save_brightness_volume = sharedPreferences.getBoolean("setting_save_volume_brightness", false);
				} else if ("setting_key_double_click_to_quit".equals(key)) {
					Global.double_click_to_quit = sharedPreferences.getBoolean("setting_key_double_click_to_quit", false);
				} else if ("setting_skip_checkbox_key".equals(key)) {
					Global.seek_by_percent = sharedPreferences.getBoolean("setting_skip_checkbox_key", false);
				} else if ("setting_thumb_animation".equals(key)) {
					Global.setting_thumb_animation = sharedPreferences.getBoolean("setting_thumb_animation", false);
				} else if ("setting_key_home_operation".equals(key)) {
					Global.operation_of_home_key = sharedPreferences.getString(key, "1");
				} else if ("setting_exit_completely".equals(key)) {
					Global.exitCompletely = sharedPreferences.getBoolean("setting_exit_completely", false);
				} else if ("setting_roll_file_name".equals(key)) {
					Global.displayFileNameCircular = sharedPreferences.getBoolean("setting_roll_file_name", true);
				} else if ("setting_play_screen_off".equals(key)) {
					Global.playWhileScreenOff = sharedPreferences.getBoolean("setting_play_screen_off", false);
				} else if ("setting_key_file_filter".equals(key)) {
					Global.scanFilter = sharedPreferences.getBoolean("setting_key_file_filter", false);
				} else if ("setting_save_player_scale".equals(key)) {
					Global.saveProportionAuto = sharedPreferences.getBoolean("setting_save_player_scale", false);
				} else if ("setting_save_decode_mode".equals(key)) {
					Global.saveDecodeMode = sharedPreferences.getBoolean("setting_save_decode_mode", false);
				}
			}
		}
	}
	
	/**
	 * Shows the about dialog. Two buttons open web pages in a viewer, and the third starts an
	 * email with device information from HelpUs.getBaseInfo.
	 */
	private void showAbout() {
		Builder aboutDialog = new AlertDialog.Builder(this);
		aboutDialog.setTitle(R.string.about_title);
		aboutDialog.setView(new AboutView(this));
		aboutDialog.setNegativeButton(R.string.about_blog, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://t.sina.com/sample_vendor"));
				startActivity(intent);
			}
		});
		aboutDialog.setNeutralButton(R.string.about_home_page, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.player-home.example"));
				startActivity(intent);
			}
		});
		aboutDialog.setPositiveButton(R.string.about_suggest, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					String[] mailto = {"feedback@vendor.example"};
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					String emailBody = HelpUs.getBaseInfo();
					sendIntent.setType("text/plain");
					// The second setType call replaces the first, so the intent goes out as
					// message/rfc822.
					sendIntent.setType("message/rfc822");
					sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[MoboPlayer]Suggest");
					sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
	
					startActivity(sendIntent);
				} catch (Exception e) {
					// Reached when starting the send intent throws, for example when no app can
					// send email.
					Toast.makeText(Setting.this, getString(R.string.about_no_email_app), Toast.LENGTH_SHORT).show();
				}
			}
		});
		aboutDialog.show();
	}

	/**
	 * Runs the update check off the UI thread. RecommendLib gets handler, so its results arrive on
	 * the UI thread as messages.
	 */
	private class CheckVersionThread extends Thread {
		@Override
		public void run() {
			RecommendLib mRecommendLib = new RecommendLib(handler);
			mRecommendLib.checkUpdate(Setting.this);
		};
	};
}
