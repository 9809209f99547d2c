/*
 * Hosts the app's module fragments in a ViewPager and keeps the pager and the action bar tabs in
 * step in both directions. setContentView stores the action bar that initializeViews then uses, so
 * it must run first. initializeData starts analytics error reporting and an update check. The
 * options menu adds a settings entry that opens SettingPreferenceActivity.
 */
package com.solrebex.gamecenterdqdn.module;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.solrebex.gamecenterdqdn.BaseFragmentActivity;
import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.module.settings.SettingPreferenceActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;

public class HomeActivity extends BaseFragmentActivity implements
        ViewPager.OnPageChangeListener, ActionBar.TabListener {

    private ViewPager mModulesPager;
    private ModulesAdapter mModulesAdapter;

    private ActionBar mActionBar;

    /**
     * Page indices shared by the adapter and onPageSelected.
     */
    public static final int LOCALGAME = 0,OPTIMIZE = 1
            ,GAMECENTER = 2;

    /**
     * Holds the fragment most recently created for each page position.
     */
    public HashMap<Integer, Fragment> mModuleFragments = new HashMap<Integer, Fragment>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_home);
        mActionBar = getSupportActionBar();
    }

    @Override
    protected void initializeData() {
        MobclickAgent.onError(this);
        UmengUpdateAgent.update(this);
    }

    @Override
    protected void initializeViews() {
        mModulesPager = (ViewPager) findViewById(R.id.mHomePager);
        
        mModulesAdapter = new ModulesAdapter(getSupportFragmentManager());
        mModulesPager.setAdapter(mModulesAdapter);
        // A limit of 3 keeps every page alive rather than rebuilding it when swiped away.
        mModulesPager.setOffscreenPageLimit(3);
        mModulesPager.setSaveEnabled(true);
        mModulesPager.setOnPageChangeListener(this);

        // Tabs mode is set with the platform constant before tabs are added; adding the first tab
        // triggers the first onTabSelected.
        mActionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
        tab1 = mActionBar.newTab();
        tab1.setText(R.string.local_package_search);
        tab1.setTabListener(this);
        mActionBar.addTab(tab1);
        
        tab2 = mActionBar.newTab();
        tab2.setText(R.string.local_package_optimize);
        tab2.setTabListener(this);
        mActionBar.addTab(tab2);
    }

    class ModulesAdapter extends FragmentPagerAdapter {

        /**
         * With a count of 2 the pager only asks for positions 0 and 1, matching the two tabs.
         */
        int count = 2;

        public ModulesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment for the position, and
            // each call replaces the map entry with a new instance.
            switch (position) {
            case LOCALGAME:
                mModuleFragments.put(position, new LocalInstallFragment());
                break;
            case OPTIMIZE:
                mModuleFragments.put(position, new OptimizePackageFragment());
                break;
            case GAMECENTER:
                mModuleFragments.put(position, new GameCenterFragment());
                break;
            default:
                break;
            }
            return mModuleFragments.get(position);
        }

        @Override
        public int getCount() {
            return count;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem subMenu1Item;
        SubMenu subMenu1 = menu.addSubMenu("Settings");
        // Menu.NONE is 0, so the item id is 2, which onOptionsItemSelected matches.
        subMenu1.add(0, android.view.Menu.NONE+2, 0, R.string.general_settings);
        subMenu1Item = subMenu1.getItem();
        subMenu1Item.setIcon(R.drawable.ic_menu_settings);
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case 2:
            startActivity(new Intent(this, SettingPreferenceActivity.class));
            break;
        default:
            break;
        }
        // Reports every item as handled, whatever its id.
        return true;
    }
    private ActionBar.Tab tab1, tab2, tab;
    /**
     * Set to false after the first onTabSelected and never reset.
     */
    private boolean isFirst = true;

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // the first selection comes from adding the tabs, not from the user
        if (!isFirst) {
            // Animates the pager to the page whose index equals the tab position.
            mModulesPager.setCurrentItem(tab.getPosition(), true);
        }
        isFirst = false;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        // Swiping the pager selects the matching tab so the tab bar follows the page.
        switch (index) {
        case LOCALGAME:
            mActionBar.selectTab(tab1);
            break;
        case OPTIMIZE:
            mActionBar.selectTab(tab2);
            break;
        case GAMECENTER:
            mActionBar.selectTab(tab);
            break;
        default:
            break;
        }
    }

}
