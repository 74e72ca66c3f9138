/*
 * Robolectric tests of the backup screen and the sent-history screen, both opened from
 * mainActivity's options menu. Each starts from FilesTabTest's two-file setup and gives the driver
 * card's file a sent record an hour old and the other file a pending record (-1). The backup test
 * checks that only the sent file is archived and that restoring it brings it back to the files
 * tab. The history test checks row order and column widths, and checks that a screen restored
 * without its static context finishes.
 */
package com.cylerel.app.tachodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cylerel.stubs.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackupAndHistoryTest
{
	/**
	 * Reuses FilesTabTest's setup and helpers; its unplug runs after each test.
	 */
	FilesTabTest files = new FilesTabTest();

	@After
	public void unplug()
	{
		files.unplug();
	}

	/** Two files read in: the driver card's marked sent an hour ago, the company card's to be sent. */
	mainActivity startWithSentAndPendingFile() throws Exception
	{
		mainActivity activity = files.startWithTwoFiles();
		for (File f : new File(activity.GetDeviceFileName() + "TachoDroid").listFiles(File::isFile))
			activity.dbAdapter.insertFilesStatus(f.getName(), f.getName().startsWith("KOWALSKI") ? (int) (System.currentTimeMillis() / 60000) - 60 : -1, 0);
		return activity;
	}

	@Test
	public void backupMovesSentFilesAndRestoresOne() throws Exception
	{
		mainActivity activity = startWithSentAndPendingFile();
		activity.onOptionsItemSelected(activity.menu.findItem(R.id.menu_backup));
		// The menu item only starts an intent, so the backup screen is built from that intent
		// here.
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(BackupFiles.class.getName(), shown.getComponent().getClassName());
		ActivityController<BackupFiles> backup = Robolectric.buildActivity(BackupFiles.class, shown).setup();
		backup.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_backup_makebackup));
		// Confirms the backup question.
		FilesTabTest.answerYes();
		// The report count is 1, because only the sent file qualifies.
		assertEquals(String.format(activity.getString(R.string.menu_backup_makebackup_raport), 1), ShadowToast.getTextOfLatestToast());

		File[] archived = new File(activity.GetDeviceFileName() + "TachoDroid/ARCH").listFiles();
		assertEquals(1, archived.length);
		assertTrue(archived[0].getName().startsWith("KOWALSKI"));
		// The archived file is gone from the files folder, and the files tab lists only the
		// pending one.
		assertFalse(FilesTabTest.file(activity, archived[0].getName()).exists());
		FilesViewerFragment tab = FilesTabTest.filesTab(activity);
		assertEquals(1, FilesTabTest.list(tab).getAdapter().getCount());

		ListView list = backup.get().findViewById(R.id.listView_backup_files);
		assertEquals(1, list.getAdapter().getCount());
		// Tapping the row opens a menu dialog; its first item restores the file.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		Launcher.waitFor(() -> true);
		assertTrue(FilesTabTest.file(activity, archived[0].getName()).exists());
		assertEquals(activity.getString(R.string.menu_backup_filerestored), ShadowToast.getTextOfLatestToast());
		assertEquals(2, FilesTabTest.list(tab).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void sentHistoryListsSentFilesNewestFirst() throws Exception
	{
		mainActivity activity = startWithSentAndPendingFile();
		// A third record, 6000 minutes old, for a name that has no file in the folder.
		activity.dbAdapter.insertFilesStatus("OLDER.ddd", (int) (System.currentTimeMillis() / 60000) - 6000, 0);
		activity.onOptionsItemSelected(activity.menu.findItem(R.id.menu_sendedhistory));
		Intent shown = shadowOf(activity).getNextStartedActivity();
		SendedHistoryViewerActivity history = Robolectric.buildActivity(SendedHistoryViewerActivity.class, shown).setup().get();
		Launcher.waitFor(() -> true);
		SendedHistoryViewerActivity.UniDataGridFragmentSendedHistory grid = (SendedHistoryViewerActivity.UniDataGridFragmentSendedHistory) history
				.getSupportFragmentManager().findFragmentById(R.id.sendedhistory_fragment);
		// The pending file is not part of the history: two rows, with the newer sent record first.
		assertEquals(2, grid.getCount());
		assertTrue(grid.getItem(0)[1].startsWith("KOWALSKI"));
		assertEquals("OLDER.ddd", grid.getItem(1)[1]);
		ViewGroup row = (ViewGroup) grid.lv.getAdapter().getView(0, null, grid.lv);
		int date = row.getChildAt(0).getLayoutParams().width, name = row.getChildAt(1).getLayoutParams().width;
		// Both columns have a positive width, the name column is wider than the date column, and
		// together they fit within the screen width.
		assertTrue(date + " " + name, date > 0 && name > date && date + name <= history.getResources().getDisplayMetrics().widthPixels);

		SendedHistoryViewerActivity.context = null; // the process was killed and the system restores the screen
		// With the static context cleared, a restore from saved state must finish the screen and
		// not show it.
		assertTrue(Robolectric.buildActivity(SendedHistoryViewerActivity.class, shown).setup(new Bundle()).get().isFinishing());
	}
}
