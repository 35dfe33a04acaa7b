/* Stand-in for the Umeng analytics SDK: takes the app's calls and sends
 * nothing anywhere. The registry serves com.umeng.analytics:analytics only at
 * 6.x, which has no onError, onEventBegin or onEventEnd. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEventBegin(Context context, String eventId) {
	}

	public static void onEventEnd(Context context, String eventId) {
	}
}
