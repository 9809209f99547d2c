/*
 * Exercises the local-package tab against files created under Robolectric's external storage
 * directory: zip archives built with ZipOutputStream, and an APK copied from target/aapt/app.ap_.
 * Each test sets the scan preferences before building HomeActivity, because the first scan runs as
 * the activity starts, and then waits for the refresh. Rows are read through the adapter, where
 * position 0 is an extra item, so game rows start at 1 and counts subtract one. scan runs
 * LoadLocalZipTask directly, without the UI, to compare found paths against the settings.
 */
package com.solrebex.gamecenterdqdn.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.gamecenterdqdn.MyApplication;
import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.Wait;
import com.solrebex.gamecenterdqdn.entities.LoadZipActionType;
import com.solrebex.gamecenterdqdn.entities.LocalZipEntity;
import com.solrebex.gamecenterdqdn.task.LoadLocalZipCallback;
import com.solrebex.gamecenterdqdn.task.LoadLocalZipTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LocalInstallFragmentTest {
	private File root;
	private byte[] apk;
	private HomeActivity activity;

	@Before
	public void setUp() throws Exception {
		// Files are made relative to this directory, which the scan searches.
		root = Environment.getExternalStorageDirectory();
		// the app's own resource package is a real APK
		apk = Files.readAllBytes(new File("target/aapt/app.ap_").toPath());
	}

	@Test
	public void scanListsArchivesAndApksNewestFirstWithIcons() throws Exception {
		// Modified times of 1000, 2000 and 3000 fix the expected order: newer files come first,
		// and notes.txt is not a package type.
		File archive = zip("games/old.npk", 1000L, "game/app.apk", apk);
		write("new.apk", 2000L, apk);
		write("notes.txt", 3000L, new byte[10]);

		ListView list = startAndScan(false);

		// Only the archive and new.apk are listed; notes.txt is skipped.
		assertEquals(2, list.getAdapter().getCount() - 1);
		View first = row(list, 1);
		// The label is the file name plus its size in whole KB, using integer division of the byte
		// count by 1024.
		assertEquals("new.apk(" + apk.length / 1024 + "KB)", text(first, R.id.mFragmentHomeLocalLabel));
		assertEquals(new File(root, "new.apk").getAbsolutePath(), text(first, R.id.mFragmentHomeLocalDetailLabel));
		assertNotNull(((ImageView) first.findViewById(R.id.mFragmentHomeIconImg)).getDrawable());
		View second = row(list, 2);
		assertEquals(archive.getAbsolutePath(), text(second, R.id.mFragmentHomeLocalDetailLabel));
		// the APK inside the archive gives the icon
		assertNotNull(((ImageView) second.findViewById(R.id.mFragmentHomeIconImg)).getDrawable());
	}

	@Test
	public void nothingFoundShowsTheEmptyView() {
		// No files are created in this test, so the scan finds nothing.
		ListView list = startAndScan(false);
		View empty = ((View) list.getParent()).findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void unzipsShowingProgressThenInstallsAndRemembersTheFolder() throws Exception {
		// The archive sits two folders deep, so full mode is needed to find it. It holds a text
		// file as well as the APK, to show that all entries are extracted and that the install
		// targets the APK.
		File archive = zip("a/b/game.lpk", 1000L, "game/readme.txt", new byte[100], "game/app.apk", apk);
		ListView list = startAndScan(true);

		row(list, 1).findViewById(R.id.mFragmentHomeLocalBtn).performClick();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Progress starts at 0% and names the archive.
		assertEquals("Unzipping game.lpk: 0%", shadowOf(dialog).getMessage().toString());
		// The dialog closes when unzipping ends, and the install intent is started after that.
		Wait.until(() -> !dialog.isShowing());
		Intent install = shadowOf(activity).getNextStartedActivity();

		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Entries are extracted under the storage root with their in-archive path kept, not next
		// to the archive.
		assertEquals(new File(root, "game/app.apk").getAbsolutePath(), install.getData().getPath());
		assertTrue(new File(root, "game/readme.txt").isFile());
		// The archive's folder (a/b) is remembered; scanRulesFollowTheSettings shows that simple
		// mode then searches such folders.
		assertTrue(MyApplication.getCustomDirs().contains(archive.getParent()));
	}

	@Test
	public void longPressDeletesAfterOkAndKeepsOnCancel() throws Exception {
		// keep is newer, so it is row 1 and gone is row 2.
		File keep = write("keep.apk", 2000L, apk);
		File gone = write("gone.apk", 1000L, apk);
		ListView list = startAndScan(false);

		longPress(list, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this file?", shadowOf(dialog).getMessage().toString());
		// Cancel leaves both the file and the row.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gone.exists());
		assertEquals(2, list.getAdapter().getCount() - 1);

		longPress(list, 2);
		// OK deletes the file and removes its row, which moves keep to position 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(gone.exists());
		assertTrue(keep.exists());
		assertEquals(1, list.getAdapter().getCount() - 1);
		assertEquals(keep.getAbsolutePath(), text(row(list, 1), R.id.mFragmentHomeLocalDetailLabel));
	}

	@Test
	public void scanRulesFollowTheSettings() throws Exception {
		// With search_zip_limit on, the small big.zip is skipped. second.tpk lies within two
		// levels and deep.mpk does not. kept.npk is only found once its folder is remembered.
		// game.apk counts only while search_apk is on.
		File top = zip("big.zip", 1000L, "a.txt", new byte[10]);
		File second = write("a/second.tpk", 1000L, new byte[10]);
		File deep = write("a/b/deep.mpk", 1000L, new byte[10]);
		File remembered = write("c/d/kept.npk", 1000L, new byte[10]);
		File apkFile = write("a/game.apk", 1000L, apk);
		setting("search_zip_limit", true);
		setting("search_apk", true);
		Robolectric.buildActivity(HomeActivity.class).setup();

		// simple: two levels, zips under 20 MB skipped
		assertEquals(paths(second, apkFile), scan(LoadZipActionType.SIMPLE));
		// folders remembered by unzips are searched in simple mode
		MyApplication.addCustomDir(remembered.getParent());
		assertEquals(paths(second, remembered, apkFile), scan(LoadZipActionType.SIMPLE));
		// full depth, no zip limit, no APKs
		setting("search_zip_limit", false);
		setting("search_apk", false);
		// Full depth with no size limit now includes big.zip and deep.mpk, while search_apk=false
		// drops game.apk.
		assertEquals(paths(top, second, deep, remembered), scan(LoadZipActionType.FULL));
	}

	/**
	 * Turns off the zip size limit so the small test archives are listed, then builds the activity
	 * after the preferences are written.
	 */
	private ListView startAndScan(boolean fullMode) {
		setting("search_full_mode", fullMode);
		setting("search_zip_limit", false);
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		LocalInstallFragment fragment = (LocalInstallFragment) activity.mModuleFragments.get(HomeActivity.LOCALGAME);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		Wait.forRefresh(list);
		return list;
	}

	/**
	 * The anonymous callback can only write to effectively final locals, so the done flag lives in
	 * a one-element array. Paths are sorted so the comparison ignores scan order.
	 */
	private List<String> scan(LoadZipActionType type) {
		final List<String> found = new ArrayList<String>();
		final boolean[] done = new boolean[1];
		new LoadLocalZipTask(new LoadLocalZipCallback() {
			@Override
			public void onLocalZipLoaded(ArrayList<LocalZipEntity> zips) {
				for (LocalZipEntity zip : zips) {
					found.add(zip.getPath());
				}
				java.util.Collections.sort(found);
				done[0] = true;
			}
		}, type).execute();
		Wait.until(() -> done[0]);
		return found;
	}

	/**
	 * Sorts the same way as scan, so the two lists compare equal when they hold the same paths.
	 */
	private static List<String> paths(File... files) {
		List<String> paths = new ArrayList<String>();
		for (File file : files) {
			paths.add(file.getAbsolutePath());
		}
		java.util.Collections.sort(paths);
		return paths;
	}

	private static void longPress(ListView list, int position) {
		// Calls the long-click listener directly, using the position as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
	}

	private static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// A null convertView makes the adapter build a fresh row, whether or not that row is on
		// screen.
		return adapter.getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void setting(String key, boolean value) {
		// commit writes synchronously, so a scan started right afterwards sees the value.
		PreferenceManager.getDefaultSharedPreferences(MyApplication.gAppContext).edit().putBoolean(key, value).commit();
	}

	private File write(String name, long modified, byte[] content) throws Exception {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		// The modified time is set after closing, because writing would update it; it sets the
		// list order.
		file.setLastModified(modified);
		return file;
	}

	/**
	 * entries alternate name and bytes; for example, "a.txt", bytes makes one entry, so an odd
	 * count throws.
	 */
	private File zip(String name, long modified, Object... entries) throws Exception {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			out.write((byte[]) entries[i + 1]);
			out.closeEntry();
		}
		out.close();
		// The time is set after close for the same reason as in write.
		file.setLastModified(modified);
		return file;
	}
}
