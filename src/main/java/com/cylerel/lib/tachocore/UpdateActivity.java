/*
 * Downloads an APK over Wi-Fi with DownloadManager and opens the package installer when it
 * finishes. onCreate shows the APK name, then sends its own Download_Uri and apk_name extras again
 * as a local UpdateAction broadcast, which the same receiver picks up to queue the download. The
 * receiver also listens for the system download-complete broadcast and acts only on the ID it
 * queued. onDestroy undoes both registrations.
 */
package com.cylerel.lib.tachocore;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

public class UpdateActivity extends Activity
{
	public static final String UpdateAction = "com.cylerel.app.download_and_update";
	private long downloadReference;
	private BroadcastReceiver downloadReceiver;

	public UpdateActivity()
	{
		this.downloadReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if (UpdateAction.equals(action))
					{
						String apkname = intent.getStringExtra("apk_name");
						// Uri.parse throws on a null string, so the starting intent must carry
						// Download_Uri.
						Uri uri = Uri.parse(intent.getStringExtra("Download_Uri"));
						StartUpdate(uri, apkname);
					}

					if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
					{

						long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
						// Completions of other downloads arrive here too; only the one queued by
						// StartUpdate triggers the install, and downloadReference stays 0 until
						// then.
						if (downloadReference == referenceId)
						{

							Intent install = new Intent(Intent.ACTION_VIEW);
							DownloadManager downloadManager= (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
							Uri apkURI= downloadManager.getUriForDownloadedFile(downloadReference);
							install.setDataAndType(apkURI,
									"application/vnd.android.package-archive");
							// NEW_TASK lets the installer start from this context, and the read
							// grant lets it open the content URI of the downloaded file.
							install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(install);

						}
					}
				}
			};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);

		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, intentFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter(UpdateAction));

		Intent intent = getIntent();
		String apk_name = intent.getStringExtra("apk_name");
		TextView status = ((TextView) findViewById(R.id.textView_update_apkname));
		status.setText(apk_name);

		Intent intent2 = new Intent();
		intent2.setAction(UpdateAction);
		intent2.putExtra("Download_Uri", intent.getStringExtra("Download_Uri"));
		intent2.putExtra("apk_name", apk_name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
		unregisterReceiver(downloadReceiver);
	}

	protected void StartUpdate(Uri uri, String filename)
	{
		DownloadManager downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		// The download is limited to Wi-Fi and no roaming, so on mobile data it stays queued.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);
		request.setTitle(filename);
		// The file is saved in this app's external Downloads folder under filename, which is also
		// the title shown for the download.
		request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
		downloadReference = downloadManager.enqueue(request);
	}
}
