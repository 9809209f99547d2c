package com.solrebex.gamecenterdqdn.utilities;

public interface OnUnzipProgressChangedListener {
	/**
	 * amount is a percent when type is 0, else the megabytes extracted so far.
	 */
	void onProgressChanged(int amount, int type);

	void onProgressNameChanged(String name);
}
