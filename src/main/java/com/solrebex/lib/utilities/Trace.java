/*
 * Writes debug log lines under the single tag "Trace".
 */
package com.solrebex.lib.utilities;

import android.util.Log;

public class Trace {
	private static final String TAG = "Trace";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
