/*
 * Stand-in for the Umeng analytics SDK, which no registry serves with these members: it records
 * and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/** The real SDK reports uncaught errors to its service; here there is none. */
	public static void onError(Context context) {
	}
}
