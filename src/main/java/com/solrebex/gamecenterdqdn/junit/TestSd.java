/*
 * Logs every mounted storage path reported by Dev_Mounts, to see on a device which mount points
 * are found; it asserts nothing.
 */
package com.solrebex.gamecenterdqdn.junit;

import android.test.AndroidTestCase;

import com.solrebex.gamecenterdqdn.utilities.Dev_Mounts;
import com.solrebex.lib.utilities.Trace;

public class TestSd extends AndroidTestCase {

	public void testPaths() {
		String[] path = Dev_Mounts.getInstance().getMountedPaths();
		for (int i = 0; i < path.length; i++) {
			Trace.d("test path" + path[i]);
		}
	}

}
