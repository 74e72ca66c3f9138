/*
 * Fragment base for a start/stop reader button that reacts to USB and Bluetooth events; subclasses
 * override the empty hooks such as StartService, SetupDevice, isSetupedDevice and DeviceFoundBT to
 * do the device work. One broadcast receiver drives the flow: a USB permission grant starts the
 * service and a read, attach and bond events trigger device setup, and detach breaks the read and
 * stops the service. Button clicks run start_stop_click on a new thread, and every view change is
 * posted through the updateViews Handler. InitUniReaderBase must run after rootView is set, and
 * EndUniReader unregisters the receiver only after any download has ended.
 */
package com.cylerel.lib.tachocore;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.UUID;

public class UniReaderBase extends Fragment
{
	/**
	 * A random action string for each instance, so permission replies reach only the receiver of
	 * the fragment that asked.
	 */
	protected final String ACTION_USB_PERMISSION = UUID.randomUUID().toString();
	protected PendingIntent mPermissionIntent;
	int start_icon_id, stop_icon_id, state3_icon_id;
	/**
	 * volatile because the click threads, the receiver and the polling loop in EndUniReader read
	 * it from different threads.
	 */
	public volatile boolean inDownload = false;
	protected int REQUEST_ENABLE_BT = 12345;
	protected ViewGroup rootView;
	protected ImageButton button_unireader_startstop = null;
	protected Handler updateViews = new Handler();
	/**
	 * Gates for the receiver: Bluetooth events are ignored unless BTdiscovery is set, permission
	 * replies unless USBdiscovery is set, and attach events unless USBAttachEnabled is set.
	 */
	protected boolean BTdiscovery = false;
	protected boolean USBdiscovery = false;
	protected boolean USBAttachEnabled = true;
	protected final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (USBdiscovery && ACTION_USB_PERMISSION.equals(action))
			{
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
				{
					// A grant is acted on only when the subclass reports a device already set up;
					// any failure while starting falls back to a non-silent USB setup.
					if (isSetupedDevice())
					{
						try
						{

							Log("CCID, uzyskano uprawnienia do urzadzenia USB");
							StartService();
							if (OnPermissionGranted())
								StartRead();

						}
						catch (Exception e)
						{
							SetupDevice(false, DeviceDestination.USB);
						}
					}
				}
				else
				{
					Log("permission denied for device");
				}
			}

			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && USBAttachEnabled)
			{
				Log("ACTION_USB_DEVICE_ATTACHED");
				if (!isSetupedDevice())
					SetupDevice(true, DeviceDestination.USB);
			}

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
				Log("ACTION_USB_DEVICE_DETACHED");
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Any detached USB device, not only the one being read, breaks the read and stops
				// the service.
				if (device != null)
				{
					BreakRead();
					StopService();

				}
			}

			if (BTdiscovery)
			{
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
				{
					// Cleared at the start of discovery so that DISCOVERY_FINISHED can tell
					// whether DeviceFoundBT matched any device in this round.
					bt_device_found = false;
					setStartStopButtonWaiting();
					Log("discovery starts, we can show progress dialog or perform other tasks");
				}
				else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
				{
					Log("discovery finishes, dismis progress dialog");
					if (bt_device_found == false)
						DeviceNotFoundBT();
					RestartUIAfterRead();
				}
				else if (BluetoothDevice.ACTION_FOUND.equals(action))
				{
					Log("bluetooth device found");
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// A device found later does not undo a match found earlier.
					bt_device_found |= DeviceFoundBT(device);
				}
				else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
				{
					final int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
					final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
					// Only a change out of BONDING while waitingForBonding counts; both BONDED and
					// NONE lead to a BT setup, and that setup decides whether to read.
					if (waitingForBonding && prevBondState == BluetoothDevice.BOND_BONDING)
					{
						Log("check for both BONDED and NONE here because in some error cases the bonding fails and we need to fail gracefully.");
						if (bondState == BluetoothDevice.BOND_BONDED || bondState == BluetoothDevice.BOND_NONE)
						{
							Log("safely notify your thread to continue");
							if (SetupDevice(false, DeviceDestination.BT))
								StartRead();
						}
					}
				}
			}

		}
	};
	private boolean bt_device_found = false;
	protected boolean waitingForBonding = false;

	public void InitUniReaderBase()
	{
		// The PendingIntent must be mutable so the system can add EXTRA_PERMISSION_GRANTED to the
		// reply broadcast.
		mPermissionIntent = PendingIntent.getBroadcast(rootView.getContext(), 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// EndUniReader unregisters through getActivity(), which must be the same context that
		// registers here.
		rootView.getContext().registerReceiver(broadcastReceiver, filter);
	}

	public void InitUniReaderBase(int button_unireader_startstop, int start_icon_resource, int stop_icon_resource, int state3_icon_resource, boolean longClick)
	{
		// rootView must already be inflated, and the ID must name an ImageButton, or the cast
		// fails.
		final ImageButton but = (ImageButton) rootView.findViewById(button_unireader_startstop);
		this.button_unireader_startstop = but;
		this.start_icon_id = start_icon_resource;
		this.stop_icon_id = stop_icon_resource;
		this.state3_icon_id = state3_icon_resource;
		if (longClick)
			but.setOnLongClickListener(new OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						// Each click starts a fresh thread for start_stop_click; its button
						// changes go through updateViews, not straight to the view.
						new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									start_stop_click();
								}
							}).start();
						// Returning true consumes the long click, so no normal click follows it.
						return true;
					}
				});
		else
			but.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									start_stop_click();
								}
							}).start();
					}
				});

		InitUniReaderBase();
	}

	public void EndUniReader()
	{
		BreakRead();
		// Polls every 100 ms until inDownload is false; interrupts are ignored, so this blocks for
		// as long as a download runs.
		while (inDownload)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
		getActivity().unregisterReceiver(broadcastReceiver);
		StopService();
	}
	
	protected void cantEnableBT()
	{
	}

	protected void StartService() throws Exception
	{
	}

	protected void StopService()
	{
	}

	protected void DeviceNotFoundBT()
	{
	}

	protected boolean DeviceFoundBT(BluetoothDevice device)
	{
		return false;
	}

	protected boolean OnPermissionGranted()
	{
		return true;
	}

	/**
	 * The base version only logs the destination and reports success; the switch has no default,
	 * so a null dd throws NullPointerException.
	 */
	protected boolean SetupDevice(boolean silent, DeviceDestination dd)
	{
		String typ = "<unknown>";
		switch (dd) {
		case ALL:
			typ="ALL";
			break;
		case BT:
			typ="BT";
			break;
		case USB:
			typ="USB";
			break;
		case UNKNOWN:
			typ="UNKNOWN";
		}
		Log("Podlaczanie urzadzenia do odczytu typu: "+typ);
		return true;
	}

	protected boolean isSetupedDevice()
	{
		return false;
	}

	protected void start_stop_click()
	{
		Log("Kliknieto START");
		vibrate_click();
		setStartStopButtonWaiting();
		EnableStartStopButton(false);

		// Click threads pass through this block one at a time: a click during a download breaks
		// it, otherwise the device is set up first if needed and then read.
		synchronized (this)
		{
			if (inDownload)
				BreakRead();
			else
			{
				if (!isSetupedDevice())
				{
					if (SetupDevice(false, DeviceDestination.ALL))
						StartRead();
				}
				else
					StartRead();
			}
		}

		// The button is re-enabled here; the icon is left to StartRead, FailRead or SuccesfullRead
		// to change.
		EnableStartStopButton(true);
	}
	protected void ChangeGUIToStartRead()
	{
		if (button_unireader_startstop != null)
			updateViews.post(new Runnable()
				{
					@Override
					public void run()
					{
						button_unireader_startstop.setImageResource(stop_icon_id);
					}
				});
	}

	protected void EnableStartStopButton(final boolean en)
	{
		if (button_unireader_startstop != null)
			updateViews.post(new Runnable()
				{
					@Override
					public void run()
					{
						button_unireader_startstop.setEnabled(en);
					}
				});
	}

	private void Log(String s)
	{
		Log.d("TachoCore", s);
	}

	protected void StartRead()
	{
		Log("START odczyt");
		ChangeGUIToStartRead();
	}

	protected void BreakRead()
	{
		Log("BREAK odczyt");
	}

	protected void FailRead()
	{
		Log("FAIL odczyt");
		// Failure and success both give the same 800 ms vibration and restore the start icon.
		vibrate(800);
		RestartUIAfterRead();
	}

	protected void SuccesfullRead(String msg, String fnamedst, String filePath, Class<?> viewerClass)
	{
		Log("SUCCESFULL odczyt");
		vibrate(800);
		RestartUIAfterRead();
	}

	/**
	 * Restores the start icon; it is also called when Bluetooth discovery ends, whether or not a
	 * device was found.
	 */
	private void RestartUIAfterRead()
	{
		if (button_unireader_startstop != null)
			updateViews.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							button_unireader_startstop.setImageResource(start_icon_id);
						}
						catch (Exception e)
						{
						}
					}
				});
	}

	public void setStartStopButtonWaiting()
	{
		if (button_unireader_startstop != null)
			updateViews.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							button_unireader_startstop.setImageResource(state3_icon_id);
						}
						catch (Exception e)
						{
						}
					}
				});
	}

	
	public enum DeviceDestination
	{
		UNKNOWN, USB, BT, ALL
	};
	
	/**
	 * Handles the result of a Bluetooth-enable request made with REQUEST_ENABLE_BT (12345): on
	 * success it runs a BT setup and read, otherwise cantEnableBT.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_ENABLE_BT)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					if (SetupDevice(false, DeviceDestination.BT))
						StartRead();
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				cantEnableBT();
			}
		}
	}

	void vibrate_click()
	{
		vibrate(100);
	}

	/**
	 * Failures, such as getActivity() returning null for a detached fragment, are printed instead
	 * of thrown.
	 */
	void vibrate(int ms)
	{
		try
		{
			Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			if (v.hasVibrator())
			{
				v.vibrate(ms);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
