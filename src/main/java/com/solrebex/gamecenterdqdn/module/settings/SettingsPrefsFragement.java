/*
 * Fragment form of the same settings screen. It inflates settings_preferences, writes the app
 * version, device model and Android release into preference summaries, and sets defaults on the
 * search switches. Its SEARCH_APK and SEARCH_ZIP_LIMIT keys are the ones LoadLocalZipTask passes
 * to MyApplication when it reads the search options.
 */
package com.solrebex.gamecenterdqdn.module.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.utilities.TranslateUtil;
import com.solrebex.lib.utilities.MobileConfig;

public class SettingsPrefsFragement extends PreferenceFragment {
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflation comes first because initializeViews looks up preferences on the screen it
		// creates.
		addPreferencesFromResource(R.xml.settings_preferences);
		initializeViews();
	}

	/**
	 * Each lookup is dereferenced at once, so a key missing from the XML makes onCreate throw a
	 * NullPointerException.
	 */
	private void initializeViews() {
		mAppVersionPreference = getPreferenceScreen().findPreference(
				APPLICATION_VERSION);
		// getActivity() supplies the context, and the fragment is already attached by the time
		// onCreate runs.
		mAppVersionPreference.setSummary(TranslateUtil
				.translate(R.string.General_AppVersion_L)
				+ " "
				+ MobileConfig.getMobileConfig(getActivity()).getPkgVerName());
		mDeviceModelPreference = getPreferenceScreen().findPreference(
				DEVICE_MODEL);
		mDeviceModelPreference.setSummary(Build.MODEL);

		mSoftVersionPreference = getPreferenceScreen().findPreference(
				SOFTWARE_VERSION);
		mSoftVersionPreference.setSummary(Build.VERSION.RELEASE);

		mSearchApkPreference = getPreferenceScreen().findPreference(SEARCH_APK);
		// APK search and the zip size limit default to true; full-mode search defaults to false.
		mSearchApkPreference.setDefaultValue(true);

		mSearchZipLimitPreference = getPreferenceScreen().findPreference(
				SEARCH_ZIP_LIMIT);
		mSearchZipLimitPreference.setDefaultValue(true);

		mSearchFullModePreference = getPreferenceScreen().findPreference(
				SEARCH_FULL_MODE);
		mSearchFullModePreference.setDefaultValue(false);
	}
}
