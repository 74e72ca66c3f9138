/*
 * Shows the app's settings as a list of headers, each opening one of the nested preference
 * fragments declared here. The activity loads headers from XML, then appends headers at runtime,
 * the email one only when the license allows it, and isValidFragment lets the platform open only
 * the listed fragment classes. Each editable fragment copies stored values from the shared
 * "Preferences" file into its widgets in onCreate and writes the widget state back with commit in
 * onPause. The static getPrefs methods turn stored values into HTML lines, one key=value per line.
 */
package com.cylerel.app.tachodroid;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;

import com.cylerel.app.commodities.HtmlColors;
import com.cylerel.lib.preferences.Prefs_summarybase_Fragment;

import java.util.List;

public class MyPreferences extends PreferenceActivity {

    /**
     * Name of the SharedPreferences file opened in private mode by the program, reader and events
     * fragments, both to load widgets and to save them.
     */
    public final static String PREFERENCES_NAME = "Preferences";

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
       
        // Passing the same flag as value and mask turns on only the Up arrow and leaves the other
        // display options as they are; the tap arrives in onOptionsItemSelected as
        // android.R.id.home.
        getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);   	
    }

    /**
     * The platform asks this before instantiating a header's fragment by class name; the answer is
     * true for the listed classes and otherwise the platform's own default.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
		return isValidFragmentKitKat(fragmentName);
    }

    protected boolean isValidFragmentBase(String fragmentName) {
        // Compares fully qualified class names, which is the form onBuildHeaders stores in
        // header.fragment, so a header added there must also have its class named here to be
        // accepted without relying on the default.
        if (Prefs_program_Fragment.class.getName().equals(fragmentName) ||            	
        	Prefs_pcscreader_Fragment.class.getName().equals(fragmentName) ||
            Prefs_Events_Fragment.class.getName().equals(fragmentName) ||
            Prefs_Emails_Fragment.class.getName().equals(fragmentName) ||
            Prefs_licencja_Fragment.class.getName().equals(fragmentName)) {      
            return true;
        }
        return false;
    }
    
    
    protected boolean isValidFragmentKitKat(String fragmentName) {
        if (isValidFragmentBase(fragmentName)) {      
            return true;
        }
        // Any name not in the list gets whatever the base PreferenceActivity decides.
        return super.isValidFragment(fragmentName); 
    }
    
    //aby dodawac nowe naglowki trzeba tez dopisac nazwe klasy w isValidFragmentBase (zeby system nie wywalal bledu)
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
       
         // XML headers come first; the headers built below are appended after them, in the order
         // email (conditional), events, info.
         loadHeadersFromResource(R.xml.preference_headers, target);
         
        //dynamiczne dodawanie elementów menu opcji
         if( !mainActivity.isLicenseDemo() && !mainActivity.license.isExpiry() && mainActivity.license.PermissionAllowCustomSMTPServer)
         {
        	// Added only when the license is neither demo nor expired and grants the custom SMTP
        	// server permission; otherwise the email fragment cannot be reached from this list.
        	PreferenceActivity.Header header = new PreferenceActivity.Header();
        	header.title = str(R.string.settings_header_emails_title);
        	header.summary = str(R.string.settings_header_emails_summary);
            header.fragment = Prefs_Emails_Fragment.class.getName();
            // Add to target list.
            target.add(header);
         }
      
         // Events and info headers are appended unconditionally, whatever the license state.
         PreferenceActivity.Header header = new PreferenceActivity.Header();
     	header.title = str(R.string.settings_header_events_title);
     	header.summary = str(R.string.settings_header_events_summary);
         header.fragment = Prefs_Events_Fragment.class.getName();
         target.add(header);
         
         PreferenceActivity.Header header_info = new PreferenceActivity.Header();
     	header_info.title = str(R.string.settings_header_info_title);
     	header_info.summary = str(R.string.settings_header_info_summary);
         header_info.fragment = Prefs_licencja_Fragment.class.getName();
         target.add(header_info);
    }
    
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         int id = item.getItemId();
         switch (id) {
             case android.R.id.home:
                 // Parent comes from the manifest's parent declaration; if this screen was opened
                 // from another task, the parent stack is rebuilt, otherwise Up behaves like Back
                 // and simply finishes this screen.
                 Intent upIntent = NavUtils.getParentActivityIntent(this);
                 if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                     TaskStackBuilder.create(this)
                             .addNextIntentWithParentStack(upIntent)
                             .startActivities();
                 } else {
                     super.onBackPressed();
                 }
                 // Consumes the Up tap; every other item id falls through to the base handler.
                 return true;
         }
         return super.onOptionsItemSelected(item);
     }

     
     //helper function
     public static String str(int id)
	 {
	 	// Resolves strings through mainActivity so static code and header building need no Context
	 	// of their own.
	 	return mainActivity.str(id);
	 }


	/**
	 * Reports only the general and reader settings, general first; events, email and info values
	 * are not included.
	 */
	public static void getPrefs(SharedPreferences prefs, StringBuilder sb) {
		Prefs_program_Fragment.getPrefs(prefs, sb);
		Prefs_pcscreader_Fragment.getPrefs(prefs, sb);		
	}
	
	/**
	 * General on/off options: four checkboxes mirrored between the XML screen and the
	 * "Preferences" file.
	 */
	public static class Prefs_program_Fragment extends Prefs_summarybase_Fragment 
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.ogolne_preferences);

            // Must be set before onPause runs, since onPause edits through this field; each
            // findPreference cast assumes the XML declares that key with that widget type.
            preferences = getActivity().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            
            ((CheckBoxPreference) findPreference(checkbox_prefs_main_autosend)).setChecked(preferences.getBoolean(checkbox_prefs_main_autosend, checkbox_prefs_main_autosend_default));
            ((CheckBoxPreference) findPreference(checkbox_prefs_main_autoview)).setChecked(preferences.getBoolean(checkbox_prefs_main_autoview, checkbox_prefs_main_autoview_default));
            ((CheckBoxPreference) findPreference(checkbox_prefs_main_longclick)).setChecked(preferences.getBoolean(checkbox_prefs_main_longclick, checkbox_prefs_main_longclick_default));
            ((CheckBoxPreference) findPreference(checkbox_prefs_main_text2speech)).setChecked(preferences.getBoolean(checkbox_prefs_main_text2speech, checkbox_prefs_main_text2speech_default));
           
        }
                
        /**
         * Each key string serves both as the widget key in the XML and as the stored key; the
         * matching default is used when loading and when reporting, so an unset value shows the
         * same in both.
         */
        public static String checkbox_prefs_main_autosend = "checkbox_prefs_main_autosend";
        public static Boolean checkbox_prefs_main_autosend_default = false;

        public static String checkbox_prefs_main_autoview = "checkbox_prefs_main_autoview";
        public static Boolean checkbox_prefs_main_autoview_default = false;

        public static String checkbox_prefs_main_longclick = "checkbox_prefs_main_longclick";
        public static Boolean checkbox_prefs_main_longclick_default = false;
        
        public static String checkbox_prefs_main_text2speech = "checkbox_prefs_main_text2speech";
        /**
         * Text-to-speech is the only one of the four checkboxes that starts enabled.
         */
        public static Boolean checkbox_prefs_main_text2speech_default = true;
        
        SharedPreferences preferences;

		public static void getPrefs(SharedPreferences prefs, StringBuilder sb) {
			
			// Produces e.g. checkbox_prefs_main_autosend=, the colour tag, false, the colour end
			// tag and a line break when the key was never saved.
			sb.append(checkbox_prefs_main_autosend + "=" + HtmlColors.primaryColorTag + prefs.getBoolean(checkbox_prefs_main_autosend, checkbox_prefs_main_autosend_default) + HtmlColors.primaryColorEnd + "</BR>");
			sb.append(checkbox_prefs_main_autoview + "=" + HtmlColors.primaryColorTag + prefs.getBoolean(checkbox_prefs_main_autoview, checkbox_prefs_main_autoview_default) + HtmlColors.primaryColorEnd + "</BR>");
			sb.append(checkbox_prefs_main_longclick + "=" + HtmlColors.primaryColorTag + prefs.getBoolean(checkbox_prefs_main_longclick, checkbox_prefs_main_longclick_default) + HtmlColors.primaryColorEnd + "</BR>");
			sb.append(checkbox_prefs_main_text2speech + "=" + HtmlColors.primaryColorTag + prefs.getBoolean(checkbox_prefs_main_text2speech, checkbox_prefs_main_text2speech_default) + HtmlColors.primaryColorEnd + "</BR>");
		}
		
        @Override
        public void onPause()
        {
        	super.onPause();
         
        	//zapisywanie do shared prefs
        	SharedPreferences.Editor editor = preferences.edit();

        	// All four widget states are written every time, not only changed ones; commit writes
        	// synchronously, so the next screen reading the file sees the new values.
        	editor.putBoolean(checkbox_prefs_main_autosend, ((CheckBoxPreference) findPreference(checkbox_prefs_main_autosend)).isChecked());
        	editor.putBoolean(checkbox_prefs_main_autoview, ((CheckBoxPreference) findPreference(checkbox_prefs_main_autoview)).isChecked());
        	editor.putBoolean(checkbox_prefs_main_longclick, ((CheckBoxPreference) findPreference(checkbox_prefs_main_longclick)).isChecked());
        	editor.putBoolean(checkbox_prefs_main_text2speech, ((CheckBoxPreference) findPreference(checkbox_prefs_main_text2speech)).isChecked());
        	
        	editor.commit();
        }
        
    }
    
	/**
	 * Card reader and cable connection settings: two checkboxes, two lists and one text field,
	 * loaded and saved like the general fragment.
	 */
	public static class Prefs_pcscreader_Fragment extends Prefs_summarybase_Fragment 
    {
		@Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pcscreader_preferences);

            preferences = getActivity().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            
            ((CheckBoxPreference) findPreference(checkbox_prefs_main_pcsc_autoreadoniccpresent)).setChecked(preferences.getBoolean(checkbox_prefs_main_pcsc_autoreadoniccpresent, checkbox_prefs_main_pcsc_autoreadoniccpresent_default));
            ((CheckBoxPreference) findPreference(checkbox_prefs_main_pcsc_usedefaultparameters)).setChecked(preferences.getBoolean(checkbox_prefs_main_pcsc_usedefaultparameters, checkbox_prefs_main_pcsc_usedefaultparameters_default));
     
            //remove wrong values
			String val = preferences.getString(settings_tachocable_baddigest, settings_tachocable_baddigest_defvalue);
			// Only "1" and "2" are kept; e.g. a stored "3" or "" is shown as "1", and onPause then
			// saves that corrected value.
			if(!val.equals("1") && !val.equals("2"))
				val = settings_tachocable_baddigest_defvalue;
           
            ((ListPreference) findPreference(settings_tachocable_baddigest)).setValue(val);		
            ((ListPreference) findPreference(settings_tachocable_connection)).setValue(preferences.getString(settings_tachocable_connection, settings_tachocable_connection_default));
            ((EditTextPreference) findPreference(settings_tachocable_prefixbtname)).setText(preferences.getString(settings_tachocable_prefixbtname, settings_tachocable_prefixbtname_default));
            
            // Runs after every widget has received its loaded value.
            initSummary(getPreferenceScreen());
        }
    
		
       
        public static String checkbox_prefs_main_pcsc_autoreadoniccpresent = "checkbox_prefs_main_pcsc_autoreadoniccpresent";
        public static Boolean checkbox_prefs_main_pcsc_autoreadoniccpresent_default = false;
        
        public static String checkbox_prefs_main_pcsc_usedefaultparameters = "checkbox_prefs_main_pcsc_usedefaultparameters";
        public static Boolean checkbox_prefs_main_pcsc_usedefaultparameters_default = true;
        
        public static String settings_tachocable_baddigest = "settings_tachocable_baddigest";
		public static String settings_tachocable_baddigest_defvalue = "1";
		
		public static String settings_tachocable_connection = "settings_tachocable_connection";
		public static String settings_tachocable_connection_default = "USBSTD";
		
		public static String settings_cablereader_waittime = "settings_cablereader_waittime";
		public static String settings_cablereader_waittime_defvalue = "1";
		
		public static String settings_tachocable_prefixbtname = "settings_tachocable_prefixbtname";
		public static String settings_tachocable_prefixbtname_default = "TachoBT";
		
      
		/**
		 * Appends four lines in this order: auto-read, default parameters, connection, Bluetooth
		 * name prefix; the bad-digest and wait-time values are not part of the report.
		 */
		public static void getPrefs(SharedPreferences prefs, StringBuilder sb) {
			
			sb.append(checkbox_prefs_main_pcsc_autoreadoniccpresent + "=" + HtmlColors.primaryColorTag + prefs.getBoolean(checkbox_prefs_main_pcsc_autoreadoniccpresent, checkbox_prefs_main_pcsc_autoreadoniccpresent_default) + HtmlColors.primaryColorEnd + "</BR>");
			sb.append(checkbox_prefs_main_pcsc_usedefaultparameters + "=" + HtmlColors.primaryColorTag + prefs.getBoolean(checkbox_prefs_main_pcsc_usedefaultparameters, checkbox_prefs_main_pcsc_usedefaultparameters_default) + HtmlColors.primaryColorEnd + "</BR>");
			sb.append(settings_tachocable_connection + "=" + HtmlColors.primaryColorTag + prefs.getString(settings_tachocable_connection, settings_tachocable_connection_default) + HtmlColors.primaryColorEnd + "</BR>");
			sb.append(settings_tachocable_prefixbtname + "=" + HtmlColors.primaryColorTag + prefs.getString(settings_tachocable_prefixbtname, settings_tachocable_prefixbtname_default) + HtmlColors.primaryColorEnd + "</BR>");
		}
        
        @Override
        public void onPause()
        {
        	super.onPause();
         
        	//zapisywanie do shared prefs
        	SharedPreferences.Editor editor = preferences.edit();

        	editor.putBoolean(checkbox_prefs_main_pcsc_autoreadoniccpresent, ((CheckBoxPreference) findPreference(checkbox_prefs_main_pcsc_autoreadoniccpresent)).isChecked());
        	editor.putBoolean(checkbox_prefs_main_pcsc_usedefaultparameters, ((CheckBoxPreference) findPreference(checkbox_prefs_main_pcsc_usedefaultparameters)).isChecked());
        	
        	// List values are saved as strings, so the bad-digest choice stays "1" or "2" as
        	// chosen in the list.
        	editor.putString(settings_tachocable_baddigest, ((ListPreference) findPreference(settings_tachocable_baddigest)).getValue());
        	editor.putString(settings_tachocable_connection, ((ListPreference) findPreference(settings_tachocable_connection)).getValue());
        	editor.putString(settings_tachocable_prefixbtname, ((EditTextPreference) findPreference(settings_tachocable_prefixbtname)).getText());
        	
        	editor.commit();
        	
        	// From here on, preference changes no longer call this fragment's listener.
        	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }
	
	/**
	 * Event readout options: three checkboxes and two day counts that onSharedPreferenceChanged
	 * keeps within range.
	 */
	public static class Prefs_Events_Fragment extends Prefs_summarybase_Fragment 
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
	    {
	           super.onCreate(savedInstanceState);
	           addPreferencesFromResource(R.xml.events_preferences);

	           preferences = getActivity().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

	           ((CheckBoxPreference) findPreference(checkbox_prefs_events_enable)).setChecked(preferences.getBoolean(checkbox_prefs_events_enable, true));
	           ((CheckBoxPreference) findPreference(checkbox_prefs_events_editable)).setChecked(preferences.getBoolean(checkbox_prefs_events_editable, false));
	           ((CheckBoxPreference) findPreference(checkbox_prefs_events_uselocal)).setChecked(preferences.getBoolean(checkbox_prefs_events_uselocal, true));
	           ((EditTextPreference) findPreference(edittext_prefs_events_carddays)).setText(preferences.getString(edittext_prefs_events_carddays, Integer.toString(DEFAULT_CARD_READOUT_DAYS)));
	           ((EditTextPreference) findPreference(edittext_prefs_events_tachodays)).setText(preferences.getString(edittext_prefs_events_tachodays, Integer.toString(DEFAULT_TACHO_READOUT_DAYS)));
	           
	           initSummary(getPreferenceScreen());
	    }
	        
		/**
		 * Card readouts default to 28 days and tachograph readouts to 90.
		 */
		static final int DEFAULT_CARD_READOUT_DAYS = 28; 
		static final int DEFAULT_TACHO_READOUT_DAYS = 90;
	           
	   public static String checkbox_prefs_events_editable = "checkbox_prefs_events_editable";
	  
	   public static String checkbox_prefs_events_enable = "checkbox_prefs_events_enable";
	   public static String checkbox_prefs_events_uselocal = "checkbox_prefs_events_uselocal";
	   public static String edittext_prefs_events_carddays = "edittext_prefs_events_carddays";
	   public static String edittext_prefs_events_tachodays = "edittext_prefs_events_tachodays";
	        
	   @Override
	   public void onPause()
	   {
	    	super.onPause();
	    	
	    	//zapisywanie do shared prefs
	    	SharedPreferences.Editor editor = preferences.edit();

	    	//put bool value
	    	editor.putBoolean(checkbox_prefs_events_enable, ((CheckBoxPreference) findPreference(checkbox_prefs_events_enable)).isChecked());
	    	editor.putBoolean(checkbox_prefs_events_editable, ((CheckBoxPreference) findPreference(checkbox_prefs_events_editable)).isChecked());
	    	editor.putBoolean(checkbox_prefs_events_uselocal, ((CheckBoxPreference) findPreference(checkbox_prefs_events_uselocal)).isChecked());
	    	
	    	//put day counts (stored as text)
	    	editor.putString(edittext_prefs_events_carddays, ((EditTextPreference) findPreference(edittext_prefs_events_carddays)).getText());
	    	editor.putString(edittext_prefs_events_tachodays, ((EditTextPreference) findPreference(edittext_prefs_events_tachodays)).getText());
	    	
	    	editor.commit();

	    	// Stops the range check below from running while the screen is not in front.
	    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	   }
	   
	   @Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// A key not on this screen gives null, and checkbox keys give a CheckBoxPreference;
			// both fail the instanceof test and are ignored.
			Preference pref = findPreference(key);
			if(pref instanceof EditTextPreference) 
			{
				EditTextPreference etp = (EditTextPreference) pref; 
				String t = etp.getText();
				
				// the default is also the allowed maximum
				int maxVal;
				// Identity comparison: the card-days field gets 28 and any other text field on
				// this screen gets 90.
				if(etp == findPreference(edittext_prefs_events_carddays))
					maxVal = DEFAULT_CARD_READOUT_DAYS;
				else
					maxVal = DEFAULT_TACHO_READOUT_DAYS;
			
				int val;
				// Empty, missing or non-numeric text such as "abc" fails to parse and becomes the
				// maximum, e.g. 28 for card days.
				try{
					val = Integer.parseInt(t);
				}catch (Exception e) {
					val = maxVal;
				}
				
				// Clamps out-of-range input to the maximum, not to zero: "-5" for card days
				// becomes 28, "120" for tacho days becomes 90, "0" stays 0.
				if(val < 0 || val > maxVal)
				{
					val = maxVal;
				}
				// Writes the normalized number back as text and as summary, so e.g. "007" is shown
				// and kept as "7".
				etp.setText(Integer.toString(val));
				pref.setSummary(etp.getText());
			}
		}  
   }
	
	/**
	 * Read-only info screen: license text, device id and app version, with a hidden service button
	 * unlocked by repeated taps on the version entry.
	 */
	public static class Prefs_licencja_Fragment extends Prefs_summarybase_Fragment 
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.informacje_preferences);
            
            ((PreferenceScreen) findPreference("settings_info_license_description")).setSummary(mainActivity.GetLicenseString());
            ((PreferenceScreen) findPreference("settings_info_deviceID")).setSummary(mainActivity.device_id.toString());
            
            ((PreferenceScreen) findPreference("settings_info_appversion")).setSummary(mainActivity.versionName);
            ((PreferenceScreen) findPreference("settings_info_appversion")).setOnPreferenceClickListener(
          		  new Preference.OnPreferenceClickListener() {			
          		@Override
          		public boolean onPreferenceClick(Preference preference) {
          			
          			if(click_counter >= 6){
          				if(!service_mode_active){
                  			mainActivity.mainActivityInstance.ToastMessage(str(R.string.service_mode_enabled));
                  			// The service button is appended to the info category at runtime and
                  			// exists only in this fragment instance; a recreated screen starts
                  			// without it.
                  			PreferenceCategory mCategory = (PreferenceCategory) findPreference("settings_info_category");
                  			Preference serviceButton = new Preference(getActivity());
                  			serviceButton.setKey("button_service1");
                  			serviceButton.setTitle(R.string.service_button1_title);
                  			serviceButton.setSummary(R.string.service_button1_summary);
                  			mCategory.addPreference(serviceButton);
                  			serviceButton.setOnPreferenceClickListener(
                        		  new Preference.OnPreferenceClickListener() {	
            							@Override
            							public boolean onPreferenceClick(Preference preference) {
            								
            								// The only action of the service button: hands off to
            								// mainActivity to email the logs.
            								mainActivity.mainActivityInstance.sendEmailLogs();
            								return true;
            							}
                        		  });
                  		}
          				service_mode_active = true;
          			}else click_counter++;
          			
          			return true;
          		}
              });
        }
                
        /**
         * Per-instance state, so the tap count and service mode start over whenever the fragment
         * is created again.
         */
        private int click_counter = 0;
        private boolean service_mode_active = false;
    }

 
}
