/*
 * Exposes two public static final string constants for other classes.
 */
package com.talrolio.android.nil.x86.weiqian;

public class WeiqianAppRecommend 
{
	public static final String ACOUNT_KEY="YOUR_ACCOUNT_KEY";
	public static final String ADSLOT="YOUR_ADSLOT_ID";
}
