package com.talrolio.android.recommend.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.Setting;
import com.talrolio.android.nil.x86.entrance.NewVersionView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecommendLibTest {
	private static final String updateAddress = RecommendLib.updateAddress;
	private static final String welcomeAdSettingAddress = RecommendLib.welcomeAdSettingAddress;
	private static final String recommendAdSettingAddress = RecommendLib.recommendAdSettingAddress;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.get();
	}

	@After
	public void tearDown() {
		RecommendLib.updateAddress = updateAddress;
		RecommendLib.welcomeAdSettingAddress = welcomeAdSettingAddress;
		RecommendLib.recommendAdSettingAddress = recommendAdSettingAddress;
	}

	/** Every message posted to a main-thread Handler, as Setting's handler receives them. */
	static class Posted extends Handler {
		final List<Message> messages = new ArrayList<Message>();

		Posted() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			messages.add(Message.obtain(msg));
		}
	}

	/** Clicks Setting's update entry and waits until the check closes the waiting dialog; the toast it left. */
	private static CharSequence checkFromSetting() throws Exception {
		ShadowToast.reset();
		Setting setting = Robolectric.setupActivity(Setting.class);
		Preference update = setting.findPreference(setting.getString(R.string.setting_key_update_manul_preference));
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), update);
		Dialog waiting = ShadowDialog.getLatestDialog();
		for (long end = System.currentTimeMillis() + 20000; waiting.isShowing() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(waiting.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void settingsUpdateCheckShowsTheNewerVersionAndClosesItsWaitingDialog() throws Exception {
		Setting setting = Robolectric.setupActivity(Setting.class);
		Preference update = setting.findPreference(setting.getString(R.string.setting_key_update_manul_preference));
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), update);
		Dialog waiting = ShadowDialog.getLatestDialog();
		String title = setting.getString(R.string.versiondialog_title);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& !(ShadowAlertDialog.getLatestAlertDialog() != waiting
						&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(waiting.isShowing());
		assertNull(ShadowToast.getLatestToast());
		assertEquals("http://recommend.player.example/update/player.apk", VersionUpdateLib.downloadUrl1);
		LinearLayout lines = (LinearLayout) new NewVersionView(RuntimeEnvironment.getApplication()).getChildAt(0);
		assertTrue(((TextView) lines.getChildAt(1)).getText().toString().endsWith("1.3.280"));
		assertEquals("Faster start\nFixes in the subtitle search", ((TextView) lines.getChildAt(3)).getText().toString());
	}

	@Test
	public void sameVersionOrNoAnswerEndsInTheLatestVersionMessage() throws Exception {
		String latest = RuntimeEnvironment.getApplication().getString(R.string.already_lastversion);
		RecommendLib.updateAddress = RecommendLib.serverAddress + "/update/version_273.xml";
		assertEquals(latest, checkFromSetting());
		RecommendLib.updateAddress = RecommendLib.serverAddress + "/update/missing.xml";
		assertEquals(latest, checkFromSetting());
	}

	@Test
	public void pptvInstallerAddressIsPostedAsWhat1() throws Exception {
		Posted handler = new Posted();
		new RecommendLib(null).downloadPPTVClientDownloadAddress(handler);
		for (long end = System.currentTimeMillis() + 20000; handler.messages.isEmpty() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, handler.messages.size());
		assertEquals(1, handler.messages.get(0).what);
		assertEquals("http://recommend.player.example/update/pptv.apk", handler.messages.get(0).obj);
	}

	@Test
	public void adSettingsTheServerDoesNotGiveKeepTheFilesSavedBefore() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new RecommendLib(null).downloadAdSetting(context);
		RecommendLib.welcomeAdSettingAddress = RecommendLib.serverAddress + "/ad_setting/missing.xml";
		// a document without the settings
		RecommendLib.recommendAdSettingAddress = updateAddress;
		new RecommendLib(null).downloadAdSetting(context);
		assertEquals(3, ((RecommendAdData) new DataSaveLib(context, "", "welcome_ad_setting.tmp").getData()).ad_flag);
		assertEquals(2, ((RecommendAdData) new DataSaveLib(context, "", "recommend_ad_setting.tmp").getData()).weiqian_flag);
	}
}
