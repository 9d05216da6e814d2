/*
 * Backs the history ListView with its own copy of the URL strings, filled at construction and
 * replaced through setData. Each row shows one URL and carries it as the view's tag, which the
 * activity's click listeners read, since getItem returns null.
 */
package com.talrolio.android.nil.x86;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterStreamingList extends BaseAdapter {

	
	ArrayList<String> urlList = new ArrayList<String>();
	public AdapterStreamingList(ArrayList<String> tempList,Context con)
    {
		if(tempList!=null&&tempList.size()>0)
		{
			urlList.addAll(tempList);
		}
		context = con;
		li = LayoutInflater.from(con);
    }
	
	public void setData(ArrayList<String> tempList)
	{ 
		// A null list leaves the current contents unchanged.
		if(tempList!=null)
		{
			urlList.clear();
			urlList.addAll(tempList);
		}
	}
	Context context = null;
	public int getCount() {
		return urlList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	 LayoutInflater li = null;
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null)
		{
			convertView= li.inflate(R.layout.adapter_history_list, null);
		} 
	 TextView tv =	((TextView)convertView.findViewById(R.id.history_url));
	 tv.setText(urlList.get(position)); 
		// The keyed tag holds the position; the plain tag holds the URL.
		convertView.setTag(R.id.history_list,position);
		convertView.setTag(urlList.get(position));
		return convertView;
	}

}
