package com.solrebex.gamecenterdqdn.download;

import android.os.Environment;

import com.solrebex.gamecenterdqdn.utilities.Dev_Mounts;

import java.util.ArrayList;
import java.util.List;

public class DeviceUitl {

	/**
	 * The removable storage: every storage location but the primary external storage.
	 */
	public static List<String> getDeviceFiles() {
		List<String> files = new ArrayList<String>(Dev_Mounts.getInstance().getAllStorageLocations());
		files.remove(Environment.getExternalStorageDirectory().getAbsolutePath());
		return files;
	}
}
