/*
 * Receives the list that UnzipUtil.unzips returns when UnzipLocalZipTask finishes.
 */
package com.solrebex.gamecenterdqdn.task;

import java.util.ArrayList;

public interface UnzipLocalZipCallback {
	public void onUnzipped(ArrayList<String> apks);
}
