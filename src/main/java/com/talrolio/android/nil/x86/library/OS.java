package com.talrolio.android.nil.x86.library;

import android.util.Log;

public class OS {
	private static final String TAG = "Player";

	/**
	 * Debug log line.
	 */
	public static void printD(String msg) {
		Log.d(TAG, msg);
	}
}
