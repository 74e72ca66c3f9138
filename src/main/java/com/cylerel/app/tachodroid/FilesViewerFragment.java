/*
 * Lists the files ending in .ddd, .ddd.crypted or .esm from a "TachoDroid" directory under the
 * path given by mainActivity, and offers actions on them. RefreshData rebuilds the whole list by
 * scanning that directory, turning each file into a map row with the keys "fname", "fdescription",
 * "sort" and "checked" through AddItem, sorting newest first, and creating a new adapter over that
 * list. The broadcast receiver is registered in onCreateView and removed in onDestroyView. It lets
 * other components append a row, rebuild the list, refresh one row's description, or cycle the
 * checkbox mode. A long press opens a menu to view, email, export as CSV on a background thread,
 * or delete a file after confirmation.
 */
package com.cylerel.app.tachodroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.cylerel.app.esm.ESMCardInterpreter;
import com.cylerel.app.esm.ESMProber;
import com.cylerel.app.esm.ESMStructures;
import com.cylerel.lib.tachocore.ProtectedFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FilesViewerFragment extends Fragment implements ProtectedFragment {
	
	/**
	 * Actions handled by mBroadcastReceiver; ADDITEM and INVALIDATE read the file name from
	 * EXTRA_FILENAME.
	 */
	public static final String ACTION_ADDITEM = "com.cylerel.app.tachodroid.FilesViewer.Add";
	public static final String ACTION_INVALIDATE = "com.cylerel.app.tachodroid.FilesViewer.Invalidate";
	public static final String ACTION_REFRESH = "com.cylerel.app.tachodroid.FilesViewer.Refresh";
	public static final String ACTION_CHECKEDCHANGED = "com.cylerel.app.tachodroid.FilesViewer.CheckedChanged";
	private static final String ACTION_BASE = "com.cylerel.app.tachodroid.FilesViewer.";
	public static final String EXTRA_FILENAME = "FileName";
	
	/**
	 * RefreshData replaces both the adapter and the data list with new objects on every call, and
	 * the adapter is built over this same list, so edits to a row map show on screen after a
	 * notify call.
	 */
	SimpleAdapter adapter;
	List<Map<String, Object>> data;
	ListView listView;
	
	/**
	 * Checkbox modes: HIDE uses a plain adapter with no checkboxes and the other modes use
	 * CheckBoxAdapter. SIZEOF is the highest mode value, and the CHECKEDCHANGED handler uses it to
	 * wrap the cycle.
	 */
	static final int CHECKEDSTATE_HIDE = 0;
	static final int CHECKEDSTATE_SHOW = 1;
	static final int CHECKEDSTATE_SHOWON = 2;
	static final int CHECKEDSTATE_SHOWOFF = 3;
	static final int CHECKEDSTATE_SIZEOF = 3;
	int checkedState = CHECKEDSTATE_SHOW;

    /**
     * listView must be assigned before RefreshData runs, because RefreshData sets the adapter on
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.filesviewer, container, false);
        listView = (ListView) root.findViewById(R.id.listView_files);
        // Makes a long press on a row call onCreateContextMenu and onContextItemSelected.
        FilesViewerFragment.this.registerForContextMenu(listView); //Register context menu for your list view
        RefreshData();
        // A plain tap opens the same viewer as the View context menu item.
        listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FilesViewerFragment.this.ViewESM(position);
			}});
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_ADDITEM);
		filter.addAction(ACTION_REFRESH);
		filter.addAction(ACTION_INVALIDATE);
		filter.addAction(ACTION_CHECKEDCHANGED);
		// Registered here and unregistered in onDestroyView, so broadcasts are only handled while
		// the view exists.
		root.getContext().registerReceiver(mBroadcastReceiver, filter);
		
        return root;
    }
    
    /**
     * Each action is tested separately, and each branch locks this receiver object while it
     * changes the shared data list.
     */
    final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// The new row is appended unchecked and is not sorted, so it stays at the end of the
			// list until the next RefreshData.
			if(ACTION_ADDITEM.equals(action)) {
				synchronized (this) {
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					AddItem(fileName, false);
					
					FilesViewerFragment.this.adapter.notifyDataSetChanged();
					FilesViewerFragment.this.adapter.notifyDataSetInvalidated();
					
					// The toast and the speech are posted to the UI thread.
					FilesViewerFragment.this.getActivity().runOnUiThread(new Runnable() { public void run() { //must run in UI thread
						mainActivity.mainActivityInstance.ToastMessageNoSpeak(
								FilesViewerFragment.str(R.string.newfile)+": "+fileName);
						mainActivity.speak(FilesViewerFragment.str(R.string.newfile));
				    }});
				}
			}
			
			// Cycles the mode starting from SHOW: 1 becomes 2 (SHOWON), then 3 (SHOWOFF); the next
			// step gives 4, which is above SIZEOF, so it wraps back to 2. After the first step,
			// HIDE and SHOW are never reached again.
			if(ACTION_CHECKEDCHANGED.equals(action)) {
				synchronized (this) {
					checkedState++;
					if(checkedState > CHECKEDSTATE_SIZEOF)
						checkedState = CHECKEDSTATE_SHOWON;
				
					showCheckedMenuItems(checkedState == CHECKEDSTATE_HIDE ? false : true);
					// The icon is the opposite of the rows' default: in SHOWON the rows start
					// checked and the icon shows an empty box.
					if(checkedState == CHECKEDSTATE_SHOWON)
						mainActivity.mainActivityInstance.menu.findItem(R.id.menu_fv_checked).setIcon(
						android.R.drawable.checkbox_off_background);
					if(checkedState == CHECKEDSTATE_SHOWOFF)
						mainActivity.mainActivityInstance.menu.findItem(R.id.menu_fv_checked).setIcon(
						android.R.drawable.checkbox_on_background);
					
					// Rebuilding applies the new default checked state to every row and drops any
					// checks the user made by hand.
					FilesViewerFragment.this.RefreshData();
				}
			}
			
			if(ACTION_REFRESH.equals(action)) {
				synchronized (this) {
					FilesViewerFragment.this.RefreshData();
				}
			}
			
			// Recomputes only the description of the first row whose name matches, for example
			// after its send status changes. If no row matches, nothing happens.
			if(ACTION_INVALIDATE.equals(action)) {
				final String fn = intent.getStringExtra(EXTRA_FILENAME);
				synchronized (this) {
					Map<String,Object> row=null;
					for (Map<String,Object> dp: data)
						if(dp.get("fname").equals(fn))
						{row=dp;break;}
					
					if(row!=null) {
						row.remove("fdescription");
						row.put("fdescription", getfdescription(fn));
						
						FilesViewerFragment.this.adapter.notifyDataSetChanged();
						FilesViewerFragment.this.adapter.notifyDataSetInvalidated();
					}
				}
			}
		}
	};
	
	//Base function for get all "*.ddd" and "*.ddd.crypted" and "*.esm" from folder
	public static File[] getTachoFilesFromDir(File filesdir)
	{
		// listFiles returns null when the directory can't be listed, so callers must check the
		// result.
		File[] files = filesdir.listFiles (new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	        	// Lowercasing makes the suffix test case-insensitive, so "A.DDD" also matches.
	        	String lowername = name.toLowerCase(Locale.getDefault());
	        	if(lowername.endsWith(".ddd")) return true;
	        	if(lowername.endsWith(".ddd.crypted")) return true;
	        	if(lowername.endsWith(".esm")) return true;
	            return false;
	        }
	    });
		return files;
	}
    
    private void RefreshData(){
    	// The folder name is appended to GetDeviceFileName's result with no separator in between,
    	// so that result must already end with one.
    	File mydevicefile = new File(((mainActivity)getActivity()).GetDeviceFileName() + "TachoDroid");
    	// The result of mkdirs is ignored; if the directory still can't be listed, files is null
    	// and the list is left empty.
    	if(!mydevicefile.exists())
    		mydevicefile.mkdirs();
    	
		File[] files = getTachoFilesFromDir(mydevicefile);
	    data = new ArrayList<Map<String, Object>>();
	    if(files != null)
	    for(File file : files)
	    {
	       // Every row starts checked only in SHOWON mode.
	       AddItem(file.getName(), checkedState == CHECKEDSTATE_SHOWON);
	    }
	    
	    SortData();
	    
	    // SimpleAdapter binds the Boolean "checked" value to the checkbox view by setting its
	    // checked state.
	    if(checkedState != CHECKEDSTATE_HIDE)
	    	adapter = new CheckBoxAdapter(getActivity(), data,
				R.layout.two_line_list_item_custom_withcheckbox,
				new String[] { "fname", "fdescription", "checked" },
				new int[] { android.R.id.text1, android.R.id.text2, android.R.id.checkbox });
		else
			adapter = new SimpleAdapter(getActivity(), data,
					R.layout.two_line_list_item_custom,
					new String[] { "fname", "fdescription" },
					new int[] { android.R.id.text1, android.R.id.text2 });
	    listView.setAdapter(adapter);
	    listView.invalidate();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	
    	FilesViewerFragment.this.getActivity().unregisterReceiver(mBroadcastReceiver);
    }
    
    /**
     * Each "sort" string is parsed back to a long and the comparison runs in reverse, so "2000"
     * sorts before "1000". Comparing instead of subtracting avoids long overflow, and equal times
     * keep their order because Collections.sort is stable.
     */
    private void SortData(){
	    //sort, newest first
	    Collections.sort(data, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> arg0, Map<String, Object> arg1) {
				long n0 = Long.valueOf((String) arg0.get("sort"));
				long n1 = Long.valueOf((String) arg1.get("sort"));
				if (n1 > n0)
					return 1;
				else if (n1 < n0)
					return -1;
				return 0;
			}
	    });
    }
    
    //Arguments: file, file name (without directory)
    private String getfdescription(File file, String fn)
    {
    	boolean crypted = fn.toLowerCase(Locale.getDefault()).endsWith(".crypted");
    	Date date = new Date(file.lastModified());
		// Integer division picks the unit: a 1536-byte file gives 1 plus the kb string, while an
		// 800-byte file gives 0 KB and is shown as 800 plus the b string.
		long sizeKB = file.length()/1024;
		String size;
		if(sizeKB!=0) size = sizeKB+" "+str(R.string.kb);
					else size = file.length()+" "+str(R.string.b);
		
		//Add sended time information
		String sended="";
		// A null status means the file has no database record, so no send text is added.
		TachoDroidDbAdapter.FilesStatusTask fileStatus = ((mainActivity)getActivity()).dbAdapter.getFilesStatus(fn);
		if(fileStatus != null)
		{
			// The stored send time is multiplied by 60000, so it is kept in minutes: a value of 60
			// gives 3,600,000 ms after the epoch. Large screens get a space before the send text,
			// other screens a line break.
			if(!fileStatus.needSend())
				sended = ","+(mainActivity.isLargeScreen()?" ":"\n")+
					str(R.string.sendedinday)+" "+ DateFormat.getDateInstance
					(java.text.DateFormat.LONG, Locale.getDefault())
					.format(new Date(fileStatus.getSendedTime() * 60000L));
			else sended = ","+(mainActivity.isLargeScreen()?" ":"\n")+str(R.string.mustbesend);
		}
		
		// The result is the FULL-style date of the last change, then the size, then an optional
		// crypted marker, then the send text.
		return DateFormat.getDateInstance
				(java.text.DateFormat.FULL, Locale.getDefault())
				.format(date)+", "+size+(crypted?(", "+str(R.string.crypted)):"")+
				sended;
    }
    
    /**
     * Overload used when only a name is known, as in the INVALIDATE broadcast; it builds the path
     * inside the TachoDroid folder.
     */
    private String getfdescription(String fn) {
    	return getfdescription(new File(((mainActivity)getActivity()).GetDeviceFileName() + "TachoDroid" + File.separator + fn), fn);
    }
    
    //Add file to adapter. "checked" is checked state if file is selected
    private boolean AddItem(String fn, boolean checked) {
    	// A name such as "a/b.ddd" is rejected here, which keeps broadcast names from pointing
    	// outside the folder.
    	if(!isPlainFileName(fn)) //only files directly inside "TachoDroid" directory
    		return false;
    	// A file that is still downloading is skipped, and the method returns false.
    	if(((mainActivity)getActivity()).isInDownload(fn)) //not show downloading file
    		return false;
    	File file = new File(((mainActivity)getActivity())
				.GetDeviceFileName() + "TachoDroid" + File.separator + fn);
		// Only regular files that are readable and not hidden become rows; for anything else the
		// method returns false.
		if(file.isFile() && !file.isHidden() && file.canRead())
		{
		    Map<String, Object> item = new HashMap<String, Object>(4);
			item.put("fname", fn);
			item.put("fdescription", getfdescription(file,fn));
			// Stored as a decimal string of the last-modified time in milliseconds, which SortData
			// parses back.
			item.put("sort", String.valueOf(file.lastModified()));
			item.put("checked", checked);
			
			data.add(item);
			return true;
		}
		return false;
    }
    
    /**
     * Item IDs for the context menu. The order shown in the menu comes from the order of the add
     * calls, not from these values.
     */
    static final int MENU_CONTEXT_DELETE_ID = Menu.FIRST;
	static final int MENU_CONTEXT_SEND_ID = Menu.FIRST + 1;
	static final int MENU_CONTEXT_VIEW_ID = Menu.FIRST + 2;
	static final int MENU_CONTEXT_SENDCSV_ID = Menu.FIRST + 3;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	  if (v.getId()==R.id.listView_files) {
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	    // The row map comes through the ListView at the pressed position, and its name becomes the
	    // menu title.
	    Map<String, Object> m = (Map<String, Object>) ((ListView) v).getItemAtPosition(info.position);
	    menu.setHeaderTitle(m.get("fname").toString());
	    menu.add(Menu.NONE, MENU_CONTEXT_VIEW_ID, Menu.NONE, str(R.string.menu_view));
	    menu.add(Menu.NONE, MENU_CONTEXT_SEND_ID, Menu.NONE, str(R.string.menu_send));
	    menu.add(Menu.NONE, MENU_CONTEXT_SENDCSV_ID, Menu.NONE, str(R.string.menu_sendcsv));
	    menu.add(Menu.NONE, MENU_CONTEXT_DELETE_ID, Menu.NONE, str(R.string.menu_delete));
	  }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is a ListView position; the handlers look the row up again through
		// getItemAtPosition.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		 switch (item.getItemId()) {
		   case MENU_CONTEXT_DELETE_ID:  //Delete file from list
			 removeItemFromList(info.position);
		     return true;
		     
		   case MENU_CONTEXT_SEND_ID:
			 sendEmail(info.position);
			 return true;
			 
		   case MENU_CONTEXT_VIEW_ID:
			 ViewESM(info.position);
			 return true;
			 
		   case MENU_CONTEXT_SENDCSV_ID: //Send file as CSV
			 sendCSV(info.position);
			 return true;
		   default:
		     return super.onContextItemSelected(item);
		 }
	}
	
	private void sendCSV(int item)
    {
		// Negative positions are ignored.
		if(item <0)
			return;
			
		Map<String, Object> m = (Map<String, Object>) listView.getItemAtPosition(item);
		// A progress dialog the user cannot cancel. It is dismissed on every path: in the default
		// branch, in the outer catch, and in the worker thread's finally block.
		final ProgressDialog pd = ProgressDialog.show(
				getActivity(),
				"CSV",
				str(R.string.pleasewait),
				false,
				false);
		try {
			final String fn = (String)m.get("fname");
			final File file = new File(getFullFileName(fn));
			
			// Probing runs on the calling thread. Only CARD_DRIVER files are converted; any other
			// type shows the unsupported-format toast.
			switch(ESMProber.probeESM(file, ".crypted",
					mainActivity.GetCipherDecryptMode()).esmType)
			{
			case CARD_DRIVER:
				// Interpreting the file and writing the CSV run on a new thread; progress and
				// email are posted back to the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ESMCardInterpreter ei = new ESMCardInterpreter();
						FileOutputStream cf = null;
						try
						{
							ei.Interpret(file, ".crypted", mainActivity.GetCipherDecryptMode());
							
							// The CSV name is cut at the first dot, so "abc.ddd.crypted" becomes
							// "abc.csv" and a name with no dot just gets ".csv" added. The .csv
							// suffix doesn't pass getTachoFilesFromDir, so the export never
							// appears in the list.
							int f_pos = fn.indexOf(".");
							if(f_pos == -1)
								f_pos = fn.length();
							String csvfilename = fn.substring(0, f_pos)+".csv";
							String csvfullpath = getFullFileName(csvfilename);
							
							File csvfile = new File(csvfullpath);
							if(csvfile.exists())
								csvfile.delete();
							cf = new FileOutputStream(csvfile);
							
							//Write header
							String header = "data;godz od;godz do;Stan;WR;Za\u0142oga;Karta;Out;Prom;Nr rej." +"\n";
							// getBytes uses the platform's default charset, and that charset
							// decides how the non-ASCII header character is encoded.
							cf.write(header.getBytes());
							
							String outline;
							// Writes one CSV line for each activity change in each daily record.
							for(ESMStructures.CardActivityDailyRecord cadr : ei.cardActivityDailyRecords)
							{
								String state = "";
								
								String date = cadr.ActivityRecordDate.toCSVDateString();
								for(int ci=0; ci != cadr.ActivityChangeInfo.length; ci++)
								{
									ESMStructures.ActivityChangeInfo aci = cadr.ActivityChangeInfo[ci];
									// The next change gives the end time; the last change of a day
									// ends at "24:00".
									ESMStructures.ActivityChangeInfo aci_next = ci < cadr.ActivityChangeInfo.length-1 ?
											cadr.ActivityChangeInfo[ci+1]:
												null;
									String manual="N", crew="N", card="N", outOfScope="N", ferryOrTrain="N";
												
									// Activity codes 0 to 3 are mapped to names; any other value
									// is written as "?".
									switch(aci.StanKierowcy)
									{
									case 0:state="rest";break;
									case 1: state="duty";break;
									case 2:state="work";break;
									case 3: state="drive";break;
									default:state="?";break;
									}
									
									manual = aci.kierowca_wprowadzony_recznie?"Y":"N";
									crew = aci.zaloga?"Y":"N";
									card = aci.karta?"Y":"N";
									
									String endHour = "24:00";
									// Offsets are in minutes from the day's start: 90 gives
									// 5,400,000 ms, which is 01:30. The last change ends
									// 86,399,999 ms after the start of the day.
									long time1 = cadr.ActivityRecordDate.value.getTime() + aci.godzina*60*1000;
									long time2 = aci_next != null ?
											(cadr.ActivityRecordDate.value.getTime() + aci_next.godzina*60*1000)
											: ((cadr.ActivityRecordDate.value.getTime()+ 24*60*60000 - 1));
									endHour = aci_next != null ? aci_next.getHourString() : endHour;
											
									String vrn = "";
									// Takes the first vehicle record whose use began at or before
									// time1 and had not ended by then, or whose end is not valid.
									// If none matches, the registration stays empty.
									if(ei.cardVehicleRecords != null)
										for(ESMStructures.CardVehicleRecord cd : ei.cardVehicleRecords)
										if(cd.vehicleFirstUse.value.getTime() <= time1
											&&
											(cd.vehicleLastUse.value.getTime() >= time1
											||
											!cd.vehicleLastUse.isValid))
										{vrn = cd.vehicleRegistration.VehicleRegistrationNumber.VehicleRegNumber; break;}
									
									if(ei.SpecificConditionData != null)
										for(ESMStructures.VuSpecificConditionData scd: ei.SpecificConditionData)
										{
											// The ferry/train flag is set only when a condition's
											// entry time, rounded to the nearest whole minute,
											// equals time1 exactly.
											if(ESMStructures.TimeReal.toNearestWholeMinute(scd.EntryTime.value).getTime() == time1)
												ferryOrTrain = "Y";
										}
									
									if(ei.convertedOutTab != null)
										for(ESMStructures.ConvertedOutTab cot: ei.convertedOutTab)
										{
											// Flags out-of-scope when any interval overlaps the
											// activity span: an interval from time1-1 to time1+1
											// overlaps, while one that ends exactly at time1 does
											// not.
											if(cot.Begin < time2
											&& cot.End > time1)
											outOfScope = "Y";
										}
									
									outline = date + ";" + aci.getHourString() + ";" + endHour + ";" + state+ 
										";" + manual + ";" + crew + ";" + card + ";" + outOfScope + ";" + ferryOrTrain + 
										";" + vrn + "\n";
									
									// The final copy lets the UI runnable capture the current
									// date, which becomes the dialog message.
									final String msgTmp = date;
									getActivity().runOnUiThread(new Runnable() { public void run() { //must run in UI thread
										pd.setMessage(msgTmp);
								    }});
							
									cf.write(outline.getBytes());
								}
							}
							
							cf.flush();
							// The finally block closes the stream again, and that second close is
							// guarded.
							cf.close();
							
							// When offline, the CSV is left in the folder and no email is sent.
							if(mainActivity.isOnline())
								getActivity().runOnUiThread(new Runnable() { public void run() { //must run in UI thread
									((mainActivity)getActivity()).sendEmail(
										new String[]{csvfullpath}, new String[]{csvfilename});
							    }});
							
						}catch(Exception e)
						{
							// Any failure, including a bad interpretation or a write error, ends
							// in the data_corrupted toast.
							e.printStackTrace();
							mainActivity.mainActivityInstance.ToastMessage(str(R.string.data_corrupted));
						}
						finally
						{
							try { if (cf != null) cf.close(); } catch (Exception e) {}
							pd.dismiss();
						}
					}
				}).start();
				break;
				default:
					mainActivity.mainActivityInstance.ToastMessage(str(R.string.unsupportedfileformat));
					pd.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
			pd.dismiss();
			mainActivity.mainActivityInstance.ToastMessage(str(R.string.data_corrupted));
			return;
		}
    }
	
	//Check that name is a single file name without any directory part
	private static boolean isPlainFileName(String fn) {
		// Rejects null, an empty name, "." and "..", any '/' or platform separator, and any name
		// File would reduce to a different last part. "x.ddd" passes.
		return fn != null && fn.length() != 0 && !fn.equals(".") && !fn.equals("..")
				&& fn.indexOf('/') == -1 && fn.indexOf(File.separatorChar) == -1
				&& new File(fn).getName().equals(fn);
	}
	
	//Get full path to file inside "TachoDroid" directory
	private String getFullFileName(String filename) {
		// Uses the same folder prefix as RefreshData, followed by a separator.
		return ((mainActivity)getActivity()).GetDeviceFileName()+ "TachoDroid"+File.separator+filename;
	}
    
    private void ViewESM(int item) {
    	if(item <0)
			return;
			
		// Turns the list position into the file's full path for the activity's viewer.
		Map<String, Object> m = (Map<String, Object>) listView.getItemAtPosition(item);
		((mainActivity)getActivity()).ViewESM(getFullFileName((String)m.get("fname")));
    }
    
    private void sendEmail(int item) {
    	if(item <0)
			return;
			
		Map<String, Object> m = (Map<String, Object>) listView.getItemAtPosition(item);
		final String fn = (String)m.get("fname");
		String file = getFullFileName(fn);
		
		// When online, the file goes straight to email. Otherwise a status row is written to the
		// database, the list is rebuilt so the description shows the new status, and the Welcome
		// refresh action is broadcast.
		if(mainActivity.isOnline())
			((mainActivity)getActivity()).sendEmail(new String[]{file}, new String[]{fn});
		else //if without internet then insert fn file to db.
		{
			mainActivity.mainActivityInstance.dbAdapter.insertFilesStatus(fn,
				-1,
					0);
			RefreshData(); //update file sended time
			mainActivity.mainActivityInstance.sendBroadcast(new Intent(
					"com.cylerel.app.tachodroid.Welcome.Refresh"));
		}
    }
    
    /**
     * Returns null in HIDE mode, which callers can tell apart from an empty selection. Checks come
     * from the "checked" values that CheckBoxAdapter's listener keeps current.
     */
    public List<String> getSelected()
    {
    	if(checkedState == CHECKEDSTATE_HIDE) return null;
    	
    	List<String> selected = new ArrayList<String>();
    	final int count=data.size() ;
    	
    	for(int i=0; i!=count ; i++)
    	{
    		Map<String, Object> m = data.get(i);
    		if((Boolean) m.get("checked"))
    			selected.add(m.get("fname").toString());
    	}
    	return selected;
    }
    
    protected void removeItemFromList(int deleteposition) {
    	// The final copy is captured by the dialog listener. The row is removed by the position at
    	// the time the menu opened, so the list must not change before the user confirms.
    	final int deletePosition = deleteposition;
    	
    	Map<String, Object> m = (Map<String, Object>) listView.getItemAtPosition(deletePosition);
		final String fn = (String)m.get("fname");
		
		//ask for user confirmation
		AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
		alert_box.setTitle(str(R.string.header_warning));
		alert_box.setMessage(str(R.string.delete_file_question));
	 
		//positive button
		alert_box.setPositiveButton(str(R.string.button_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					synchronized (this) {
						// The row is removed and the deleted toast shown even if delete returns
						// false; only an exception leads to the error toast.
						File file = new File(getFullFileName(fn));
						if (file.exists())
						        file.delete();
			
						data.remove(deletePosition);
						adapter.notifyDataSetChanged();
						adapter.notifyDataSetInvalidated();
						Toast.makeText(FilesViewerFragment.this.getActivity(),
							str(R.string.deleted_file) + " "
								+ fn, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(FilesViewerFragment.this.getActivity(),
							str(R.string.deleted_file_error) + " "
								+ fn, Toast.LENGTH_LONG).show();
				}
			}
		});
		//negative button
		alert_box.setNegativeButton(str(R.string.button_no), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		alert_box.show();

	}
    
    /**
     * Extends SimpleAdapter so that tapping a checkbox writes its state back into the matching row
     * map.
     */
    public class CheckBoxAdapter extends SimpleAdapter {

    	HashMap<String, Object> map = new HashMap<String, Object>();
    	
		public CheckBoxAdapter(Context context,
		List<? extends Map<String, Object>> data, int resource,
		String[] from, int[] to) {
			super(context, data, resource, from, to);

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// super.getView binds the row, which also sets the checkbox from the "checked" value,
			// so a recycled view shows the stored state.
			View row = super.getView(position, convertView, parent);
			
			// A fresh listener is made on every bind, so a recycled row always writes to the
			// position it shows now.
			final View.OnClickListener checkBoxOnClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the fragment's data list, which is the same list RefreshData passes to
					// this adapter.
					Map<String, Object> m = FilesViewerFragment.this.data.get(position);
					m.remove("checked");
					m.put("checked", ((CheckBox) v).isChecked());
				}
			};
			
			CheckBox cb = (CheckBox) row.findViewById(android.R.id.checkbox);
			cb.setOnClickListener(checkBoxOnClick);
	
			return row;
		}
	}

	public static String str(int id) {
        return mainActivity.str(id);
    }
	
	@Override
    public boolean ConsumeOnBack()
    {return false;}
    
    /**
     * The checked-mode toggle, refresh, send-selected and delete-selected menu items are always
     * shown or hidden together.
     */
    private void showCheckedMenuItems(boolean show)
    {
    	mainActivity.mainActivityInstance.SetMenuItemVisible(R.id.menu_fv_checked, show);
    	mainActivity.mainActivityInstance.SetMenuItemVisible(R.id.menu_files_refreshlist, show);
    	mainActivity.mainActivityInstance.SetMenuItemVisible(R.id.menu_files_sendselected, show);
    	mainActivity.mainActivityInstance.SetMenuItemVisible(R.id.menu_files_deleteselected, show);
    }

    @Override
    public boolean canDestroy() {
        return true;
    }

	@Override
	public void YouSelected() {
		// Shows the menu items whatever the current checkbox mode is; only the CHECKEDCHANGED
		// handler hides them, in HIDE mode.
		showCheckedMenuItems(true);
	}

	@Override
	public void YouUnSelected() {
		showCheckedMenuItems(false);
	}
}
