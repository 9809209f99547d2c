/*
 * Receives, on the main thread, the sorted game package list that LoadLocalPackageTask collects.
 */
package com.solrebex.gamecenterdqdn.task;

import com.solrebex.gamecenterdqdn.entities.GpkConfigEntity;

import java.util.ArrayList;

public interface LoadLocalPackageCallback {
	public void onLocalPackageLoaded(ArrayList<GpkConfigEntity> entities);
}
