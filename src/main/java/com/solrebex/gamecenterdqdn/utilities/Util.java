package com.solrebex.gamecenterdqdn.utilities;

public class Util {

	/**
	 * Whole percent of progress in total, 0 when the total is not known.
	 */
	public static int percent(int progress, int total) {
		return total <= 0 ? 0 : (int) (progress * 100L / total);
	}
}
