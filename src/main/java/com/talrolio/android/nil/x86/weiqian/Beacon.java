/*
 * One tracking URL; show() fires "view" beacons after notifyTime milliseconds, and click() fires
 * "click" beacons.
 */
package com.talrolio.android.nil.x86.weiqian;

public class Beacon {
       
	public String type="";//类型：展现（view）/点击（click）
	public String url="";
	public int notifyTime=0;
}
