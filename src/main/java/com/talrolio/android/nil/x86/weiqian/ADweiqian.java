/*
 * Plain holder for one ad: its image url, click target, size and tracking beacons.
 */
package com.talrolio.android.nil.x86.weiqian;

import java.util.ArrayList;

public class ADweiqian 
{
	public String type="";
	public int width=0;
	public int height=0;
	public String duration="";
	public String clickUrl="";
	public String url="";
	public ArrayList<Beacon> beaconList=null;
}
