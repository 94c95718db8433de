/*
 * Shows the preference screen defined by the system_setting XML resource.
 */
package com.ixvoro.applock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferenceTestActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.system_setting);
		
	}

}
