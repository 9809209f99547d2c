/*
 * Receives the sorted archive and APK list built by LoadLocalZipTask, with APK details filled in.
 */
package com.solrebex.gamecenterdqdn.task;

import com.solrebex.gamecenterdqdn.entities.LocalZipEntity;

import java.util.ArrayList;

public interface LoadLocalZipCallback {
	public void onLocalZipLoaded(ArrayList<LocalZipEntity> zips);
}
