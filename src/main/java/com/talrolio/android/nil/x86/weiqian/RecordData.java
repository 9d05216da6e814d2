/*
 * Show and click counters for one ad format, turned to and from one text line.
 */
package com.talrolio.android.nil.x86.weiqian;

public class RecordData {
 int type=0;
 int showTimes=0;
 int clickTimes=0;
 
 public RecordData(){}
 
 public void setData(String content)
 {
	 /**
	  * format:类型：/type/展示:/showTimes/点击:/clickTimes
	  */
	 String[] contents=content.split("/");
	 // The line is split on "/", so fields 1, 3 and 5 hold the numbers: "a/3/b/10/c/2" gives type
	 // 3, 10 shows and 2 clicks.
	 type=Integer.parseInt(contents[1]);
	 showTimes=Integer.parseInt(contents[3]);
	 clickTimes=Integer.parseInt(contents[5]);	 
 }
 
 public String getData()
 {
	String ret="类型(1,视频；2,插屏；3,banner)："+"/"+type+"/"+"展示:"+"/"+showTimes+"/"+"点击:"+"/"+clickTimes; 
	return ret;
 }
 
}
