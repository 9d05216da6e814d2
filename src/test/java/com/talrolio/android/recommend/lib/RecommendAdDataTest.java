package com.talrolio.android.recommend.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrolio.android.nil.x86.Global;

@RunWith(RobolectricTestRunner.class)
public class RecommendAdDataTest {

	private Locale savedLocale;
	private boolean savedRemovedAd;

	@Before
	public void setUp() {
		savedLocale = Locale.getDefault();
		savedRemovedAd = Global.hasRemovedAd;
		Global.hasRemovedAd = false;
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(savedLocale);
		Global.hasRemovedAd = savedRemovedAd;
	}

	private static RecommendAdData data(int net, int country) {
		RecommendAdData d = new RecommendAdData();
		d.ad_open_net = net;
		d.ad_open_country = country;
		return d;
	}

	@Test
	public void defaultsNeedWifiOnlyAndRemovedAdsHideEverything() {
		RecommendAdData d = new RecommendAdData();
		assertTrue(d.needShowAd(true, false, false, 0));
		assertTrue(d.needShowAd(true, false, true, 1));
		assertTrue(d.needShowAd(true, false, false, -1));
		assertFalse(d.needShowAd(false, true, false, 0));

		Global.hasRemovedAd = true;
		assertFalse(d.needShowAd(true, true, true, 0));
		assertFalse(d.needShowAd(true, true, false, -1));
	}

	@Test
	public void networkFlag() {
		assertTrue(data(1, 2).needShowAd(false, true, false, 0));
		assertFalse(data(1, 2).needShowAd(true, false, false, 0));
		assertTrue(data(2, 2).needShowAd(false, false, false, 0));
		assertFalse(data(3, 2).needShowAd(true, true, false, 0));
	}

	@Test
	public void countryFlagFollowsTheLanguage() {
		assertFalse(data(2, 0).needShowAd(true, true, false, 0));
		assertTrue(data(2, 1).needShowAd(true, true, false, 0));
		assertFalse(data(2, 3).needShowAd(true, true, false, 0));

		Locale.setDefault(Locale.CHINA);
		assertTrue(data(2, 0).needShowAd(true, true, false, 0));
		assertFalse(data(2, 1).needShowAd(true, true, false, 0));
		assertTrue(data(2, 2).needShowAd(true, true, false, 0));
		assertFalse(data(2, 3).needShowAd(true, true, false, 0));
	}
}
