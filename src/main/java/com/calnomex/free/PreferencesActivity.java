package com.calnomex.free;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import br.cloneme.R;

/**
 * Settings screen over the default SharedPreferences. The camera's resolutions come as the extras
 * "camera_resolutions#0" to "#n-1" ("WxH") with n in "listSize".
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setupResolutions();
	}

	private void setupResolutions() {
		Intent intent = getIntent();
		// With no "listSize" extra the array is empty and the preference offers no choices.
		int listSize = intent.getIntExtra("listSize", 0);
		String[] resolutions = new String[listSize];
		for (int i = 0; i < listSize; i++) {
			// A missing index extra leaves null in that slot.
			resolutions[i] = intent.getStringExtra("camera_resolutions#" + i);
		}
		ListPreference resolution = (ListPreference) findPreference(Constants.SHARED_PREFERENCES_RESOLUTION);
		resolution.setEntries(resolutions);
		// Entries and values are the same "WxH" strings, so the saved value is the text shown,
		// e.g. "640x480".
		resolution.setEntryValues(resolutions);
	}
}
