/*
 * Drives a USB CCID smart-card reader through a PC/SC manager to download tachograph company,
 * controller and driver cards into record files, and shows reader, card and driver state on the
 * welcome screen. SetupDevice finds the first CCID interface, asks for USB permission if needed,
 * then StartService creates the PCSCManager, which reports card insertion and removal back through
 * onCCIDMessage. StartRead runs the whole download on a new thread, reading elementary files in a
 * fixed order and writing each one as a 5-byte-header record through PutToOutput. The fields
 * readerName, driverName, trLastDownload, trCardExpiryDate, isWrongCertyficateCardDate and AddInfo
 * are shared between that thread and RefreshInfo, which rebuilds the HTML info text from them.
 */
package com.cylerel.app.tachodroid;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylerel.app.commodities.HtmlColors;
import com.cylerel.app.esm.ESMProber;
import com.cylerel.app.esm.ESMStructures;
import com.cylerel.app.esm.verfiers.ESMCardVerfier;
import com.cylerel.app.esm.verfiers.ESMVerifier;
import com.cylerel.app.io.CCIDListener;
import com.cylerel.app.io.PCSCManager;
import com.cylerel.app.io.PCSCManager.SC_FileEF_Data;
import com.cylerel.app.io.TachoException;
import com.cylerel.lib.tachocore.UniReaderBase;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class pcscreaderUniFragment extends UniReader implements CCIDListener  {

	/**
	 * Count of files not yet sent at or above which setWelcomeSubMessage offers the backup dialog;
	 * with 300, a count of 299 shows no dialog and 300 does.
	 */
	public final static int MAX_FILES_DDD_MESSAGE = 300;
	
	// intent filters 
	public static final String ACTION_REFRESH = "com.cylerel.app.tachodroid.Welcome.Refresh";
	private final static String ACTION_BASE = "com.cylerel.app.tachodroid.Welcome.";

	/**
	 * Rebuilds the welcome sub-message without the backup dialog when a refresh broadcast arrives,
	 * so repeated refreshes never stack dialogs.
	 */
	final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
  			if (ACTION_REFRESH.equals(action)) {
  				setWelcomeSubMessage(false);
  				showVersionName();
  			}
        }
    };
    
    
    /* directly from usb manager */
    UsbManager mUsbManager; 
    /**
     * Device and CCID interface chosen by SetupDevice and handed to the PCSCManager constructor;
     * StopService sets both back to null, which makes isSetupedDevice report false.
     */
    UsbDevice  mDevice; 
    UsbInterface iface;    
  
	/* pcsc manager */
	volatile PCSCManager mPCSCManager;

	/* gui */
	String readerName = "";
	/**
	 * driverName, AddInfo and the two dates are filled in by the download thread for RefreshInfo
	 * and are cleared at the end of every read, so a later read never shows the previous card's
	 * data.
	 */
	String driverName = "";
	String AddInfo    = "";
	ESMStructures.TimeReal trLastDownload = null;
	ESMStructures.TimeReal trCardExpiryDate = null;// driver card expiry date 
	/**
	 * True when the verifier finds the card expiry date inconsistent with the certificate date;
	 * RefreshInfo then adds a warning line under the expiry date.
	 */
	boolean isWrongCertyficateCardDate = false;
	
	/**
	 * Inflates the welcome layout, wires the two quick-action buttons to tab pages, optionally
	 * sets up the reader at once, and registers the refresh receiver last so it only fires once
	 * rootView exists.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.welcome, container, false);
   	         
        // When this preference is on, the reader is set up silently at view creation and a card
        // already in the slot is read without pressing start.
        boolean automaticReadOnICCCardPresent = ((mainActivity) getActivity()).preferences.getBoolean(MyPreferences.Prefs_pcscreader_Fragment.checkbox_prefs_main_pcsc_autoreadoniccpresent,false);
  						
        mUsbManager = (UsbManager)getActivity().getSystemService(Context.USB_SERVICE);
        
        /* init read butto and info messages */
        InitUniReader(str(R.string.press_start_read), R.drawable.scstart, R.drawable.scstop, R.drawable.scstop);
        
        // QUICK ACTION
          
  		((ImageButton)rootView.findViewById(R.id.ib_tacho)).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { ((mainActivity)getActivity()).SetTabPage(mainActivity.PAGES_TACHOREADER); } 
			 });
		((ImageButton)rootView.findViewById(R.id.ib_filesviewer)).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { ((mainActivity)getActivity()).SetTabPage(mainActivity.PAGES_FILESVIEWER); } 
			 });
		
		
        // The read only starts if setup left a device with permission and a live manager that
        // reports a card; otherwise the next card-present CCID message starts it.
        if (automaticReadOnICCCardPresent)
        { 	
        	
        	// automatic setup
	        SetupDevice(true,UniReaderBase.DeviceDestination.UNKNOWN);
	       
        	if (mUsbManager != null && mDevice != null && mPCSCManager != null && mUsbManager.hasPermission(mDevice) && mPCSCManager.ICCPresent )
		        StartRead(); // if automatic setup is good and card present (start read automatically if premitted)
        }
       
        // Applies the current orientation once; later changes arrive through
        // onConfigurationChanged.
        SetOrientationLayout();
      
        // Passing true lets the first display offer the backup dialog when too many files are
        // waiting.
        setWelcomeSubMessage(true);
            
        RefreshInfo();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH);
        // Registered on the root view's context with only the refresh action, so no other
        // broadcast reaches the receiver.
        rootView.getContext().registerReceiver(mBroadcastReceiver, filter);
    	   
        return rootView;
    }
		
		    
	/**
	 * Shows the licence line plus counts of unsent and must-send files and any offline notices;
	 * when showDialog is true and the unsent count reaches MAX_FILES_DDD_MESSAGE it also builds a
	 * dialog offering the backup screen.
	 */
	public void setWelcomeSubMessage(boolean showDialog)
	{
		int NUMOFUNTRANSFER = ((mainActivity)getActivity()).CountNotSendedFiles();
		// The overload with true gives the count of files that must be sent, shown separately from
		// the total unsent count.
		int MUSTBESEND = ((mainActivity)getActivity()).CountNotSendedFiles(true);
		boolean offline_ts =  mainActivity.mainActivityInstance.preferences.getBoolean("ts_active", false);
		boolean offline_pol = mainActivity.mainActivityInstance.preferences.getBoolean("pol_active", false);
		final AlertDialog.Builder builder;
		
		// The builder is created here but only shown inside the UI runnable, so text update and
		// dialog appear together on the main thread.
		if (showDialog && NUMOFUNTRANSFER >= MAX_FILES_DDD_MESSAGE) { 
		
		builder = new AlertDialog.Builder(mainActivity.mainActivityInstance);
        builder.setTitle(str(R.string.menu_backup));
        
        String text = str(R.string.too_many_ddd_files_message);
        // The message format takes the threshold first and the actual count second, for example
        // 300 and 312.
        text = String.format(text, MAX_FILES_DDD_MESSAGE, NUMOFUNTRANSFER);
        builder.setMessage(text);
        
        builder.setPositiveButton(str(R.string.too_many_ddd_files_message_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Opens the backup screen from the main activity instance instead of this
            	// fragment's activity reference.
            	BackupFiles.show(mainActivity.mainActivityInstance);
        }
        });
        
        builder.setNegativeButton(str(R.string.too_many_ddd_files_message_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
        }
        });
        }
		else
		{	builder = null;}
        
	    // Posting to the UI thread lets this method be called from any thread, since it touches
	    // views.
	    getActivity().runOnUiThread(new Runnable() {
		    public void run() {
		    	
		    	// welcome screen
		    	((TextView)rootView.findViewById(R.id.TextView_welcomedescription)).setText(
		    					Html.fromHtml(
		    					str(R.string.license) + ": " + mainActivity.GetShortLicenseString() + 
		    					(NUMOFUNTRANSFER == 0? "" : "" + str(R.string.files_to_send) + ": " + HtmlColors.secondaryColorTag + NUMOFUNTRANSFER + HtmlColors.secondaryColorEnd) +
		    					(MUSTBESEND == 0? "" : "" + str(R.string.mustbesend) + ": " + HtmlColors.secondaryColorTag + MUSTBESEND + HtmlColors.secondaryColorEnd) +
		    					(offline_pol? "" + HtmlColors.secondaryColorTag + str(R.string.offline_msg_pol) + HtmlColors.secondaryColorEnd : "") +
		    					(offline_ts? "" + HtmlColors.secondaryColorTag + str(R.string.offline_msg_ts) + HtmlColors.secondaryColorEnd : "")));
		    	
		    	// Null when the dialog condition was false, so the dialog appears only on the
		    	// first display with too many files.
		    	if (builder != null) 
		    	builder.show();
            }});
        
	}
	
	
	public void showVersionName()
	{	  
	}
	  
	
	/**
	 * Re-applies the button layout orientation on rotation without recreating the view.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
	    
        super.onConfigurationChanged(config);
        
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        // layout config
        SetOrientationLayout(isLandscape);
	}
	
	
	private void SetOrientationLayout()
	{
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		SetOrientationLayout(isLandscape);
	}

	/**
	 * Lays the two welcome buttons side by side in landscape and stacked in portrait.
	 */
	private void SetOrientationLayout(boolean isLandscape)
	{
        LinearLayout twobuttons = (LinearLayout) rootView.findViewById(R.id.layout_welcome_twobuttons);
      
        if (isLandscape)
        	twobuttons.setOrientation(LinearLayout.HORIZONTAL);
        else
        	twobuttons.setOrientation(LinearLayout.VERTICAL);
        
	}
	
	/**
	 * Reports a usable reader only when a device was picked and USB permission is held; the base
	 * class result is not used.
	 */
	@Override
	protected boolean isSetupedDevice()
	{
		super.isSetupedDevice();
		
		if (mDevice != null && mUsbManager.hasPermission(mDevice)) return true;
		else return false;
	}
	
    private void Log(String message)
    {	
    	Log.d("TachoDroid", message);
    }
    
    
	/**
	 * Synchronized so setup cannot run on two threads at once; scans USB devices for the first
	 * interface of CCID class, then either starts the PC/SC service on it or requests permission,
	 * and returns true only when the service started without error.
	 */
	protected boolean SetupDevice(boolean silentMode, UniReaderBase.DeviceDestination settype )
	{
		synchronized (this) {
			
			super.SetupDevice(silentMode,settype);
	        
			// Bluetooth or other destinations are handled elsewhere; this reader only answers USB,
			// ALL and UNKNOWN requests.
			if (settype != UniReaderBase.DeviceDestination.USB && settype != UniReaderBase.DeviceDestination.ALL && settype != UniReaderBase.DeviceDestination.UNKNOWN) return false;
			
	        // Reset before the scan and set again only when a permission request is sent, so it
	        // tells later code whether a permission answer is pending.
	        USBdiscovery = false;
	        
	        // releaseOthersActions stops the device scan once a device has been taken or a
	        // permission request sent; sucessSetup marks a started service.
	        Boolean releaseOthersActions = false;
	        Boolean sucessSetup = false;
			
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			for(UsbDevice device : deviceList.values()) 
			{
				Log("Found device " + mDevice);			     
				int interfaceCount = device.getInterfaceCount();
				for(int i=0; i<interfaceCount; ++i) 
				{      
					iface = device.getInterface(i);
					int interfaceClass = iface.getInterfaceClass();
					// Non-CCID interfaces are skipped, so a device is considered only for its
					// first smart-card interface.
					if(interfaceClass != UsbConstants.USB_CLASS_CSCID) continue;
					Log("Interface " + iface);
					
					mDevice = device;
					
					if (mUsbManager.hasPermission(device))
					{
						try {	
							// Builds the PCSCManager; if it is not properly initialised StartPCSC
							// throws and the catch below tears the service down again.
							StartService();
							
							if (!silentMode) {
								((mainActivity)getActivity()).ToastMessageNoSpeak(str(R.string.ccid_detected)+" "+readerName);
								mainActivity.speak(str(R.string.ccid_detected));
							}
		
							// RUN !!!
							OnPermissionGranted();
							releaseOthersActions = true;
							sucessSetup = true;						
						}
						catch (Exception e)
						{
							// On failure both flags stay false, so the outer loop moves on to the
							// next USB device.
							StopService();
							releaseOthersActions = false;
							sucessSetup = false;
						}
						

					}
					else
					{	// request permission
						USBdiscovery = true;						
						Log("Wysylam zapytanie o uprawnienia dostepu do urzadzenia USB");
						// The user's answer arrives through mPermissionIntent; until then
						// USBdiscovery stays true and setup reports false.
						mUsbManager.requestPermission(mDevice, mPermissionIntent);
						releaseOthersActions = true;
					}
					
					// Only the first CCID interface of a device is tried, whether it succeeded or
					// not.
					break;
				}
				
									
				// Stops the device scan once a reader was started or a permission request is
				// pending, so only one reader is used.
				if (sucessSetup || releaseOthersActions) break;
			}
			
			// Reached when no CCID device was found or every start failed; in silent mode nothing
			// is reported.
			if (!sucessSetup &&  !releaseOthersActions && !silentMode)
			{
				// The connect-device hint is shown only when the system allows USB host access.
				if (CheckSystemUSBHostPermission())
				{
					setStatus(str(R.string.ccid_connect_device),statusType.Warn); // not plugged usb device						
					RefreshInfo();
				}				
				// Short pause before FailRead so the status message stays visible before the base
				// class resets the read state.
				try { Thread.sleep(500); } catch (InterruptedException e) { }
				FailRead();
			}
		 	
			return sucessSetup;
		}
	}
	
    
	/**
	 * After the base handling, returns whether a card is in the slot; with auto-read on and no
	 * card it asks the user to insert one.
	 */
	@Override
	protected boolean OnPermissionGranted()
	{
		super.OnPermissionGranted();
		
		// start read
        if (((mainActivity) getActivity()).preferences.getBoolean(MyPreferences.Prefs_pcscreader_Fragment.checkbox_prefs_main_pcsc_autoreadoniccpresent,false) 
        		 && !mPCSCManager.ICCPresent )
        	setStatus(str(R.string.ccid_insert_card), statusType.Normal);
        
        return mPCSCManager.ICCPresent;
	}

	
	// CCID listener (is called, when status of readed/inserted card was changed)
	@Override
	public void onCCIDMessage(byte slot, boolean ICCPresent,boolean ICCPresentChanged){
	
		// Called by the PCSCManager whenever slot state changes; the info panel is always
		// refreshed, whatever the auto-read setting.
		Log("CCID message: ICC present = "+ICCPresent+", ICC changed status = "+ICCPresentChanged);
		
		RefreshInfo();
		
		boolean automaticReadOnICCCardPresent = ((mainActivity) getActivity()).preferences.getBoolean(MyPreferences.Prefs_pcscreader_Fragment.checkbox_prefs_main_pcsc_autoreadoniccpresent,false);
		boolean isDownloading = false;
		// inDownload is read under the same lock StartRead uses to set it, so a card event during
		// a starting download is not taken as a new read.
		synchronized (this) {
			isDownloading = inDownload;
		}
		
		// CARD PRESENT
		if (automaticReadOnICCCardPresent && ICCPresent && !isDownloading && ICCPresentChanged)
        {
            StartRead();
        }
		
		// CARD REMOVED
		if (automaticReadOnICCCardPresent  && !ICCPresent && ICCPresentChanged && !isDownloading )
			setStatus(str(R.string.ccid_insert_card_auto), statusType.Normal);		
	}
	
	
	@Override
	// CCID listener 
	public void onCCIDHardwareError(byte slot, byte hardwareErrorCode){
		
		Log("CCID hardware error code: "+hardwareErrorCode);
	
		setStatus(str(R.string.ccid_hardware_error), statusType.Error);
	}
	
	@Override
	public void ProgressBarSubSet(int value) {
		
	}	  
	
	
	//********************************************   TACHO READER *************************************** //
	@Override
	protected void StartService( ) throws Exception
	{ 
		super.StartService();
		
		// start pcsc manager
		StartPCSC();
	}
	
	/**
	 * Tears down the manager and forgets the device so a later SetupDevice scans again from
	 * scratch.
	 */
	@Override
	protected void StopService( )
	{ 
		super.StopService();
		
		StopPCSC();
		mDevice = null;
		iface = null;     
	}
	
	
	 
	/**
	 * Builds an HTML summary of reader, card and, during a download, driver name, last download
	 * and expiry dates, then hands it to SetInfo; it is called from the download thread as well as
	 * the UI.
	 */
	private void RefreshInfo()
	{
		// RefreshINfo can work un background (no MainThread)
		
		String text = "";
		
		if (mPCSCManager != null)
		{
			// An empty friendly name still shows the reader as present with the yes string.
			text += str(R.string.reader) + ": " + HtmlColors.secondaryColorTag + (readerName.isEmpty() ? str(R.string.yes) : readerName) + HtmlColors.defaultColorEnd;
			text += HtmlColors.lineBreak + str(R.string.card) + ": " + HtmlColors.secondaryColorTag + (mPCSCManager.ICCPresent ? str(R.string.yes) : str(R.string.no)) + HtmlColors.defaultColorEnd;
		}
		else
			text += str(R.string.reader) +  ": " + HtmlColors.secondaryColorTag + str(R.string.no) + HtmlColors.defaultColorEnd;

		// Driver details are shown only while inDownload is true, because the fields are cleared
		// after each read.
		if (inDownload)
		{
			text += (driverName.isEmpty()? "" : HtmlColors.lineBreak + str(R.string.driver) + ": " + HtmlColors.secondaryColorTag + driverName + HtmlColors.defaultColorEnd);
			if (trLastDownload != null) 
			{	
				int file_expired_more_28_days = 0;
				// Whole days since the last download, by integer division; for example 28.9 days
				// gives 28, so the date stays in the normal colour and turns to the error colour
				// from 29 days.
				if ((System.currentTimeMillis() - trLastDownload.value.getTime()) / 1000 / 24 / 60 / 60 > 28) file_expired_more_28_days = 1;
				text += HtmlColors.lineBreak +  str(R.string.lastdownload) + ": "  + (file_expired_more_28_days == 1 ? HtmlColors.errorColorTag : HtmlColors.secondaryColorTag )  + trLastDownload.toLongString() + (file_expired_more_28_days == 1 ? HtmlColors.errorColorEnd : HtmlColors.defaultColorEnd) ;
			}
			if (trCardExpiryDate != null) { 
				int expired = 0;
				// The expiry date is shown in the error colour once the current time has passed
				// it.
				if (System.currentTimeMillis() > trCardExpiryDate.value.getTime()) expired = 1;
				text += HtmlColors.lineBreak  + str(R.string.cardexpirydate) + ": "  + (expired == 1? HtmlColors.errorColorTag : HtmlColors.secondaryColorTag ) + trCardExpiryDate.toLongString() + (expired == 1? HtmlColors.errorColorEnd : HtmlColors.defaultColorEnd);
				if (isWrongCertyficateCardDate) text += HtmlColors.lineBreak +  HtmlColors.errorColorTag + "" + str(R.string.cardwrongexpirydate) + "" + HtmlColors.errorColorEnd; 
			}
		}
		text += (AddInfo.isEmpty()? "" : HtmlColors.lineBreak  + str(R.string.info_short) + ": " + HtmlColors.secondaryColorTag + AddInfo + HtmlColors.defaultColorEnd) +"";
		
		// LastReadDetails keeps the raw HTML text so the last read's details can be shown again
		// later.
		if (!text.isEmpty()) {		
			SetInfo(Html.fromHtml(text));  
			LastReadDetails = text;
		}
		else 
		{
			SetInfo(null);
		}
	}

	


	//********************************************   PCSC READER *************************************** //
	void StartPCSC() throws Exception
	{
		Log("CCID, startuje serwis PCSC");
		mPCSCManager = new PCSCManager(mUsbManager, mDevice,iface, this);
		readerName = mPCSCManager.getReaderFriendlyName();
		// A manager that failed to initialise makes setup fail; readerName may already hold its
		// name at that point.
		if (!mPCSCManager.goodInitialized) throw new Exception();  
		
		RefreshInfo();
	}

	/**
	 * Destroys any live manager and refreshes the info panel, which then shows no reader.
	 */
	void StopPCSC()
	{
		Log("");

		if(mPCSCManager != null)
		{
			mPCSCManager.Destroy();
			mPCSCManager = null;
		}
		
		RefreshInfo();
	}

       
	/**
	 * Ends the base reader and removes the refresh receiver when the view goes away.
	 */
	public void onDestroyView () {
		
		super.onDestroyView();
		
		 EndUniReader();
		 getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	
	/**
	 * With auto-read on the fragment must stay alive to catch card insertions, so destruction is
	 * refused whatever the base class says.
	 */
	@Override
	public boolean canDestroy()
	{
		boolean automaticReadOnICCCardPresent = ((mainActivity) getActivity()).preferences.getBoolean(MyPreferences.Prefs_pcscreader_Fragment.checkbox_prefs_main_pcsc_autoreadoniccpresent,false);
		return super.canDestroy() & !automaticReadOnICCCardPresent;
	}

	// output format (5 bytes record header)
	// 2 bytes : FID
	// 1 byte : typerecord
	//  00 data, 01 signature (application 1)
	//  02 data, 03 signature (application 2)
	// 2 bytes : len of record
	
	private void PutToOutputHeader(OutputStream bs,short fid, int datalen, byte msgid) throws IOException
	{
		bs.write((byte)((fid & 0xff00)>>8 & 0xff)); 	// 2 fid
		bs.write((byte)((fid & 0x00ff) & 0xff));  	
		bs.write((byte)msgid);  				// 1 record type
		bs.write((byte)((datalen & 0xff00)>>8 & 0xff)); 	// 2 long
		bs.write((byte)((datalen & 0x00ff) & 0xff));
	}
	
	/**
	 * Application 2 reads use record types 2 and 3 and are never encrypted; every other direction
	 * uses types 0 and 1 and may be encrypted.
	 */
	private void PutToOutput(ESMVerifier verfier, OutputStream bs, SC_FileEF_Data fd,int readDirectionID) throws Exception
	{
		if (readDirectionID != 2)
			PutToOutput(verfier,bs,fd,0,1,true);
		else 
			PutToOutput(verfier,bs,fd,2,3,false);
	}
	
	/**
	 * Checks the file against the verifier when one is given, writes the data record, then a
	 * signature record when the file carries a hash; an exception from the verifier or the stream
	 * aborts the whole download.
	 */
	private void PutToOutput(ESMVerifier verfier,OutputStream bs, SC_FileEF_Data fd,int msgid,int msghash,boolean encryptCard) throws Exception
	{
		if (verfier != null) {
			verfier.CheckOneFile(fd.data, fd.hash);
		}
		
		// The mask and cast keep only the low 16 bits of the FID; for example 0xC100 becomes a
		// negative short, but the header bytes are still C1 00.
		PutToOutputHeader(bs,(short)(0x0000FFFF & fd.FID), fd.data.length, (byte)msgid);
		bs.write(fd.data);
	    
		// hash exists ?
		if (fd.hash != null)
		{	
			// Only taken for application 1 files when encryption is enabled; the hash must hold at
			// least 128 bytes or the copy throws.
			if (mainActivity.mainActivityInstance.EncryptFiles() && encryptCard) {
				// first 11 bytes kept, next 117 bytes encrypted to 128 cipher bytes
				int DataLength = 117;
				byte[] DataBytes = new byte[DataLength];
				System.arraycopy(fd.hash, 11, DataBytes, 0, DataLength);
				// The RSA cipher output is written as exactly 128 bytes, so the signature record
				// becomes 11 + 128 = 139 bytes long.
				DataBytes = GetRSACipherEncryptMode().doFinal(DataBytes);
				
				byte[] TachoMsg = new byte[11+128];
				System.arraycopy(fd.hash, 0, TachoMsg, 0,11);
				System.arraycopy(DataBytes, 0, TachoMsg, 11,128); // add cipher bytes
				
				PutToOutputHeader(bs,(short)(0x0000FFFF & fd.FID),TachoMsg.length,(byte)msghash);
				bs.write(TachoMsg);
			}
			else 
			{
				PutToOutputHeader(bs,(short)(0x0000FFFF & fd.FID),fd.hash.length,(byte)msghash);
				bs.write(fd.hash);
			}
		}
			
		// Flushing after every file keeps the output current, so a failure later leaves only whole
		// records behind before the file is deleted.
		bs.flush();
	}
	
	/**
	 * Interrupts and ends the card session before the base class handles the break, so the
	 * download thread's next card command fails.
	 */
	@Override
	protected void BreakRead() {
		if (mPCSCManager != null) {
			mPCSCManager.BreakReadCard();
			mPCSCManager.FinishReadCard();
		}
		super.BreakRead();
	}

	@Override
	protected void StartRead() {
		
		synchronized (this) {
			super.StartRead();
			// Set under the same lock onCCIDMessage uses, so card events during this read do not
			// start a second one.
			inDownload = true;
		}
		
		((mainActivity)getActivity()).KeepScreenON();
		
		RefreshInfo();
		
		setStatus(str(R.string.reading)+"...",statusType.Normal,false);
		ProgressBarStart();
		ProgressBarSet(1, 0, str(R.string.waiting_for_data)); // wait da data
		
		
		new Thread(new Runnable() { public void run() {

		OutputStream output = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault());

		boolean sucessfullyReaded = false;
		int cardType = 0;
		
		// current time in utc
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Date currentLocalTime = cal.getTime();
		String curtime = sdf.format(currentLocalTime);
		// The name starts with an underscore so the driver name or company prefix can be put in
		// front later; with encryption on, .crypted is appended.
		String filename = "_" + curtime + ".ddd" + (mainActivity.mainActivityInstance.EncryptFiles() ?".crypted" : "");
		
		long StartTM = System.currentTimeMillis();
		
		NotificationManager notifyManager = (NotificationManager)mainActivity.mainActivityInstance.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mainActivity.mainActivityInstance, mainActivity.NOTIFY_CHANNEL);
		builder.setContentTitle(str(R.string.reading))
	    .setContentText(str(R.string.waiting_for_data))
	    .setSmallIcon(R.drawable.ic_launcher);
		
		// Start progress indicator
		builder.setProgress(100, 0, false);
		// Issues the notification
		notifyManager.notify(mainActivity.NOTIFYID_FILEREAD_PCSC, builder.build());
	
	try {
			 
		boolean useDefaultParameters = ((mainActivity) getActivity()).preferences.getBoolean(MyPreferences.Prefs_pcscreader_Fragment.checkbox_prefs_main_pcsc_usedefaultparameters,false);
		// Starts the card session; a false result means the card is not an accepted one and the
		// read stops with the invalid-card message.
		boolean insertedCorrectCard = mPCSCManager.StartReadCard(useDefaultParameters);
		
		
		if (!insertedCorrectCard) throw new TachoException(str(R.string.invalid_card));
	
		RefreshInfo();
		
		if (!ExpertMode) ((mainActivity) getActivity()).SetTabPage(mainActivity.PAGES_WELCOME);
		
			ProgressBarSet(str(R.string.waiting_for_data));
			builder.setContentText(ESMStructures.GetEFFileName(ESMStructures.EF_ICC));
		    notifyManager.notify(mainActivity.NOTIFYID_FILEREAD_PCSC, builder.build());
			
		
			// EF_ICC with 25 bytes and EF_IC with 8 bytes are read once here, before any
			// application is selected, and written later into whichever output is opened.
			SC_FileEF_Data EF_ICC = mPCSCManager.SC_ReadFileEF(ESMStructures.EF_ICC, 25,false); // read Icc
		   
		    builder.setContentText(ESMStructures.GetEFFileName(ESMStructures.EF_IC));
		    notifyManager.notify(mainActivity.NOTIFYID_FILEREAD_PCSC, builder.build());
			
		   
		    SC_FileEF_Data EF_IC  = mPCSCManager.SC_ReadFileEF(ESMStructures.EF_IC, 8,false); // read Ic
	
			
			boolean gen2ApplicationSelected = false; 
			boolean gen1ApplicationSelected = false;
	  
			// Both applications are probed, application 2 first; a masked status of 0x9000, the
			// ISO 7816 success word, or 0x6100 counts as selected.
			int ret = mPCSCManager.SC_SelectTachoApplicationDF(2);  // select application 2
			ret = ret & 0xFFFF;
	    	if (ret == 0x9000 || ret == 0x6100) gen2ApplicationSelected = true;
	    	 		        
			ret = mPCSCManager.SC_SelectTachoApplicationDF(1);  // select application 1
			ret = ret & 0xFFFF;
	    	if (ret == 0x9000 || ret == 0x6100) gen1ApplicationSelected = true;
	    	
	    	// A card that answers neither application cannot be a supported tachograph card.
	    	if (!gen2ApplicationSelected && !gen1ApplicationSelected) throw new TachoException(str(R.string.error_reading));
	    	
	    	// card type: first byte of application identification
	    	cardType = mPCSCManager.SC_ReadFileEF(ESMStructures.EF_Application_Identification, 1, false).data[0] & 0xFF;
			
			// company card
		    if (gen1ApplicationSelected && (cardType == ESMStructures.CARD_TYPE_COMPANY || cardType == ESMStructures.CARD_TYPE_CONTROLLER))
		    {
		    	mPCSCManager.SC_SelectTachoApplicationDF(1);
		    	
		    	setStatus(str(R.string.reading_companycard)+"...",statusType.Normal);
		  
				builder.setContentTitle(str(R.string.reading_companycard));
					
				// application identification
				SC_FileEF_Data applicationIdentification = ReadOne(notifyManager, builder, null, null, ESMStructures.EF_Application_Identification,5,1,true,4,0);
				ProgressBarSet(4,1);
					
				// get num of activities file records
				int companyActivityRecords = ((0x000000FF & applicationIdentification.data[3]) << 8) + (0x000000FF & applicationIdentification.data[3+1]);
					
				// Only company cards get a name prefix; a controller card file keeps the bare
				// timestamp name.
				if (cardType == ESMStructures.CARD_TYPE_COMPANY) filename = str(R.string.companycard_filename) + filename;
		
				((mainActivity) getActivity()).setInDownloadON(filename);
				output = GetOutputStream(filename);
				
				// Every file starts with the demo header, then the chip files and both
				// certificates without verification.
				AddDemoHeader(output);
				PutToOutput(null, output, EF_ICC,1);
				PutToOutput(null, output, EF_IC,1);
		    		
		    	// Company Card EF_Card_Certificate
				SC_FileEF_Data cardCertificate = ReadOne(notifyManager, builder, null, null, ESMStructures.EF_Card_Certificate,ESMStructures.WrappedCertificateSizeGen1,1,false,4,1);
				ProgressBarSet(4,2);
					
				// Company Card EF_CA_Certificate
				SC_FileEF_Data caCertificate = ReadOne(notifyManager, builder, null, null, ESMStructures.EF_CA_Certificate,ESMStructures.WrappedCertificateSizeGen1,1,false,4,2);
				ProgressBarSet(4,3);
				PutToOutput(null, output, cardCertificate,1);
				PutToOutput(null, output, caCertificate,1);
					
				ProgressBarSet(str(R.string.cert_verification));
					
				ESMCardVerfier verfier = new ESMCardVerfier();
				// The verifier is built from the card and CA certificates just read and then
				// checks every later file passed to PutToOutput with it.
				verfier.Init(getActivity().getAssets(), cardCertificate.data,caCertificate.data,ESMVerifier.ESMCertificateProfile.OLD);
													
				PutToOutput(verfier, output, applicationIdentification,1);		
					
				// activities: 46 bytes per record
				ReadOne(notifyManager, builder, verfier, output, ESMStructures.EF_Company_Activity_Data, companyActivityRecords * 46 + 2,1,true,4,3);
				ProgressBarSet(4,4);
			} // end read company card
					    
			// DRIVER CARD
	    	if (cardType == ESMStructures.CARD_TYPE_DRIVER)
			{
	    		// Progress steps per application: 14 for application 1 and 18 for application 2,
	    		// so a card with both gives 32 steps.
	    		int numOfSteps = (gen1ApplicationSelected ? 14 : 0) + (gen2ApplicationSelected ? 18 : 0);
	    		
	    		setStatus(str(R.string.reading_drivercard)+"...",statusType.Normal);
	    		
	    		int progress = 0;
			    
				if (gen1ApplicationSelected)
				{
					mPCSCManager.SC_SelectTachoApplicationDF(1);
					
					// EF_Card_Certificate					
					SC_FileEF_Data cardCertificate = ReadOne(notifyManager, builder, null, null, ESMStructures.EF_Card_Certificate, ESMStructures.WrappedCertificateSizeGen1,1,false,numOfSteps,0);
					ProgressBarSet(numOfSteps,1);		
					
					// EF_CA_Certificate 
					SC_FileEF_Data caCertificate = ReadOne(notifyManager, builder, null, null, ESMStructures.EF_CA_Certificate, ESMStructures.WrappedCertificateSizeGen1,1,false,numOfSteps,1);
					ProgressBarSet(numOfSteps,2);
					
					// VERIFY certities to prove cards
					ProgressBarSet(str(R.string.cert_verification));
				
					ESMCardVerfier verfier = new ESMCardVerfier();
					verfier.Init(getActivity().getAssets(), cardCertificate.data,caCertificate.data,ESMVerifier.ESMCertificateProfile.OLD);
					
					builder.setContentTitle(str(R.string.reading_drivercard));

					// EF_Identification 
					SC_FileEF_Data identification = ReadOne(notifyManager, builder, verfier, null, ESMStructures.EF_Identification,143,1,true,numOfSteps,2);
					ProgressBarSet(numOfSteps,3);
				
					driverName = ESMProber.GetDrivernameFromEFIdentificationBuffer(identification.data);
					trCardExpiryDate =  ESMProber.GetExpiryDateCardFromEFIdentificationBuffer(identification.data);
					// Spaces become underscores, so the file name holds the driver name in front
					// of the timestamp part.
					filename = driverName.replace(' ','_') + filename;
				
					// compare certificate - card time expiry
					isWrongCertyficateCardDate = verfier.CompareCardExpireDateWithCertyficateDateSince(trCardExpiryDate);
					RefreshInfo();	
					if (isWrongCertyficateCardDate) ((mainActivity) getActivity()).ToastMessage(str(R.string.cardwrongexpirydate));
				
					((mainActivity) getActivity()).setInDownloadON(filename);
					output = GetOutputStream(filename);
					AddDemoHeader(output);
					PutToOutput(null, output, EF_ICC,1);
					PutToOutput(null, output, EF_IC,1);
					PutToOutput(null, output, cardCertificate,1);
					PutToOutput(null, output, caCertificate,1);
				
					// application identification: sizes of the following files
					SC_FileEF_Data applicationIdentification = ReadOne(notifyManager, builder, verfier, null, ESMStructures.EF_Application_Identification, 10,1,true,numOfSteps,3);
					ProgressBarSet(numOfSteps,4);
					
					// Application 1 layout: one-byte counts at bytes 3, 4 and 9, two-byte
					// big-endian values at 5-6 and 7-8, which size the later reads.
					int recordsEF0502 = 0x000000FF & applicationIdentification.data[3];
					int recordsEF0503 = 0x000000FF & applicationIdentification.data[4];
					int lengthEF0504 = ((0x000000FF & applicationIdentification.data[5]) << 8) + (0x000000FF & applicationIdentification.data[6]);
					int recordsEF0505 = ((0x000000FF & applicationIdentification.data[7]) << 8) + (0x000000FF & applicationIdentification.data[8]);
					int recordsEF0506 = 0x000000FF & applicationIdentification.data[9];
					
					PutToOutput(verfier, output, identification,1);
					PutToOutput(verfier, output, applicationIdentification,1);
				
					// last card download
					SC_FileEF_Data card_last_download = ReadOne(notifyManager, builder, verfier, output, ESMStructures.EF_Card_Download, 4,1,true,numOfSteps,4);
					ProgressBarSet(numOfSteps,5);
					
					trLastDownload = ESMStructures.GetTimeReal(card_last_download.data, 0);
					RefreshInfo();	
				
					// update last download card
					if (!mainActivity.isLicenseDemo() && mainActivity.license != null && mainActivity.license.PermissionUpdateLastDownloadCard && !mainActivity.license.isExpiry()) 
					{
						long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
						// Local time in seconds, the device's UTC offset added, packed as four
						// big-endian bytes into the currently selected file, the card download
						// file read just before.
						int unixDateTimeNow = (int)((System.currentTimeMillis()+offset)/1000);					
						mPCSCManager.SC_UpdateCurrentFileEF(new byte[]{(byte)(unixDateTimeNow >> 24), (byte)(unixDateTimeNow >> 16), (byte)(unixDateTimeNow >> 8), (byte)unixDateTimeNow});
					}
					
					ReadOne(notifyManager, builder, verfier, output, ESMStructures.EF_Driving_License_Info, 53,1,true,numOfSteps,5);
					ProgressBarSet(numOfSteps,6);
					// Requested sizes are products of the counts above; for example 12 event
					// records give 12 * 24 * 6 = 1728 bytes.
					ReadOne(notifyManager, builder, verfier, output, ESMStructures.EF_Events_Data, recordsEF0502 * 24 * 6,1,true,numOfSteps,6);
					ProgressBarSet(numOfSteps,7);
					ReadOne(notifyManager, builder, verfier, output, ESMStructures.EF_Faults_Data, recordsEF0503 * 24 * 2,1,true,numOfSteps,7);
					ProgressBarSet(numOfSteps,8);
					ReadOne(notifyManager, builder, verfier, output, ESMStructures.EF_Driver_Activity_Data, lengthEF0504 + 4,1,true,numOfSteps,8);
					ProgressBarSet(numOfSteps,9);
					ReadOne(notifyManager, builder, verfier, output, ESMStructures.EF_Vehicles_Used, recordsEF0505 * 31 + 2,1,true,numOfSteps,9);
					ProgressBarSet(numOfSteps,10);
					ReadOne(notifyManager, builder, verfier, output, ESMStructures.EF_Places, recordsEF0506 * 10 + 1,1,true,numOfSteps,10);
					ProgressBarSet(numOfSteps,11);
					ReadOne(notifyManager, builder, verfier, output, ESMStructures.EF_Current_Usage, 19,1,true,numOfSteps,11);
					ProgressBarSet(numOfSteps,12);
					ReadOne(notifyManager, builder, verfier, output, ESMStructures.EF_Control_Activity_Data, 46,1,true,numOfSteps,12);
					ProgressBarSet(numOfSteps,13);
					ReadOne(notifyManager, builder, verfier, output, ESMStructures.EF_Specific_Conditions, 280,1,true,numOfSteps,13);
					ProgressBarSet(numOfSteps,14);
					
					progress = 14;
				}
				
				if (gen2ApplicationSelected)
				{
					// Application 2 certificates are fetched by short file identifier at the
					// second-generation wrapped size and are written only after the output stream
					// is known.
					mPCSCManager.SC_SelectTachoApplicationDF(2);
					
					SC_FileEF_Data certC100 = ReadOneShortFileID(notifyManager, builder, ESMStructures.EF_Card_Certificate, ESMStructures.EF_Card_Certificate_SFID, 2, numOfSteps, progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					SC_FileEF_Data certC101 = ReadOneShortFileID(notifyManager, builder, ESMStructures.EF_CardSignCertificate, ESMStructures.EF_CardSignCertificate_SFID, 2, numOfSteps, progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					SC_FileEF_Data certC108 = ReadOneShortFileID(notifyManager, builder, ESMStructures.EF_CA_Certificate, ESMStructures.EF_CA_Certificate_SFID, 2, numOfSteps, progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					SC_FileEF_Data certC109 = ReadOneShortFileID(notifyManager, builder, ESMStructures.EF_Link_Certificate, ESMStructures.EF_Link_Certificate_SFID, 2, numOfSteps, progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					
					builder.setContentTitle(str(R.string.reading_drivercard));
					
					// EF_Identification 
					SC_FileEF_Data identification = ReadOne(notifyManager, builder, null, null, ESMStructures.EF_Identification,143,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					
					// name from application 2 when application 1 was not read
					if (output == null) {
						driverName = ESMProber.GetDrivernameFromEFIdentificationBuffer(identification.data);
					    filename = driverName.replace(' ','_') + filename;
					 	RefreshInfo();
						((mainActivity) getActivity()).setInDownloadON(filename);
					 	output = GetOutputStream(filename);
					}
					
					// The demo header was already written by the application 1 block, so it is
					// added here only for application-2-only cards.
					if (!gen1ApplicationSelected) AddDemoHeader(output);
					
					// Application 2 records follow in this order: chip files, card certificate, CA
					// certificate, sign certificate, link certificate, identification.
					PutToOutput(null, output, EF_ICC,2);
					PutToOutput(null, output, EF_IC,2);
					PutToOutput(null, output, certC100,2);
					PutToOutput(null, output, certC108,2);
					PutToOutput(null, output, certC101,2);
					PutToOutput(null, output, certC109,2);
					PutToOutput(null, output, identification,2);
					
					// application identification: sizes of the following files
					SC_FileEF_Data applicationIdentification = ReadOne(notifyManager, builder, null, output, ESMStructures.EF_Application_Identification, 17,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					
					// Application 2 layout: one-byte counts at bytes 3 and 4, then two-byte
					// big-endian values at 5-6 through 15-16.
					int recordsEF0502 = 0x000000FF & applicationIdentification.data[3];
					int recordsEF0503 = 0x000000FF & applicationIdentification.data[4];
					int lengthEF0504 = ((0x000000FF & applicationIdentification.data[5]) << 8) + (0x000000FF & applicationIdentification.data[6]);
					int recordsEF0505 = ((0x000000FF & applicationIdentification.data[7]) << 8) + (0x000000FF & applicationIdentification.data[8]);
					int recordsEF0506 = ((0x000000FF & applicationIdentification.data[9]) << 8) + (0x000000FF & applicationIdentification.data[10]);
					int recordsEF0524 = ((0x000000FF & applicationIdentification.data[11]) << 8) + (0x000000FF & applicationIdentification.data[12]);
					int recordsEF0522 = ((0x000000FF & applicationIdentification.data[13]) << 8) + (0x000000FF & applicationIdentification.data[14]);
					int recordsEF0523 = ((0x000000FF & applicationIdentification.data[15]) << 8) + (0x000000FF & applicationIdentification.data[16]);
					
					// last card download
					SC_FileEF_Data card_last_download = ReadOne(notifyManager, builder, null, output, ESMStructures.EF_Card_Download, 4,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					
					trLastDownload = ESMStructures.GetTimeReal(card_last_download.data, 0);
					RefreshInfo();
					
					long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
					int unixDateTimeNow = (int)((System.currentTimeMillis()+offset)/1000);
					// On this path the card download date is written on every read, without the
					// licence check used for application 1.
					mPCSCManager.SC_UpdateCurrentFileEF(new byte[]{(byte)(unixDateTimeNow >> 24), (byte)(unixDateTimeNow >> 16), (byte)(unixDateTimeNow >> 8), (byte)unixDateTimeNow});
					
					ReadOne(notifyManager, builder, null, output, ESMStructures.EF_Driving_License_Info, 53,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					ReadOne(notifyManager, builder, null, output, ESMStructures.EF_Events_Data, recordsEF0502 * 24 * 11,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					ReadOne(notifyManager, builder, null, output, ESMStructures.EF_Faults_Data, recordsEF0503 * 24 * 2,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					ReadOne(notifyManager, builder, null, output, ESMStructures.EF_Driver_Activity_Data, lengthEF0504 + 4,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					ReadOne(notifyManager, builder, null, output, ESMStructures.EF_Vehicles_Used, recordsEF0505 * 48 + 2,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					ReadOne(notifyManager, builder, null, output, ESMStructures.EF_Places, recordsEF0506 * 21 + 2,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					ReadOne(notifyManager, builder, null, output, ESMStructures.EF_Current_Usage, 19,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					ReadOne(notifyManager, builder, null, output, ESMStructures.EF_Control_Activity_Data, 46,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					// For example 20 specific-condition records give 20 * 5 + 2 = 102 bytes to
					// read.
					ReadOne(notifyManager, builder, null, output, ESMStructures.EF_Specific_Conditions, recordsEF0522 * 5 + 2,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					ReadOne(notifyManager, builder, null, output, ESMStructures.EF_VehicleUnits_Used, recordsEF0523 * 10 + 2,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
					ReadOne(notifyManager, builder, null, output, ESMStructures.EF_GNSS_Places, recordsEF0524 * 18 + 2,2,true,numOfSteps,progress);
					progress++;
					ProgressBarSet(numOfSteps,progress);
				}
				
				// Final progress for the notification, which the finally block cancels right
				// after.
				builder.setProgress(numOfSteps, progress, false);
				notifyManager.notify(mainActivity.NOTIFYID_FILEREAD_PCSC, builder.build());
										
			} // end read driver card
	    	
	    	// No output means the card type matched neither branch, or a company card lacked
	    	// application 1.
	    	if (output == null) throw new Exception(str(R.string.unsupported_card_type));
	    	
			output.flush();
			output.close();
			sucessfullyReaded = true;	
				
			// display info
			if (ExpertMode) { 
				AddInfo = (System.currentTimeMillis() - StartTM)/1000 + " " + str(R.string.sec);
				RefreshInfo();	
			}
						    
			} catch (Exception e2) {
				String error = e2.getMessage();
				// Errors whose message contains ENOSPC, the errno name for a full device, are
				// replaced with the no-space text.
				if (error != null && error.indexOf("ENOSPC") != -1) error = str(R.string.no_space_left_on_device);  
				if (output != null)
				{
					try {
						output.flush();
						output.close();
					}
					catch (Exception e3) { }
					try {
						File fileToDelete = getFileToSave(filename);
						Log("usuwam plik: " + fileToDelete.getAbsolutePath());
						fileToDelete.delete();
					}
					catch (Exception e4) { }
				}
				// Falls back to the generic error text when the exception carries no message.
				setStatus((error == null || error.isEmpty() ? str(R.string.error_smallcaps) : error),statusType.Error);
				FailRead();
			} finally {
				
				((mainActivity) getActivity()).setInDownloadOFF(filename);
				
				// Cleared without the lock; from here a CCID card-present message can start a new
				// read.
				inDownload = false;
				
				// Ends the card session on success and failure alike, so the reader is ready for
				// the next card.
				if (mPCSCManager != null) {
					mPCSCManager.BreakReadCard();
					mPCSCManager.FinishReadCard();
				}

				try {
					((mainActivity)getActivity()).KeepScreenOFF();
				}
				catch (Exception e6) { }
				
				// Remove the progress bar
				notifyManager.cancel(mainActivity.NOTIFYID_FILEREAD_PCSC);
	
			}
			
		    // The success status, viewer launch and calendar export run only after the file was
		    // closed without error.
		    if (sucessfullyReaded)
		    {
		    	ProgressBarSet(str(R.string.ready));
		     	
			 
		    	boolean automaticReadOnICCCardPresent = ((mainActivity) getActivity()).preferences.getBoolean(MyPreferences.Prefs_pcscreader_Fragment.checkbox_prefs_main_pcsc_autoreadoniccpresent,false);
		    	setStatus(str(R.string.reading_complete_noerror)+ (automaticReadOnICCCardPresent ? ", " + str(R.string.remove_card) : ""), statusType.Final);
		    	
		    	// Stays null for controller cards, so no viewer activity is chosen for them.
		    	Class ActivityToInvoke = null;
		    	
		    	// file ready to get it 
				if (cardType == ESMStructures.CARD_TYPE_DRIVER) ActivityToInvoke = ESMViewerCardDriverActivity.class;
				if (cardType == ESMStructures.CARD_TYPE_COMPANY) ActivityToInvoke = ESMViewerCardCompanyActivity.class;
		    	
		    	SuccesfullRead(str(R.string.card_readed) + "\n" + filename, filename, getFilenameToSave(filename), ActivityToInvoke);
		    	
		    	// export events to calendar
		    	if (cardType == ESMStructures.CARD_TYPE_DRIVER && mainActivity.mainActivityInstance.preferences.getBoolean(MyPreferences.Prefs_Events_Fragment.checkbox_prefs_events_enable,true))
					calevents.AddToCalendar(true, str(R.string.reading_drivercard), driverName, mainActivity.mainActivityInstance.preferences.getBoolean(MyPreferences.Prefs_Events_Fragment.checkbox_prefs_events_uselocal,true), mainActivity.mainActivityInstance.preferences.getBoolean(MyPreferences.Prefs_Events_Fragment.checkbox_prefs_events_editable, false),GetCalendarEventDays(true));
		     
		    }
			
			ProgressBarStop();
			
			// Reset on every outcome so RefreshInfo and the next read start without this card's
			// details.
			driverName = "";
			AddInfo = "";
			trLastDownload = null;
			trCardExpiryDate = null;
			isWrongCertyficateCardDate = false;
			  
			if (sucessfullyReaded) ReadyForNextRead();
		    	

	} }).start();
		
	}

	/**
	 * Updates the notification text and progress, reads the file from the given application, and
	 * writes it to output only when output is non-null; callers pass null to read a file before
	 * the stream exists.
	 */
	private SC_FileEF_Data ReadOne(NotificationManager notifyManager,NotificationCompat.Builder builder ,ESMCardVerfier verfier ,OutputStream output, int FID, int il ,int readDirectionID,boolean verfy,int maxProgressValue,int progressValue ) throws Exception
	{
		builder.setContentText(ESMStructures.GetEFFileName(FID, readDirectionID)).setProgress(maxProgressValue, progressValue, false);
    	notifyManager.notify(mainActivity.NOTIFYID_FILEREAD_PCSC, builder.build());										
		
    	SC_FileEF_Data data = mPCSCManager.SC_ReadFileEF(FID, il,verfy,readDirectionID);
    	if (output != null)
		PutToOutput(verfier, output, data,readDirectionID); 	
			
		return data;
	}
	
	/**
	 * Reads a certificate by short file identifier at the second-generation wrapped size; it never
	 * writes output, so callers write the result themselves.
	 */
	private SC_FileEF_Data ReadOneShortFileID(NotificationManager notifyManager,NotificationCompat.Builder builder , int FID, byte shortFID, int readDirectionID,int maxProgressValue,int progressValue ) throws Exception
	{
		builder.setContentText(ESMStructures.GetEFFileName(FID, readDirectionID)).setProgress(maxProgressValue, progressValue, false);
    	notifyManager.notify(mainActivity.NOTIFYID_FILEREAD_PCSC, builder.build());										
	    SC_FileEF_Data data = mPCSCManager.SC_ReadFileShortFileIDEF(FID,shortFID, readDirectionID, ESMStructures.WrappedCertificateSizeGen2);
		return data;
	}
	
	
	/**
	 * Resource lookup through the main activity, so the string can be fetched from the download
	 * thread too.
	 */
	public static String str(int id)
	{
		return mainActivity.str(id);
	}
	
	@Override
	public void YouSelected() { }

	@Override
	public void YouUnSelected() {	}


}
