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
		Preference phone = findPreference("phone");
		// an unsaved phone shows an empty summary.
		phone.setSummary(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("phone", ""));
		phone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object value) {
				// this runs before the new value is stored; returning true lets it be saved, while
				// false would keep the old number.
				preference.setSummary(value.toString());
				return true;
			}
		});
	}
}
