package com.cylerel.app.tachodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cylerel.stubs.BluetoothCableStandIn;
import com.cylerel.stubs.Launcher;
import com.cylerel.stubs.TachographCard;
import com.cylerel.stubs.UsbSerialCableStandIn;
import com.cylerel.stubs.VehicleUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TachographDownloadTest
{
	static final long DAY = 86400000L;
	static final long TODAY = System.currentTimeMillis() / DAY * DAY;
	UsbSerialCableStandIn cable;

	static VehicleUnit unit(boolean withCard)
	{
		VehicleUnit unit = new VehicleUnit("WX 1234A", "VF1234567890ABCDE",
				Arrays.asList(new TachographCard.ActivityDay(new Date(TODAY - 2 * DAY), new int[] { 0, 0 }, new int[] { 420, 3 }, new int[] { 900, 0 }),
						new TachographCard.ActivityDay(new Date(TODAY - DAY), new int[] { 0, 0 }, new int[] { 360, 2 }, new int[] { 480, 3 }),
						new TachographCard.ActivityDay(new Date(TODAY), new int[] { 0, 0 }, new int[] { 300, 3 })),
				new Date(TODAY - 2 * DAY), new Date());
		unit.events.add(new VehicleUnit.Event(0x05, new Date(TODAY - DAY + 3600000), new Date(TODAY - DAY + 3700000)));
		unit.faults.add(new VehicleUnit.Event(0x32, new Date(TODAY - 2 * DAY + 3600000), new Date(TODAY - 2 * DAY + 7200000)));
		unit.overspeeds.add(new VehicleUnit.Event(0x07, new Date(TODAY - DAY + 30000000), new Date(TODAY - DAY + 30120000)));
		if (withCard)
			unit.cardInSlot = CardReaderTest.driverCard();
		return unit;
	}

	@After
	public void unplug()
	{
		if (cable != null)
			cable.detach();
	}

	static tcdownloadRS232UniFragment page(mainActivity activity) throws Exception
	{
		activity.SetTabPage(mainActivity.PAGES_TACHOREADER);
		Launcher.waitFor(() -> Launcher.page(activity, tcdownloadRS232UniFragment.class) != null);
		return Launcher.page(activity, tcdownloadRS232UniFragment.class);
	}

	/** Plugs the USB cable with the unit behind it in and opens the tachograph tab. */
	tcdownloadRS232UniFragment plugIn(mainActivity activity, VehicleUnit unit) throws Exception
	{
		cable = new UsbSerialCableStandIn(unit);
		cable.attach();
		return page(activity);
	}

	static String status(tcdownloadRS232UniFragment page)
	{
		return ((TextView) page.getView().findViewById(R.id.progressBarTitle_unireader)).getText().toString();
	}

	/** Presses Start on the tachograph tab and waits for the download to end. */
	static String download(mainActivity activity, tcdownloadRS232UniFragment page) throws Exception
	{
		((TextView) page.getView().findViewById(R.id.progressBarTitle_unireader)).setText("");
		page.getView().findViewById(R.id.ib_unireader_startstop).performClick();
		Launcher.waitFor(() -> !page.inDownload && !status(page).isEmpty() && !status(page).endsWith("...")
				&& !status(page).equals(activity.getString(R.string.press_start_read)));
		return status(page);
	}

	static File[] files(mainActivity activity, String prefix)
	{
		File[] files = new File(activity.GetDeviceFileName() + "TachoDroid").listFiles(f -> f.isFile() && f.getName().startsWith(prefix));
		return files == null ? new File[0] : files;
	}

	static int day(long millis)
	{
		return (int) TimeUnit.MILLISECONDS.toSeconds(millis);
	}

	@Test
	public void downloadsUnitAndCardOverUsb() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		VehicleUnit unit = unit(true);
		tcdownloadRS232UniFragment page = plugIn(activity, unit);
		((CompoundButton) page.getView().findViewById(R.id.Switch_predkosc)).setChecked(true);

		assertEquals(activity.getString(R.string.reading_complete_noerror), download(activity, page));
		assertEquals(Arrays.asList(day(TODAY - 2 * DAY), day(TODAY - DAY), day(TODAY)), unit.requestedDays);
		File[] unitFiles = files(activity, "WX_1234A_");
		assertEquals(1, unitFiles.length);
		assertEquals(1, files(activity, "KOWALSKI_J\u00d3ZEF_MARIA_").length);

		activity.SetTabPage(mainActivity.PAGES_FILESVIEWER);
		Launcher.waitFor(() -> Launcher.page(activity, FilesViewerFragment.class) != null);
		assertEquals(2, ((android.widget.ListView) Launcher.page(activity, FilesViewerFragment.class).getView().findViewById(R.id.listView_files)).getAdapter().getCount());

		activity.ViewESM(unitFiles[0].getAbsolutePath());
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(ESMViewerTachoActivity.class.getName(), shown.getComponent().getClassName());
		ESMViewerTachoActivity viewer = Robolectric.buildActivity(ESMViewerTachoActivity.class, shown).setup().get();
		Launcher.waitFor(() -> true);
		String description = ((TextView) viewer.findViewById(R.id.textView_esmviewer_multitext)).getText().toString();
		assertTrue(description, description.contains("WX 1234A") && description.contains("VF1234567890ABCDE") && description.contains("Stand-in workshop"));
		assertTrue(description, description.contains(activity.getString(R.string.authentic)));
		for (int block : new int[] { 1, 3, 4, 5 })
			assertTrue(description, description.contains(com.cylerel.app.esm.ESMStructures.GetTachoFileName(block) + ": " + activity.getString(R.string.digest_crypted)));
		assertEquals(5, viewer.getActionBar().getTabCount());
		assertEquals(1, viewer.esm.zdarzeniaUsterki.EventRecords.length);
		assertEquals(1, viewer.esm.zdarzeniaUsterki.FaultRecords.length);
		assertEquals(1, viewer.esm.zdarzeniaUsterki.OverSpeedingEventRecord.length);
		assertEquals(1, viewer.esm.informacjeOgolne.Locks.length);
	}

	@Test
	public void downloadsOverBluetooth() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		activity.preferences.edit().putString(MyPreferences.Prefs_pcscreader_Fragment.settings_tachocable_connection, "BT").commit();
		VehicleUnit unit = unit(false);
		new BluetoothCableStandIn("TachoBT-0001", unit);
		tcdownloadRS232UniFragment page = page(activity);

		assertEquals(activity.getString(R.string.reading_complete_noerror), download(activity, page));
		assertEquals(3, unit.requestedDays.size());
		assertEquals(1, files(activity, "WX_1234A_").length);
	}

	/** An unpaired cable is found by discovery, also when another device is found after it. */
	@Test
	public void findsUnpairedCableByDiscovery() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		activity.preferences.edit().putString(MyPreferences.Prefs_pcscreader_Fragment.settings_tachocable_connection, "BT").commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		tcdownloadRS232UniFragment page = page(activity);
		assertEquals(activity.getString(R.string.notbonded_bluetooth_device), download(activity, page));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (String name : new String[] { "TachoBT-0001", "Headset" })
		{
			BluetoothDevice device = adapter.getRemoteDevice(name.equals("Headset") ? "00:12:6F:00:00:02" : "00:12:6F:00:00:01");
			shadowOf(device).setName(name);
			shadowOf(device).setCreatedBond(true);
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Launcher.waitFor(() -> true);
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.bt_not_found)));
	}

	@Test
	public void downloadsAgainAfterCableSwap() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		tcdownloadRS232UniFragment page = plugIn(activity, unit(false));
		assertEquals(activity.getString(R.string.reading_complete_noerror), download(activity, page));
		cable.detach();
		plugIn(activity, new VehicleUnit("WX 5678B", "VF5678901234ABCDE",
				Arrays.asList(new TachographCard.ActivityDay(new Date(TODAY), new int[] { 0, 0 }, new int[] { 300, 3 })), new Date(TODAY), new Date()));
		assertEquals(activity.getString(R.string.reading_complete_noerror), download(activity, page));
		assertEquals(1, files(activity, "WX_1234A_").length);
		assertEquals(1, files(activity, "WX_5678B_").length);
	}

	@Test
	public void lastDaysAndDateRangeAskForJustThoseDays() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		VehicleUnit unit = unit(false);
		tcdownloadRS232UniFragment page = plugIn(activity, unit);
		((RadioButton) page.getView().findViewById(R.id.radio_tcd_daysdownload)).setChecked(true);
		((EditText) page.getView().findViewById(R.id.editText_tcd_days)).setText("2");
		assertEquals(activity.getString(R.string.reading_complete_noerror), download(activity, page));
		assertEquals(Arrays.asList(day(TODAY - DAY), day(TODAY)), unit.requestedDays);

		unit.requestedDays.clear();
		pickRange(page, TODAY - 2 * DAY, TODAY - 2 * DAY);
		assertTrue(((RadioButton) page.getView().findViewById(R.id.radio_tcd_selecteddownload)).isChecked());
		assertEquals(activity.getString(R.string.reading_complete_noerror), download(activity, page));
		assertEquals(Arrays.asList(day(TODAY - 2 * DAY)), unit.requestedDays);

		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw")); // clocks go forward on 29 March 2026
		try
		{
			long march28 = 1774656000000L;
			cable.detach();
			VehicleUnit spring = new VehicleUnit("WX 1234A", "VF1234567890ABCDE", Arrays.asList(), new Date(march28), new Date());
			plugIn(activity, spring);
			pickRange(page, march28, march28 + 2 * DAY);
			download(activity, page);
			assertEquals(Arrays.asList(day(march28), day(march28 + DAY), day(march28 + 2 * DAY)), spring.requestedDays);
		}
		finally
		{
			TimeZone.setDefault(zone);
		}

		page.getView().findViewById(R.id.button_tcd_fromdate).performClick();
		Launcher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		ShadowDialog.reset();
		activity.recreate(); // the screen turns while the picker is open
		Launcher.waitFor(() -> true);
		assertNull(ShadowDialog.getLatestDialog());
	}

	static void pickRange(tcdownloadRS232UniFragment page, long fromDay, long toDay) throws Exception
	{
		for (int button : new int[] { R.id.button_tcd_fromdate, R.id.button_tcd_todate })
		{
			Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			date.setTimeInMillis(button == R.id.button_tcd_fromdate ? fromDay : toDay);
			page.getView().findViewById(button).performClick();
			Launcher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
			DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
			dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Launcher.waitFor(() -> !dialog.isShowing());
			ShadowDialog.reset();
		}
	}

	@Test
	public void cardOnlyAndEmptySlot() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		VehicleUnit unit = unit(true);
		tcdownloadRS232UniFragment page = plugIn(activity, unit);
		((RadioButton) page.getView().findViewById(R.id.radio_tcd_card)).setChecked(true);
		assertEquals(activity.getString(R.string.reading_complete_noerror), download(activity, page));
		assertEquals(1, files(activity, "KOWALSKI_").length);
		assertEquals(0, files(activity, "WX_").length);

		unit.cardInSlot = null;
		Thread.sleep(2100); // the app toasts one warning per 2 s
		((RadioButton) page.getView().findViewById(R.id.radio_tcd_tachoandcard)).setChecked(true);
		assertEquals(activity.getString(R.string.reading_complete_noerror), download(activity, page));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_driver_card_in_tacho)));
		assertEquals(1, files(activity, "WX_1234A_").length);
		assertEquals(1, files(activity, "KOWALSKI_").length);
	}

	@Test
	public void errorPaths() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		tcdownloadRS232UniFragment page = page(activity);
		assertEquals(activity.getString(R.string.tachocable_connect_device), download(activity, page));

		VehicleUnit unit = unit(false);
		unit.stallOnActivity = true;
		cable = new UsbSerialCableStandIn(unit);
		cable.attach();
		page.getView().findViewById(R.id.ib_unireader_startstop).performClick();
		Launcher.waitFor(() -> unit.activityRequested.getCount() == 0);
		page.getView().findViewById(R.id.ib_unireader_startstop).performClick();
		Launcher.waitFor(() -> !page.inDownload && status(page).equals(activity.getString(R.string.connection_break_tacho)));
		assertEquals(activity.getString(R.string.connection_break_tacho), status(page));
		assertEquals(0, files(activity, "WX_").length);
	}

	@Test
	public void silentUnitGivesNoFile() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		VehicleUnit unit = unit(false);
		unit.silent = true;
		tcdownloadRS232UniFragment page = plugIn(activity, unit);
		assertEquals(activity.getString(R.string.not_responsible), download(activity, page));
		assertFalse(new File(activity.GetDeviceFileName() + "TachoDroid").exists() && files(activity, "").length > 0);
	}
}
