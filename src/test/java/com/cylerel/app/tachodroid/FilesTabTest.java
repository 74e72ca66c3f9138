package com.cylerel.app.tachodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilesTabTest
{
	/**
	 * Not static, so EmailTest reaches it through its instance; unplug detaches it after each
	 * test.
	 */
	CardReaderStandIn reader;

	@After
	public void unplug()
	{
		if (reader != null)
			reader.detach();
	}

	/** Reads a driver card and then a company card through the stand-in reader. */
	mainActivity startWithTwoFiles() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		reader = new CardReaderStandIn(CardReaderTest.driverCard());
		reader.attach();
		assertEquals(activity.getString(R.string.reading_complete_noerror), CardReaderTest.read(activity));
		// insert swaps the card in the already attached reader, so the same reader reads both
		// cards.
		reader.insert(TachographCard.companyCard("PL99999999999999", new Date(CardReaderTest.DAY1.getTime() + 1000 * CardReaderTest.DAY),
				Arrays.asList(new TachographCard.Vehicle("WX 1111A", 0, 0, CardReaderTest.DAY1, CardReaderTest.DAY2))));
		assertEquals(activity.getString(R.string.reading_complete_noerror), CardReaderTest.read(activity));
		return activity;
	}

	static FilesViewerFragment filesTab(mainActivity activity) throws Exception
	{
		activity.SetTabPage(mainActivity.PAGES_FILESVIEWER);
		Launcher.waitFor(() -> Launcher.page(activity, FilesViewerFragment.class) != null);
		return Launcher.page(activity, FilesViewerFragment.class);
	}

	static ListView list(FilesViewerFragment tab)
	{
		return tab.getView().findViewById(R.id.listView_files);
	}

	@SuppressWarnings("unchecked")
	static String item(ListView list, int position, String key)
	{
		// Each row is a map. The tests use the key fname for the file name and fdescription for
		// the state text; a missing key fails with a NullPointerException.
		return ((Map<String, Object>) list.getItemAtPosition(position)).get(key).toString();
	}

	static File file(mainActivity activity, String name)
	{
		return new File(activity.GetDeviceFileName() + "TachoDroid", name);
	}

	static void menu(mainActivity activity, int id) throws Exception
	{
		// Goes through the activity's own menu field, so the item must exist in the menu the
		// activity holds.
		activity.onOptionsItemSelected(activity.menu.findItem(id));
		Launcher.waitFor(() -> true);
	}

	static void contextMenu(FilesViewerFragment tab, int itemId, int position) throws Exception
	{
		// The fake item returns row info with the given position, no view and id 0, so the
		// fragment can learn the row only from the position.
		tab.onContextItemSelected(new RoboMenuItem(itemId)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
		Launcher.waitFor(() -> true);
	}

	static void answerYes() throws Exception
	{
		// Takes the newest dialog, which is the confirmation the delete action has just opened,
		// and presses its positive button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.waitFor(() -> true);
	}

	@Test
	public void listsNewestFirstWithStateAndActsOnTickedFiles() throws Exception
	{
		mainActivity activity = startWithTwoFiles();
		File[] files = new File(activity.GetDeviceFileName() + "TachoDroid").listFiles(File::isFile);
		// Which file is which is decided by the surname prefix, since listFiles gives no order.
		File driver = files[0].getName().startsWith("KOWALSKI") ? files[0] : files[1];
		File company = files[0] == driver ? files[1] : files[0];
		// The driver file is made one hour (3600000 ms) older than the company file, so the
		// newest-first list puts the company file on row 0.
		driver.setLastModified(System.currentTimeMillis() - 3600000);
		company.setLastModified(System.currentTimeMillis());
		// A status row stamped with the current time in whole minutes (milliseconds / 60000) marks
		// the driver file as sent, which its description must then show.
		activity.dbAdapter.insertFilesStatus(driver.getName(), (int) (System.currentTimeMillis() / 60000), 0);

		FilesViewerFragment tab = filesTab(activity);
		ListView list = list(tab);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(company.getName(), item(list, 0, "fname"));
		assertTrue(item(list, 0, "fdescription"), item(list, 0, "fdescription").contains(activity.getString(R.string.crypted)));
		assertFalse(item(list, 0, "fdescription").contains(activity.getString(R.string.sendedinday)));
		assertTrue(item(list, 1, "fdescription").contains(activity.getString(R.string.sendedinday)));

		Files.write(file(activity, "BEING_WRITTEN.ddd").toPath(), new byte[10]);
		// A file flagged as still downloading is left out by a refresh, so the count stays at two.
		activity.setInDownloadON("BEING_WRITTEN.ddd");
		menu(activity, R.id.menu_files_refreshlist);
		assertEquals(2, list(tab).getAdapter().getCount());

		activity.setInDownloadOFF("BEING_WRITTEN.ddd");
		// Once the flag is cleared, the add-item broadcast adds the row and shows a toast naming
		// the new file.
		activity.sendBroadcast(new Intent(FilesViewerFragment.ACTION_ADDITEM).putExtra(FilesViewerFragment.EXTRA_FILENAME, "BEING_WRITTEN.ddd"));
		Launcher.waitFor(() -> list(tab).getAdapter().getCount() == 3);
		assertEquals(3, list(tab).getAdapter().getCount());
		assertEquals(activity.getString(R.string.newfile) + ": BEING_WRITTEN.ddd", ShadowToast.getTextOfLatestToast());

		menu(activity, R.id.menu_fv_checked);
		// The first press ticks all three rows and shows the off icon. The second press unticks
		// them all and shows the on icon.
		assertEquals(android.R.drawable.checkbox_off_background, shadowOf(activity.menu.findItem(R.id.menu_fv_checked).getIcon()).getCreatedFromResId());
		List<String> ticked = tab.getSelected();
		assertEquals(3, ticked.size());
		menu(activity, R.id.menu_fv_checked);
		assertEquals(android.R.drawable.checkbox_on_background, shadowOf(activity.menu.findItem(R.id.menu_fv_checked).getIcon()).getCreatedFromResId());
		assertEquals(0, tab.getSelected().size());

		// Ticking all again and deleting with confirmation empties the list and removes both card
		// files from storage.
		menu(activity, R.id.menu_fv_checked);
		menu(activity, R.id.menu_files_deleteselected);
		answerYes();
		assertEquals(0, list(tab).getAdapter().getCount());
		assertFalse(driver.exists() || company.exists());
	}

	@Test
	public void tapViewsAndContextMenuActs() throws Exception
	{
		mainActivity activity = startWithTwoFiles();
		FilesViewerFragment tab = filesTab(activity);
		ListView list = list(tab);
		// Row order depends on file times, so the driver row is found by name.
		int driverRow = item(list, 0, "fname").startsWith("KOWALSKI") ? 0 : 1;
		String driverFile = item(list, driverRow, "fname");

		list.performItemClick(list.getAdapter().getView(driverRow, null, list), driverRow, driverRow);
		assertEquals(ESMViewerCardDriverActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		contextMenu(tab, FilesViewerFragment.MENU_CONTEXT_SENDCSV_ID, driverRow);
		// The CSV name replaces everything from the first dot on, so a name ending in .ddd.crypted
		// becomes the same stem with .csv.
		File csv = file(activity, driverFile.substring(0, driverFile.indexOf('.')) + ".csv");
		Launcher.waitFor(csv::exists);
		Launcher.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		List<String> lines = Files.readAllLines(csv.toPath());
		// One header line plus four rows for the first activity day and three for the second. The
		// fourth column holds the activity names.
		assertEquals(1 + 4 + 3, lines.size());
		assertEquals(Arrays.asList("rest", "drive", "work", "rest", "rest", "drive", "rest"), lines.subList(1, 8).stream().map(l -> l.split(";")[3]).collect(java.util.stream.Collectors.toList()));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

		contextMenu(tab, FilesViewerFragment.MENU_CONTEXT_SENDCSV_ID, 1 - driverRow);
		// Only the driver file can be exported as CSV; the company row gets a toast instead.
		assertEquals(activity.getString(R.string.unsupportedfileformat), ShadowToast.getTextOfLatestToast());

		contextMenu(tab, FilesViewerFragment.MENU_CONTEXT_VIEW_ID, 1 - driverRow);
		assertEquals(ESMViewerCardCompanyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		contextMenu(tab, FilesViewerFragment.MENU_CONTEXT_DELETE_ID, driverRow);
		answerYes();
		assertFalse(file(activity, driverFile).exists());
		assertEquals(1, list(tab).getAdapter().getCount());
	}

	@Test
	public void viewersTellACorruptFile() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		File broken = file(activity, "BROKEN.ddd.crypted");
		broken.getParentFile().mkdirs();
		Files.write(broken.toPath(), "not a tachograph file, nor encrypted".getBytes());
		// Each viewer class is paired with the text its page must show for the same broken file.
		// The driver viewer and ESMViewerTachoActivity report a corrupted file, and the company
		// viewer reports no file.
		Object[][] viewers = { { ESMViewerCardDriverActivity.class, R.string.file_corrupted }, { ESMViewerCardCompanyActivity.class, R.string.esmview_nofile },
				{ ESMViewerTachoActivity.class, R.string.file_corrupted } };
		for (Object[] viewer : viewers)
		{
			// as a viewer of a sound file leaves it
			((Class<?>) viewer[0]).getField("isfile").setBoolean(null, true);
			// The file path is passed as the fname extra.
			Intent intent = new Intent(activity, (Class<?>) viewer[0]).putExtra("fname", broken.getAbsolutePath());
			@SuppressWarnings("unchecked")
			android.app.Activity shown = Robolectric.buildActivity((Class<android.app.Activity>) viewer[0], intent).setup().get();
			Launcher.waitFor(() -> true);
			String text = ((TextView) shown.findViewById(R.id.textView_esmviewer_multitext)).getText().toString();
			// The page must show the expected error and no surname label from a parsed card, and
			// it must have only one tab.
			assertTrue(viewer[0] + ": " + text, text.contains(activity.getString((Integer) viewer[1])));
			assertFalse(text, text.contains(activity.getString(R.string.surname)));
			assertEquals(1, shown.getActionBar().getTabCount());
		}
	}
}
