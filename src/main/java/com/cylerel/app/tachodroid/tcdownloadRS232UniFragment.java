/*
 * Downloads a driver card and the vehicle-unit memory from a tachograph over a serial link. The
 * link is either a USB serial adapter or a Bluetooth serial device, chosen by the
 * settings_tachocable_connection preference. The screen's switches and radio buttons are loaded
 * from and saved to shared preferences. At read time GetTCDContext turns them into a
 * TCDownloadContext held in the static tcdContext. StartRead runs a background thread that calls
 * ReadTC_card and ReadTC; both drive TC_ReadData, which sends a request frame, gathers reply
 * frames in serialReadedBuffor and reassembles multi-packet replies, and each read ends through
 * EndSequenceStop.
 */
package com.cylerel.app.tachodroid;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cylerel.app.commodities.DatePickerFragment;
import com.cylerel.app.commodities.HtmlColors;
import com.cylerel.app.esm.ESMProber;
import com.cylerel.app.esm.ESMStructures;
import com.cylerel.app.esm.ESMTachoInterpreter;
import com.cylerel.app.esm.verfiers.ESMTachoVerfier;
import com.cylerel.app.esm.verfiers.ESMVerifier;
import com.cylerel.app.esm.verfiers.ESMVerifierException;
import com.cylerel.app.io.BTRS232Manager;
import com.cylerel.app.io.USBRS232Manager;
import com.cylerel.lib.tachocore.TachoProtocol;
import com.cylerel.lib.tachocore.UniReaderBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * Builds on UniReader, whose InitUniReader, setStatus, ProgressBar*, SuccesfullRead and FailRead
 * calls give this class its screen and result handling. onDateSet is the DatePickerFragment
 * callback for the two date buttons.
 */
public class tcdownloadRS232UniFragment extends UniReader implements DatePickerFragment.onDateSetListener
{
	/**
	 * Button that opened the date picker; onDateSet writes the chosen day onto it as text, so
	 * showDatePickerDialog_from or _to must set it before the picker is shown.
	 */
	View datePickerSelectedView;
	
	
	/**
	 * Dodatkowe statusy odczytu
	 *
	 */
	private final int TCREAD_RC_SUCCESS=0;
	/**
	 * Codes returned by the three-argument TC_ReadData. ERROR means the port manager is gone or no
	 * reply came after all tries; the others map negative-reply codes from the tachograph. Callers
	 * also test with != 0, which relies on SUCCESS being 0.
	 */
	private final int TCREAD_RC_ERROR=1;
	private final int TCREAD_RC_DATEOUTOFRANGE=2;
	private final int TCREAD_RC_NEAGATIVERESPONSE=3;
	private final int TCREAD_RC_NODATA=4;
	private final int TCREAD_RC_LOADNOTACCEPTED=5;
	private final int TCREAD_RC_BADCONDITION=6;
	
	/**
	 * Options of the read in progress, built by GetTCDContext on the reader thread at the start of
	 * every read and used by SendToTachoChangeSpeedConn and ReadTC; ReadTC may rewrite its period,
	 * dates and ReadFile_czynnosci.
	 */
	static volatile TCDownloadContext tcdContext;
	
	/**
	 * Maksymalny rozmiar pakietu odbieranego z tachografu
	 */
	private static final int MAXTACHO_PACKETSIZE=260;
	
	/**
	 * Bufor RS232 do odczytu danych. Uzywany do odczytow po kablu RS232
	 */
	volatile byte [] serialReadedBuffor= new byte [520];

	/**
	 * Obecna pozycja zapisu do buffora
	 */
	volatile int serialReadedBufforLenght=0;

	/**
	 * Czy mozna odczytywac dane
	 */
	volatile boolean allowRead=true;
	
	/**
	 * Uchwyty do USB
	 */
	UsbDevice mDevice;
	/**
	 * Interface chosen in SetupDevice_RS232 together with mDevice; StopService clears both in USB
	 * mode.
	 */
	UsbInterface iface;
	/**
	 * Fetched lazily by SetupDevice_RS232; isSetupedDevice uses it to check that the chosen device
	 * still has permission.
	 */
	UsbManager mUsbManager = null;
	/**
	 * Created by StartRS232 and destroyed and nulled by StopRS232; TC_ReadData returns
	 * TCREAD_RC_ERROR when it is null in USB mode.
	 */
	volatile USBRS232Manager mUSBRS232Manager;
	
	/**
	 * Uchwyty do Bluetooth
	 */
	BluetoothDevice mBTDevice;
	/**
	 * Default adapter, looked up lazily by SetupDevice_BT; if it is still null there, setup
	 * reports no device.
	 */
	BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Created by StartBT and destroyed by StopBT. StartRead's thread stops the service after every
	 * Bluetooth read, so a new manager is made for each read.
	 */
	volatile BTRS232Manager mBTRS232Manager;
	
	/**
	 * Rozmiar bufora odczytu, szczegolnie podczas odczytu pamieci tachografu
	 */
	private static final int BUFFER_SIZE_READ=256*1024;
	
	/**
	 * Friendly name of the open cable, shown by RefreshInfo; empty is shown as the "no" string and
	 * is restored by StopService.
	 */
	private String deviceName="";
	/**
	 * Connection label shown by RefreshInfo. After onCreateView it is one of the PORTSTATUS_DESC_*
	 * texts, which carry the baud rate in use.
	 */
	private String portStatus="NIE";
	String PORTSTATUS_DESC_MAX;
	String PORTSTATUS_DESC_STD;
	String PORTSTATUS_DESC_NO;
	
	
	/**
	 * Non-empty once the tachograph answered a wakeup. RefreshInfo shows the tachograph, file,
	 * data and packet lines only while it is set. StartRead's finally resets it to
	 * TACHOSTATUS_DESC_NO, which is empty.
	 */
	private String tachoStatus="";
	String TACHOSTATUS_DESC_YES;
	String TACHOSTATUS_DESC_NO;
	
	/**
	 * Last packet number taken from a multi-packet reply; TC_ReadData zeroes it for each command,
	 * and RefreshInfo shows 0 as a dash.
	 */
	private volatile int readedPacket=0;
	/**
	 * Display name of the block being read, used by the progress bar and info text; PutToOutput
	 * also adds it to FilesWithBrokenDigest when a signature check fails.
	 */
	private volatile String currentFile="";
	/**
	 * HTML lines with the vehicle, last download and date range, set by ReadTC once the overview
	 * is parsed.
	 */
	private String readedDataDesc="";
	
	/**
	 * Holds the stack trace of a failed read in ExpertMode; StartRead's finally clears it.
	 */
	String AddInfo=""; //zmienna pomocnicza
	
	/**
	 * Newline-separated names of blocks whose signature check failed. ReadTC resets it at its
	 * start, RefreshInfo shows it in the error colour, and ReadTC's finally lists it in a dialog.
	 */
	String FilesWithBrokenDigest="";
	
	/**
	 * Extra note that ReadTC appends when it turns a last-download read into a fixed 95-day
	 * period; RefreshInfo shows it last.
	 */
	String test_txt="";
	
	/**
	 * Days picked in the date pickers, stored by onDateSet as UTC calendars; while they are null,
	 * GetTCDContext passes null dates and ReadTC fills in from the overview.
	 */
	Calendar CalendarFrom=null;
	Calendar CalendarTo=null;
	
	/**
	 * Informacja dotyczaca odczytu - do wyswietlania na ekranie
	 */
	private void RefreshInfo()
	{			
		// Builds one HTML string from the status fields, gives its parsed form to SetInfo and
		// keeps the raw HTML in LastReadDetails. It is called from both the UI thread and the
		// reader thread, reading fields the reader thread writes.
		String msg="";
		
		msg+=str(R.string.tachocable)+": "+HtmlColors.secondaryColorTag+(deviceName.isEmpty()?str(R.string.no):deviceName)+HtmlColors.secondaryColorEnd;
		msg+=HtmlColors.lineBreak+str(R.string.connection)+": "+HtmlColors.secondaryColorTag+portStatus+HtmlColors.secondaryColorEnd;
		
		if (!tachoStatus.isEmpty())
		{
			msg+=HtmlColors.lineBreak+str(R.string.tachograph)+": "+HtmlColors.secondaryColorTag+tachoStatus+HtmlColors.secondaryColorEnd;
			
			if (!currentFile.isEmpty())
				msg+=HtmlColors.lineBreak+str(R.string.esmview_file)+": "+HtmlColors.secondaryColorTag+currentFile+HtmlColors.secondaryColorEnd;
			
			if (!readedDataDesc.isEmpty())
				msg+=HtmlColors.lineBreak+readedDataDesc;
			
			msg+=HtmlColors.lineBreak+str(R.string.datapacket)+": "+HtmlColors.secondaryColorTag+(readedPacket==0?"-":readedPacket)+HtmlColors.secondaryColorEnd;	
		}
		
		if (!FilesWithBrokenDigest.isEmpty())
			msg+=HtmlColors.lineBreak+str(R.string.broken_digests)+":\n"+HtmlColors.errorColorTag+FilesWithBrokenDigest+HtmlColors.errorColorEnd;

		if (!test_txt.isEmpty())
			msg+=HtmlColors.lineBreak+test_txt;
		
		if (!msg.isEmpty())
		{
			SetInfo(Html.fromHtml(msg));
			LastReadDetails=msg;
		}
		else
		{
			SetInfo(null);
		}
	}
	
	/**
	 * Czas ostatniego nieudanego odczytu
	 */
	private long LastTimeMilsErrorRead=0;
	
	public tcdownloadRS232UniFragment()
	{	
		super();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EndUniReader();
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation only switches the radio group's orientation; the rest of the layout is kept.
		SetOrientationLayout(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE);
	}

	private void SetOrientationLayout() {
		SetOrientationLayout(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);
	}
	
	private void SetOrientationLayout(boolean landscape) {
		RadioGroup rg=(RadioGroup)rootView.findViewById(R.id.radioGroup_tcd_readtype);
		// Landscape always lays the read-type radios out horizontally. Portrait does so only on
		// large screens and stacks them otherwise.
		rg.setOrientation(!landscape ? (mainActivity.isLargeScreen()?RadioGroup.HORIZONTAL:RadioGroup.VERTICAL) : RadioGroup.HORIZONTAL);
	}
	
	private void RemoveFocusFromEditText(boolean setPosibleFalse)
	{
		// With setPosibleFalse false, the days field is enabled, focused and the soft keyboard is
		// requested; with true, the field is only disabled.
		EditText d=(EditText)rootView.findViewById(R.id.editText_tcd_days);
		d.setEnabled(!setPosibleFalse);
		if (!setPosibleFalse)
		{
			d.requestFocus();
			d.setSelected(true);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		    imm.showSoftInput(d, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	CheckBox checkBox_settings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// The connection labels name the rates that SendToTachoChangeSpeedConn and PortToSlow set.
		// TACHOSTATUS_DESC_NO is empty so that RefreshInfo hides the tachograph block.
		PORTSTATUS_DESC_MAX=str(R.string.yes) +" (115200)" ;
		PORTSTATUS_DESC_STD=str(R.string.yes)+" (9600)";
		PORTSTATUS_DESC_NO=str(R.string.no);
		TACHOSTATUS_DESC_YES=str(R.string.yes);
		TACHOSTATUS_DESC_NO="";
		
		// rootView must exist before InitUniReader and every findViewById below.
		rootView=(ViewGroup)inflater.inflate(R.layout.tcdownloadunireader,container,false);
		// Passes the idle prompt text and the start, stop and waiting drawables to the base
		// reader.
		super.InitUniReader(str(R.string.press_start_read),R.drawable.tstart,R.drawable.tstop,R.drawable.tczekaj);
		
		checkBox_settings=(CheckBox)rootView.findViewById(R.id.checkBox_tcdownload_pre_show_settings);
		checkBox_settings.setOnClickListener((v)->OnClick_Show_Settings(v));
		
		// Runs before the radio listeners below are attached, so restoring the saved choice does
		// not call RemoveFocusFromEditText.
		InitGUISettingsFromPrefs();
		
		RadioButton _rb_tcd_daysdownload=(RadioButton)rootView.findViewById(R.id.radio_tcd_daysdownload);
		// Checking the days option enables the field and unchecking disables it; a click also
		// focuses it and requests the keyboard.
		_rb_tcd_daysdownload.setOnCheckedChangeListener((b,checked)->RemoveFocusFromEditText(!checked));
		_rb_tcd_daysdownload.setOnClickListener((b)->RemoveFocusFromEditText(false));
		
		EditText _et_tcd_days=(EditText)rootView.findViewById(R.id.editText_tcd_days);
		// Tapping the days field selects the days option.
		_et_tcd_days.setOnClickListener((v)->_rb_tcd_daysdownload.setChecked(true));
		// On Done the days option is selected, the field is disabled and its text normalised:
		// "007" becomes "7", and zero, a negative number or empty text clears it. Returning false
		// leaves the Done action unconsumed.
		_et_tcd_days.setOnEditorActionListener((v, actionId, event)->{
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				_rb_tcd_daysdownload.setChecked(true);
				RemoveFocusFromEditText(true);
				String val = _et_tcd_days.getText().toString();
				if (!val.isEmpty())
				{
					int o = Integer.parseInt(val);
					if (o > 0)
						_et_tcd_days.setText(Integer.toString(o));
					else
						_et_tcd_days.setText(null);
				}
				else
					_et_tcd_days.setText(null);
			}
			return false;
		});
		
		// Each date button opens the picker for its own target; the chosen day comes back through
		// onDateSet.
		Button _btn_tcd_calendarfrom=(Button)rootView.findViewById(R.id.button_tcd_fromdate);
		_btn_tcd_calendarfrom.setOnClickListener((v)->showDatePickerDialog_from(v));
		Button _btn_tcd_calendarto=(Button)rootView.findViewById(R.id.button_tcd_todate);
		_btn_tcd_calendarto.setOnClickListener((v)->showDatePickerDialog_to(v));
		
		SetOrientationLayout();
		RefreshInfo();
		return rootView;
	}
	
	@Override
	public boolean ConsumeOnBack() 
	{
		// Back first closes an open settings panel and reports the press as consumed. setChecked
		// does not fire the click listener, so the panel update is called directly.
		if (checkBox_settings.isChecked())
		{
			checkBox_settings.setChecked(false);
			OnClick_Show_Settings(checkBox_settings);		
			return true;
		}
		return false;
	}

	/**
	 * Inicjalizacja ekranu na podstawie ustawionych wartosci w programie
	 */
	private void InitGUISettingsFromPrefs() {
		// Reads each key with its default: card, activity, faults and technical data on; full
		// speed and speed data off. The key names must match those in SaveGUISettingsToPrefs.
		mainActivity mainActivity = (mainActivity)getActivity();
		boolean settings_tcd_maxspeed=mainActivity.preferences.getBoolean("tcd_settings_maxspeed", false);
		boolean tcd_settings_read_card=mainActivity.preferences.getBoolean("tcd_settings_read_card", true);
		boolean tcd_settings_read_speed=mainActivity.preferences.getBoolean("tcd_settings_read_speed", false);
		boolean tcd_settings_read_activity=mainActivity.preferences.getBoolean("tcd_settings_read_activity", true);
		boolean tcd_settings_read_fails=mainActivity.preferences.getBoolean("tcd_settings_read_fails", true);
		boolean tcd_settings_read_techdata=mainActivity.preferences.getBoolean("tcd_settings_read_techdata", true);
		 
		CompoundButton checkbox_fullcommunicationspeed=(CompoundButton)rootView.findViewById(R.id.checkbox_fullcommunicationspeed);
		checkbox_fullcommunicationspeed.setChecked(settings_tcd_maxspeed);
		
		CompoundButton switch_carddriver=(CompoundButton)rootView.findViewById(R.id.switch_carddriver);
		switch_carddriver.setChecked(tcd_settings_read_card);
		
		CompoundButton Switch_predkosc=(CompoundButton)rootView.findViewById(R.id.Switch_predkosc);
		Switch_predkosc.setChecked(tcd_settings_read_speed);
		
		CompoundButton Switch_aktywnosckierowcy=(CompoundButton)rootView.findViewById(R.id.Switch_aktywnosckierowcy);
		Switch_aktywnosckierowcy.setChecked(tcd_settings_read_activity);
		
		CompoundButton switch_zdarzeniausterki=(CompoundButton)rootView.findViewById(R.id.switch_zdarzeniausterki);
		switch_zdarzeniausterki.setChecked(tcd_settings_read_fails);
		
		CompoundButton Switch_danetechniczne=(CompoundButton)rootView.findViewById(R.id.Switch_danetechniczne);
		Switch_danetechniczne.setChecked(tcd_settings_read_techdata);
		
		String s=mainActivity.preferences.getString("editText_tcd_days","");

		((TextView)rootView.findViewById(R.id.editText_tcd_days)).setText(s);
		
		// Each radio is checked only when its stored flag is true. Last download defaults to true,
		// so it is the choice when nothing is stored. Checking a radio in a RadioGroup unchecks
		// the others, so if several flags are true the last one here wins.
		if (mainActivity.preferences.getBoolean("radio_tcd_daysdownload",false))
		{
			RadioButton d=(RadioButton)rootView.findViewById(R.id.radio_tcd_daysdownload);
			d.setChecked(true);
		}
		if (mainActivity.preferences.getBoolean("radio_tcd_lastdownload",true))
		{
			RadioButton d=(RadioButton)rootView.findViewById(R.id.radio_tcd_lastdownload);
			d.setChecked(true);
		}
		if (mainActivity.preferences.getBoolean("radio_tcd_fulldownload",false))
		{
			RadioButton d=(RadioButton)rootView.findViewById(R.id.radio_tcd_fulldownload);
			d.setChecked(true);
		}
		if (mainActivity.preferences.getBoolean("radio_tcd_selecteddownload",false))
		{
			RadioButton d=(RadioButton)rootView.findViewById(R.id.radio_tcd_selecteddownload);
			d.setChecked(true);
		}
	}
	
	/**
	 * Zapisywanie konfiguracji programu
	 */
	private void SaveGUISettingsToPrefs() {
		
		// Writes every control under the key InitGUISettingsFromPrefs reads. commit writes
		// synchronously, and this runs on every pause.
		SharedPreferences.Editor editor=((mainActivity)getActivity()).preferences.edit();
		
		CompoundButton checkbox_fullcommunicationspeed=(CompoundButton)rootView.findViewById(R.id.checkbox_fullcommunicationspeed);
		editor.putBoolean("tcd_settings_maxspeed", checkbox_fullcommunicationspeed.isChecked());
				
		CompoundButton switch_carddriver=(CompoundButton)rootView.findViewById(R.id.switch_carddriver);
		editor.putBoolean("tcd_settings_read_card", switch_carddriver.isChecked());
		
		CompoundButton Switch_predkosc=(CompoundButton)rootView.findViewById(R.id.Switch_predkosc);
		editor.putBoolean("tcd_settings_read_speed",Switch_predkosc.isChecked());
		
		CompoundButton Switch_aktywnosckierowcy=(CompoundButton)rootView.findViewById(R.id.Switch_aktywnosckierowcy);
		editor.putBoolean("tcd_settings_read_activity", Switch_aktywnosckierowcy.isChecked());
		
		CompoundButton switch_zdarzeniausterki=(CompoundButton)rootView.findViewById(R.id.switch_zdarzeniausterki);
		editor.putBoolean("tcd_settings_read_fails", switch_zdarzeniausterki.isChecked());
		
		CompoundButton Switch_danetechniczne=(CompoundButton)rootView.findViewById(R.id.Switch_danetechniczne);
		editor.putBoolean("tcd_settings_read_techdata",Switch_danetechniczne.isChecked());
		
		editor.putString("editText_tcd_days",((TextView)rootView.findViewById(R.id.editText_tcd_days)).getText().toString());
		
		RadioButton d1=(RadioButton)rootView.findViewById(R.id.radio_tcd_daysdownload);
		editor.putBoolean("radio_tcd_daysdownload",d1.isChecked());
		
		RadioButton d2=(RadioButton)rootView.findViewById(R.id.radio_tcd_lastdownload);
		editor.putBoolean("radio_tcd_lastdownload",d2.isChecked());
		
		RadioButton d3=(RadioButton)rootView.findViewById(R.id.radio_tcd_fulldownload);
		editor.putBoolean("radio_tcd_fulldownload",d3.isChecked());
		
		RadioButton d4=(RadioButton)rootView.findViewById(R.id.radio_tcd_selecteddownload);
		editor.putBoolean("radio_tcd_selecteddownload",d4.isChecked());
		
		editor.commit();
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Makes the panel match the checkbox's current state each time the fragment starts.
		OnClick_Show_Settings(checkBox_settings);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		SaveGUISettingsToPrefs();
	}
	
	void Log(String message)
	{
		Log.d("TachoDroid",message);
	}
	
	/**
	 * Bluetooth - szukanie urzadzen BT dla tachografu
	 */
	private boolean SetupDevice_BT(boolean silent)
	{
		// Clears the discovery flag; only the Yes button of the discovery dialog sets it again.
		BTdiscovery=false;
		
		if(mBluetoothAdapter==null)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter==null)
			return false;
		// With Bluetooth off, the user is asked to enable it and false is returned at once,
		// without waiting for the answer.
		if(!mBluetoothAdapter.isEnabled())
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			return false;
		}
		// Any running discovery is cancelled before connecting, because discovery slows Bluetooth
		// connections.
		mBluetoothAdapter.cancelDiscovery();
		
		boolean deviceInformed=false;
		boolean deviceFound=false;
		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		
	    if (pairedDevices.size() > 0) {
	        // There are paired devices. Get the name and address of each paired device.
	        String ProbeBT=mainActivity.mainActivityInstance.preferences.getString("settings_tachocable_prefixbtname","TachoBT");
	        if  (ProbeBT==null)
	        	mainActivity.mainActivityInstance.ToastMessage(str(R.string.config_error));
	        else
	        {
		        // Uses the first paired device whose name starts with the prefix preference and
		        // that StartService opens. A device that fails is stopped and cleared, and the
		        // search goes on to the next.
		        for (BluetoothDevice device : pairedDevices) 
		        {
		            String friendlyName = device.getName();
		            Log("Found BT device: "+friendlyName+" - "+device.getAddress());
		            if ( friendlyName!=null && friendlyName.startsWith(ProbeBT))//Wykrycie czytnika
		            {
		            	deviceInformed=true;
		            	mBTDevice=device;
		            	
		            	deviceFound=true;
		            	try {
		            		StartService();
		            		break;
		            	} catch (Exception e) {
		            		StopService();
		            		deviceFound=false;
		            		mBTDevice=null;
						}
		            	
		            } 
		        }
	        }
	    }
		
	    // When nothing opened and the call is not silent, the warning depends on whether a
	    // matching paired device was seen at all. The read is then failed and the user is offered
	    // a discovery.
	    if (!deviceFound && !silent)
		{
			if (deviceInformed)
				setStatus(str(R.string.tachocable_connect_device_bt),UniReader.statusType.Warn);
			else
				setStatus(str(R.string.notbonded_bluetooth_device),UniReader.statusType.Warn,false);
			FailRead();
			searchTachoBTDialog();
			
			RefreshInfo();
		} 
	    
	    return deviceFound;
	}
	
	private void searchTachoBTDialog()
	{
		// Posted to the UI thread so the dialog can be raised from any thread. Yes sets
		// BTdiscovery and restarts discovery; matching devices then arrive in DeviceFoundBT.
		mainActivity.mainActivityInstance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog.Builder builder=new AlertDialog.Builder(mainActivity.mainActivityInstance);
				builder.setTitle(str(R.string.bluetooth));
				builder.setMessage(str(R.string.bluetooth_discovery_device_msg));
				builder.setPositiveButton(str(R.string.button_yes), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setStatus(str(R.string.searching_bluetooth_device),UniReader.statusType.Normal);
						BTdiscovery=true;
						mBluetoothAdapter.cancelDiscovery();
						mBluetoothAdapter.startDiscovery();
					}
				});
				builder.setNegativeButton(str(R.string.button_no), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();	
					}
				});
				builder.show();
			}});
	}
	
	@Override
	protected boolean SetupDevice(boolean silent,UniReaderBase.DeviceDestination d)
	{
		super.SetupDevice(silent,d);
		ProgressBarSet(1,0,str(R.string.configure_connection));
		setStatus("", UniReader.statusType.Normal,false);
		// An explicit USB or BT destination overrides the connection preference; any other value
		// falls back to isBT().
		if (d==UniReaderBase.DeviceDestination.USB)
			return SetupDevice_RS232(silent);
		else if (d==UniReaderBase.DeviceDestination.BT)
			return SetupDevice_BT(silent);
		else
			if (isBT())
				return SetupDevice_BT(silent);
			else
				return SetupDevice_RS232(silent);
	}

	@Override
	protected boolean isSetupedDevice() {
		super.isSetupedDevice();
		// Bluetooth counts as set up with a chosen device and the adapter on; USB counts as set up
		// with a chosen device that still has permission.
		if (isBT())
		{
			return mBTDevice!= null && mBluetoothAdapter.isEnabled()?true:false;
		}
		else
		{
			return mDevice != null && mUsbManager.hasPermission(mDevice)?true:false;
		}
	}

	
	/**
	 * Odczyt plikow z tachografu czesc 1
	 * Przeszukiwanie podlaczonych urzadzen USB
	 */
	private boolean SetupDevice_RS232(boolean silent)
	{
		// Walks the attached USB devices. For the first one probeDevice accepts, it either
		// requests permission, returning without a device and answering later through
		// mPermissionIntent, or opens it with StartService.
		if (mUsbManager==null)
		{
			mUsbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
		}
		
		boolean devicefound=false;
		boolean permissionRequested=false;
		
		USBdiscovery=false;
		
		for (UsbDevice device : mUsbManager.getDeviceList().values())
		{
			// probeDevice returning 0 means the device is not a supported cable.
			if (USBRS232Manager.probeDevice(device)!=0)
			{
				int interfaceCount =device.getInterfaceCount();
				// Interfaces are tried in turn; the first one StartService opens wins, and a
				// failing one is stopped and cleared before the next.
				for (int interfaceIndex=0;interfaceIndex<interfaceCount;interfaceIndex++)
				{
					iface = device.getInterface(interfaceIndex);
					mDevice=device;
					
					if (!mUsbManager.hasPermission(device))
					{
						// Marks that a permission request is pending, so the search ends without
						// reporting failure.
						USBdiscovery=true;
						Log("Wysylam zapytanie o uprawnienia dostepu do urzadzenia USB");
						mUsbManager.requestPermission(device, mPermissionIntent);
						permissionRequested=true;
						break;
					}
					else
					{
						try
						{						
							StartService();
							if (!silent)
								((mainActivity)getActivity()).ToastMessageNoSpeak( Html.fromHtml(str(R.string.tachocable_detected)+" "+deviceName));
							mainActivity.speak(str(R.string.tachocable_detected));
							devicefound=true;
							break;
						}
						catch (Exception e)
						{
							StopService();
							mDevice=null;
							devicefound=false;
						}
					}
				}
			}
			// Stops scanning devices once one is open or a permission request is pending.
			if (devicefound || permissionRequested)
				break;
		}
		
		// The cable warning is shown only when CheckSystemUSBHostPermission passes, but the read
		// is failed in either case.
		if (!devicefound && !permissionRequested && !silent)
		{
			if (CheckSystemUSBHostPermission())
			{
				setStatus(str(R.string.tachocable_connect_device),UniReader.statusType.Warn);
				RefreshInfo();
			}
			
			FailRead();
			
		} 
				
		return devicefound;
	}

	@Override
	protected void StartService() throws Exception
	{
		// Runs the base start first, then opens the port for the configured connection type. A
		// throw here is caught by the setup methods, which then call StopService.
		super.StartService();
		if (isBT())
		{
			StartBT();
		}
		else
		{
			StartRS232();
		}
	}
	
	@Override
	protected void StopService()
	{
		// Which handle is released follows isBT() at call time, since the preference is read again
		// here.
		super.StopService();
		deviceName="";
		if (isBT())
		{
			StopBT();
			mBTDevice=null;
		}
		else
		{
			StopRS232();
			mDevice=null;
			iface=null;
		}
	}
	
	/**
	 * Bluetooth - Uruchomienie obslugi Bluetooth Serial Port
	 * @throws Exception
	 */
	void StartBT() throws Exception
	{
		// The port is opened by the BTRS232Manager constructor. Bluetooth always shows the
		// standard-speed label, because SendToTachoChangeSpeedConn changes speed only over USB.
		mBTRS232Manager = new BTRS232Manager(mBTDevice);
		
		deviceName = mBTRS232Manager.getDeviceFriendlyName();
		portStatus = PORTSTATUS_DESC_STD;
		RefreshInfo();
	}
	
	/**
	 * USB OTG RS232 - Uruchomienie obslugi RS232 przez USB
	 * @throws Exception
	 */
	void StartRS232() throws Exception
	{
		// A manager that is built but not goodInitialized is reported by throwing, so the setup
		// caller stops it. Every new port starts at 9600 through PortToSlow.
		mUSBRS232Manager=new USBRS232Manager(mUsbManager,mDevice,iface);
		deviceName=mUSBRS232Manager.getDeviceFriendlyName();
		if (!mUSBRS232Manager.goodInitialized)
			throw new Exception();
		PortToSlow();
		RefreshInfo();
	}
	
	/**
	 * Bluetooth - Zakonczenie obslugi Bluetooth Serial Port
	 */
	void StopBT()
	{
		// Does nothing to the manager when it is already null; the label always becomes the "no"
		// text.
		if (mBTRS232Manager!=null)
		{
			mBTRS232Manager.Destroy();
			mBTRS232Manager=null;
		}
		portStatus = PORTSTATUS_DESC_NO;
		RefreshInfo();
	}
	
	/**
	 * USB OTG RS232 - Zakonczenie obslugi RS232 przez USB
	 */
	void StopRS232()
	{
		// Same as StopBT for the USB manager.
		if (mUSBRS232Manager!=null)
		{
			mUSBRS232Manager.Destroy();
			mUSBRS232Manager=null;
		}
		portStatus = PORTSTATUS_DESC_NO;
		RefreshInfo();
	}

	private boolean isBT()
	{
			// Reads the preference on each call, default USBSTD; only the value BT, in any letter
			// case, selects Bluetooth.
			return mainActivity.mainActivityInstance.preferences.getString("settings_tachocable_connection", "USBSTD").equalsIgnoreCase("BT");
	}
	
	@Override
	protected  void BreakRead() {
		// Clearing allowRead makes ReadDeviceToBuffor throw at its next check, which unwinds the
		// reader. This method then polls every 10 ms until inDownload drops, and only then runs
		// the base break.
		allowRead=false;
		
		while (inDownload)
		{
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {}
		}
		
		super.BreakRead();
	}

	@Override
	protected void SuccesfullRead(String msg, String fnamedst, String filePath, Class<?> viewerClass) {
		super.SuccesfullRead(msg, fnamedst, filePath, viewerClass);
	}
	
	@Override
	protected void FailRead()
	{
		super.FailRead();
	}
	
	
	
	@Override
	protected void StartRead()
	{
		// The base StartRead runs under the fragment's lock. The read itself runs on a new thread
		// so the UI thread is not blocked by serial waits.
		synchronized (this)
		{		
			super.StartRead(); //inDownload, przygotowanie przyciskow
		}
		
		allowRead=true;
		((mainActivity)getActivity()).SetTabPage(mainActivity.PAGES_TACHOREADER);
		
		// Captured here for the thread below, which only reads its checked state.
		final RadioButton radiobuttoncard=(RadioButton)getView().findViewById(R.id.radio_tcd_card);
		
		//Czekanie na zwolnienie portu
		new Thread(
				new Runnable()
				{
					@Override
					public void run()
					{
						((mainActivity)getActivity()).KeepScreenON();
						
						EnableStartStopButton(false);
						setStatus(str(R.string.begin_read)+"...", UniReader.statusType.Normal);
						// Waits until 6 s have passed since the last failed read (5000 + 1000 ms),
						// polling every 20 ms. For example, a failure at 10 000 ms holds a new
						// read until 16 000 ms. Zero means no read has failed yet.
						while(LastTimeMilsErrorRead!=0 && LastTimeMilsErrorRead+5000L+1000L>System.currentTimeMillis()) //czekaj do czasu az minie czas ostatniej proby odczytu
						{
							try
							{
								Thread.sleep(20);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						
						EnableStartStopButton(true);
						
						try
						{
							// Reads the controls from this background thread at the start of every
							// read.
							tcdContext=GetTCDContext();//Sprawdzenie co ma robic uzytkownik
							
							ReadSettings = tcdContext.getDesc();
							ReadSettings += "<h3>Cel odczytu</h3>";
							ReadSettings += HtmlColors.primaryColorTag+(radiobuttoncard.isChecked()?str(R.string.onlycard):str(R.string.tachoandcard))+HtmlColors.primaryColorEnd;
							ReadSettings+="</BR>";
							
							// Card only: ReadTC_card(false) ends the session itself. Card and
							// memory: ReadTC_card(true) keeps the session open after success or an
							// empty slot, and ReadTC(true) continues it without a new wakeup. A
							// caught card error skips the memory read.
							boolean readed=true;
							if (radiobuttoncard.isChecked())
							{
								ReadTC_card(false);
							}
							else
							{
								if (tcdContext.ReadFile_karta)
								{
									  readed=ReadTC_card(true);
									if(readed)
										ChangeGUIToStartRead();
								}
								if(readed)
									ReadTC(tcdContext.ReadFile_karta);
							}
						}
				        catch ( Exception error) 
				        {
				        	// ExpertMode keeps the stack trace in AddInfo; the exception message
				        	// becomes the error status.
				        	if (ExpertMode)
				        	{
				        		StringWriter errors = new StringWriter();
				        		PrintWriter pw = new PrintWriter(errors);
				        		error.printStackTrace(pw);
				        		AddInfo=errors.toString();
				        		RefreshInfo();
				        	}
				        	setStatus(error.getMessage(),UniReader.statusType.Error);
				        	
				    		FailRead();
				    		ProgressBarStop();
				    	}
				        finally
				        {
			        		// Runs after success or failure: clears the per-read display fields
			        		// and, for Bluetooth, closes the port so the next read reconnects.
			        		tachoStatus=TACHOSTATUS_DESC_NO;
			        		readedPacket=0;
			        		currentFile="";
			        		readedDataDesc="";
			        		AddInfo="";
			        		if (isBT())
			        			StopService();
				    	}
			        	((mainActivity)getActivity()).KeepScreenOFF();
					}
				}
			).start();
	}

	private void SendToTachoChangeSpeedConn(boolean fast) throws Exception
	{
		// Sends TC_START_DIAG. Over USB with AllowFullSpeed and an open port, it then sends the
		// verify command for the target rate and the change command, waits 1 s, resets the port
		// and sets 115200 or 9600. Otherwise USB shows the 9600 label, and Bluetooth keeps its
		// label.
		TC_ReadData(TachoProtocol.TC_START_DIAG);
		
		if (!isBT())
		{
			if (tcdContext.AllowFullSpeed && mUSBRS232Manager!=null)
			{
				TC_ReadData((fast? TachoProtocol.TC_VERIFY_115200 : TachoProtocol.TC_VERIFY_9600));
				mUSBRS232Manager.write(TachoProtocol.TC_CHANGE_CONNECTION_SPEED, TachoProtocol.TC_CHANGE_CONNECTION_SPEED.length, -1);
				
				Thread.sleep(1000);
				
				RestartDevice();	
				
				mUSBRS232Manager.setParameters((fast?115200:9600), 8, 1, 2);
				
				portStatus=fast?PORTSTATUS_DESC_MAX:PORTSTATUS_DESC_STD;
			}
			else
			{
				portStatus=PORTSTATUS_DESC_STD;
			}
		}
		RefreshInfo();
	}
	
	private void PortToSlow() throws IOException
	{
		// Returns the USB port to 9600 and labels the link standard; used when the port opens and
		// at every session end.
		if (!isBT())
		{
			mUSBRS232Manager.setParameters(9600, 8, 1, 2);
		}
		portStatus=PORTSTATUS_DESC_STD;
	}
	
	@SuppressWarnings("deprecation")
	private boolean ReadTC_card(boolean quietMode) throws Exception
	{
		// Reads the driver card through the tachograph into one .ddd file. quietMode true means a
		// memory read follows: after success or an empty slot the session stays open and
		// ReadyForNextRead is skipped. Returns false only when an exception was caught.
		boolean result=false,noCard=false,readError=false;
		inDownload=true;
		String file=null;
		String error_msg=null;
		String drivername="";
		OutputStream bufOut=null;
		final NotificationManager mNotifyManager = (NotificationManager) mainActivity.mainActivityInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(mainActivity.mainActivityInstance, mainActivity.NOTIFY_CHANNEL);
        mBuilder.setContentTitle(str(R.string.reading_drivercard))
    	    .setContentText(str(R.string.waiting_for_data))
    	    .setSmallIcon(R.drawable.ic_launcher)
    	    .setProgress(1, 0, true);
        // The notification shows indeterminate progress during the read and is cancelled in
        // finally.
        mNotifyManager.notify(mainActivity.NOTIFYID_FILEREAD_DTCO, mBuilder.build());
		try
		{				
			// Any non-zero code from the wakeup, including a negative reply, is treated as no
			// answer.
			if (TC_ReadData(TachoProtocol.TC_WAKEUP)!=0)
				throw new Exception(str(R.string.not_responsible));
			tachoStatus=TACHOSTATUS_DESC_YES;
			RefreshInfo();
			
			SendToTachoChangeSpeedConn(true);
			
			TC_ReadData(TachoProtocol.TC_START_READ);
			
			setStatus(str(R.string.reading_drivercard)+"...", UniReader.statusType.Normal);
			ProgressBarStart();
			ProgressBarSet(1,0, str(R.string.waiting_for_data));
			
			currentFile=ESMStructures.GetTachoFileName(6);
			ProgressBarSet(currentFile);
			mBuilder.setContentText(currentFile);
			mNotifyManager.notify(mainActivity.NOTIFYID_FILEREAD_DTCO, mBuilder.build());
			
			RefreshInfo();
			
			ByteBuffer bufIn=ByteBuffer.allocate(BUFFER_SIZE_READ);
			
			// bLongInterval gives the first reply frame up to 1 200 000 ms (20 min) instead of 1
			// s.
			int result_code=this.TC_ReadData(TachoProtocol.TC_READ_CARD,bufIn,true);
			if (result_code==TCREAD_RC_ERROR)
				throw new Exception(str(R.string.error_reading));	
			else if (result_code==TCREAD_RC_NODATA)
				{
					setStatus(str(R.string.no_driver_card_in_tacho),UniReader.statusType.Warn);
					noCard=true;
				}
			else if (result_code==TCREAD_RC_SUCCESS)
			{
				/*Logowanie informacji o odczytanym rozmiarze*/
				int readedsize =bufIn.position(); 
				Log("Sukces. Odczytano łącznie bajtów: "+readedsize);
		
				// The first two bytes are data bytes 0 and 1 of reply packet 1, which TC_ReadData
				// stores ahead of the card data; the records start after them.
				bufIn.position(2);
				// This scan moves the buffer position, so the position is set back to 2 before
				// copying.
				drivername=this.GetDriverNameFromDDDInBuf(bufIn,readedsize);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", getResources().getConfiguration().locale);
				// The name is the driver name made file-safe, then "_", the UTC time as
				// yyyyMMdd_HHmmss and ".ddd". For example, the name "A B" gives "A_B_" followed by
				// the timestamp.
				file = toFileNamePart(drivername)+"_"+sdf.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime())+".ddd";
				// ".crypted" is added when EncryptFiles() is on.
				file+=mainActivity.mainActivityInstance.EncryptFiles()?".crypted":"";
				Log("Filename: "+file);
				
				((mainActivity)this.getActivity()).setInDownloadON(file);
				bufOut = GetOutputStream(file);
				
				this.AddDemoHeader(bufOut);
				
				bufIn.position(2);
				// Each record is a 2-byte id, a 1-byte type, a 2-byte big-endian length and the
				// data; lengths 0x01 0x2C mean 300 bytes. Records are copied through as they are,
				// except type 1.
				while(bufIn.position()<readedsize)
				{
					bufOut.write(bufIn.get());
					bufOut.write(bufIn.get());
					
					byte fileType=(byte)(bufIn.get()&0xFF);
					bufOut.write(fileType);

					byte [] lenBuf=new byte [2];
					bufIn.get(lenBuf,0,2);

					short len=(short)(((lenBuf[0]&0xFF)<<8)+(lenBuf[1]&0xFF));
					
					// A zero length is rejected as corrupt data.
					if  (len==0)
						throw new Exception(str(R.string.data_corrupted)); 
					
					// A type-1 record is rewritten. Its written length becomes 0x008B = 139, its
					// first 11 bytes are kept and the next 117 are RSA-encrypted. The encrypted
					// block must be 128 bytes for 11 + 128 to match 139. Exactly 128 input bytes
					// are consumed here whatever the stored length.
					if  (fileType==1) //certyfikat - szyfrowany
					{
						bufOut.write((byte)0);
						bufOut.write((byte)0x8B);	

						byte [] tBuf=new byte [11];
						for (int i=0;i!=11;i++)
							tBuf[i]=bufIn.get();
						bufOut.write(tBuf);
						
						byte b[]=new byte [117];
						for (int i=0;i!=117;i++)
							b[i]=bufIn.get();
						Cipher c=GetRSACipherEncryptMode();
						byte[] bEncrypted = c.doFinal(b);
													
						bufOut.write(bEncrypted);
						
					}
					else
					{
						bufOut.write(lenBuf[0]);
						bufOut.write(lenBuf[1]);
						
						byte b[]=new byte [len];
						for (int i=0;i!=len;i++)
							b[i]=bufIn.get();
						
						bufOut.write(b);
					}
				}

				// The file is closed and its download mark is cleared only after every record has
				// been written.
				bufOut.flush();
				bufOut.close();
				
				((mainActivity)this.getActivity()).setInDownloadOFF(file);
				
				result=true;
			}
		}
		catch (Exception e)
		{
			// A failed read closes and deletes the partial file and clears its download mark.
			if (bufOut!=null)
			{
				try { bufOut.close(); } catch (Exception e1) {}
				try { getFileToSave(file).delete(); } catch (Exception e1) {}
				((mainActivity)getActivity()).setInDownloadOFF(file);
			}
			// With no message, the generic read error is used. A message containing ENOSPC, the
			// no-space error of the file system, becomes the readable "no space left" text.
			error_msg=e.getMessage();
			if (error_msg==null)
				error_msg=str(R.string.error_reading);
			if (error_msg.indexOf("ENOSPC")!=-1)
				error_msg=str(R.string.no_space_left_on_device);
			
			// Recorded so the next StartRead waits 6 s before talking to the tachograph again.
			LastTimeMilsErrorRead=System.currentTimeMillis(); //czas ostatniej proby odczytu
			readError=true;
		}
		finally
		{
			currentFile="";
			// The session stays open only when a memory read follows, no exception occurred, and
			// the card was read or the slot was empty. Every other outcome sends the end sequence
			// now.
			if (!readError && quietMode && (result || noCard))
			{
				inDownload=true;
			}
			else
			{
				inDownload=false;
				EndSequenceStop();
			}
			ProgressBarStop();
			mNotifyManager.cancel(mainActivity.NOTIFYID_FILEREAD_DTCO);
		}
		// On success it reports the file, hands it to SuccesfullRead with the card viewer class
		// and, if events are enabled, adds a calendar event named after the driver.
		if (result)
		{
			setStatus(str(R.string.reading_complete_noerror), UniReader.statusType.Final);
			SuccesfullRead(str(R.string.readed_drivercard_from_tacho)+"\n"+file, file, getFilenameToSave(file),ESMViewerCardDriverActivity.class);
			if (mainActivity.mainActivityInstance.preferences.getBoolean(MyPreferences.Prefs_Events_Fragment.checkbox_prefs_events_enable, true))
				calevents.AddToCalendar(true,str(R.string.reading_drivercard),drivername,mainActivity.mainActivityInstance.preferences.getBoolean(MyPreferences.Prefs_Events_Fragment.checkbox_prefs_events_uselocal, true),mainActivity.mainActivityInstance.preferences.getBoolean(MyPreferences.Prefs_Events_Fragment.checkbox_prefs_events_editable, false),GetCalendarEventDays(true));
						
			if(!quietMode)
				ReadyForNextRead();
		}
		else
		{
			setStatus(error_msg,UniReader.statusType.Error);
			FailRead();
		}
		// True unless an exception was caught, so an empty slot still lets StartRead go on to the
		// memory read.
		return !readError;
	}
	
	private void EndSequenceStop()
	{
		// allowRead is forced on so the end commands are sent even after BreakRead cleared it, and
		// it is restored afterwards. TC_END goes out only when TC_END_READ succeeds. Errors are
		// swallowed so the port always returns to 9600.
		boolean old_allowRead=allowRead;
		allowRead=true;
		
		setStartStopButtonWaiting();
		
		try
		{
			ProgressBarSet( str(R.string.ending_connection_with_tacho));
			if (TC_ReadData(TachoProtocol.TC_END_READ)==0)
			{
				TC_ReadData(TachoProtocol.TC_END);
			}
		}
		catch (Exception e)
		{
		}
		try {
			PortToSlow();
		} catch (IOException e) {
		}
		RefreshInfo();
		
		allowRead=old_allowRead;
	}


	/**
	 * Weryfikacja podpisu i zapis odczytanych danych do pliku
	 */
	private void PutToOutput(ESMVerifier verifier,OutputStream ostream,ByteBuffer bufIn,int MaxReadOffset,int TachoGen_1or2) throws Exception
	{
		// Takes one block that TC_ReadData left in bufIn, from 0 up to its position, writes it to
		// the file and clears the buffer. An empty block writes nothing.
		final int dataLen=bufIn.position();
		
		if (dataLen==0)
			return;
		
		bufIn.position(0);
		
		byte [] buffer;
		buffer=new byte [dataLen];
		bufIn.get(buffer);
		
		// Blocks of 128 bytes or less are copied without a signature check, since the check needs
		// a 128-byte tail.
		if (dataLen<=128)
		{
			ostream.write(buffer,0, dataLen);
			ostream.flush();
			bufIn.clear();
			return;
		}
	
		//Weryfikacja podpisu
		if (verifier!=null)
		{
			// The last 128 bytes are the signature. The signed data starts after the two leading
			// reply bytes plus MaxReadOffset and ends just before the signature. For example, a
			// 1000-byte block with offset 0 checks bytes 2 to 871.
			try {
				verifier.CheckOneFile(buffer, MaxReadOffset+2, dataLen-128-2-MaxReadOffset,
									  buffer, dataLen-128, 128);
			}
			catch (ESMVerifierException verfiererror)
			{
				// A failed check is listed. With the bad-digest preference at 1 the block is left
				// out of the file; otherwise it is written anyway.
				FilesWithBrokenDigest+=currentFile+"\n";
				if (Integer.parseInt(mainActivity.mainActivityInstance.preferences.getString(MyPreferences.Prefs_pcscreader_Fragment.settings_tachocable_baddigest, MyPreferences.Prefs_pcscreader_Fragment.settings_tachocable_baddigest_defvalue))
						==1)
				{
					bufIn.clear();
					return; //pomijamy plik
				}
			}
			catch (Exception rsaerror)
			{
				// Other verifier errors are listed with their message, and the block is still
				// written.
				FilesWithBrokenDigest+=currentFile+": "+rsaerror.getMessage()+"\n";
			}
		}
		
		try
		{
			// Generation 1 with encryption on: the 117 bytes at offset 11 of the 128-byte tail are
			// RSA-encrypted. The output is the data before the tail, the first 11 tail bytes and
			// the 128 encrypted bytes, so the block grows by 11 bytes.
			if (TachoGen_1or2==1 && mainActivity.mainActivityInstance.EncryptFiles())
			{
				//if mode gen 1
				byte b[]=new byte [117];
				final int Gen1EncryptedCertOffset=dataLen-128;
				System.arraycopy(buffer, Gen1EncryptedCertOffset+11, b, 0, 117);
				
				byte [] bEncrypted = GetRSACipherEncryptMode().doFinal(b); 
				
				byte b2[]=new byte [139];
				System.arraycopy(buffer, Gen1EncryptedCertOffset, b2, 0, 11);
				System.arraycopy(bEncrypted, 0, b2, 11, 128);
				
				ostream.write(buffer, 0,Gen1EncryptedCertOffset);
				ostream.write(b2);
			}
			else
				ostream.write(buffer, 0,dataLen);
			
			ostream.flush();
		}
		catch (Exception e)
		{
			// A write failure stops the read, which then deletes the partial file.
			throw e;
		}
		finally
		{	
			// The buffer is cleared even on failure so the next block starts at position 0.
			bufIn.clear();
		}
	}

	/**
	 * Kopia sekwencji odczytu z przeliczona suma kontrolna (ostatni bajt).
	 * Dla tachografu 2. generacji bajt 5 zwiekszany o 0x20.
	 */
	private byte[] getTCReadSequence(byte[] sequence, int TachoGen_1or2)
	{
		// Works on a copy so the shared TachoProtocol array is left as it is. For generation 2,
		// byte 5 gets 32 (0x20) added. The last byte becomes the low 8 bits of the sum of all
		// earlier bytes: 0x10, 0x20, 0xF0 sum to 0x120, stored as 0x20.
		int len=sequence.length;
		byte[] seq=new byte[len];
		System.arraycopy(sequence, 0, seq, 0, len);
		if (TachoGen_1or2>=2)
			seq[5]+=32;
		len--;
		seq[len]=0;
		for (int i=0;i!=len;i++)
			seq[len]+=seq[i];
		return seq;
	}
	
	/**
	 * Odczyt pamieci tachografu
	 * @param connectionStarted polaczenie z tachografem nawiazane juz przy odczycie karty
	 */
	@SuppressWarnings("deprecation")
	private void ReadTC(boolean connectionStarted) throws Exception
	{
		// Reads the vehicle-unit memory into one .ddd file: the overview, then the optional
		// events, speed and technical blocks, then one activity block per day. connectionStarted
		// skips wakeup, speed change and start when the card read left the session open.
		inDownload=true;
		FilesWithBrokenDigest="";
		// Counts the overview plus each chosen optional block; for example, events and speed on
		// gives 3. Per-day activity blocks are added later in maxFiles.
		int filesCount=tcdContext.ReadFile_zdarzenia?2:1;
		if (tcdContext.ReadFile_danetechniczne)
			filesCount++;
		if (tcdContext.ReadFile_predkosc)
			filesCount++;
		final NotificationManager mNotifyManager = (NotificationManager) mainActivity.mainActivityInstance.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(mainActivity.mainActivityInstance, mainActivity.NOTIFY_CHANNEL);
		mBuilder.setContentTitle(str(R.string.reading_tachomemory))
			.setContentText(str(R.string.waiting_for_data))
			.setSmallIcon(R.drawable.ic_launcher)
			.setProgress(filesCount, 0, false);
		mNotifyManager.notify(mainActivity.NOTIFYID_FILEREAD_DTCO, mBuilder.build());
		
		OutputStream bufOut=null;
		String error_msg=null;
		String vehicle=null;
		String file=null;
		boolean result=false;
		try
		{
			if (!connectionStarted)
			{
				if (TC_ReadData(TachoProtocol.TC_WAKEUP)!=0)
					throw new Exception(str(R.string.not_responsible));
				tachoStatus=TACHOSTATUS_DESC_YES;
				RefreshInfo();
				
				SendToTachoChangeSpeedConn(true);
				
				TC_ReadData(TachoProtocol.TC_START_READ);
			}
			
			setStatus(str(R.string.reading_tachomemory)+"...", UniReader.statusType.Normal);
			ProgressBarStart();
			ProgressBarSet(filesCount,0, str(R.string.waiting_for_data));
			
			ByteBuffer bufIn=ByteBuffer.allocate(BUFFER_SIZE_READ);
			bufIn.clear();
			
			currentFile=ESMStructures.GetTachoFileName(1);
			ProgressBarSet(currentFile);
			mBuilder.setContentText(currentFile).setProgress(filesCount, 0, false);
			mNotifyManager.notify(mainActivity.NOTIFYID_FILEREAD_DTCO, mBuilder.build());
			RefreshInfo();
			
			//Rozpoznanie generacji tachografu
			int tachoGen;
			// Finds the generation. The overview is first asked for in generation-1 form. Load not
			// accepted means no company card; any other failure retries in generation-2 form, and
			// only a failure there is fatal.
			int result_code=TC_ReadData(getTCReadSequence(TachoProtocol.TC_READ_1, 1), bufIn);
			if (result_code==TCREAD_RC_LOADNOTACCEPTED)
				throw new Exception(str(R.string.no_companycard_in_tacho));
			if (result_code==TCREAD_RC_SUCCESS)
				tachoGen=1;
			else
			{
				if (TC_ReadData(getTCReadSequence(TachoProtocol.TC_READ_1, 2), bufIn)!=0)
					throw new Exception(str(R.string.error_reading));
				tachoGen=2;
			}
			
			// readedsize is kept so the position can be restored before the overview is written.
			int readedsize=bufIn.position();
			bufIn.position(0);
			ByteArrayInputStream overviewStream=new ByteArrayInputStream(bufIn.array());
			// The stream skips the array offset and the two leading reply bytes to reach the
			// overview data.
			ESMProber.skip(overviewStream, bufIn.arrayOffset());
			ESMProber.skip(overviewStream, 2L);
			ESMStructures.DataOverview overview=new ESMStructures.DataOverview();
			ESMTachoInterpreter.parseInformacjeOgolne(overviewStream, overview, tachoGen);
			vehicle=overview.RegistrationNumber;
			
			// Both dates are cut to the UTC day. The range starts at the previous download and
			// ends at the latest downloadable time.
			Date dateFrom=getDate(overview.PrevDownloadingTime.value);
			Date dateTo=getDate(overview.maxDownloadableTime.value);
			
			// Last-download mode: if the previous download was not by a company card, the period
			// becomes today minus 94 days to today, 95 days counting both ends. Otherwise the
			// range goes back at most 365 days (31 536 000 000 ms).
			if (tcdContext.DownloadPeriod==TCDownloadPeriod.LASTDOWNLOAD)
			{
				if ((overview.PrevFullCardNumberType&0xFF)!=ESMStructures.CARD_TYPE_COMPANY)
				{
					tcdContext.DownloadPeriod=TCDownloadPeriod.USERPERIOD;
					tcdContext.UserSetDateTo=new Date();
					tcdContext.UserSetDateFrom=new Date(new Date().getTime()-94*24L*60L*60L*1000L);
					test_txt+=String.format("Zmiana odczytu na ostatnie %d dni.", Integer.valueOf(95));
					RefreshInfo();
				}
				else if (dateFrom.getTime()+31536000000L<new Date().getTime()) //nie dalej niz rok wstecz
				{
					dateFrom=getDate(new Date(new Date().getTime()-31536000000L));
				}
			}
			
			// Full download starts at the earliest downloadable day.
			if (tcdContext.DownloadPeriod==TCDownloadPeriod.FULLDOWNLOAD)
				dateFrom=getDate(overview.minDownloadableTime.value);
			
			if (tcdContext.DownloadPeriod==TCDownloadPeriod.USERPERIOD)
			{
				// A user period with neither date set skips activities; if only one date is
				// missing, the overview's earliest or latest day fills it in.
				if (tcdContext.UserSetDateFrom==null && tcdContext.UserSetDateTo==null)
					tcdContext.ReadFile_czynnosci=false;
				else
				{
					dateFrom=tcdContext.UserSetDateFrom!=null?getDate(tcdContext.UserSetDateFrom):getDate(overview.minDownloadableTime.value);
					if (tcdContext.UserSetDateTo!=null)
						dateTo=getDate(tcdContext.UserSetDateTo);
					else
						dateTo=getDate(overview.maxDownloadableTime.value);
				}
			}
			
			// Clamps the range to the downloadable span and keeps from no later than to. For
			// example, a requested end after maxDownloadableTime stops at that day.
			if (dateFrom.getTime()<overview.minDownloadableTime.value.getTime())
				dateFrom=getDate(overview.minDownloadableTime.value);
			if (dateTo.getTime()>overview.maxDownloadableTime.value.getTime())
				dateTo=getDate(overview.maxDownloadableTime.value);
			if (dateFrom.getTime()>dateTo.getTime())
				dateFrom=dateTo;
			
			// More than 90 whole days since the previous download shows that date in the error
			// colour.
			boolean oldDownload=(System.currentTimeMillis()-overview.PrevDownloadingTime.value.getTime())/1000L/86400L>90L;
			
			SimpleDateFormat dsf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
			dsf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			readedDataDesc=str(R.string.esmview_vehicle)+": "+HtmlColors.secondaryColorTag+vehicle+HtmlColors.secondaryColorEnd;
			readedDataDesc+=HtmlColors.lineBreak+str(R.string.lastdownload)+": "+(oldDownload?HtmlColors.errorColorTag:HtmlColors.secondaryColorTag)+overview.PrevDownloadingTime.toLongString()+(oldDownload?HtmlColors.errorColorEnd:HtmlColors.secondaryColorEnd);
			readedDataDesc+=HtmlColors.lineBreak+str(R.string.read_from_date)+": "+HtmlColors.secondaryColorTag+dsf.format(dateFrom.getTime())+HtmlColors.secondaryColorEnd;
			readedDataDesc+=HtmlColors.lineBreak+str(R.string.read_to_date)+": "+HtmlColors.secondaryColorTag+dsf.format(dateTo.getTime())+HtmlColors.secondaryColorEnd;
			RefreshInfo();
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", getResources().getConfiguration().locale);
			file = toFileNamePart(vehicle)+"_"+sdf.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime())+".ddd";
			file+=mainActivity.mainActivityInstance.EncryptFiles()?".crypted":"";
			
			// Signatures are checked only for generation 1, using the VU and member-state
			// certificates from the overview; generation-2 blocks are written unchecked.
			ESMVerifier verifier=null;
			if (tachoGen==1)
			{
				verifier=new ESMTachoVerfier();
				verifier.Init(getActivity().getAssets(), overview.VUCertyfikate, overview.MemberStateCertyfikate,
						tachoGen==1?ESMVerifier.ESMCertificateProfile.OLD:ESMVerifier.ESMCertificateProfile.VER1);
			}
			
			((mainActivity)getActivity()).setInDownloadON(file);
			bufOut=GetOutputStream(file);
			
			AddDemoHeader(bufOut);
			// Restores the position after parsing so PutToOutput sees the whole overview. The
			// signed part then starts a further 2 × WrappedCertificateSizeGen1 bytes in.
			bufIn.position(readedsize);
			PutToOutput(verifier, bufOut, bufIn, ESMStructures.WrappedCertificateSizeGen1*2, tachoGen);
			
			// Adds one step per day when activities are read. For example, filesCount 3 and dates
			// 10 days apart give 3 + 10 + 1 = 14.
			int maxFiles=filesCount+(tcdContext.ReadFile_czynnosci?(int)((dateTo.getTime()-dateFrom.getTime())/86400000L)+1:0);
			Log("maxfiles: "+maxFiles);
			ProgressBarSet(maxFiles, 1, currentFile);
			
			// Counts finished blocks for progress; the overview is block 1.
			int fileNo=1;
			if (tcdContext.ReadFile_zdarzenia)
			{
				currentFile=ESMStructures.GetTachoFileName(3);
				ProgressBarSet(currentFile);
				mBuilder.setContentText(currentFile).setProgress(maxFiles, 1, false);
				mNotifyManager.notify(mainActivity.NOTIFYID_FILEREAD_DTCO, mBuilder.build());
				RefreshInfo();
				// Each optional block uses the command adjusted for the generation; any code other
				// than success is fatal.
				if (TC_ReadData(getTCReadSequence(TachoProtocol.TC_READ_3, tachoGen), bufIn)!=0)
					throw new Exception(str(R.string.error_reading));
				PutToOutput(verifier, bufOut, bufIn, 0, tachoGen);
				ProgressBarSet(maxFiles, 2, currentFile);
				fileNo=2;
			}
			
			if (tcdContext.ReadFile_predkosc)
			{
				currentFile=ESMStructures.GetTachoFileName(4);
				ProgressBarSet(currentFile);
				mBuilder.setContentText(currentFile).setProgress(maxFiles, fileNo, false);
				mNotifyManager.notify(mainActivity.NOTIFYID_FILEREAD_DTCO, mBuilder.build());
				RefreshInfo();
				if (TC_ReadData(getTCReadSequence(TachoProtocol.TC_READ_4, tachoGen), bufIn)!=0)
					throw new Exception(str(R.string.error_reading));
				PutToOutput(verifier, bufOut, bufIn, 0, tachoGen);
				fileNo++;
				ProgressBarSet(maxFiles, fileNo, currentFile);
			}
			
			if (tcdContext.ReadFile_danetechniczne)
			{
				currentFile=ESMStructures.GetTachoFileName(5);
				ProgressBarSet(currentFile);
				mBuilder.setContentText(currentFile).setProgress(maxFiles, fileNo, false);
				mNotifyManager.notify(mainActivity.NOTIFYID_FILEREAD_DTCO, mBuilder.build());
				RefreshInfo();
				if (TC_ReadData(getTCReadSequence(TachoProtocol.TC_READ_5, tachoGen), bufIn)!=0)
					throw new Exception(str(R.string.error_reading));
				PutToOutput(verifier, bufOut, bufIn, 0, tachoGen);
				fileNo++;
				ProgressBarSet(maxFiles, fileNo, currentFile);
			}
			
			Date epoch=new Date(0L);
			if (tcdContext.ReadFile_czynnosci)
			{
				int readedDays=0;
				// One request per UTC day from dateFrom to dateTo, both included.
				while (dateFrom.getTime()<=dateTo.getTime())
				{
					//dzien odczytu jako liczba sekund od 1970 w sekwencji TC_READ_2
					int seconds=(int)TimeUnit.MILLISECONDS.toSeconds(dateFrom.getTime()-epoch.getTime());
					int len=TachoProtocol.TC_READ_2.length;
					byte[] seq=new byte[len];
					System.arraycopy(TachoProtocol.TC_READ_2, 0, seq, 0, len);
					// The day start in seconds goes big-endian into bytes 6 to 9 of a copy of
					// TC_READ_2. For example, 86 400 s gives 0x00 0x01 0x51 0x80.
					seq[6]=(byte)((seconds>>24)&0xFF);
					seq[7]=(byte)((seconds>>16)&0xFF);
					seq[8]=(byte)((seconds>>8)&0xFF);
					seq[9]=(byte)(seconds&0xFF);
					
					SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
					dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					String day=dayFormat.format(dateFrom.getTime());
					Log("Odczyt czynnosci "+day);
					
					currentFile=ESMStructures.GetTachoFileName(2)+" "+day+" ("
							+(mainActivity.isLargeScreen()?str(R.string.readed_summary_days)+": ":str(R.string.tacho_settings_rb_last_days)+": ")
							+readedDays+")";
					ProgressBarSet(currentFile);
					mBuilder.setContentText(currentFile).setProgress(maxFiles, fileNo, false);
					mNotifyManager.notify(mainActivity.NOTIFYID_FILEREAD_DTCO, mBuilder.build());
					RefreshInfo();
					
					bufIn.clear();
					// getTCReadSequence then adjusts byte 5 and the checksum. Days out of range or
					// with no data are skipped and not counted in readedDays; other failures are
					// fatal.
					int day_result=TC_ReadData(getTCReadSequence(seq, tachoGen), bufIn);
					if (day_result!=TCREAD_RC_SUCCESS)
					{
						if (day_result!=TCREAD_RC_DATEOUTOFRANGE && day_result!=TCREAD_RC_NODATA)
							throw new Exception(str(R.string.error_reading));
					}
					else
					{
						PutToOutput(verifier, bufOut, bufIn, 0, tachoGen);
						readedDays++;
					}
					// Moves forward one UTC calendar day, so dateFrom stays at UTC midnight.
					dateFrom=addDays(dateFrom, 1);
					fileNo++;
					ProgressBarSet(maxFiles, fileNo);
				}
			}
			
			mBuilder.setContentText(currentFile).setProgress(maxFiles, fileNo, false);
			mNotifyManager.notify(mainActivity.NOTIFYID_FILEREAD_DTCO, mBuilder.build());
			bufOut.flush();
			bufOut.close();
			
			result=true;
		}
		catch (Exception e)
		{
			if (ExpertMode)
			{
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
			}
			// On failure the partial file is closed and deleted if it exists; errors during this
			// cleanup are ignored.
			if (bufOut!=null)
			{
				try
				{
					bufOut.flush();
					bufOut.close();
				}
				catch (Exception e1) {}
				//usuniecie niepelnego pliku
				try
				{
					File fileToSave=getFileToSave(file);
					if (fileToSave.exists())
						fileToSave.delete();
				}
				catch (Exception e1) {}
			}
			error_msg=e.getMessage();
			// This exception means a reply did not fit in the 256 KiB bufIn.
			if (e.getClass().equals(BufferOverflowException.class))
				error_msg="Inner error. Too small buffer size!";
			if (error_msg==null)
				error_msg=str(R.string.error_reading);
			if (error_msg.indexOf("ENOSPC")!=-1)
				error_msg=str(R.string.no_space_left_on_device);
			
			LastTimeMilsErrorRead=System.currentTimeMillis(); //czas ostatniej proby odczytu
		}
		finally
		{
			// Always ends the session and clears inDownload and the notification. If any signature
			// failed, a dialog on the UI thread lists the blocks.
			currentFile="";
			ProgressBarSet(str(R.string.ending_connection_with_tacho));
			((mainActivity)getActivity()).setInDownloadOFF(file);
			EndSequenceStop();
			inDownload=false;
			ProgressBarStop();
			mNotifyManager.cancel(mainActivity.NOTIFYID_FILEREAD_DTCO);
			if (!FilesWithBrokenDigest.isEmpty())
			{
				mainActivity.mainActivityInstance.runOnUiThread(()->{
					AlertDialog.Builder builder=new AlertDialog.Builder(mainActivity.mainActivityInstance);
					builder.setTitle(str(R.string.broken_digests));
					builder.setMessage(FilesWithBrokenDigest);
					builder.setPositiveButton(str(R.string.button_ok), (dialog, which)->dialog.dismiss());
					builder.show();
				});
			}
		}
		// On success it hands the file to SuccesfullRead with the tachograph viewer class and, if
		// enabled, adds a calendar event named after the vehicle. An empty error message falls
		// back to the connection-error text.
		if (result)
		{
			setStatus(str(R.string.reading_complete_noerror), UniReader.statusType.Final);
			SuccesfullRead(str(R.string.readed_memory_from_tacho)+"\n"+file, file, getFilenameToSave(file),ESMViewerTachoActivity.class);
			if (mainActivity.mainActivityInstance.preferences.getBoolean(MyPreferences.Prefs_Events_Fragment.checkbox_prefs_events_enable, true))
				calevents.AddToCalendar(false,str(R.string.reading_tachomemory),vehicle,mainActivity.mainActivityInstance.preferences.getBoolean(MyPreferences.Prefs_Events_Fragment.checkbox_prefs_events_uselocal, true),mainActivity.mainActivityInstance.preferences.getBoolean(MyPreferences.Prefs_Events_Fragment.checkbox_prefs_events_editable, false),GetCalendarEventDays(false));
			ReadyForNextRead();
		}
		else
		{
			setStatus(error_msg==null || error_msg.isEmpty()?str(R.string.error_connection):error_msg,UniReader.statusType.Error);
			FailRead();
		}
	}
	
	/**
	 * Data obcieta do poczatku dnia (UTC)
	 */
	private Date getDate(Date date)
	{
		// Formats in UTC to day precision and parses the text back, giving midnight UTC of that
		// day; 15:30 UTC becomes 00:00 UTC the same day. Both steps use the same locale, so the
		// month name reads back.
		SimpleDateFormat dsf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
		dsf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dsf.parse(dsf.format(date.getTime()), new ParsePosition(0));
	}
	
	/**
	 * Fragment nazwy pliku bez spacji i separatorow sciezki
	 */
	private static String toFileNamePart(String s)
	{
		// Replaces spaces, both slash kinds and NUL with "_"; for example, "AB 12/3" becomes
		// "AB_12_3".
		return s.replace(' ', '_').replace('/', '_').replace('\\', '_').replace('\0', '_');
	}
	
	private Date addDays(Date date, int days)
	{
		// In UTC, so a UTC-midnight day stays at midnight across a daylight saving change.
		Calendar c=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(date);
		c.add(Calendar.DATE, days);
		return c.getTime();
	}
	
	/**
	 * Alarm that hardware don't respond
	 */
	private void MakeSoundAlarm()
	{
		// Sounds 3 s of the default alarm only in DebugMode.
		if (DebugMode)
			MakeSound(RingtoneManager.TYPE_ALARM,3000);
	}
	
	/**
	 * Odtworzenie domyslnego dzwieku danego typu przez podany czas
	 * @param type typ dzwonka RingtoneManager
	 * @param millisec czas odtwarzania w ms
	 */
	private void MakeSound(final int type, final int millisec)
	{
		// Plays on its own thread, sleeps for the duration and stops. Any failure, such as having
		// no default ringtone, is ignored.
		new Thread(new Runnable() {
			public void run() {
				try
				{
					Uri notification = RingtoneManager.getDefaultUri(type);
					Ringtone r = RingtoneManager.getRingtone(getActivity().getApplicationContext(), notification);
					r.play();
					Thread.sleep(millisec);
					r.stop();
				}
				catch(Exception e){}
			}
		}).start();
		
	}
	
	private int dev_write(byte [] byte_out,int size,int timeout) throws IOException
	{
		// Sends to the Bluetooth or USB manager according to the current preference; that manager
		// must be open.
		if (isBT()) return mBTRS232Manager.write(byte_out, size, timeout);
		return mUSBRS232Manager.write(byte_out, size, timeout);
	}
	
	private int dev_read(byte [] byte_in,int desiredDataSize) throws IOException
	{
		// Reads from the manager for the current connection type; the result is the byte count
		// that ReadDeviceToBuffor adds.
		if (isBT()) return mBTRS232Manager.read(byte_in, desiredDataSize);
		return mUSBRS232Manager.read(byte_in,desiredDataSize);
	}
	
	/**
	 * Wczytanie z portu RS232 desiredDataSize bajtow w czasie maksymalnie timeout ms
	 * Dodawane dane od razu do globalnego BUFFORA ODBIORU
	 * @param timeout
	 * @param desiredDataSize pozadana liczba bajtow
	 */
	private boolean ReadDeviceToBuffor(int timeout,int desiredDataSize) throws Exception
	{
		// Appends reads of up to 100 bytes until the buffer holds desiredDataSize bytes, timeout
		// ms pass or allowRead is cleared. Bytes already buffered count toward the target. A zero
		// or negative timeout only checks what is already there. A break throws with the
		// connection-break message.
		final long begin=System.currentTimeMillis();
		while ( allowRead
				&& serialReadedBufforLenght < desiredDataSize &&
				(System.currentTimeMillis()-begin)<timeout)
		{
			byte [] tbuf=new byte[MAXTACHO_PACKETSIZE];
			int len=dev_read(tbuf,100);
			if (len>0)
			{
				System.arraycopy(tbuf, 0, serialReadedBuffor, serialReadedBufforLenght, len);
			}
			serialReadedBufforLenght+=len;
		}

		if(!allowRead) throw new Exception(str(R.string.connection_break_tacho));
		
		return  (serialReadedBufforLenght >= desiredDataSize);
	}
	
	/**
	 * Wyczyscenie buffora
	 */
	private void FlushReadBufforSoftware()
	{
		// Reads and discards until a read returns 0 or less or throws, then empties the software
		// buffer, so leftovers from an earlier reply are not taken for the next header.
		byte [] buf2=new byte[MAXTACHO_PACKETSIZE];
		int len;
		do 
		{
			len=-1;
			try 
			{
				if (isBT())
					len=mBTRS232Manager.read(buf2,100);
				else
					len=mUSBRS232Manager.read(buf2,100);
			} catch (Exception e) {
				
			}
			Log("flush");
		}
		while (len>0);
		
		serialReadedBufforLenght=0;
	}
	
	private boolean RestartDevice() throws InterruptedException
	{
		// Empties the software buffer, then resets the port manager. It returns false only when
		// reset throws, which TC_ReadData reports as a cable hardware error.
		serialReadedBufforLenght=0;
		
		try {
			if (isBT())
				mBTRS232Manager.reset();
			else
				mUSBRS232Manager.reset();
		} 
		catch (Exception e) 
		{
			return false;
		}
		return true;
		
	}

	private int TC_ReadData(byte [] sendSequence) throws Exception
	{
		// With no output buffer the reply is checked but its data is dropped.
		return TC_ReadData(sendSequence,null);
	}
	
	private int TC_ReadData(byte [] sendSequence, ByteBuffer outBuf) throws Exception
	{
		// Uses the normal 1 s first-frame timeout.
		return TC_ReadData(sendSequence, outBuf, false);
	}
	
	/**
	 * Sends one command and reads the reply. A frame is three fixed header bytes, a length byte L,
	 * L data bytes and a checksum. L below 255 ends the command. L of 255 is one packet of a
	 * multi-packet transfer, which this method follows by requesting each next packet until a
	 * shorter one arrives.
	 */
	private int TC_ReadData(byte [] sendSequence,ByteBuffer outBuf,boolean bLongInterval)  throws Exception
	{	
		final int DefaultTimesForTry=6;
		
		// Holds one frame of at most 255 + 5 = 260 bytes.
		byte bufIn []=new byte [300];
		readedPacket=0;
		
		final boolean _isBT=isBT();
		
		this.RestartDevice();		
		Log("odczyt danych: "+currentFile);
		// A preference in tens of milliseconds; the code sleeps waitTime*10 ms before each send
		// and each receive, so 5 gives 50 ms.
		final int waitTime=Integer.parseInt(mainActivity.mainActivityInstance.preferences.getString(MyPreferences.Prefs_pcscreader_Fragment.settings_cablereader_waittime, MyPreferences.Prefs_pcscreader_Fragment.settings_cablereader_waittime_defvalue));
		
		boolean longInterval=bLongInterval;
		boolean inProgress=false; //trwa odczyt kolejnych pakietow
		int byteLen=0;
		// Packet numbers start at 1, so the first full packet must carry 1.
		short expectedPacket=1;
		int countTry=DefaultTimesForTry;
		boolean restart=false;
		do
		{
			if (!_isBT && mUSBRS232Manager==null)
				return TCREAD_RC_ERROR;
			if (_isBT && mBTRS232Manager==null)
				return TCREAD_RC_ERROR;
			
			// Stale input is discarded before every send, resends included.
			FlushReadBufforSoftware();
			
			Thread.sleep(waitTime*10);
			
			// A short write means the link is broken and throws at once, without retrying.
			if ( dev_write(sendSequence, sendSequence.length, 100)!= sendSequence.length)
				throw new IOException(str(R.string.connection_broken));
			
			long _begin=System.currentTimeMillis();
			
			Log("wyslano komende");
			
			//Czekanie na odpowiedz
			int timeoutValue=longInterval?1200000:1000;
			
			restart=false;
			boolean received=false;
			final int inBufOffset=4;
			while (true)
			{
				Thread.sleep(waitTime*10);
				
				// First waits for the 4 header bytes within what is left of the timeout; 1000 ms
				// with 300 ms already spent leaves 700 ms.
				if (!ReadDeviceToBuffor((int)(timeoutValue-(System.currentTimeMillis()-_begin)), inBufOffset))
				{
					Log("restart - brak danych");
					restart=true;
					break;
				}
				if (!allowRead)
					break;
				
				// The first three bytes must be 0x80 0xF0 0xEE; anything else triggers a restart.
				// The requests built below use the last two in the other order.
				if (serialReadedBuffor[0]!=-128 || serialReadedBuffor[1]!=-16 || serialReadedBuffor[2]!=-18)
				{
					Log("restart - nieprawidlowy naglowek danych "+serialReadedBuffor[0]+" "+serialReadedBuffor[1]+" "+serialReadedBuffor[2]+" "+serialReadedBuffor[3]);
					restart=true;
					break;
				}
				
				// frameLen adds the 3 header bytes, the length byte and the checksum; L of 0x10
				// gives 21 bytes.
				byteLen=serialReadedBuffor[3]&0xFF;
				int frameLen=byteLen+5;
				// The rest of the frame gets the full timeout again.
				if (!ReadDeviceToBuffor(timeoutValue, frameLen))
				{
					Log("restart - dane niekompletne");
					restart=true;
					break;
				}
				
				Log("odebrano dane");
				for (int i=0;i!=frameLen;i++)
					bufIn[i]=serialReadedBuffor[i];
				
				//usuwanie odebranej ramki z bufora
				serialReadedBufforLenght-=frameLen;
				for (int i=0;i<serialReadedBufforLenght;i++)
				{
					serialReadedBuffor[i]=serialReadedBuffor[frameLen+i];
				}
				
				// The byte sum, with wraparound, of bytes 0 to L+3 must equal byte L+4. A mismatch
				// restarts with the try count set back to 6.
				byte testcrc=(byte)0;
				for (int i=0;i!=byteLen+4;i++)
					testcrc+=bufIn[i];
				if (testcrc!=bufIn[byteLen+4])
				{
					Log("restart D");
					restart=true;
					countTry=DefaultTimesForTry;
					break;
				}
				
				// Data byte 0 at 0x7F is a negative reply, and frame byte 6 gives its code: 0xFA
				// no data, 0x31 out of range, 0x50 load not accepted, 0x22 bad condition, 0x78
				// wait, and any other code a plain negative reply.
				if ((bufIn[4]&0xFF)==0x7F) //odpowiedz negatywna
				{
					int responseCode=bufIn[6]&0xFF;
					if (responseCode==0xFA)
					{
						Log("Brak dostepnych danych.");
						return TCREAD_RC_NODATA;
					}
					if (responseCode!=0x78)
					{
						if (responseCode==0x31)
						{
							Log("Dane spoza zakresu.");
							return TCREAD_RC_DATEOUTOFRANGE;
						}
						if (responseCode==0x50)
						{
							Log("Ladowanie nie przyjete.");
							return TCREAD_RC_LOADNOTACCEPTED;
						}
						if (responseCode==0x22)
						{
							Log("Nieprawidlowe warunki lub blad kolejnosci");
							return TCREAD_RC_BADCONDITION;
						}
						Log("Negatywna odpowiedz z tachografu nr 0x"+Integer.toHexString(0xFF&bufIn[6]));
						return TCREAD_RC_NEAGATIVERESPONSE;
					}
					//odpowiedz zawieszona - czekamy dalej
					Log("odpowiedz zawieszona.");
					// On the wait code the timer restarts with 5 s (20 min in long mode), and
					// another frame is awaited without resending.
					_begin=System.currentTimeMillis();
					timeoutValue=longInterval?1200000:5000;
					countTry=DefaultTimesForTry;
					continue;
				}
				
				received=true;
				countTry=DefaultTimesForTry;
				break;
			}
			
			// A restart resets the port and resends the same command while tries remain, and the
			// alarm sounds on the last try. Once the tries run out, the loop falls through with no
			// reply and returns TCREAD_RC_ERROR.
			if (restart)
			{
				if (countTry==1) MakeSoundAlarm();
				
				Log("restart, pozostalo prob "+countTry);
				if (!RestartDevice())
				{
					Log("desynchronizacja");
					MakeSoundAlarm();
					if (isBT()) throw new IOException(str(R.string.hardware_error_tachocable_bt));
					throw new IOException(str(R.string.hardware_error_tachocable));
				}
				if (--countTry!=0)
					continue;
			}
			
			if (!received)
			{
				Log("Brak odpowiedzi.");
				return TCREAD_RC_ERROR;
			}
			
			// Frame bytes 6 and 7, big-endian; 0x00 0x05 is packet 5. The value only matters in
			// packet replies.
			short nextPacket=(short)(((bufIn[6]&0xFF)<<8)|(bufIn[7]&0xFF));
			
			// A short single reply stores data bytes 0 and 1, then L-2 bytes from frame byte 6. A
			// short last packet stores L-4 bytes from frame byte 8, past the packet number.
			if (byteLen<0xFF)
			{
				if (!inProgress) //zwykla komenda
				{
					if (outBuf!=null)
					{
						outBuf.put(bufIn[4]);
						outBuf.put(bufIn[5]);
						outBuf.put(bufIn, 6, byteLen-2);
					}
					longInterval=false;
				}
				else //ostatni pakiet komendy ramkowej
				{
					if (outBuf!=null)
						outBuf.put(bufIn, 8, byteLen-4);
					readedPacket = nextPacket;
					Log("odczyt pakiet "+readedPacket);
					RefreshInfo();
					if (bLongInterval)
						ProgressBarSet(readedPacket,readedPacket,readedPacket+" / "+readedPacket);
					else if (!currentFile.isEmpty())
						ProgressBarSet(currentFile+", "+str(R.string.marker_file_readed_ok));
					longInterval=false;
					inProgress=false;
				}
			}
			else if (nextPacket!=expectedPacket)
			{
				//ponowienie zadania tego samego pakietu
				longInterval=false;
				inProgress=true;
			}
			else
			{
				readedPacket = nextPacket;
				Log("odczyt pakiet "+readedPacket);	
				
				RefreshInfo();
				
				// In long mode the progress total is 100 until the packet number passes 100, then
				// the number plus 1; packet 150 shows 150 of 151.
				if (bLongInterval)
					ProgressBarSet(readedPacket>100?readedPacket+1:100,readedPacket,currentFile+" "+str(R.string.datapacket_short)+" "+readedPacket);
				else
					ProgressBarSet(currentFile+(mainActivity.isLargeScreen()?", "+str(R.string.datapacket_short):", "+str(R.string.datapacket_short_narrow))+" "+readedPacket);
				
				//zadanie kolejnego pakietu
				expectedPacket=(short)(nextPacket+1);
				// Request for the next packet. It has the fixed header, length 4, the service
				// byte, the SID (0x76) echoed from the reply and the packet number big-endian, then
				// a checksum over the first 8 bytes. E.g. packet 0x0102 puts 0x01 and 0x02 in
				// bytes 6 and 7.
				sendSequence=new byte []{-128, -18, -16, 4, -125, bufIn[4], (byte)((expectedPacket>>8)&0xFF), (byte)(expectedPacket&0xFF), 0};
				for (int i=0;i!=8;i++)
					sendSequence[8]+=sendSequence[i];
				
				if (outBuf!=null)
				{
					// Only packet 1 keeps data bytes 0 and 1 in front, which gives the two-byte
					// prefix that callers skip.
					if (nextPacket==1) //Jesli 1. pakiet dodaj nazwe pliku 
					{
						outBuf.put(bufIn[4]);
						outBuf.put(bufIn[5]);
					}
					outBuf.put(bufIn, 8, byteLen-4);
				}
				inProgress=true;
				longInterval=false;
			}
		}
		while (inProgress || restart);
		
		Log("odczyt success");
		return TCREAD_RC_SUCCESS;
	}
	
	private byte[] GetBytes(ByteBuffer f,int len)
	{
		// Reads len bytes from the current position and advances it; it throws if fewer remain.
		byte[] buf=new byte[len];
		f.get(buf);
		return buf;
	}
	
	private void GetDummy(ByteBuffer f,int len)
	{
		// Skips len bytes by moving the position, which throws if that passes the limit.
		f.position(f.position()+len);
	}
	
	private String GetString(ByteBuffer buf,int len,boolean bSkipByteLen)
	{
		
		String tmp="";
		// With bSkipByteLen the first byte is dropped and counted in len. Each remaining byte
		// becomes the char of the same value.
		if (bSkipByteLen)
		{
			buf.get();len--;
		}
		
		for (int i=0;i!=len;i++)
		{
			byte b=buf.get();
			tmp+=(char)(b & 0xFF);
		}

		return tmp;
	}
	
	private ESMStructures.TimeReal GetTimeReal(ByteBuffer f)
	{
		// Combines four bytes big-endian into an int; 00 01 51 80 gives 86 400.
		int b1=f.get()&0xFF;
		int b2=f.get()&0xFF;
		int b3=f.get()&0xFF;
		int b4=f.get()&0xFF;
		return new ESMStructures.TimeReal((b1<<24)+(b2<<16)+(b3<<8)+(b4));
	}
	
	private String GetDriverNameFromDDDInBuf(ByteBuffer buffer,int EndPos)
	{
		// Walks records from the current position, each a 2-byte id, a 1-byte type, a 2-byte
		// length and the data. It stops at a zero length, at a record running past EndPos, or at
		// the first generation-1 EF_Identification record, whose data gives the name. Without a
		// name it returns NoName.
		String drivername="";
		byte tbuf[]=new byte[2];
		while (buffer.position()<EndPos)
		{
			buffer.get(tbuf, 0, 2);
			int fid=((tbuf[0]&0xFF)<<8)+(tbuf[1]&0xFF);
			byte recordType=buffer.get();
			buffer.get(tbuf, 0, 2);
			int datalen=((tbuf[0]&0xFF)<<8)+(tbuf[1]&0xFF);
			
			if (datalen==0 ||
				EndPos<buffer.position()+datalen)
			{
				break;
			}
			byte tbuf2[]=new byte[datalen];
			buffer.get(tbuf2, 0, datalen);
			if (fid==ESMStructures.EF_Identification && recordType==ESMStructures.FIDTYPE_DATA_GEN1)
			{
				drivername=ESMProber.GetDrivernameFromEFIdentificationBuffer(tbuf2);
				break;
			}
		}
		
		if (drivername=="") drivername="NoName";
		return drivername;
	}
	

	private TCDownloadContext GetTCDContext()
	{
		// Reads the controls into a new context. Radios are tested in the order last, full,
		// selected, days, so the checked one sets the period.
		TCDownloadContext tcdContext= new TCDownloadContext();
		
		tcdContext.UserSetDateFrom=null;
		tcdContext.UserSetDateTo=null;
		
		CompoundButton switch_carddriver=(CompoundButton)rootView.findViewById(R.id.switch_carddriver);
		tcdContext.ReadFile_karta=switch_carddriver.isChecked();
		
		CompoundButton Switch_aktywnosckierowcy=(CompoundButton)rootView.findViewById(R.id.Switch_aktywnosckierowcy);
		tcdContext.ReadFile_czynnosci=Switch_aktywnosckierowcy.isChecked();
		
		CompoundButton switch_zdarzeniausterki=(CompoundButton)rootView.findViewById(R.id.switch_zdarzeniausterki);
		tcdContext.ReadFile_zdarzenia=switch_zdarzeniausterki.isChecked();
		
		CompoundButton Switch_danetechniczne=(CompoundButton)rootView.findViewById(R.id.Switch_danetechniczne);
		tcdContext.ReadFile_danetechniczne=Switch_danetechniczne.isChecked();
		
		CompoundButton Switch_predkosc=(CompoundButton)rootView.findViewById(R.id.Switch_predkosc);
		tcdContext.ReadFile_predkosc=Switch_predkosc.isChecked();

		RadioButton d2=(RadioButton)rootView.findViewById(R.id.radio_tcd_lastdownload);
		if (d2.isChecked())
			tcdContext.DownloadPeriod=TCDownloadPeriod.LASTDOWNLOAD;
		
		d2=(RadioButton)rootView.findViewById(R.id.radio_tcd_fulldownload);
		if (d2.isChecked())
			tcdContext.DownloadPeriod=TCDownloadPeriod.FULLDOWNLOAD;
		
		d2=(RadioButton)rootView.findViewById(R.id.radio_tcd_selecteddownload);
		if (d2.isChecked())
			{
				tcdContext.DownloadPeriod=TCDownloadPeriod.USERPERIOD;
				tcdContext.UserSetDateFrom=CalendarFrom!=null?CalendarFrom.getTime():null;
				tcdContext.UserSetDateTo=CalendarTo!=null?CalendarTo.getTime():null;
			}
			
		d2=(RadioButton)rootView.findViewById(R.id.radio_tcd_daysdownload);
		if (d2.isChecked())
		{	
			String s=((TextView)rootView.findViewById(R.id.editText_tcd_days)).getText().toString();
			// An empty days field means 90. N days sets from to now minus N-1 days, so 7 covers
			// today and the 6 days before; 0 turns activities off.
			long days=Long.parseLong(s.isEmpty()?"90":s);
			
			tcdContext.DownloadPeriod=TCDownloadPeriod.USERPERIOD;
			tcdContext.UserSetDateTo=new Date();
			if (days==0)
				tcdContext.ReadFile_czynnosci=false;
			else
				tcdContext.UserSetDateFrom=new  Date(tcdContext.UserSetDateTo.getTime()-(days-1)*24*60*60*1000);
		}
		
		CompoundButton checkbox_fullcommunicationspeed=(CompoundButton)rootView.findViewById(R.id.checkbox_fullcommunicationspeed);
		tcdContext.AllowFullSpeed=checkbox_fullcommunicationspeed.isChecked();
		
		return tcdContext;
	}
	
	
	@Override
	public void onDateSet(int year, int monthOfYear, int dayOfMonth)
	{
		// The chosen day is kept in a UTC calendar. datePickerTarget says which field the picker was
		// opened for: 1 is from, 2 is to.
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Only year, month and day are set, so the time of day from getInstance stays; ReadTC cuts
		// it off later with getDate.
		c.set(year, monthOfYear, dayOfMonth);
		// The button shows the day as dd-MMM-yyyy in the device locale.
		String monthName = new SimpleDateFormat("dd-MMM-yyyy",  getResources().getConfiguration().locale).format(c.getTime());
		((Button)datePickerSelectedView).setText(monthName);
		((RadioButton)getView().findViewById(R.id.radio_tcd_selecteddownload)).setChecked(true);
		
		switch (datePickerTarget)
		{
			case 1: CalendarFrom=(Calendar)c.clone(); break;
			case 2: CalendarTo=(Calendar)c.clone(); break;
		}
	}
	
	/**
	 * 0 until a picker is opened; onDateSet ignores any value other than 1 or 2.
	 */
	int datePickerTarget=0;
	
	/**
	 * Ukrywanie ustawien programu
	 * @param view
	 */
	private void OnClick_Show_Settings(View view)
	{
		// Shows the panel at wrap-content height and scrolls to the bottom, or hides it with
		// height 0 and scrolls to the top. The scroll is posted so it runs after the new layout.
		View Obj=rootView.findViewById(R.id.layout_tcdownload_pre_settings);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)Obj.getLayoutParams();
		final ScrollView sv = (ScrollView) rootView.findViewById(R.id.scrollView_tcd);
		
		if (((CheckBox)view).isChecked()) //show
		{
			Obj.setVisibility(View.VISIBLE);
			params.height=LinearLayout.LayoutParams.WRAP_CONTENT;
			sv.post(new Runnable() {
	            @Override
	            public void run() {
	                sv.scrollTo(0, sv.getBottom());
	            }
	        });
		}
		else
		{
			rootView.findViewById(R.id.layout_tcdownload_pre_settings).setVisibility(View.INVISIBLE);
			params.height=0;
			sv.post(new Runnable() {
	            @Override
	            public void run() {
	                sv.scrollTo(0, sv.getTop());
	            }
	        });
		}
		Obj.setLayoutParams(params);
	}
	
	/**
	 * Wybraie daty OD użytkownika
	 * @param view
	 */
    public void showDatePickerDialog_from(View view)
    {
        // Stores the button and target before showing the picker, since onDateSet needs both.
        DatePickerFragment newFragment = new DatePickerFragment(this);
        datePickerSelectedView=view;
        datePickerTarget=1;
        newFragment.show(getActivity().getFragmentManager(), "datepicker");
    }
    
    /**
	 * Wybranie daty DO użytkownika
	 * @param view
	 */
    public void showDatePickerDialog_to(View view)
    {
        // Same as the from picker, with target 2.
        DatePickerFragment newFragment = new DatePickerFragment(this);
        datePickerSelectedView=view;
        datePickerTarget=2;
        newFragment.show(getActivity().getFragmentManager(), "datepicker");
    }
    
    @Override
    public void YouUnSelected() {

    	// Disables the days field when this page stops being the selected one.
    	RemoveFocusFromEditText(true);
    }
    
    @Override
    public void YouSelected() {
    }
    
    
	public static String str(int id) { return mainActivity.str(id); }
	
	/**
	 * Wykorzystywane przy wykryciu urzadzenia bluetooth
	 */
	@Override
	protected void DeviceNotFoundBT()
	{
		// Shows a toast after the base handling.
		super.DeviceNotFoundBT();
		mainActivity.mainActivityInstance.ToastMessage(str(R.string.bt_not_found));
	}
	
	@Override
	protected boolean DeviceFoundBT(BluetoothDevice device)
	{
		// Called for each discovered device. A name with the prefix preference cancels discovery
		// and starts pairing, and waitingForBonding is set while the bond is none or in progress.
		// Returns what createBond reported.
		super.DeviceFoundBT(device);
		String ProbeBT=mainActivity.mainActivityInstance.preferences.getString("settings_tachocable_prefixbtname",MyPreferences.Prefs_pcscreader_Fragment.settings_tachocable_prefixbtname_default);
		boolean ok=false;
   	   	if ( device.getName()!=null && device.getName().startsWith(ProbeBT)) //Wykrycie czytnika BT
        {
       		try {
				mBluetoothAdapter.cancelDiscovery();
				ok=createBond(device);
				if (ok)
					setStatus(str(R.string.founded), UniReader.statusType.Normal);
				int bondState=device.getBondState();
				if (bondState==BluetoothDevice.BOND_NONE || bondState==BluetoothDevice.BOND_BONDING)
					waitingForBonding=true;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
   	   	
   	   return ok;
	}
	
	public boolean createBond(BluetoothDevice btDevice) throws Exception
	{
	    // Calls BluetoothDevice.createBond by reflection and unboxes its Boolean result; a failure
	    // inside invoke is passed to the caller as an exception.
	    Class<?> class1 = Class.forName("android.bluetooth.BluetoothDevice");
	        Method createBondMethod = class1.getMethod("createBond");

	        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
	    return returnValue.booleanValue();
	}
	
	/**
	 * LASTDOWNLOAD reads from the previous download, FULLDOWNLOAD from the earliest downloadable
	 * day, and USERPERIOD between user dates. ReadTC may turn LASTDOWNLOAD into USERPERIOD.
	 */
	public enum TCDownloadPeriod
	{
		LASTDOWNLOAD,
		FULLDOWNLOAD,
		USERPERIOD
	}
	
	/**
	 * Jakie sa opcje odczytu
	 *
	 */
	public class TCDownloadContext
	{
		/**
		 * Set by GetTCDContext from the checked radio.
		 */
		public TCDownloadPeriod DownloadPeriod;
		
		/**
		 * Either may be null; ReadTC then uses the overview's earliest or latest day.
		 */
		Date UserSetDateFrom;
		Date UserSetDateTo;
		
		boolean ReadFile_karta;
		/**
		 * Per-day activity reads; cleared when the chosen period has no days.
		 */
		boolean ReadFile_czynnosci;
		boolean ReadFile_zdarzenia;
		boolean ReadFile_danetechniczne;
		boolean ReadFile_predkosc;
		
		/**
		 * Lets SendToTachoChangeSpeedConn switch a USB link to 115200.
		 */
		boolean AllowFullSpeed;
		
		public String getDesc()
		{
			// Builds the HTML summary that StartRead puts in ReadSettings: speed, period, any user
			// dates in UTC as dd-MMM-yyyy, and the file switches.
			String ret="<h3>Parametry</h3>";
			ret+="Tryb szybki=" +HtmlColors.primaryColorTag+Boolean.toString(AllowFullSpeed)+HtmlColors.primaryColorEnd;
			ret+=("</BR>");
			ret+="Okres=" +HtmlColors.primaryColorTag;
			switch (DownloadPeriod) {
			case LASTDOWNLOAD: ret+=str(R.string.tacho_settings_rb_lastdownload);break;
			case FULLDOWNLOAD: ret+=str(R.string.tacho_settings_rb_fulldownload);break;
			case USERPERIOD: ret+=str(R.string.tacho_settings_rb_period);break;
			}
			ret+=HtmlColors.primaryColorEnd+"</BR>";
			
			SimpleDateFormat dsf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
			dsf.setTimeZone(TimeZone.getTimeZone("UTC")); //Ustawienie strefy czasowej na UTC
			
			if (UserSetDateFrom!=null)
				{
					ret+="Data od=" +HtmlColors.primaryColorTag+dsf.format(UserSetDateFrom.getTime())+HtmlColors.primaryColorEnd;
					ret+=("</BR>");
				}
			if (UserSetDateTo!=null)
			{
				ret+="Data do=" +HtmlColors.primaryColorTag+dsf.format(UserSetDateTo.getTime())+HtmlColors.primaryColorEnd;
				ret+=("</BR>");
			}
			

			ret+="<h3>Odczyt plikow tachografu</h3>";
			ret+="Karta=" +HtmlColors.primaryColorTag+Boolean.toString(ReadFile_karta)+HtmlColors.primaryColorEnd;
			ret+=("</BR>");
			ret+="Zdarzenia=" +HtmlColors.primaryColorTag+Boolean.toString(ReadFile_zdarzenia)+HtmlColors.primaryColorEnd;
			ret+=("</BR>");
			ret+="Predkosc=" +HtmlColors.primaryColorTag+Boolean.toString(ReadFile_predkosc)+HtmlColors.primaryColorEnd;
			ret+=("</BR>");
			ret+="Dane techn.=" +HtmlColors.primaryColorTag+Boolean.toString(ReadFile_danetechniczne)+HtmlColors.primaryColorEnd;
			ret+=("</BR>");
			ret+="Czynnosci=" +HtmlColors.primaryColorTag+Boolean.toString(ReadFile_czynnosci)+HtmlColors.primaryColorEnd;

			return ret;
		}
	}
}
