// Stand-in for Umeng's analytics SDK: the served 6.x jars lack onError(Context), which the code
// calls, and the analytics service is not rebuilt; every call is accepted and nothing is sent.
package com.umeng.analytics;

import java.util.Map;

import android.content.Context;

public class MobclickAgent {
	public static void setDebugMode(boolean debug) {
	}

	public static void onError(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
	}
}
