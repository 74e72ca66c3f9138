/*
 * A base settings screen that keeps each entry's summary showing its value. initSummary walks
 * groups recursively, so one call on the screen covers nested categories, and
 * onSharedPreferenceChanged updates the entry that changed. List entries show the label of the
 * chosen item, text entries their text, and masked text entries nothing.
 */
package com.cylerel.lib.preferences;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.method.PasswordTransformationMethod;

/**
 * A settings screen whose text and list entries show their current value as summary, but for
 * password entries.
 */
public class Prefs_summarybase_Fragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	protected SharedPreferences preferences;

	@Override
	public void onResume()
	{
		super.onResume();
		// Registered in onResume, so value changes update summaries while the screen is shown.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Keys with no entry on this screen are ignored.
		Preference pref = findPreference(key);
		if (pref != null)
			updateSummary(pref);
	}

	protected void initSummary(Preference p)
	{
		if (p instanceof PreferenceGroup)
		{
			PreferenceGroup group = (PreferenceGroup) p;
			for (int i = 0; i < group.getPreferenceCount(); i++)
				initSummary(group.getPreference(i));
		}
		else
			updateSummary(p);
	}

	private void updateSummary(Preference p)
	{
		// getEntry gives the label shown for the chosen value, not the stored value, and null when
		// the value matches no entry.
		if (p instanceof ListPreference)
			p.setSummary(((ListPreference) p).getEntry());
		// A password entry (its text is masked) shows no value.
		if (p instanceof EditTextPreference)
			p.setSummary(((EditTextPreference) p).getEditText().getTransformationMethod() instanceof PasswordTransformationMethod ? null : ((EditTextPreference) p).getText());
	}
}
