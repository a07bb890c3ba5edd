// Stand-in for the ad service's logger.
package com.fyber.utils;

import android.util.Log;

public class FyberLogger {
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}
}
