/*
 * Stand-in for the Umeng update SDK, which no registry serves with these members: no update is
 * ever found, so nothing is shown.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	/** The real SDK asks its service for a newer version; here there never is one. */
	public static void update(Context context) {
	}
}
