package com.solrebex.gamecenterdqdn.utilities;

import com.solrebex.gamecenterdqdn.MyApplication;

public class TranslateUtil {

	/**
	 * The string resource, formatted with args.
	 */
	public static String translate(int resId, Object... args) {
		return MyApplication.gAppContext.getString(resId, args);
	}
}
