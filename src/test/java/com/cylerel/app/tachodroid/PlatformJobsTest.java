package com.cylerel.app.tachodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.CalendarContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.cylerel.lib.tachocore.UpdateActivity;
import com.cylerel.lib.tachocore.mainActivityBase;
import com.cylerel.stubs.CardReaderStandIn;
import com.cylerel.stubs.Launcher;
import com.cylerel.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest
{
	CardReaderStandIn reader;

	@After
	public void unplug()
	{
		if (reader != null)
			reader.detach();
	}

	@Test
	public void licenceServerRefusesAndAppStaysDemo() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		// Startup sends exactly one licence request carrying the device id and confirm=0, and the
		// refusal leaves the app in demo mode.
		Launcher.waitFor(() -> Launcher.servers.licenceRequests.size() == 1);
		assertEquals("device=" + mainActivity.device_id + "&confirm=0", Launcher.servers.licenceRequests.get(0));
		// After a further 300 ms there is still only one request, so the refused request has not
		// been sent again in that time.
		Thread.sleep(300);
		assertEquals(1, Launcher.servers.licenceRequests.size());
		assertTrue(mainActivityBase.isLicenseDemo());
		// In demo mode saved files are encrypted, and the welcome text says so.
		assertTrue(activity.EncryptFiles());
		assertTrue(EmailTest.welcome(activity).contains(activity.getString(R.string.demo)));
	}

	/** A licence file for this device, signed with a key that is not the maker's. */
	static void writeForeignLicence(File file, UUID device) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element root = doc.createElement("License");
		doc.appendChild(root);
		// Builds a License document for the given device id with the listed fields and a
		// Permissions element, then signs it.
		String[][] fields = { { "DeviceID", device.toString() }, { "LicenseNumber", "L-1" }, { "User", "u" }, { "Address", "a" }, { "AddInfo", "i" },
				{ "EmailToSendFiles", "office@example.com" }, { "CreationDate", "2026-01-01" } };
		for (String[] f : fields)
			root.appendChild(doc.createElement(f[0])).setTextContent(f[1]);
		Element permissions = doc.createElement("Permissions");
		root.appendChild(permissions).appendChild(doc.createElement("UpdateLastDownloadCard")).setTextContent("true");
		XMLSignatureFactory xf = XMLSignatureFactory.getInstance("DOM");
		// An empty URI references the whole document. The enveloped transform leaves the signature
		// element out of the digest, so the signature can sit inside the root it signs.
		Reference ref = xf.newReference("", xf.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(xf.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		javax.xml.crypto.dsig.SignedInfo si = xf.newSignedInfo(xf.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				xf.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
		// A new key pair is generated on every call, so the file carries a well-formed signature
		// made with a key that exists only in this test.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		// The Signature element is appended as a child of the root before the document is written.
		xf.newXMLSignature(si, null).sign(new DOMSignContext(g.generateKeyPair().getPrivate(), root));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// An identity transformer writes the signed DOM unchanged to the file.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		}
	}

	@Test
	public void licenceFileNotSignedByMakerIsRefused() throws Exception
	{
		mainActivity first = Launcher.startApp();
		UUID device = mainActivity.device_id;
		// The file must be in place before the next start, which is when the licence is read. The
		// same device id keeps the file addressed to this device, so only the signature can be the
		// reason for refusal.
		writeForeignLicence(first.GetDstLicenseFile(mainActivity.LICENSE_NAME), device);
		Launcher.startApp();
		assertTrue(ShadowToast.showedToast(first.getString(R.string.license_corrupted)));
		assertTrue(mainActivityBase.isLicenseDemo());
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception
	{
		Launcher.startApp();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Thread.sleep(500);
		Launcher.waitFor(() -> true);
		assertNull(shadowOf(nm).getNotification(mainActivityBase.NOTIFYID_UPDATEAVAILABLE));

		ServerStandIn offering = new ServerStandIn();
		offering.version = "2.3.0";
		// A second start against a server offering a higher version posts the notification, with a
		// channel that is registered with the manager.
		Launcher.startApp(offering);
		Launcher.waitFor(() -> shadowOf(nm).getNotification(mainActivityBase.NOTIFYID_UPDATEAVAILABLE) != null);
		Notification n = shadowOf(nm).getNotification(mainActivityBase.NOTIFYID_UPDATEAVAILABLE);
		assertNotNull(n);
		assertNotNull(n.getChannelId());
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UpdateActivity.class.getName(), open.getComponent().getClassName());
		// The APK name is built from the program name and the offered version.
		assertEquals("TachoDroid-2.3.0.apk", open.getStringExtra("apk_name"));

		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, open).setup().get();
		Launcher.waitFor(() -> true);
		assertEquals("TachoDroid-2.3.0.apk", ((TextView) update.findViewById(R.id.textView_update_apkname)).getText().toString());
		DownloadManager dm = (DownloadManager) update.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		assertTrue(shadowOf(request).getUri().toString(), shadowOf(request).getUri().toString().startsWith(Launcher.servers.base() + "/TachoDroid-2.3.0.apk"));
		// The download-complete broadcast makes the activity start the installer: a view intent
		// with the APK MIME type and read permission granted on the URI.
		update.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		Launcher.waitFor(() -> true);
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	static int events()
	{
		// Counts every event row in the provider; the cursor closes with the block.
		try (Cursor c = Launcher.calendar.query(CalendarContract.Events.CONTENT_URI, null, null, null, null))
		{
			return c.getCount();
		}
	}

	@Test
	public void cardReadAddsOneReminderEvent() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		reader = new CardReaderStandIn(CardReaderTest.driverCard());
		reader.attach();
		CardReaderTest.read(activity);
		Launcher.waitFor(() -> events() == 1);
		try (Cursor e = Launcher.calendar.query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
				Cursor r = Launcher.calendar.query(CalendarContract.Reminders.CONTENT_URI, null, null, null, null))
		{
			e.moveToFirst();
			assertTrue(e.getString(e.getColumnIndex(CalendarContract.Events.TITLE)).startsWith("KOWALSKI J\u00d3ZEF MARIA"));
			// Whole days from now to the event start, cut down by integer division: 27.6 days
			// gives 27. The range 27 to 28 allows for this rounding and for the time that passes
			// during the test.
			long days = (e.getLong(e.getColumnIndex(CalendarContract.Events.DTSTART)) - System.currentTimeMillis()) / 3600000 / 24;
			assertTrue("" + days, days >= 27 && days <= 28);
			assertEquals(java.util.TimeZone.getDefault().getID(), e.getString(e.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)));
			// Exactly one reminder, set 15 minutes before the event.
			assertEquals(1, r.getCount());
			r.moveToFirst();
			assertEquals(15, r.getInt(r.getColumnIndex(CalendarContract.Reminders.MINUTES)));
		}
		Thread.sleep(1000);
		CardReaderTest.read(activity);
		Launcher.waitFor(() -> true);
		// A second read of the same card adds no second event.
		assertEquals(1, events());

		// With editable events on, a read opens the calendar insert screen instead of writing the
		// event itself. The provider then holds no events, so the earlier one is gone too.
		activity.preferences.edit().putBoolean(MyPreferences.Prefs_Events_Fragment.checkbox_prefs_events_editable, true).commit();
		Thread.sleep(1000);
		CardReaderTest.read(activity);
		Launcher.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_INSERT, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(0, events());
	}

	@Test
	public void deviceIdStaysAndSpeechSpeaks() throws Exception
	{
		// Makes the default locale available to the speech shadow before the app sets up speech.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		mainActivity activity = Launcher.startApp();
		UUID first = mainActivity.device_id;
		activity.finish();
		mainActivity second = Launcher.startApp();
		// The device id after a second start equals the first one.
		assertEquals(first, mainActivity.device_id);

		TextToSpeech tts = ReflectionHelpers.getField(second, "tts");
		// The test calls the stored init listener with success itself before speak is called, and
		// the spoken text is then read back from the same engine.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		mainActivityBase.speak("Read complete");
		assertEquals("Read complete", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void libraryCallsGiveTheirResults() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		assertTrue(mainActivityBase.isOnline());
		// The limit falls between 2.2.0 and 2.2.1: 2.2.0 and lower are not newer. A value with
		// extra pipe-separated fields after it, shaped like the server reply, is still compared.
		assertTrue(activity.isNewerVersion("2.2.1"));
		assertTrue(activity.isNewerVersion("3.0|x|y"));
		assertFalse(activity.isNewerVersion("2.2.0"));
		assertFalse(activity.isNewerVersion("2.1.9"));
		assertTrue(mainActivityBase.isValidEmail("office@example.com"));
		assertFalse(mainActivityBase.isValidEmail("office.example.com"));
		assertTrue(activity.isValidPhoneNumber("+48 600 100 200"));
		assertFalse(activity.isValidPhoneNumber(""));
		assertEquals("2.2.0", activity.getURLFile(Launcher.servers.updateUrl(), 4000).split("\\|")[0]);

		shadowOf(AccountManager.get(activity)).addAccount(new Account("driver@example.com", "com.example"));
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("600100200");
		// The account name and the phone number are joined by a newline.
		assertEquals("driver@example.com\n600100200", activity.getUserContact());

		assertFalse(mainActivityBase.readFromAssets(activity, "EC_PK.bin").isEmpty());
		File src = new File(activity.GetDeviceFileName(), "a.bin"), dst = new File(activity.GetDeviceFileName(), "b.bin");
		java.nio.file.Files.write(src.toPath(), new byte[] { 1, 2, 3 });
		activity.copyFile(src, dst);
		assertEquals(3, dst.length());
		// The device folder path ends with a separator, which the other tests rely on when they
		// append the folder name directly.
		assertTrue(activity.GetDeviceFileName().endsWith(File.separator));

		// Two ON calls need two OFF calls: after one OFF the keep-screen-on flag is still set, and
		// only the second clears it.
		activity.KeepScreenON();
		activity.KeepScreenON();
		activity.KeepScreenOFF();
		Launcher.waitFor(() -> true);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		activity.KeepScreenOFF();
		Launcher.waitFor(() -> true);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ViewGroup screen = activity.findViewById(R.id.mainrellayout);
		int views = screen.getChildCount();
		// Adds exactly one view to the main layout.
		activity.createVersionNameView(mainActivity.versionName, false);
		assertEquals(views + 1, screen.getChildCount());

		activity.SetTabPage(mainActivity.PAGES_FILESVIEWER);
		Launcher.waitFor(() -> true);
		// SetTabPage selects the files tab in the action bar.
		assertEquals(mainActivity.PAGES_FILESVIEWER, activity.getActionBar().getSelectedNavigationIndex());

		// With no active network, all three online checks report false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(mainActivityBase.isOnline());
		assertFalse(mainActivityBase.isOnlineFastNet());
		assertFalse(mainActivityBase.hasActiveInternetConnection());
	}
}
