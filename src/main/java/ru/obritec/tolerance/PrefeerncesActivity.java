package ru.obritec.tolerance;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: one check box, stored in the default shared preferences under the key
 * R.string.pr_asize, that makes result and history rows show the mid-zone size.
 */
public class PrefeerncesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
