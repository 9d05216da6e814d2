// Stand-in for Umeng's app-exchange ad SDK: the ad service is not rebuilt, so no app is listed;
// the list is given an empty adapter and the layout shows as it is.
package com.umeng.newxp.view;

import java.util.ArrayList;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.umeng.newxp.controller.ExchangeDataService;

public class ExchangeViewManager {
	private final Context context;

	public ExchangeViewManager(Context context, ExchangeDataService service) {
		this.context = context;
	}

	public void addView(ViewGroup layout, ListView list) {
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>()));
	}
}
