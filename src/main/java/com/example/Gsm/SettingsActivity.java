package com.example.Gsm;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);

		// show the saved phone number under its title, and the new one once it is changed; the passwords stay hidden
		for (String key : new String[] { "phone" }) {
			Preference preference = findPreference(key);
			preference.setSummary(PreferenceManager
					.getDefaultSharedPreferences(this).getString(key, ""));
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object value) {
					preference.setSummary(value.toString());
					return true;
				}
			});
		}
	}
}
