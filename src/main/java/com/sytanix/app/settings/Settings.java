/*
 * Shows the preference screen from the preferences XML and turns the "picktime" entry into a
 * button: clicking it sets MainActivity's static pickNotificationTime flag and closes this
 * activity.
 */
package com.sytanix.app.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.sytanix.app.MainActivity;
import com.sytanix.app.R;

public class Settings extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		Preference button = getPreferenceManager().findPreference("picktime");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Returning true marks the click as handled; any other key returns false, so
				// default handling applies.
				if(preference.getKey().equals("picktime"))
				{
					MainActivity.pickNotificationTime = true;
					finish();
				}
				else return false;

				return true;
			}
		});

	}
}
