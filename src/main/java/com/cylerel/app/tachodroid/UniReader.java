/*
 * A reader screen built on UniReaderBase that wires up status and progress views and records each
 * read session as an HTML log. StartRead opens the sblog buffer and snapshots the preferences.
 * While it is open, setStatus and ProgressBarSet append every message to it and post view updates.
 * BreakRead, FailRead and SuccesfullRead end in finishRead, which writes the log to one of MAXLOGS
 * rotating files and clears sblog. After a successful read, the file is also broadcast to the file
 * list, optionally mailed, and then shown or announced in a notification.
 */
package com.cylerel.app.tachodroid;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylerel.lib.tachocore.CalendarEvents;
import com.cylerel.lib.tachocore.ProtectedFragment;
import com.cylerel.lib.tachocore.UniReaderBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class UniReader extends UniReaderBase implements ProtectedFragment
{
	
	public boolean ExpertMode=false;
	private boolean UniReaderDebugMode=false;
	private final String cipherMethod = "RSA/ECB/PKCS1Padding";
	public static boolean DebugMode=false;
	public static final String LOGDirectory="TachoDroid/LOG";
	
	public static final int MAXLOGS=5;

	protected CalendarEvents calevents;
	protected String ReadSettings=null;
	protected String LastReadDetails=null;
	protected volatile StringBuilder sblog=null;
	private String prefs_desc=null;

	private TextView textView_uniinfo;
	private TextView progressBarTitle_unireader;
	private TextView textView_unireader_progress_percent;
	private TextView textView_unireader_progress_msg;

	private ProgressBar progressBar_unireader_step;

	/**
	 * Reads views from rootView, so it must run after rootView has been inflated. A long click on
	 * the logo turns on expert mode, which reveals textView_uniinfo.
	 */
	public void InitUniReader(String progressBarTitle,int imgSplashOut,int imgButtonStart,int imgButtonBreak)
	{
		USBAttachEnabled = false;
		InitUniReaderBase(R.id.ib_unireader_startstop,imgSplashOut,imgButtonStart,imgButtonBreak,mainActivity.mainActivityInstance.preferences.getBoolean(MyPreferences.Prefs_program_Fragment.checkbox_prefs_main_longclick,false));
		
		((ImageView)rootView.findViewById(R.id.imageView_logo)).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				ExpertMode=true;
				mainActivity.mainActivityInstance.ToastMessage(str(R.string.extended_view));
				SetExpertMode(ExpertMode);
				return true;
			}
		});

		calevents=new CalendarEvents(mainActivity.mainActivityInstance,str(R.string.app_title),mainActivity.mainActivityInstance.preferences);

		textView_uniinfo=(TextView)rootView.findViewById(R.id.textView_uniinfo);
		
		progressBarTitle_unireader=(TextView)rootView.findViewById(R.id.progressBarTitle_unireader);
		textView_unireader_progress_percent=(TextView)rootView.findViewById(R.id.textView_unireader_progress_percent);
		textView_unireader_progress_msg=(TextView)rootView.findViewById(R.id.textView_unireader_progress_msg);

		progressBar_unireader_step=(ProgressBar)rootView.findViewById(R.id.progressBar_unireader_step);

		setStatus(progressBarTitle,statusType.Normal,false);
		AddDynamicItems();
		SetExpertMode(ExpertMode);
		
		ProgressBarSet(1,0);
	}
	
	/**
	 * Adds these controls only when the static DebugMode is set. The checkbox drives
	 * UniReaderDebugMode, which ReadyForNextRead checks.
	 */
	protected void AddDynamicItems()
	{
		if (DebugMode)
		{
			LinearLayout lnr=(LinearLayout)rootView.findViewById(R.id.layout_unireader_dynamicitems);
			final CheckBox cbdebug=new CheckBox(getActivity());
			cbdebug.setText(str(R.string.repeat_read));
			cbdebug.setChecked(UniReaderDebugMode);
			cbdebug.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					UniReaderDebugMode = cbdebug.isChecked();
				}
			});
			lnr.addView(cbdebug);
			
			final TextView rssi_msg=new TextView(getActivity());
			lnr.addView(rssi_msg);

			Button btn_BT_signal=new Button(getActivity());
			btn_BT_signal.setText("Show BT signal");
			btn_BT_signal.setOnClickListener(new View.OnClickListener()
			{
				final BroadcastReceiver mReceiver = new BroadcastReceiver() {
					public void onReceive(Context context,Intent intent) {
						String action = intent.getAction();
						// When discovery finds a device

						if (BluetoothDevice.ACTION_FOUND.equals(action)) {
							// Short.MIN_VALUE is shown when the broadcast carries no RSSI.
							short rssi= intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,Short.MIN_VALUE);

							String name=intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
							rssi_msg.setText(rssi_msg.getText()+name+" => "+rssi+"dBm"+"\n");
						}
					}
				};

				public void onClick(View view)
				{
					BluetoothAdapter mBtAdapter=BluetoothAdapter.getDefaultAdapter();
					// Register for broadcasts when a device is discovered
					IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
					// The receiver is registered again on every click before discovery is
					// restarted.
					getActivity().registerReceiver(mReceiver,filter);

					mBtAdapter.cancelDiscovery();

					mBtAdapter.startDiscovery();
				}
			});

			lnr.addView(btn_BT_signal);
		}
	}
	
	/**
	 * The day counts are stored as strings, with defaults of 28 for a card and 90 otherwise; a
	 * stored value that isn't a number makes parseInt throw NumberFormatException.
	 */
	protected int GetCalendarEventDays(boolean card)
	{
		if (card)
			return Integer.parseInt(mainActivity.mainActivityInstance.preferences.getString(MyPreferences.Prefs_Events_Fragment.edittext_prefs_events_carddays,Integer.toString(28)));
		else
			return Integer.parseInt(mainActivity.mainActivityInstance.preferences.getString(MyPreferences.Prefs_Events_Fragment.edittext_prefs_events_tachodays,Integer.toString(90)));
	}

	private void SetExpertMode(boolean ExpertMode)
	{
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)textView_uniinfo.getLayoutParams();
		// Collapses the view to zero height instead of changing its visibility.
		lp.height=ExpertMode?LinearLayout.LayoutParams.WRAP_CONTENT:0;
		textView_uniinfo.setLayoutParams(lp);
	}
	
	/**
	 * Writes only when StartRead has opened sblog; clearing sblog at the end means a second call
	 * for the same read writes nothing.
	 */
	private synchronized void finishRead(String result)
	{
		if (sblog!=null)
		{
			// The index picks Log_<n>.html, and getDataFileToSave deletes any old file of that
			// name, so the oldest log is overwritten.
			int nextlogindex=mainActivity.mainActivityInstance.preferences.getInt("NextLogFileNumber",0);
			FileOutputStream fout=null;
			try
			{
				fout=new FileOutputStream(getDataFileToSave("Log_"+nextlogindex+".html",LOGDirectory));


				String html_format="<html><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/><body><p><h1>Log z dnia: %s</h1></p>";

				String str=String.format(html_format,new Date().toLocaleString());
				fout.write(str.getBytes());
				fout.write(("<p><h2>Wynik</h2><b>"+result+"</b></p>").getBytes());
				fout.write(("<p><h2>Ustawienia</h2>"+prefs_desc+"</p>").getBytes());

				if (ReadSettings!=null)
					fout.write(("<p><h2>Ustawienia odczytu</h2>"+ReadSettings+"</p>").getBytes());

				if (LastReadDetails!=null)
					fout.write(("<p><h2>Widok rozszerzony</h2>"+LastReadDetails+"</p>").getBytes());

				String log=sblog.toString();
				if (log!=null)
					fout.write(("<p><h2>Przebieg odczytu</h2><small>"+log+"</small></p>").getBytes());

				str="</body></html>";
				fout.write(str.getBytes());

				fout.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				try { if (fout!=null) fout.close(); } catch (Exception e1) {}
			}
			// With MAXLOGS 5 the index runs 0 to 4, then wraps from 4 back to 0; it advances even
			// when writing failed.
			++nextlogindex;
			if (nextlogindex>MAXLOGS-1)
				nextlogindex=0;
			SharedPreferences.Editor editor=mainActivity.mainActivityInstance.preferences.edit();
			editor.putInt("NextLogFileNumber",nextlogindex);
			editor.commit();
		}
		sblog=null;
	}
	
	@Override
	protected void StartRead()
	{
		// sblog must exist before super.StartRead so that messages from the start of the read are
		// captured.
		sblog=new StringBuilder();

		StringBuilder sbprefs_desc=new StringBuilder();
		MyPreferences.getPrefs(mainActivity.mainActivityInstance.preferences,sbprefs_desc);
		prefs_desc=sbprefs_desc.toString();

		LastReadDetails=null;
		ReadSettings=null;

		super.StartRead();
	}
	
	@Override
	protected void BreakRead()
	{
		super.BreakRead();
		// zapis loga
		finishRead("Przerwano odczyt!");
	}
	
	@Override
	protected void FailRead()
	{
		super.FailRead();
		// zapis loga
		finishRead("Nieudany odczyt!");
	}
	
	@Override
	protected void SuccesfullRead(final String msg,String fnamedst,final String filePath,final Class<?> fgmtClass)
	{
		super.SuccesfullRead(msg,fnamedst,filePath,fgmtClass);
		// Without a target class this returns before the broadcast, the notification and
		// finishRead.
		if (fgmtClass==null)
			return;

		Activity activity=getActivity();

		Intent intent=new Intent().setAction("com.cylerel.app.tachodroid.FilesViewer.Add").putExtra("FileName",fnamedst);
		activity.sendBroadcast(intent);

		mainActivity mainActivity =(mainActivity)activity;
		if (mainActivity.preferences.getBoolean(MyPreferences.Prefs_program_Fragment.checkbox_prefs_main_autosend,false))
		{
			mainActivity.sendEmailDirect("",new String[]{filePath},new String[]{fnamedst});
		}

		// The file is opened directly only when auto-view is on and the licence is not a demo;
		// otherwise a notification is posted.
		if (!mainActivity.preferences.getBoolean(MyPreferences.Prefs_program_Fragment.checkbox_prefs_main_autoview,false)|| mainActivity.isLicenseDemo())
			Notify(msg,filePath,fgmtClass);
		else
			try
			{
			mainActivity.ViewESM(filePath);
			}
			catch(Exception e)
			{
				// The file could not be shown: the notification offers it instead.
				Notify(msg,filePath,fgmtClass);
			}
		
		
		finishRead(msg);
	}
	

	/**
	 * In repeat-read mode, a new read starts on the UI thread 7 seconds later; an interrupt only
	 * shortens the wait.
	 */
	protected void ReadyForNextRead()
	{
		if (UniReaderDebugMode)
		{
			new Thread(()->{	
				
				try
				{
					Thread.sleep(7000);
				} catch (InterruptedException e)
				{
				}
			
				// Nothing starts when the page was detached during the wait.
				Activity activity=getActivity();
				if (activity!=null)
					activity.runOnUiThread(()->StartRead());
					
			}).start();	
		}
	}
	
	public static boolean CheckSystemUSBHostPermission()
	{
		return true;
	}
	
	public boolean checkSpaceLeft(long size)
	{
		StatFs statfs=new StatFs((((mainActivity)getActivity()).GetDeviceFileName()));

		// Requires strictly more free bytes than size, so an exact fit returns false.
		return statfs.getAvailableBytes()>size;
	}
	
	public void SetInfo(CharSequence size)
	{
		updateViews.post(() -> textView_uniinfo.setText(size));
	}

	public void ProgressBarSet(String msg)
	{
		// "</BR>" is appended because finishRead writes the log into HTML.
		if (sblog!=null)
			sblog.append(msg+"</BR>");
		updateViews.post(() -> textView_unireader_progress_msg.setText(msg+"   "));
	}

	public void ProgressBarSet(int total,int value,String msg)
	{
		ProgressBarSet(total,value);
		ProgressBarSet(msg);
	}

	public void ProgressBarSet(final int total,final int value)
	{
		updateViews.post(new Runnable()
		{
			public void run()
			{
				progressBar_unireader_step.setMax(total);
				progressBar_unireader_step.setProgress(value);

				// A total of 0 is treated as 1. Example: value 1 of 300 gives 0.33, truncated to
				// 0, and is raised to 1% so that any progress shows; 150 of 300 gives 50%.
				int p=(int)(((float)value/(total==0?1:total))*100);
				if (p==0 && value>0) p=1;
				textView_unireader_progress_percent.setText(p+"%");
			}
		});
	}
	
	public void ProgressBarStart()
	{
		updateViews.post(new Runnable()
		{
			public void run()
			{
				textView_unireader_progress_percent.setText("0%");
				textView_unireader_progress_msg.setText("");
			}
		});
	}
	
	public void ProgressBarStop()
	{
		ProgressBarSet(str(R.string.connection_end));
	}

	/**
	 * Time in milliseconds of the last status toast; starting at 0 lets the first toast through.
	 */
	long LastStatusToastTime=0;

	public static String str(int resid)
	{
		return mainActivity.str(resid);
	}

	public static enum statusType
	{
		Normal, Error, Final, Warn
	}

	@Override
	protected void cantEnableBT()
	{
		setStatus(str(R.string.no_bluetooth_enabled),statusType.Warn);
		FailRead();
	}

	public void setStatus(String msg,statusType type)
	{
		setStatus(msg,type,true);
	}

	public void setStatus(final String msg,final statusType type,final boolean SayIt)
	{
		// The message is logged even when there is no activity to show it in.
		if (sblog!=null)
			sblog.append(msg+"</BR>");

		Activity activity=getActivity();

		if (activity!=null)
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						progressBarTitle_unireader.setText(msg);
						if (type==statusType.Error)
						{
							progressBarTitle_unireader.setTextColor(activity.getResources().getColor(R.color.status_error));
						}
						if (type==statusType.Final)
						{
							progressBarTitle_unireader.setTextColor(activity.getResources().getColor(R.color.status_final));
						}
						if (type==statusType.Warn)
						{
							progressBarTitle_unireader.setTextColor(activity.getResources().getColor(R.color.status_warning));
						}
						if (type==statusType.Normal)
						{
							progressBarTitle_unireader.setTextColor(activity.getResources().getColor(R.color.status_normal));
						}
					}
					finally
					{
						// A message that is not Normal is toasted at most once per 2000 ms.
						// Example: a warning at 1000 ms after one at 0 ms is not toasted, and is
						// only spoken when SayIt is set. Being in finally, this still runs if a
						// colour lookup throws.
						if (msg!=null && type!=statusType.Normal && LastStatusToastTime+2000<System.currentTimeMillis())
						{

							if (SayIt)
								mainActivity.mainActivityInstance.ToastMessage(msg);
								else
									mainActivity.mainActivityInstance.ToastMessageNoSpeak(msg);
							LastStatusToastTime=System.currentTimeMillis();
						} 
						else if (SayIt) 
						{
							mainActivity.speak(msg);
						}
					}
				}
			});
	}
	
	
	/**
	 * Builds an RSA cipher with PKCS1 padding in encrypt mode, keyed with the public key from
	 * mainActivity.
	 */
	protected Cipher GetRSACipherEncryptMode() throws Exception {
		Cipher encryptCipher = Cipher.getInstance(cipherMethod);
		encryptCipher.init(Cipher.ENCRYPT_MODE, mainActivity.mainActivityInstance.GetPublicKey());
		return encryptCipher;
	}

	protected OutputStream GetOutputStream(String localfilename) throws Exception {

		boolean EncryptFiles=mainActivity.mainActivityInstance.EncryptFiles();

		OutputStream stream=null;



		if (EncryptFiles)
		{
			// The encrypting cipher comes from mainActivity.GetCipherEncryptMode; in both branches
			// getFileToSave deletes any existing file first.
			stream=new CipherOutputStream(new FileOutputStream(getFileToSave(localfilename)),mainActivity.GetCipherEncryptMode());
		}
		else
		{
			stream=new FileOutputStream(getFileToSave(localfilename));
		}

		return stream;
	}

	/**
	 * Writes the marker and the device id bytes only for a demo or expired licence, and writes
	 * nothing otherwise.
	 */
	protected void AddDemoHeader(OutputStream stream) throws IOException
	{
		if (!(mainActivity.isLicenseDemo() || mainActivity.license.isExpiry()))
			return;

		stream.write("DEMO".getBytes());

		stream.write(UuidUtility.asBytes(mainActivity.device_id));
	}


	protected String getFilenameToSave(String fname_default)
	{
		return getFilenameToSave(fname_default,"TachoDroid");
	}

	protected String getFilenameToSave(String fname_default,String dirname)
	{
		// The device path and dirname are joined directly, with no separator between them.
		return ((mainActivity)getActivity()).GetDeviceFileName()+dirname+(File.separator)+fname_default;
	}

	protected File getFileToSave(String fname_default)
	{
		return getFileToSave(fname_default,"TachoDroid");
	}

	/**
	 * Creates the directory if needed and deletes an existing file of the same name, so the caller
	 * always starts with a fresh file.
	 */
	protected File getFileToSave(String fname_default,String dirname)
	{
		File dir=new File(((mainActivity)getActivity()).GetDeviceFileName()+dirname);
		dir.mkdirs();

		File fnew=new File(dir,fname_default);
		if (fnew.exists())
		{
			fnew.delete();
		}

		return fnew;
	}

	
	protected File getDataFileToSave(String fname_default,String dirname)
	{
		File dir=new File(((mainActivity)getActivity()).GetDeviceFileName()+dirname);
		dir.mkdirs();

		File fnew=new File(dir,fname_default);
		if (fnew.exists())
		{
			fnew.delete();
		}

		return fnew;
	}

	protected void Notify(String txt,String filename,Class<?> Clazz)
	{
		Intent intent=new Intent(getActivity(),Clazz);
		intent.putExtra("fname",filename);

		// The same request code and notification ID are used every time, so a new notification
		// replaces the last one, and its pending intent is updated to the new file.
		PendingIntent pIntent=PendingIntent.getActivity(getActivity(),0,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);


		NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(getActivity(), mainActivity.NOTIFY_CHANNEL).setContentTitle(getActivity().getTitle()).setSmallIcon(R.drawable.ic_launcher).setContentText(txt);

		// Demo licences get a notification that opens nothing when tapped.
		if(!mainActivity.isLicenseDemo()) mBuilder.setContentIntent(pIntent);

		Notification n=mBuilder.build();

		NotificationManager notificationManager=(NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);


		// The notification clears itself when tapped and plays the default sound and lights.
		n.flags|=Notification.FLAG_AUTO_CANCEL;
		n.defaults=Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS;

		notificationManager.notify(mainActivity.NOTIFYID_FILEREADED,n);

	}
	

	@Override
	protected void DeviceNotFoundBT()
	{
		super.DeviceNotFoundBT();
		setStatus(str(R.string.bluetooth_discovery_device_finish_msg),statusType.Normal,false);
	}
	
	@Override
	public boolean canDestroy()
	{
		// The page must not be destroyed while a download is running.
		return !inDownload;
	}
	
	@Override
	public boolean ConsumeOnBack()
	{
		// Back presses are never consumed here.
		return false;
	}

  public void YouSelected()
  {}
  public void YouUnSelected() {}

}
