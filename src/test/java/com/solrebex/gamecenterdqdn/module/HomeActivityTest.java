/*
 * Launches HomeActivity through the package's launcher intent and prints the action bar title, the
 * tab names and the visible texts of the current page. It then checks that there are two tabs,
 * that pager and tabs follow each other in both directions, and that options item 2 starts the
 * settings activity.
 */
package com.solrebex.gamecenterdqdn.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.module.settings.SettingPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what the home screen shows (the README's start).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void opensWithTwoSyncedTabsAndSettings() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Proves that the launcher entry resolves to HomeActivity before the activity is built
		// from that same intent.
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		// Runs work posted to the main looper, so the page fragments have views before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ActionBar bar = activity.getSupportActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.mHomePager);

		StringBuilder screen = new StringBuilder("title: " + bar.getTitle() + "\ntabs:");
		for (int i = 0; i < bar.getTabCount(); i++) {
			screen.append(" [").append(bar.getTabAt(i).getText()).append("]");
		}
		screen.append("\npage ").append(pager.getCurrentItem()).append(":");
		// mModuleFragments is indexed by pager position, so the current item selects the visible
		// page's fragment.
		printTexts(activity.mModuleFragments.get(pager.getCurrentItem()).getView(), screen);
		System.out.println(screen);

		assertEquals(2, bar.getTabCount());
		assertEquals("Local packages", bar.getTabAt(0).getText());
		assertEquals("Optimize", bar.getTabAt(1).getText());
		assertEquals(2, pager.getAdapter().getCount());

		// Moving the pager must select the matching tab; the next step checks the reverse
		// direction.
		pager.setCurrentItem(1);
		assertEquals(1, bar.getSelectedNavigationIndex());
		bar.selectTab(bar.getTabAt(0));
		assertEquals(0, pager.getCurrentItem());

		// Fires the options-menu item with id 2. Robolectric records the resulting intent instead
		// of starting the activity.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 2, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingPreferenceActivity.class.getName(), started.getComponent().getClassName());
	}

	/**
	 * Walks the view tree depth-first. An invisible or gone view hides its whole subtree, and
	 * empty TextViews are left out.
	 */
	private static void printTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
