/*
 * Lets the user edit the email and SMTP settings and send a test mail. onCreate loads the screen
 * from XML, fills each field from the private "Preferences" store and wires the test button. The
 * button checks the destination addresses and the SMTP fields, then sends the mail on a worker
 * thread and reports each stage by toast. onPause writes every field back to the same store, so
 * edits persist whenever the screen leaves the foreground.
 */
package com.cylerel.app.tachodroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.cylerel.lib.preferences.Prefs_summarybase_Fragment;
import com.cylerel.lib.tachocore.mainActivityBase;

public class Prefs_Emails_Fragment extends Prefs_summarybase_Fragment {

	/**
	 * Each key below names both a preference in the XML screen and the entry in this store, so
	 * onCreate and onPause read and write under the same names.
	 */
	public static String PREFERENCES_NAME= "Preferences";
	public static String edittext_prefs_emails_id="edittext_prefs_emails_id";
	public static String edittext_prefs_emails_email1="edittext_prefs_emails_email1";
	public static String checkbox_prefs_emails_enabled="checkbox_prefs_emails_enabled";
	
	public static String edittext_prefs_emails_smtp_host="edittext_prefs_emails_smtp_host";
	public static String edittext_prefs_emails_smtp_port="edittext_prefs_emails_smtp_port";
	public static String edittext_prefs_emails_smtp_email="edittext_prefs_emails_smtp_email";
	public static String edittext_prefs_emails_smtp_user="edittext_prefs_emails_smtp_user";
	public static String edittext_prefs_emails_smtp_password="edittext_prefs_emails_smtp_password";
	public static String checkbox_prefs_emails_smtp_ssl="checkbox_prefs_emails_smtp_ssl";
	// Kept for the test mail's thread, which may end after the fragment is detached.
	private Activity activity;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.emails_preferences);
		
		activity = getActivity();
		// Fields are filled from this named store, not the screen's default one, so onPause must
		// save to this same store for values to round-trip.
		preferences = getActivity().getSharedPreferences(PREFERENCES_NAME,
				Activity.MODE_PRIVATE);

		((EditTextPreference) findPreference(edittext_prefs_emails_email1))
				.setText(preferences.getString(
						edittext_prefs_emails_email1, ""));
		
		
		((EditTextPreference) findPreference(edittext_prefs_emails_id))
		.setText(preferences.getString(
				edittext_prefs_emails_id, ""));
		
		
		((EditTextPreference) findPreference(edittext_prefs_emails_smtp_host))
				.setText(preferences.getString(
						edittext_prefs_emails_smtp_host, ""));
		
		((EditTextPreference) findPreference(edittext_prefs_emails_smtp_port))
		.setText(preferences.getString(
				edittext_prefs_emails_smtp_port, ""));
		
		((EditTextPreference) findPreference(edittext_prefs_emails_smtp_email))
		.setText(preferences.getString(
				edittext_prefs_emails_smtp_email, ""));
		
		((EditTextPreference) findPreference(edittext_prefs_emails_smtp_user))
		.setText(preferences.getString(
				edittext_prefs_emails_smtp_user, ""));
		
		((EditTextPreference) findPreference(edittext_prefs_emails_smtp_password))
		.setText(preferences.getString(
				edittext_prefs_emails_smtp_password, ""));
		
		((CheckBoxPreference) findPreference(checkbox_prefs_emails_smtp_ssl))
				.setChecked(preferences.getBoolean(
						checkbox_prefs_emails_smtp_ssl, false));
		
		((CheckBoxPreference) findPreference(checkbox_prefs_emails_enabled))
		.setChecked(preferences.getBoolean(
				checkbox_prefs_emails_enabled, false));
		
		

		
		// Looked up by a literal key, which must match the button's key in the XML screen.
		Preference button_mail_test_c = findPreference("checkbox_prefs_emails_button_check_settings");
		button_mail_test_c.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference arg0) {
	        	
	         
	        	
	        	final String[] saAdresses=((EditTextPreference) findPreference(edittext_prefs_emails_email1)).getText().split("\\|");
	        	for(String sAdress:saAdresses){
	        		
	        		if(!mainActivityBase.isValidEmail(sAdress)){
	        			ToastMessage(str(R.string.destination_email_not_valid));
	        			return true; 
	        		}
	        	}
		
	        	
	        	// Values come from the live widgets, not the store, so the test uses edits that
	        	// are not yet saved.
	        	final String senderId = ((EditTextPreference) findPreference(edittext_prefs_emails_id)).getText();
	        	  final String smtphost= ((EditTextPreference) findPreference(edittext_prefs_emails_smtp_host)).getText();
	   	          final String smtpport=	((EditTextPreference) findPreference(edittext_prefs_emails_smtp_port)).getText();
	   	          final String smtpemail=((EditTextPreference) findPreference(edittext_prefs_emails_smtp_email)).getText();
	   	          final String smtpuser=	((EditTextPreference) findPreference(edittext_prefs_emails_smtp_user)).getText();
	   	          final String smtppswd=	((EditTextPreference) findPreference(edittext_prefs_emails_smtp_password)).getText();
	   	          
	   	          // All five SMTP fields must be non-empty. The port is not checked as a number
	   	          // here, and the sender id may be empty.
	   	          if(smtphost.isEmpty()||smtpport.isEmpty()||smtpuser.isEmpty()||smtppswd.isEmpty()||smtpemail.isEmpty()){
	   	        	  ToastMessage(str(R.string.smtp_server_not_valid));
	        			return true; 
	   	          }
	   	          
	   	        final boolean smtpcheck=	((CheckBoxPreference) findPreference(checkbox_prefs_emails_smtp_ssl)).isChecked();
	   	         
	   	          
	   	          // Sending runs off the UI thread because Android forbids network access on the
	   	          // main thread. The fields were copied into final locals above so the thread can
	   	          // read them.
	   	          new Thread(new Runnable() {
						public void run() {
	   	        	
	   	        	  
	   	        	  Mail m = new Mail(smtphost, smtpport, smtpuser, smtppswd,smtpcheck,smtpemail);

	   	 
	   	        	  m.setTo(saAdresses);
	   	        	  m.setSubject(str(R.string.smtp_server_test_message_subject));
	   	        	  // The body has three lines: two resource strings, then the sender id, so the
	   	        	  // recipient can tell which device sent it.
	   	        	  m.setBody(str(R.string.message_sended_from_td)+"\n"+
						   	        			 str(R.string.smtp_server_test_message_subject )+"\n"+
	   	        	  senderId);
	   	        	  m.setFrom(smtpemail);

	   	        	
							
							try {
								
								ToastMessage(str(R.string.sending_message));
								// A false result gives the failure toast. Any exception from
								// building or sending gives the no-server toast instead.
								boolean messagesended=m.send();
				                if(messagesended) {
				                	ToastMessage( str(R.string.sended_message)+". "+str(R.string.smtp_server_sended_valid));
				                  } else {
				                	  ToastMessage(str(R.string.send_message_fail  ));
				                  }
							} catch (Exception e) {
								e.printStackTrace();
								ToastMessage(str(R.string.send_noserver));
							}
	   	     
						}
					}).start();
	            
	            // Returns at once. The outcome arrives later as toasts posted from the worker
	            // thread.
	            return true;
	        }
	    });
		
		
		initSummary(getPreferenceScreen());
		
		}

	@Override
	public void onPause() {
		super.onPause();

		
		// Every field is saved, including the enabled checkbox, which is only read here. commit
		// writes synchronously before the pause finishes.
		SharedPreferences.Editor edit = preferences.edit();
		   
		edit.putString(edittext_prefs_emails_email1, ((EditTextPreference) findPreference(edittext_prefs_emails_email1)).getText());
		edit.putString(edittext_prefs_emails_id, ((EditTextPreference) findPreference(edittext_prefs_emails_id)).getText());
	 	edit.putString(edittext_prefs_emails_smtp_host, ((EditTextPreference) findPreference(edittext_prefs_emails_smtp_host)).getText());
	    edit.putString(edittext_prefs_emails_smtp_port, ((EditTextPreference) findPreference(edittext_prefs_emails_smtp_port)).getText());
	    edit.putString(edittext_prefs_emails_smtp_email, ((EditTextPreference) findPreference(edittext_prefs_emails_smtp_email)).getText());
	    edit.putString(edittext_prefs_emails_smtp_user, ((EditTextPreference) findPreference(edittext_prefs_emails_smtp_user)).getText());
	    edit.putString(edittext_prefs_emails_smtp_password, ((EditTextPreference) findPreference(edittext_prefs_emails_smtp_password)).getText());
	    edit.putBoolean(checkbox_prefs_emails_enabled, ((CheckBoxPreference) findPreference(checkbox_prefs_emails_enabled)).isChecked());
		edit.putBoolean(checkbox_prefs_emails_smtp_ssl, ((CheckBoxPreference) findPreference(checkbox_prefs_emails_smtp_ssl)).isChecked());

		edit.commit();
		
		// Stops this fragment from receiving change callbacks from the screen's store while it is
		// paused.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	

	
	/**
	 * Posts to the UI thread because it is called from the mail thread. It uses the saved
	 * activity, not getActivity, which may be null once detached.
	 */
	void ToastMessage(final String s){
		activity.runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
			    Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
			  } 
			});	
	}
	
	 /**
	  * Resolves strings through the saved activity so the worker thread can build messages after
	  * the fragment is detached.
	  */
	 public String str(int str_id ){
		 return activity.getResources().getString(str_id);
	 }
	
}
