/*
 * Builds the settings screen from the settings_preferences XML and shows read-only details as
 * summaries: the app version, the device model and the Android release. It then sets default
 * values on three search switches. The key constants name preferences in that XML and equal those
 * in SettingsPrefsFragement, whose copies LoadLocalZipTask uses to read the search options.
 */
package com.solrebex.gamecenterdqdn.module.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.utilities.TranslateUtil;
import com.solrebex.lib.utilities.MobileConfig;

public class SettingPreferenceActivity extends PreferenceActivity {
    /**
     * Each key must equal the key of a preference in settings_preferences, because the lookups
     * below find preferences by these strings.
     */
    public static final String APPLICATION_VERSION = "application_version";
    public static final String SOFTWARE_VERSION = "software_version";
    public static final String APPLICATION_IDENTIFIER = "application_identifier";
    public static final String PROTOCOL_VERSION = "protocol_version";
    public static final String DEVICE_MODEL = "device_model";
    public static final String CACHING_STRING = "caching";
    public static final String MODULE_SETTINGS = "module_settings";
    public static final String SEARCH_WHEN_I_TYPE = "search_when_i_type";
    public static final String SEARCH_APK = "search_apk";
    public static final String SEARCH_ZIP_LIMIT = "search_zip_limit";
    public static final String SEARCH_FULL_MODE = "search_full_mode";

    private Preference mAppVersionPreference;
    private Preference mDeviceModelPreference;
    private Preference mSoftVersionPreference;
    private Preference mSearchApkPreference;
    private Preference mSearchZipLimitPreference;
    private Preference mSearchFullModePreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before initializeViews runs, since every findPreference
        // call there searches the screen created here.
        addPreferencesFromResource(R.xml.settings_preferences);
        initializeViews();
    }

    /**
     * Each findPreference result is used without a null check, so all six keys looked up here must
     * exist in the XML or onCreate throws a NullPointerException.
     */
    private void initializeViews() {
        mAppVersionPreference = getPreferenceScreen().findPreference(
                APPLICATION_VERSION);
        // The summary is the translated version label, one space, then the package version name
        // from MobileConfig.
        mAppVersionPreference.setSummary(TranslateUtil
                .translate(R.string.General_AppVersion_L)
                + " "
                + MobileConfig.getMobileConfig(this).getPkgVerName());
        mDeviceModelPreference = getPreferenceScreen().findPreference(
                DEVICE_MODEL);
        mDeviceModelPreference.setSummary(Build.MODEL);
        mSoftVersionPreference = getPreferenceScreen().findPreference(
                SOFTWARE_VERSION);
        mSoftVersionPreference.setSummary(Build.VERSION.RELEASE);

        mSearchApkPreference = getPreferenceScreen().findPreference(
                SEARCH_APK);
        // The APK search and zip size limit switches default to true; full-mode search defaults to
        // false.
        mSearchApkPreference.setDefaultValue(true);

        mSearchZipLimitPreference = getPreferenceScreen().findPreference(
                SEARCH_ZIP_LIMIT);
        mSearchZipLimitPreference.setDefaultValue(true);

        mSearchFullModePreference = getPreferenceScreen().findPreference(
                SEARCH_FULL_MODE);
         mSearchFullModePreference.setDefaultValue(false);
    }
}
