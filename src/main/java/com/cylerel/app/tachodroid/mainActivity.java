/*
 * The app's main screen. onCreate sets up the preferences, the database, the device id and the
 * licence, starts an update check on its own thread, and adds three tabs to the TabsAdapter of
 * mainActivityBase. Other screens reach it through the static mainActivityInstance to get the file
 * cipher, the set of files being downloaded and the send records. Files go out either through Mail
 * on a worker thread or through a chooser intent. Sends that succeed or are deferred end in
 * recordFiles, which writes the database and broadcasts refreshes to the tabs. The options menu
 * acts on the selection in the files tab.
 */
package com.cylerel.app.tachodroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;

import com.cylerel.app.commodities.HtmlColors;
import com.cylerel.app.esm.ESMProber;
import com.cylerel.app.esm.verfiers.CipherDesc;
import com.cylerel.app.esm.verfiers.ESMVerifier;
import com.cylerel.lib.tachocore.ProtectedFragment;
import com.cylerel.lib.tachocore.mainActivityBase;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The start: three tabs (card reader, tachograph cable, files) and the options menu.
 */
public class mainActivity extends mainActivityBase
{
	/**
	 * Set at the start of onCreate, so static helpers such as isLargeScreen can reach the live
	 * activity.
	 */
	public static mainActivity mainActivityInstance;

	/**
	 * Tab positions, in the order onCreate adds the tabs; position 0 holds the reader fragment.
	 */
	public static final int PAGES_WELCOME = 0;
	public static final int PAGES_TACHOREADER = 1;
	public static final int PAGES_FILESVIEWER = 2;

	public static final int NOTIFYID_FILEREADED = 2;
	public static final int NOTIFYID_FILEREAD_PCSC = 3;
	public static final int NOTIFYID_FILEREAD_DTCO = 4;

	public static final String LICENSE_NAME = "license.xml";
	/** Preference keys of the licence and update server addresses; their defaults are string resources. */
	public static final String PREF_LICENSE_SERVER_URL = "license_server_url";
	public static final String PREF_UPDATE_SERVER_URL = "update_server_url";

	public SharedPreferences preferences;
	public TachoDroidDbAdapter dbAdapter;

	private static CipherDesc cipherDesc;
	/**
	 * A synchronized set, so calls from several threads can add, remove and test names without
	 * extra locking.
	 */
	private final Set<String> filesInDownload = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// These fields are set before super.onCreate, so they are ready when the base class's
		// onCreate runs.
		mainActivityInstance = this;
		preferences = getSharedPreferences(MyPreferences.PREFERENCES_NAME, MODE_PRIVATE);
		HtmlColors.Init("d32f2f", "1565c0", "424242", "2e7d32");
		dbAdapter = new TachoDroidDbAdapter(getApplicationContext()).open();
		versionName = BuildConfig.VERSION_NAME;

		super.onCreate(savedInstanceState);

		device_id = new DeviceIdResolver(getApplicationContext(), preferences).GetDeviceId();

		// The licence server is asked only when the stored licence file does not load and the
		// phone is online.
		if (!LoadLicense(GetDstLicenseFile(LICENSE_NAME)) && isOnline())
			getLicenseFromServer(preferences.getString(PREF_LICENSE_SERVER_URL, getString(R.string.license_server_url)), false, LICENSE_NAME, "TachoDroid", true);
		if (isOnline())
			new Thread(this::CheckForUpdate).start();
		if (preferences.getBoolean(MyPreferences.Prefs_program_Fragment.checkbox_prefs_main_text2speech, MyPreferences.Prefs_program_Fragment.checkbox_prefs_main_text2speech_default))
			InitTTS();

		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The order of these calls fixes the PAGES_ positions: reader 0, tachograph 1, files 2.
		mTabsAdapter.addTab(bar.newTab().setText(R.string.reader), pcscreaderUniFragment.class, null);
		mTabsAdapter.addTab(bar.newTab().setText(R.string.tachograph), tcdownloadRS232UniFragment.class, null);
		mTabsAdapter.addTab(bar.newTab().setText(R.string.files), FilesViewerFragment.class, null);
		// After a recreate, the tab saved under the key "tab" opens again; a fresh start stays on
		// the first tab.
		if (savedInstanceState != null)
			SetTabPage(savedInstanceState.getInt("tab", PAGES_WELCOME));
	}

	/**
	 * The update server's version text is "version|package name|download address".
	 */
	private void CheckForUpdate()
	{
		String text = getURLFile(preferences.getString(PREF_UPDATE_SERVER_URL, getString(R.string.update_server_url)), 4000);
		// Nothing is shown when the fetch gives null or the version is not newer.
		if (text == null || !isNewerVersion(text.trim()))
			return;
		// split takes a regex, so the bar is escaped. For example, "2.1|p|d" gives parts 2.1, p
		// and d, and Notify gets d as the download address and p as the package. Fewer than three
		// fields shows nothing.
		String[] parts = text.trim().split("\\|");
		if (parts.length >= 3)
			Notify(str(R.string.update_available) + " " + parts[0], R.drawable.ic_launcher, parts[2], parts[1]);
	}

	@Override
	protected void onDestroy()
	{
		// Closed before super.onDestroy; dbAdapter is unusable after this.
		dbAdapter.close();
		super.onDestroy();
	}

	public static boolean isLargeScreen()
	{
		// Keeps only the size bits of screenLayout, so both large and xlarge screens count.
		int size = mainActivityInstance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The one AES key of the .crypted files, for writing and reading alike.
	 */
	public static synchronized CipherDesc getCipherDesc()
	{
		// Built once on the first call and then shared. Because the method is synchronized, two
		// threads never build it twice. Every call returns the same descriptor, so files written
		// with GetCipherEncryptMode can be read back with GetCipherDecryptMode.
		if (cipherDesc == null)
		{
			try
			{
				byte[] seed = MessageDigest.getInstance("SHA-256").digest(BuildConfig.APPLICATION_ID.getBytes("UTF-8"));
				byte[] iv = MessageDigest.getInstance("MD5").digest(seed);
				CipherDesc cd = new CipherDesc();
				cd.CipherMode = "AES/CBC/PKCS5Padding";
				cd.seed = seed;
				cd.iv = iv;
				cipherDesc = cd;
			}
			catch (Exception e)
			{
				// A missing digest or charset becomes an unchecked exception, so callers handle no
				// checked exception here.
				throw new IllegalStateException(e);
			}
		}
		return cipherDesc;
	}

	public static Cipher GetCipherEncryptMode() throws Exception
	{
		CipherDesc cd = getCipherDesc();
		// A new Cipher on each call, because a Cipher carries state from one use to the next and
		// so is not shared between streams.
		Cipher c = Cipher.getInstance(cd.CipherMode);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cd.seed, "AES"), new IvParameterSpec(cd.iv));
		return c;
	}

	public static Cipher GetCipherDecryptMode() throws Exception
	{
		// ESMVerifier receives the same descriptor that the encrypting cipher is built from.
		return ESMVerifier.GetCipherDecryptMode(getCipherDesc());
	}

	public void setInDownloadON(String filename)
	{
		// Names are matched as exact strings, so the same form of a name must be passed to ON, OFF
		// and isInDownload.
		filesInDownload.add(filename);
	}

	public void setInDownloadOFF(String filename)
	{
		filesInDownload.remove(filename);
	}

	public boolean isInDownload(String filename)
	{
		return filesInDownload.contains(filename);
	}

	public int CountNotSendedFiles()
	{
		// Counts every unsent file, including files with no database record.
		return CountNotSendedFiles(false);
	}

	/**
	 * @param onlyPending
	 *            count only the files marked to be sent (sent while offline), else every file of
	 *            the TachoDroid folder that has not been sent.
	 */
	public int CountNotSendedFiles(boolean onlyPending)
	{
		File[] files = FilesViewerFragment.getTachoFilesFromDir(new File(GetDeviceFileName() + "TachoDroid"));
		int count = 0;
		// A null result from the folder listing counts as 0.
		if (files != null)
			for (File f : files)
			{
				TachoDroidDbAdapter.FilesStatusTask status = dbAdapter.getFilesStatus(f.getName());
				// With onlyPending, a file counts only if it has a record and that record
				// needSend()s; otherwise a file with no record counts too. For example, take three
				// files: one with no record, one whose record needSend()s and one whose record
				// does not. onlyPending gives 1; otherwise the count is 2.
				if (onlyPending ? status != null && status.needSend() : status == null || status.needSend())
					count++;
			}
		return count;
	}

	public void ViewESM(String path)
	{
		// Any failure while probing leaves the type UNKNOWN, so the user sees the
		// unsupported-format toast and the app does not crash.
		ESMProber.ESMType type = ESMProber.ESMType.UNKNOWN;
		try
		{
			type = ESMProber.probeESM(new File(path), ".crypted", GetCipherDecryptMode()).esmType;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		switch (type)
		{
			case CARD_DRIVER:
				ESMViewerCardDriverActivity.show(this, path);
				break;
			case CARD_COMPANY:
				ESMViewerCardCompanyActivity.show(this, path);
				break;
			case TACHO:
			// Both tachograph types open in the same viewer.
			case TACHO2:
				ESMViewerTachoActivity.show(this, path);
				break;
			default:
				ToastMessage(str(R.string.unsupportedfileformat));
		}
	}

	private boolean isSMTPEnabled()
	{
		return preferences.getBoolean(Prefs_Emails_Fragment.checkbox_prefs_emails_enabled, false);
	}

	/**
	 * Through the mail server of the e-mail settings when they are enabled, else through the
	 * phone's e-mail app.
	 */
	public void sendEmail(final String[] paths, final String[] names)
	{
		if (isSMTPEnabled())
		{
			// Mail.send waits on the network, so the SMTP path runs on a worker thread and adds no
			// extra text.
			new Thread(() -> sendSMTP("", paths, names)).start();
			return;
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String path : paths)
			uris.add(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)));
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("application/octet-stream");
		// With a demo licence the recipient is left empty for the user to fill in.
		if (!isLicenseDemo())
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { license.EmailToSendFiles });
		intent.putExtra(Intent.EXTRA_SUBJECT, str(R.string.app_title) + ": " + String.join(", ", names));
		intent.putExtra(Intent.EXTRA_TEXT, str(R.string.message_sended_from_td));
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, str(R.string.menu_send)));
		// The chooser gives no result back, so the files are recorded as sent, in minutes since
		// 1970, as soon as it opens. For example, 1,700,000,000,000 ms gives 28,333,333.
		recordFiles(names, (int) (System.currentTimeMillis() / 60000));
	}

	/**
	 * Sends at once through the mail server when it is enabled and the phone is online, else
	 * marks the files to be sent.
	 */
	public void sendEmailDirect(final String text, final String[] paths, final String[] names)
	{
		// Without SMTP, or while offline, the text is dropped and the files are only marked -1, to
		// be sent later.
		if (isSMTPEnabled() && isOnline())
			new Thread(() -> sendSMTP(text, paths, names)).start();
		else
			recordFiles(names, -1);
	}

	public void sendEmailLogs()
	{
		File[] logs = new File(GetDeviceFileName() + UniReader.LOGDirectory).listFiles();
		// A missing or empty log folder sends nothing.
		if (logs == null || logs.length == 0)
			return;
		String[] paths = new String[logs.length], names = new String[logs.length];
		for (int i = 0; i < logs.length; i++)
		{
			paths[i] = logs[i].getAbsolutePath();
			names[i] = logs[i].getName();
		}
		sendEmail(paths, names);
	}

	private void sendSMTP(String text, String[] paths, String[] names)
	{
		SharedPreferences p = preferences;
		String from = p.getString(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_email, "");
		Mail m = new Mail(p.getString(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_host, ""),
				p.getString(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_port, ""),
				p.getString(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_user, ""),
				p.getString(Prefs_Emails_Fragment.edittext_prefs_emails_smtp_password, ""),
				p.getBoolean(Prefs_Emails_Fragment.checkbox_prefs_emails_smtp_ssl, false), from);
		// Recipients come from one preference split on "|"; two addresses joined by a bar give two
		// recipients.
		m.setTo(p.getString(Prefs_Emails_Fragment.edittext_prefs_emails_email1, "").split("\\|"));
		m.setSubject(str(R.string.app_title) + ": " + String.join(", ", names));
		// The body holds the fixed message, the caller's text and the configured id, one per line.
		m.setBody(str(R.string.message_sended_from_td) + "\n" + text + "\n" + p.getString(Prefs_Emails_Fragment.edittext_prefs_emails_id, ""));
		try
		{
			// Names pair with paths by index, so both arrays need the same length.
			for (int i = 0; i < paths.length; i++)
				m.addAttachment(paths[i], names[i]);
			ToastMessage(str(R.string.sending_message));
			// A false result (no recipient, sender or subject) shows the failure toast and leaves
			// the records unchanged; an exception shows the no-server toast.
			if (m.send())
			{
				// Only an accepted send records the files, with the current minute since 1970.
				recordFiles(names, (int) (System.currentTimeMillis() / 60000));
				ToastMessage(str(R.string.sended_message));
			}
			else
				ToastMessage(str(R.string.send_message_fail));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ToastMessage(str(R.string.send_noserver));
		}
	}

	/**
	 * Stores the send state of each file (minutes since 1970, or -1 to be sent) and tells the
	 * files tab and the first tab.
	 */
	private void recordFiles(String[] names, int sendedTime)
	{
		// Existing records keep their id and file type; new records start with type 0.
		for (String name : names)
		{
			TachoDroidDbAdapter.FilesStatusTask status = dbAdapter.getFilesStatus(name);
			if (status == null)
				dbAdapter.insertFilesStatus(name, sendedTime, 0);
			else
				dbAdapter.updateFilesStatus(status.getId(), name, sendedTime, status.getFileType());
			// Each file gets its own invalidate broadcast carrying its name; the refresh for the
			// reader tab is sent once, after the loop.
			sendBroadcast(new Intent(FilesViewerFragment.ACTION_INVALIDATE).putExtra(FilesViewerFragment.EXTRA_FILENAME, name));
		}
		sendBroadcast(new Intent(pcscreaderUniFragment.ACTION_REFRESH));
	}

	private FilesViewerFragment getFilesViewer()
	{
		// Null until the pager has created the files page.
		return (FilesViewerFragment) mTabsAdapter.getFragment(PAGES_FILESVIEWER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		this.menu = menu;
		// The file actions show only while the files tab is the current page.
		boolean files = mPager.getCurrentItem() == PAGES_FILESVIEWER;
		for (int id : new int[] { R.id.menu_fv_checked, R.id.menu_files_refreshlist, R.id.menu_files_sendselected, R.id.menu_files_deleteselected })
			SetMenuItemVisible(id, files);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.menu_fv_checked)
			sendBroadcast(new Intent(FilesViewerFragment.ACTION_CHECKEDCHANGED));
		else if (id == R.id.menu_files_refreshlist)
			sendBroadcast(new Intent(FilesViewerFragment.ACTION_REFRESH));
		else if (id == R.id.menu_files_sendselected)
			sendSelected();
		else if (id == R.id.menu_files_deleteselected)
			deleteSelected();
		else if (id == R.id.menu_settings)
			startActivity(new Intent(this, MyPreferences.class));
		else if (id == R.id.menu_sendedhistory)
			SendedHistoryViewerActivity.show(this);
		else if (id == R.id.menu_backup)
			BackupFiles.show(this);
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	private List<String> getSelected()
	{
		FilesViewerFragment fv = getFilesViewer();
		List<String> selected = fv == null ? null : fv.getSelected();
		// An empty selection and a missing one both become null, so callers need a single check.
		return selected == null || selected.isEmpty() ? null : selected;
	}

	private void sendSelected()
	{
		List<String> selected = getSelected();
		if (selected == null)
			return;
		String[] names = selected.toArray(new String[0]);
		String[] paths = new String[names.length];
		for (int i = 0; i < names.length; i++)
			paths[i] = GetDeviceFileName() + "TachoDroid" + File.separator + names[i];
		// Offline, the files are only marked pending and no chooser opens.
		if (isOnline())
			sendEmail(paths, names);
		else
			recordFiles(names, -1);
	}

	private void deleteSelected()
	{
		final List<String> selected = getSelected();
		if (selected == null)
			return;
		// Deletion asks first; the delete results are not checked, and the list refreshes either
		// way.
		new AlertDialog.Builder(this).setTitle(str(R.string.header_warning)).setMessage(str(R.string.delete_file_question))
				.setPositiveButton(str(R.string.button_yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						for (String name : selected)
							new File(GetDeviceFileName() + "TachoDroid" + File.separator + name).delete();
						sendBroadcast(new Intent(FilesViewerFragment.ACTION_REFRESH));
					}
				}).setNegativeButton(str(R.string.button_no), null).show();
	}

	@Override
	public void onBackPressed()
	{
		// The current page gets the first chance to take the back press through ConsumeOnBack.
		// After that, any page whose canDestroy is false sends the task to the background, so the
		// activity is not finished.
		Fragment current = mTabsAdapter.getFragment(mPager.getCurrentItem());
		if (current instanceof ProtectedFragment && ((ProtectedFragment) current).ConsumeOnBack())
			return;
		for (int i = 0; i < mTabsAdapter.getCount(); i++)
		{
			Fragment f = mTabsAdapter.getFragment(i);
			if (f instanceof ProtectedFragment && !((ProtectedFragment) f).canDestroy())
			{
				moveTaskToBack(true);
				return;
			}
		}
		super.onBackPressed();
	}
}
