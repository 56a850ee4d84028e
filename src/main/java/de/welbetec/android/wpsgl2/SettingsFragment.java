/*
 * Preference screen that loads its entries from XML and labels the day-count and text-size entries
 * with the values WpsGL2 holds. It shows the package version and the stored UUID as summaries. It
 * remembers which preference the user clicked last, and its change listener rewrites a title only
 * for that remembered key.
 */
package de.welbetec.android.wpsgl2;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class SettingsFragment extends PreferenceFragment implements
		OnSharedPreferenceChangeListener {
	private final static boolean LOG = false;
	private final static String TAG = "WPSGL2:SettingsFragment";
	private String edkey = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		/* prepare resources */
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(WpsGL2.context);
		/* fill data from preferences in */
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// These titles come from the statics that WpsGL2 parses from the preferences in onResume,
		// not from the preferences directly.
		Preference prefs = findPreference("pf_nodays");
		prefs.setTitle(getString(R.string.days,
				String.valueOf(WpsGL2.ndays)));
		prefs = findPreference("pf_txtsize");
		prefs.setTitle(getString(R.string.pixel,
				String.valueOf(WpsGL2.txtsize)));
		prefs = findPreference("pf_version");
		PackageInfo info = null;
		try {
			info = WpsGL2.context.getPackageManager().getPackageInfo(
					WpsGL2.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package lookup fails, info stays null and the summary shows "ERROR".
		prefs.setSummary(info != null ? info.versionName : "ERROR");
		prefs = findPreference("pf_uuid");
		prefs.setSummary(settings.getString("UUID", CryptConnect.device_uuid));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		edkey = preference.getKey();
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * A change to any key other than the last clicked one is ignored here, so only edits made
	 * through this screen update a title.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences settings, String key) {
		/* only single changes allowed */
		if (key.equals(edkey)) {
			// The defaults "30" and "12" match the ones WpsGL2 uses when it parses these
			// preferences.
			if (key.equals("pf_nodays"))
				findPreference(key).setTitle(
						getString(R.string.days,
								settings.getString(key, "30")));
			if (key.equals("pf_txtsize"))
				findPreference(key).setTitle(
						getString(R.string.pixel, settings.getString(key, "12")));
			// Clearing edkey means a later change to the same key needs another click before its
			// title is rewritten.
			edkey = null;
		}
	}
}
