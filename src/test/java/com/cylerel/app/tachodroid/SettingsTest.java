package com.cylerel.app.tachodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.cylerel.stubs.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	static ActivityController<MyPreferences> open(mainActivity activity, Class<?> screen)
	{
		Intent intent = new Intent(activity, MyPreferences.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		return Robolectric.buildActivity(MyPreferences.class, intent).setup();
	}

	static PreferenceFragment fragment(ActivityController<MyPreferences> screen)
	{
		for (android.app.Fragment f : screen.get().getFragmentManager().getFragments())
			if (f instanceof PreferenceFragment)
				return (PreferenceFragment) f;
		return null;
	}

	@Test
	public void headersWithoutEmailInDemo() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		activity.onOptionsItemSelected(activity.menu.findItem(R.id.menu_settings));
		Intent shown = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(MyPreferences.class.getName(), shown.getComponent().getClassName());
		MyPreferences settings = Robolectric.buildActivity(MyPreferences.class, shown).setup().get();
		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		settings.onBuildHeaders(headers);
		List<String> titles = new ArrayList<String>();
		for (PreferenceActivity.Header h : headers)
			titles.add(h.getTitle(activity.getResources()).toString());
		assertEquals(java.util.Arrays.asList(activity.getString(R.string.settings_program), activity.getString(R.string.settings_pcscreader),
				activity.getString(R.string.settings_header_events_title), activity.getString(R.string.settings_header_info_title)), titles);
	}

	@Test
	public void readerScreenShowsAndStoresValues() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		activity.preferences.edit().putString(MyPreferences.Prefs_pcscreader_Fragment.settings_tachocable_connection, "BT").commit();
		ActivityController<MyPreferences> screen = open(activity, MyPreferences.Prefs_pcscreader_Fragment.class);
		PreferenceFragment f = fragment(screen);
		assertEquals("Bluetooth cable", f.findPreference(MyPreferences.Prefs_pcscreader_Fragment.settings_tachocable_connection).getSummary().toString());
		EditTextPreference prefix = (EditTextPreference) f.findPreference(MyPreferences.Prefs_pcscreader_Fragment.settings_tachocable_prefixbtname);
		assertEquals("TachoBT", prefix.getSummary().toString());
		prefix.setText("MyCable");
		((ListPreference) f.findPreference(MyPreferences.Prefs_pcscreader_Fragment.settings_tachocable_connection)).setValue("USBSTD");
		assertEquals("MyCable", prefix.getSummary().toString());
		screen.pause();
		assertEquals("MyCable", activity.preferences.getString(MyPreferences.Prefs_pcscreader_Fragment.settings_tachocable_prefixbtname, ""));
		assertEquals("USBSTD", activity.preferences.getString(MyPreferences.Prefs_pcscreader_Fragment.settings_tachocable_connection, ""));
	}

	@Test
	public void eventsScreenClampsDayCounts() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		ActivityController<MyPreferences> screen = open(activity, MyPreferences.Prefs_Events_Fragment.class);
		PreferenceFragment f = fragment(screen);
		EditTextPreference tacho = (EditTextPreference) f.findPreference(MyPreferences.Prefs_Events_Fragment.edittext_prefs_events_tachodays);
		EditTextPreference card = (EditTextPreference) f.findPreference(MyPreferences.Prefs_Events_Fragment.edittext_prefs_events_carddays);
		tacho.setText("120");
		card.setText("abc");
		assertEquals("90", tacho.getText());
		assertEquals("28", card.getSummary().toString());
		tacho.setText("45");
		assertEquals("45", tacho.getText());
		screen.pause();
		assertEquals("45", activity.preferences.getString(MyPreferences.Prefs_Events_Fragment.edittext_prefs_events_tachodays, ""));
		assertEquals("28", activity.preferences.getString(MyPreferences.Prefs_Events_Fragment.edittext_prefs_events_carddays, ""));
	}

	@Test
	public void infoScreenShowsLicenceDeviceAndVersionAndOpensServiceMode() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		PreferenceFragment f = fragment(open(activity, MyPreferences.Prefs_licencja_Fragment.class));
		assertEquals(activity.getString(R.string.demo_ext), f.findPreference("settings_info_license_description").getSummary().toString());
		assertEquals(mainActivity.device_id.toString(), f.findPreference("settings_info_deviceID").getSummary().toString());
		Preference version = f.findPreference("settings_info_appversion");
		assertEquals(BuildConfig.VERSION_NAME, version.getSummary().toString());
		for (int i = 0; i < 6; i++)
			version.getOnPreferenceClickListener().onPreferenceClick(version);
		assertNull(f.findPreference("button_service1"));
		version.getOnPreferenceClickListener().onPreferenceClick(version);
		assertNotNull(f.findPreference("button_service1"));
		assertTrue(org.robolectric.shadows.ShadowToast.showedToast(activity.getString(R.string.service_mode_enabled)));
	}
}
