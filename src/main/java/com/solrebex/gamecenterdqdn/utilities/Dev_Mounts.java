package com.solrebex.gamecenterdqdn.utilities;

import android.os.Environment;

import com.solrebex.gamecenterdqdn.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The mounted storage volumes: each is found from the app's own files folder on it,
 * <root>/Android/data/<package>/files.
 */
public class Dev_Mounts {
	private static Dev_Mounts instance = null;

	public static synchronized Dev_Mounts getInstance() {
		if (instance == null) {
			instance = new Dev_Mounts();
		}
		return instance;
	}

	public String[] getMountedPaths() {
		List<String> paths = new ArrayList<String>();
		for (File dir : MyApplication.gAppContext.getExternalFilesDirs(null)) {
			if (dir != null) {
				String path = dir.getAbsolutePath();
				int index = path.indexOf("/Android/data/");
				if (index > 0) {
					paths.add(path.substring(0, index));
				}
			}
		}
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * Environment's external storage first, then the other mounted storage, each once.
	 */
	public List<String> getAllStorageLocations() {
		List<String> locations = new ArrayList<String>();
		locations.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		for (String path : getMountedPaths()) {
			if (!locations.contains(path)) {
				locations.add(path);
			}
		}
		return locations;
	}
}
