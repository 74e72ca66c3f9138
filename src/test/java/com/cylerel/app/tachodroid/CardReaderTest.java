package com.cylerel.app.tachodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cylerel.stubs.CardReaderStandIn;
import com.cylerel.stubs.Launcher;
import com.cylerel.stubs.TachographCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.crypto.CipherInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest
{
	/**
	 * Milliseconds in one day. Every date on these cards is DAY1 shifted by whole multiples of it,
	 * and DAY2 is exactly one day after DAY1.
	 */
	static final long DAY = 86400000L;
	static final Date DAY1 = new Date(1764547200000L), DAY2 = new Date(1764547200000L + DAY);
	/**
	 * Set by each test that plugs a reader in; a test may replace it, and unplug detaches only the
	 * one held last.
	 */
	CardReaderStandIn reader;

	static TachographCard driverCard()
	{
		// Issued 400 days before DAY1 and valid until 1000 days after it, with two activity days
		// and one vehicle on each day. Each int pair holds a value and an activity code. The CSV
		// export test expects the codes 0, 3, 2, 0 of the first day and 0, 3, 0 of the second to
		// come out as rest, drive, work, rest, rest, drive, rest.
		return TachographCard.driverCard("KOWALSKI", "J\u00d3ZEF MARIA", "PL12345678901234", new Date(DAY1.getTime() - 400 * DAY),
				new Date(DAY1.getTime() + 1000 * DAY),
				Arrays.asList(new TachographCard.ActivityDay(DAY1, new int[] { 0, 0 }, new int[] { 480, 3 }, new int[] { 720, 2 }, new int[] { 1000, 0 }),
						new TachographCard.ActivityDay(DAY2, new int[] { 0, 0 }, new int[] { 360, 3 }, new int[] { 900, 0 })),
				Arrays.asList(new TachographCard.Vehicle("WX 1111A", 1000, 1300, DAY1, DAY1), new TachographCard.Vehicle("WX 2222B", 5000, 5400, DAY2, DAY2)),
				false);
	}

	@After
	public void unplug()
	{
		// Tests that never plug a reader in, such as the one without a reader, leave the field
		// null.
		if (reader != null)
			reader.detach();
	}

	static String status(pcscreaderUniFragment page)
	{
		return ((TextView) page.getView().findViewById(R.id.progressBarTitle_unireader)).getText().toString();
	}

	/** Presses Start on the first tab and waits for the read to end. */
	static String read(mainActivity activity) throws Exception
	{
		// Clearing the title first matters when read is called twice on one activity. Without it,
		// the wait could end at once on the previous read's final text.
		pcscreaderUniFragment page = Launcher.page(activity, pcscreaderUniFragment.class);
		((TextView) page.getView().findViewById(R.id.progressBarTitle_unireader)).setText("");
		page.getView().findViewById(R.id.ib_unireader_startstop).performClick();
		// The wait ends only when no download runs and the status is a final message: not empty
		// and not a progress text ending in an ellipsis.
		Launcher.waitFor(() -> !page.inDownload && !status(page).isEmpty() && !status(page).endsWith("..."));
		return status(page);
	}

	static File[] files(mainActivity activity)
	{
		// File.listFiles returns null when the folder does not exist yet, as before any card is
		// read, so that case becomes an empty array. The filter leaves out subfolders.
		File[] files = new File(activity.GetDeviceFileName() + "TachoDroid").listFiles(f -> f.isFile());
		return files == null ? new File[0] : files;
	}

	@Test
	public void readsDriverCard() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		reader = new CardReaderStandIn(driverCard());
		reader.attach();

		assertEquals(activity.getString(R.string.reading_complete_noerror), read(activity));

		File[] files = files(activity);
		assertEquals(1, files.length);
		// The name joins surname and first names with underscores, the space between first names
		// included. An eight-digit group, a six-digit group and the encrypted suffix follow.
		assertTrue(files[0].getName(), files[0].getName().matches("KOWALSKI_J\u00d3ZEF_MARIA_\\d{8}_\\d{6}\\.ddd\\.crypted"));
		try (InputStream in = new CipherInputStream(new FileInputStream(files[0]), mainActivity.GetCipherDecryptMode()))
		{
			// The first 20 decrypted bytes are a 4-byte ASCII mark (bytes 0 to 3) followed by the
			// 16-byte device id (bytes 4 to 19).
			byte[] head = in.readNBytes(20);
			assertEquals("DEMO", new String(head, 0, 4, "US-ASCII"));
			assertEquals(mainActivity.device_id, UuidUtility.asUuid(Arrays.copyOfRange(head, 4, 20)));
		}
		Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(mainActivity.NOTIFYID_FILEREADED);
		assertNotNull(n);

		activity.SetTabPage(mainActivity.PAGES_FILESVIEWER);
		Launcher.waitFor(() -> Launcher.page(activity, FilesViewerFragment.class) != null);
		FilesViewerFragment filesPage = Launcher.page(activity, FilesViewerFragment.class);
		ListView list = filesPage.getView().findViewById(R.id.listView_files);
		assertEquals(1, list.getAdapter().getCount());

		// ViewESM only asks to start the viewer. Robolectric records the intent, so the test
		// builds the viewer activity from it.
		activity.ViewESM(files[0].getAbsolutePath());
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(ESMViewerCardDriverActivity.class.getName(), shown.getComponent().getClassName());
		ESMViewerCardDriverActivity viewer = Robolectric.buildActivity(ESMViewerCardDriverActivity.class, shown).setup().get();
		Launcher.waitFor(() -> true);
		String page = ((TextView) viewer.findViewById(R.id.textView_esmviewer_multitext)).getText().toString();
		assertTrue(page, page.contains("KOWALSKI") && page.contains("J\u00d3ZEF MARIA") && page.contains("PL12345678901234"));
		assertTrue(page, page.contains(activity.getString(R.string.authentic)));
		// Two daily records and two vehicle records, one for each ActivityDay and each Vehicle
		// given to driverCard.
		assertEquals(2, viewer.esm.cardActivityDailyRecords.size());
		assertEquals(2, viewer.esm.cardVehicleRecords.size());
		assertEquals(4, viewer.getActionBar().getTabCount());
	}

	@Test
	public void readsCompanyCard() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		reader = new CardReaderStandIn(TachographCard.companyCard("PL99999999999999", new Date(DAY1.getTime() + 1000 * DAY),
				Arrays.asList(new TachographCard.Vehicle("WX 1111A", 0, 0, DAY1, DAY2), new TachographCard.Vehicle("WX 3333C", 0, 0, DAY1, DAY2))));
		reader.attach();

		assertEquals(activity.getString(R.string.reading_complete_noerror), read(activity));
		File[] files = files(activity);
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().startsWith(activity.getString(R.string.companycard_filename) + "_"));

		activity.ViewESM(files[0].getAbsolutePath());
		Intent shown = shadowOf(activity).getNextStartedActivity();
		ESMViewerCardCompanyActivity viewer = Robolectric.buildActivity(ESMViewerCardCompanyActivity.class, shown).setup().get();
		assertEquals(2, viewer.getActionBar().getTabCount());
		// The two vehicles on the company card give two company activity records.
		assertEquals(2, viewer.esm.companyActivityRecords.size());
		String page = ((TextView) viewer.findViewById(R.id.textView_esmviewer_multitext)).getText().toString();
		assertTrue(page, page.contains(activity.getString(R.string.certyficates_card) + ": " + activity.getString(R.string.authentic))
				&& page.contains(activity.getString(R.string.certyficateCA) + ": ") && page.contains(activity.getString(R.string.certyficate_card) + ": ")
				&& page.contains(activity.getString(R.string.digest_crypted)) && !page.contains(activity.getString(R.string.nocertyficate)));
	}

	@Test
	public void readsCardOfReaderPluggedInAfterAnother() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		reader = new CardReaderStandIn(driverCard());
		reader.attach();
		assertEquals(activity.getString(R.string.reading_complete_noerror), read(activity));
		// The first reader is detached before the second is attached. The field then holds the
		// second reader, so unplug detaches it.
		reader.detach();
		reader = new CardReaderStandIn(TachographCard.companyCard("PL99999999999999", new Date(DAY1.getTime() + 1000 * DAY),
				Arrays.asList(new TachographCard.Vehicle("WX 1111A", 0, 0, DAY1, DAY2))));
		reader.attach();
		assertEquals(activity.getString(R.string.reading_complete_noerror), read(activity));
		// One file per card read: the driver file from the first reader and the company file from
		// the second.
		assertEquals(2, files(activity).length);
	}

	@Test
	public void withoutReaderAsksToConnectIt() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		assertEquals(activity.getString(R.string.ccid_connect_device), read(activity));
		assertEquals(0, files(activity).length);
	}

	@Test
	public void cardPulledOutLeavesNoFile() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		TachographCard card = driverCard();
		reader = new CardReaderStandIn(card);
		reader.pullOutWhenSelected(0x0504);
		reader.attach();
		assertEquals(activity.getString(R.string.icc_pullout), read(activity));
		assertEquals(0, files(activity).length);
	}

	@Test
	public void cardWithoutTachographApplicationFails() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		reader = new CardReaderStandIn(TachographCard.otherCard());
		reader.attach();
		// A card without the tachograph application ends in the generic read error and writes
		// nothing.
		assertEquals(activity.getString(R.string.error_reading), read(activity));
		assertEquals(0, files(activity).length);
	}

	/** A card at the reader's default rate needs no PPS; one faster than the reader gets a lower rate. */
	@Test
	public void readsCardsAtDefaultRateAndAboveReaderRate() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		TachographCard card = driverCard();
		card.atr[2] = 0x11;
		reader = new CardReaderStandIn(card);
		reader.attach();
		assertEquals(activity.getString(R.string.reading_complete_noerror), read(activity));
		// The second card changes the same ATR byte. It goes into the already attached reader
		// through insert, with no detach in between.
		card = driverCard();
		card.atr[2] = (byte) 0x97;
		reader.insert(card);
		assertEquals(activity.getString(R.string.reading_complete_noerror), read(activity));
	}
}
