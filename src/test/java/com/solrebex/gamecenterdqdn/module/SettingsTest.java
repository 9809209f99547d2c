/*
 * Two Robolectric tests of the settings screen. The first test places an .npk file three folders
 * down in external storage. It shows that the local game list skips that file at first. It then
 * opens settings through the home options menu and checks the summaries and checkbox defaults. It
 * turns on full-folder search and checks that resuming home rescans and finds the file. The second
 * test checks that the fragment form of the screen shows the same values.
 */
package com.solrebex.gamecenterdqdn.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.ListView;

import com.solrebex.gamecenterdqdn.MyApplication;
import com.solrebex.gamecenterdqdn.Wait;
import com.solrebex.gamecenterdqdn.module.settings.SettingPreferenceActivity;
import com.solrebex.gamecenterdqdn.module.settings.SettingsPrefsFragement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsShowTheAppAndDeviceAndFullSearchRescansOnResume() throws Exception {
		File deep = new File(Environment.getExternalStorageDirectory(), "a/b/c/deep.npk");
		deep.getParentFile().mkdirs();
		deep.createNewFile();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		ListView list = (ListView) home.get().mModuleFragments.get(HomeActivity.LOCALGAME).getView().findViewById(android.R.id.list);
		Wait.forRefresh(list);
		// The adapter holds one row that is not a game, so the count minus one is the number of
		// games: none, because full search is still off.
		assertEquals(0, list.getAdapter().getCount() - 1);

		// Selects options menu item 2 with no flags; the next line relies on this starting the
		// settings activity.
		home.get().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 2, 0);
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		// Pausing home here is what makes the later resume go through onResume, where the rescan
		// under test happens.
		home.pause();
		SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class, intent).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		assertEquals("Version 1.0", screen.findPreference("application_version").getSummary());
		assertEquals(Build.MODEL, screen.findPreference("device_model").getSummary());
		assertEquals(Build.VERSION.RELEASE, screen.findPreference("software_version").getSummary());
		assertTrue(((CheckBoxPreference) screen.findPreference("search_apk")).isChecked());
		assertTrue(((CheckBoxPreference) screen.findPreference("search_zip_limit")).isChecked());
		assertFalse(((CheckBoxPreference) screen.findPreference("search_full_mode")).isChecked());

		// a tap on "search all folders", as the settings list hands it on
		screen.onItemClick(null, null, 5, 5);
		// The default of false means a true result can only come from the click having stored the
		// setting.
		assertTrue(MyApplication.getBooleanFromSharedPreferences("search_full_mode", false));

		home.resume();
		// The header text shows that the rescan started as soon as home resumed, before any
		// waiting.
		assertEquals("Refreshing…", Wait.header(list));
		Wait.forRefresh(list);
		// One game now, the deep file, found only because full search is on.
		assertEquals(1, list.getAdapter().getCount() - 1);
	}

	@Test
	public void theFragmentShowsTheSameScreen() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SettingsPrefsFragement fragment = new SettingsPrefsFragement();
		// commitNow attaches the fragment synchronously, so its preferences already exist when
		// findPreference runs below.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertEquals("Version 1.0", fragment.findPreference("application_version").getSummary());
		assertEquals(Build.MODEL, fragment.findPreference("device_model").getSummary());
		assertTrue(((CheckBoxPreference) fragment.findPreference("search_apk")).isChecked());
	}
}
