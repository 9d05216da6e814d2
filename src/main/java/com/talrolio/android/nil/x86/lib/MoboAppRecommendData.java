/*
 * Serializable content of one rotating recommendation box: texts, image URLs, target URL, version
 * and a visibility value.
 */
package com.talrolio.android.nil.x86.lib;

import java.io.Serializable;

public class MoboAppRecommendData implements Serializable{
	public String title="";						//轮播推荐框的标题
	public String message="";					//轮播推荐框的内容
	public String contentImageUrl = "";			//轮播推荐框的图片
	public String closeImageUrl = "";			//轮播推荐框里面的关闭按钮的图片
	public String visitImageUrl = "";			//轮播推荐框里面的进入按钮的图片
	public String visitUrl = "";				//轮播推荐框里面进入按钮的网址
	public String closeText = "";				//轮播推荐框关闭按钮的文本
	public String visitText = "";				//轮播推荐框进入按钮的文本
	
	public int version=0;						//轮播推荐框的版本号
	public int visible=0;						//用于区分轮播推荐框是否能够显示
}
