/*
 * Tests of e-mail sending against a local GreenMail SMTP server that each test starts on a free
 * port and stops afterwards. pointSettingsAtServer writes the app's e-mail preferences to match
 * that server's host, port and login. attachments reads the files back out of a received mail for
 * byte-for-byte comparison. Card reads and file-tab actions go through a FilesTabTest instance,
 * whose helpers and reader field are reused here; JUnit runs that class's @After only for its own
 * tests, so stop calls its unplug directly.
 */
package com.cylerel.app.tachodroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.cylerel.stubs.CardReaderStandIn;
import com.cylerel.stubs.Launcher;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EmailTest
{
	GreenMail smtp;
	int port;
	FilesTabTest files = new FilesTabTest();

	@Before
	public void startServer() throws Exception
	{
		// Port 0 makes the system pick a free port. The socket is closed when the block ends, so
		// GreenMail can bind that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// Registers the login that pointSettingsAtServer stores, so authenticated sends succeed.
		smtp.setUser("fleet@example.com", "fleet", "secret");
		smtp.start();
	}

	@After
	public void stop()
	{
		smtp.stop();
		// Detaches the reader created through the FilesTabTest instance, which JUnit would not do
		// for this class.
		files.unplug();
	}

	void pointSettingsAtServer(mainActivity activity)
	{
		// commit writes the values synchronously, so the next send already sees them. The port is
		// stored as text, matching the text preference the settings screen edits. Sending is
		// switched on and one recipient is set.
		activity.preferences.edit().putBoolean(Prefs_Emails_Fragment.checkbox_prefs_emails_enabled, true)
				.putString(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_host, "127.0.0.1").putString(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_port, "" + port)
				.putString(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_user, "fleet").putString(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_password, "secret")
				.putString(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_email, "fleet@example.com")
				.putString(Prefs_Emails_Fragment.edittext_prefs_emails_email1, "office@example.com").commit();
	}

	/** The attachments of one received mail, by file name. */
	static Map<String, byte[]> attachments(MimeMessage message) throws Exception
	{
		Map<String, byte[]> found = new HashMap<String, byte[]>();
		// The raw message body is parsed again as a multipart using its content type. Only parts
		// with a file name are kept, so the text part is skipped, and two parts with the same name
		// keep the later one.
		javax.mail.internet.MimeMultipart parts = new javax.mail.internet.MimeMultipart(
				new javax.mail.util.ByteArrayDataSource(message.getRawInputStream(), message.getContentType()));
		for (int i = 0; i < parts.getCount(); i++)
		{
			javax.mail.BodyPart part = parts.getBodyPart(i);
			if (part.getFileName() != null)
				found.put(part.getFileName(), part.getInputStream().readAllBytes());
		}
		return found;
	}

	static String welcome(mainActivity activity)
	{
		// The first tab's welcome text is where the counts of files still to send and files
		// pending are shown.
		pcscreaderUniFragment page = Launcher.page(activity, pcscreaderUniFragment.class);
		return ((TextView) page.getView().findViewById(R.id.TextView_welcomedescription)).getText().toString();
	}

	@Test
	public void sendsOneFileAndTickedFiles() throws Exception
	{
		mainActivity activity = files.startWithTwoFiles();
		pointSettingsAtServer(activity);
		FilesViewerFragment tab = FilesTabTest.filesTab(activity);
		String first = FilesTabTest.item(FilesTabTest.list(tab), 0, "fname");

		// Sends the first row alone through the context menu. The test expects exactly one mail,
		// to the configured recipient, carrying that file byte for byte.
		FilesTabTest.contextMenu(tab, FilesViewerFragment.MENU_CONTEXT_SEND_ID, 0);
		Launcher.waitFor(() -> smtp.getReceivedMessages().length == 1);
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("office@example.com", mail.getAllRecipients()[0].toString());
		assertArrayEquals(Files.readAllBytes(FilesTabTest.file(activity, first).toPath()), attachments(mail).get(first));
		Launcher.waitFor(() -> FilesTabTest.item(FilesTabTest.list(tab), 0, "fdescription").contains(activity.getString(R.string.sendedinday)));
		assertTrue(FilesTabTest.item(FilesTabTest.list(tab), 0, "fdescription").contains(activity.getString(R.string.sendedinday)));
		// With one of the two files sent, the welcome text counts one file still to send.
		assertTrue(welcome(activity), welcome(activity).contains(activity.getString(R.string.files_to_send).trim() + ": 1"));

		// Ticking all rows and sending them gives one mail with both files, the already sent one
		// included. After that the count disappears from the welcome text.
		FilesTabTest.menu(activity, R.id.menu_fv_checked);
		FilesTabTest.menu(activity, R.id.menu_files_sendselected);
		Launcher.waitFor(() -> smtp.getReceivedMessages().length == 2);
		assertEquals(2, attachments(smtp.getReceivedMessages()[1]).size());
		Launcher.waitFor(() -> !welcome(activity).contains(activity.getString(R.string.files_to_send).trim()));
		// The history fragment is built here without an activity, so its static context is set to
		// this activity first; the test expects two history entries.
		SendedHistoryViewerActivity.context = activity;
		assertEquals(2, new SendedHistoryViewerActivity.UniDataGridFragmentSendedHistory().getCount());
	}

	@Test
	public void offlineSendMarksFilePending() throws Exception
	{
		mainActivity activity = files.startWithTwoFiles();
		// A null active network makes the app see no connection, so the file is marked as pending
		// instead of sent. No server settings are written in this test.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FilesViewerFragment tab = FilesTabTest.filesTab(activity);
		FilesTabTest.contextMenu(tab, FilesViewerFragment.MENU_CONTEXT_SEND_ID, 0);
		assertTrue(FilesTabTest.item(FilesTabTest.list(tab), 0, "fdescription").contains(activity.getString(R.string.mustbesend)));
		assertEquals(1, activity.CountNotSendedFiles(true));
		assertTrue(welcome(activity), welcome(activity).contains(activity.getString(R.string.mustbesend).trim() + ": 1"));
	}

	@Test
	public void autosendAfterReadMailsOrMarksPending() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		// Autosend is on, but the first read happens before any mail settings exist, so its file
		// is only counted as not sent.
		activity.preferences.edit().putBoolean(MyPreferences.Prefs_program_Fragment.checkbox_prefs_main_autosend, true).commit();
		files.reader = new CardReaderStandIn(CardReaderTest.driverCard());
		files.reader.attach();
		assertEquals(activity.getString(R.string.reading_complete_noerror), CardReaderTest.read(activity));
		Launcher.waitFor(() -> activity.CountNotSendedFiles(true) == 1);
		assertEquals(1, activity.CountNotSendedFiles(true));

		pointSettingsAtServer(activity);
		Thread.sleep(1000);
		// The second read, now with settings in place, must bring exactly one mail with one
		// attachment.
		assertEquals(activity.getString(R.string.reading_complete_noerror), CardReaderTest.read(activity));
		Launcher.waitFor(() -> smtp.getReceivedMessages().length == 1);
		assertEquals(1, attachments(smtp.getReceivedMessages()[0]).size());
	}

	@Test
	public void settingsTestButtonTellsEachOutcome() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		pointSettingsAtServer(activity);
		ActivityController<MyPreferences> screen = SettingsTest.open(activity, Prefs_Emails_Fragment.class);
		PreferenceFragment f = SettingsTest.fragment(screen);
		Preference button = f.findPreference("checkbox_prefs_emails_button_check_settings");
		String summaries = "";
		for (String key : new String[] { Prefs_Emails_Fragment.edittext_prefs_emails_smtp_host, Prefs_Emails_Fragment.edittext_prefs_emails_smtp_port,
				Prefs_Emails_Fragment.edittext_prefs_emails_smtp_user, Prefs_Emails_Fragment.edittext_prefs_emails_smtp_email,
				Prefs_Emails_Fragment.edittext_prefs_emails_email1, Prefs_Emails_Fragment.edittext_prefs_emails_smtp_password })
			summaries += f.findPreference(key).getSummary() + "|";
		// Each summary shows the stored value except the password. Its summary is null and appears
		// as the text null through string concatenation.
		assertEquals("127.0.0.1|" + port + "|fleet|fleet@example.com|office@example.com|null|", summaries);

		button.getOnPreferenceClickListener().onPreferenceClick(button);
		screen.pause().stop().destroy(); // the user leaves while the mail is sent
		// The mail and the success toast are still expected after the screen is destroyed, so the
		// test send must not depend on the screen staying open.
		Launcher.waitFor(() -> smtp.getReceivedMessages().length == 1);
		assertEquals(activity.getString(R.string.smtp_server_test_message_subject), smtp.getReceivedMessages()[0].getSubject());
		Launcher.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.sended_message) + ". " + activity.getString(R.string.smtp_server_sended_valid)));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.sended_message) + ". " + activity.getString(R.string.smtp_server_sended_valid)));
		// A fresh screen is opened because the first one was destroyed.
		f = SettingsTest.fragment(SettingsTest.open(activity, Prefs_Emails_Fragment.class));
		button = f.findPreference("checkbox_prefs_emails_button_check_settings");

		((EditTextPreference) f.findPreference(Prefs_Emails_Fragment.edittext_prefs_emails_email1)).setText("not an address");
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		// An invalid recipient is rejected with no wait in between, so this check gives its toast
		// before any network work.
		assertEquals(activity.getString(R.string.destination_email_not_valid), ShadowToast.getTextOfLatestToast());

		((EditTextPreference) f.findPreference(Prefs_Emails_Fragment.edittext_prefs_emails_email1)).setText("office@example.com");
		((EditTextPreference) f.findPreference(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_host)).setText("");
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		Launcher.waitFor(() -> true);
		// An empty host gives its own message, checked after the wait.
		assertEquals(activity.getString(R.string.smtp_server_not_valid), ShadowToast.getTextOfLatestToast());

		((EditTextPreference) f.findPreference(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_host)).setText("127.0.0.1");
		// The host is restored first so that the stopped server is the only cause of failure; the
		// toast then reports that no server answered.
		smtp.stop();
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		Launcher.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.send_noserver)));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.send_noserver)));
	}
}
