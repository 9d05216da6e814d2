// Stand-in for Umeng's app-exchange ad SDK: the ad service is not rebuilt; see README.
package com.umeng.newxp.controller;

public class ExchangeDataService {
	public int autofill = 1;
	String keywords;

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
}
