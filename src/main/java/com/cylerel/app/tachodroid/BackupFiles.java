/*
 * Shows the tachograph files archived in the TachoDroid/ARCH folder and restores a picked one by
 * copying it back into TachoDroid. From the menu, it moves files whose send status says nothing is
 * left to send out of TachoDroid and into that archive. Paths, copying, toasts, strings and the
 * send-status database all come through the shared mainActivity.mainActivityInstance, so that
 * instance must exist before this screen opens. After a change, a broadcast with the FilesViewer
 * refresh action tells the file list elsewhere to reload.
 */
package com.cylerel.app.tachodroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackupFiles extends FragmentActivity {

	/**
	 * Holds the context passed to show, which writes it before starting the activity.
	 */
	public static Context context;
	private ActionBar bar;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.backupfiles);

		bar = getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);

		// Runs after setContentView because it looks up the ListView. It fills the list before the
		// click listener is attached.
		refreshList();
		ListView listView = (ListView) findViewById(R.id.listView_backup_files);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long arg3) {
				// The adapter holds plain file names, so the item is the archived file's name,
				// used both as the dialog title and in the paths below.
				final String item = (String) a.getItemAtPosition(position);

				AlertDialog.Builder builder = new AlertDialog.Builder(BackupFiles.this);
				builder.setTitle(item);
				builder.setItems(R.array.backup_listview_contextmenu,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the first menu entry is handled. Any other choice just
								// closes the dialog.
								switch (which) {
									case 0: // Przywróć plik
									String filename=mainActivity.mainActivityInstance.GetDeviceFileName();
									// GetDeviceFileName is joined straight onto the folder names,
									// so it must end with a separator. For example, "/sdcard/"
									// gives "/sdcard/TachoDroid/ARCH/" plus the name.
									File archived = new File(filename+"TachoDroid/ARCH" + File.separator + item);
									File dest = new File(filename+ "TachoDroid" + File.separator + item);
									try {
										mainActivity.mainActivityInstance.copyFile(archived, dest);
										mainActivity.mainActivityInstance.ToastMessage(str(R.string.menu_backup_filerestored));
										// Sent only after a copy that threw no IOException. A
										// failed copy shows the corrupted-file message instead.
										BackupFiles.this.sendBroadcast(new Intent("com.cylerel.app.tachodroid.FilesViewer.Refresh"));
									} catch (IOException e) {
										mainActivity.mainActivityInstance.ToastMessage(str(R.string.error_file_corrupted));
									}
									break;
								}
							}
						}
				);
				builder.show();
			}
		});
	}

	static void show(Context context) {
		BackupFiles.context=context;
		Intent intent = new Intent(context, BackupFiles.class);
		// SINGLE_TOP keeps a second copy from stacking on top of a running instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_backup_makebackup: {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(str(R.string.header_warning));
				alertDialogBuilder.setMessage(str(R.string.menu_backup_makebackup_question));
				// On yes, this archives first and then reloads this list and notifies the files
				// viewer, so both reflect the moved files.
				alertDialogBuilder.setPositiveButton(str(R.string.button_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								backupFiles();
								BackupFiles.this.refreshList();
								BackupFiles.this.sendBroadcast(new Intent("com.cylerel.app.tachodroid.FilesViewer.Refresh"));
							}
						}
				);
				alertDialogBuilder.setNegativeButton(str(R.string.button_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}
				);
				alertDialogBuilder.show();
			}
			break;
			case android.R.id.home:
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				// If this screen was opened from another task, a fresh back stack to the parent is
				// built. Otherwise Up acts as Back.
				if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
					TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
				} else {
					super.onBackPressed();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Reached after the backup case's break, marking the item as handled.
		return true;
	}

	private void refreshList() {
		List<String> itemList = new ArrayList<String>();
		ListView listView = (ListView) findViewById(R.id.listView_backup_files);
		String filename=mainActivity.mainActivityInstance.GetDeviceFileName();
		File dir = new File(filename+"TachoDroid/ARCH");
		// A missing archive folder or a null listing leaves the list empty rather than failing.
		if (dir.exists()) {
			File[] files = FilesViewerFragment.getTachoFilesFromDir(dir);
			if (files != null) {
				for (File f : files) {
					String fname = f.getName();
					if (f.isFile()) {
						if (!f.isHidden() && f.canRead()) { //widoczny plik i czytelny
								itemList.add(fname);
						}
					}
				}
			}
		}
		// Sorted in plain String order, which is case-sensitive, so upper-case names come before
		// lower-case ones.
		Collections.sort(itemList);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.one_line_list_item_custom, android.R.id.text1, itemList.toArray(new String[itemList.size()])));
	}

	/**
	 * Archives each visible, readable file in TachoDroid that has a send-status record whose
	 * needSend is false. Files without a record stay in place.
	 */
	private void backupFiles() {
		String filename = mainActivity.mainActivityInstance.GetDeviceFileName();
		File path = new File(filename+"TachoDroid");
		File[] files = FilesViewerFragment.getTachoFilesFromDir(path);
		int counter=0;
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					if (!f.isHidden() && f.canRead()) {
						String fname = f.getName();
						TachoDroidDbAdapter.FilesStatusTask task = mainActivity.mainActivityInstance.dbAdapter.getFilesStatus(fname);
						if (task != null) {
							if (!task.needSend()) { //wszystko wyslane?
								try {
									File dir = new File(filename + "TachoDroid/ARCH");
									if (!dir.exists())
										dir.mkdir();
									File dest = new File(filename + "TachoDroid/ARCH" + File.separator + fname);
									// If a file of that name is already archived, the copy is
									// skipped, but the original is still deleted and counted.
									if (!dest.exists())
										mainActivity.mainActivityInstance.copyFile(f, dest);
									// Skipped when copyFile throws, because the exception jumps to
									// the catch. Such a file stays where it is and is not counted.
									f.delete();
									++counter;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		// The report string gets the number of moved files as its format argument. Zero is
		// reported too.
		mainActivity.mainActivityInstance.ToastMessage(String.format(str(R.string.menu_backup_makebackup_raport),counter));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_backup, menu);
		return true;
	}

	public static String str(int id) {
		// Delegates to the shared mainActivity string lookup.
		return mainActivity.str(id);
	}
}
