package com.talrolio.android.nil.x86;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	@Test
	public void aScanOfTheChosenFoldersLeftInTheBackgroundIsHandedOnToTheMainScreen() {
		Setting setting = Robolectric.setupActivity(Setting.class);
		Preference folders = setting.findPreference(setting.getString(R.string.setting_key_mediafile_select));
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), folders);
		Intent browser = shadowOf(setting).getNextStartedActivity();

		// ScanFileActivity passes on what ThumbCreateActivity returned
		shadowOf(setting).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra("scan_in_background", true));

		assertTrue(setting.isFinishing());
		assertTrue(shadowOf(setting).getResultIntent().getBooleanExtra("scan_in_background", false));
	}
}
