/*
 * Checks the optimise tab, which lists data folders under external storage that belong to games
 * not installed. Each row shows a display name with the folder's total size in KB, and a folder is
 * deleted after a confirm dialog. Installed packages are registered through Robolectric's
 * ShadowPackageManager. write creates sized files and stamps their folder's modified time. start
 * builds HomeActivity and waits for the first scan. Adapter position 0 is an extra item, so the
 * first folder is at position 1.
 */
package com.solrebex.gamecenterdqdn.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OptimizePackageFragmentTest {
	private File root = Environment.getExternalStorageDirectory();

	@Test
	public void scanListsPackagesOfGamesNotInstalled() throws Exception {
		// Sky Quest is installed under both of its names, so its folder is left out
		install("com.example.skyquest");
		install("com.example.skyquest.hd");
		// The folder size counts nested subfolders: 2048 + 1024 = 3072 bytes, which is shown as
		// 3KB.
		write("games/starracer/data.bin", 2048, 1000L);
		write("games/starracer/starracer/more.bin", 1024, 1000L);
		write("skyquest/data.bin", 4096, 2000L);

		ListView list = start();
		// Only games/starracer is listed; the skyquest folder is left out.
		assertEquals(1, list.getAdapter().getCount() - 1);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Star Racer(3KB)", text(row, R.id.mFragmentHomeLocalLabel));
		assertEquals(new File(root, "games/starracer").getAbsolutePath(), text(row, R.id.mFragmentHomeLocalDetailLabel));

		// a pull from the top scans again and counts the size afresh
		Wait.pull(list);
		assertEquals("Refreshing…", Wait.header(list));
		Wait.forRefresh(list);
		assertEquals(1, list.getAdapter().getCount() - 1);
		// A second scan still reports 3KB, so sizes are not added on top of the earlier result.
		assertEquals("Star Racer(3KB)", text(list.getAdapter().getView(1, null, list), R.id.mFragmentHomeLocalLabel));
	}

	@Test
	public void deleteAsksWithTheSizeAndRemovesTheFolder() throws Exception {
		write("starracer/data.bin", 2048, 1000L);
		ListView list = start();
		View empty = ((View) list.getParent()).findViewById(android.R.id.empty);
		// The empty view is hidden while at least one row exists.
		assertEquals(View.GONE, empty.getVisibility());

		list.getAdapter().getView(1, null, list).findViewById(R.id.mFragmentHomeLocalBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The question shows the folder size: 2048 bytes appears as 2KB.
		assertEquals("Delete this package (2KB)?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(root, "starracer").exists());
		assertEquals(1, list.getAdapter().getCount() - 1);

		list.getAdapter().getView(1, null, list).findViewById(R.id.mFragmentHomeLocalBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK removes the folder together with the file inside it.
		assertFalse(new File(root, "starracer").exists());
		assertEquals(0, list.getAdapter().getCount() - 1);
		// Removing the last row brings the empty view back.
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	private ListView start() {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		OptimizePackageFragment fragment = (OptimizePackageFragment) activity.mModuleFragments.get(HomeActivity.OPTIMIZE);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		Wait.forRefresh(list);
		return list;
	}


	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Registers a bare PackageInfo, so the package manager reports that package name as installed.
	 */
	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private void write(String name, int size, long modified) throws Exception {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		// Stamps the folder, not the file, with the given modified time.
		file.getParentFile().setLastModified(modified);
	}
}
