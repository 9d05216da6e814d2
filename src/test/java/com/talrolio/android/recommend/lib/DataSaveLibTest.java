package com.talrolio.android.recommend.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class DataSaveLibTest {

	@Test
	public void missingFileGivesNull() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertNull(new DataSaveLib(ctx, "", "nothing_saved.tmp").getData());
		assertNull(new DataSaveLib(ctx, null, "nothing_saved.tmp").getData());
		assertNull(new DataSaveLib(ctx, "sub", "nothing_saved.tmp").getData());
	}

	@Test
	public void savedObjectIsReadBackFromTheSameDirAndName() {
		Context ctx = RuntimeEnvironment.getApplication();
		RecommendAdData saved = new RecommendAdData();
		saved.ad_flag = 2;
		saved.weiqian_flag = 3;
		new DataSaveLib(ctx, "", "recommend_ad_setting.tmp").saveData(saved);

		RecommendAdData read = (RecommendAdData) new DataSaveLib(ctx, "", "recommend_ad_setting.tmp").getData();
		assertEquals(2, read.ad_flag);
		assertEquals(3, read.weiqian_flag);
		// "" and null both mean the files folder itself; another folder holds other data.
		assertEquals(2, ((RecommendAdData) new DataSaveLib(ctx, null, "recommend_ad_setting.tmp").getData()).ad_flag);
		assertNull(new DataSaveLib(ctx, "sub", "recommend_ad_setting.tmp").getData());

		ArrayList<String> list = new ArrayList<String>();
		list.add("a");
		new DataSaveLib(ctx, "sub", "list.tmp").saveData(list);
		assertEquals(list, new DataSaveLib(ctx, "sub", "list.tmp").getData());
		list.add("b");
		new DataSaveLib(ctx, "sub", "list.tmp").saveData(list);
		assertEquals(list, new DataSaveLib(ctx, "sub", "list.tmp").getData());
	}
}
