/*
 * Opens the card file named by the "fname" extra, parses it into the shared esm interpreter and
 * shows the result as tabs of a ViewPager. onCreate fills esm and the static VerifyInfo and isfile
 * before any tab is added, and each page fragment reads them back by casting getActivity() to this
 * class. The card tab is added even when parsing fails. The activity, vehicles and places tabs are
 * added only after a successful parse, and only for record lists that are not null. On the
 * activity tab, tapping a day fills a second list with that day's activity changes, each matched
 * to vehicle and place records by timestamp.
 */
package com.cylerel.app.tachodroid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylerel.app.commodities.HtmlColors;
import com.cylerel.app.esm.ESMCardInterpreter;
import com.cylerel.app.esm.ESMStructures.ActivityChangeInfo;
import com.cylerel.app.esm.ESMStructures.CardActivityDailyRecord;
import com.cylerel.app.esm.ESMStructures.CardPlaceRecord;
import com.cylerel.app.esm.ESMStructures.CardVehicleRecord;
import com.cylerel.app.esm.ESMStructures.Country;
import com.cylerel.app.esm.verfiers.ESMCardDriverVerfierUtil;
import com.cylerel.app.esm.verfiers.ESMVerifier;
import com.cylerel.lib.tachocore.TabsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ESMViewerCardDriverActivity extends FragmentActivity {
	/**
	 * HTML text that the card page appends under its summary, or shows alone when parsing fails.
	 * It is static, so onCreate resets it before each load.
	 */
	public static String VerifyInfo = "";
	/**
	 * Becomes true only when both Interpret and GetVerifyInfo return without throwing. Every page,
	 * and the choice of which tabs exist, depends on it.
	 */
	public static boolean isfile = false;
	/**
	 * Shared by all page fragments through getActivity(), so those fragments work only when hosted
	 * in this activity.
	 */
	public ESMCardInterpreter esm=new ESMCardInterpreter();
	private ActionBar bar;
	private ViewPager mPager;
	private TabsAdapter mTabsAdapter;
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.esmviewer_main);
		
		Intent intent = getIntent();
		String fn=intent.getStringExtra("fname");
		
		// With an empty name only the card tab is added, with no verification text.
		isfile=false;
		// Both statics outlive any instance, so they are cleared here to keep a previous card's
		// result from showing.
		VerifyInfo="";
		if (!fn.isEmpty())
		{
			File f=new File(fn);
			try{
				// Interpret must run first because its DataWaznosciKarty result is passed into the
				// verifier on the next line.
				esm.Interpret(f,".crypted",mainActivity.GetCipherDecryptMode());
				VerifyInfo=ESMCardDriverVerfierUtil.GetVerifyInfo(f,this.getAssets(),".crypted",mainActivity.getCipherDesc(),esm.DataWaznosciKarty,ESMVerifier.ESMCertificateProfile.OLD);
				isfile=true;
			}catch (Exception e) {
				e.printStackTrace();
				// Any exception from either step lands here, so isfile stays false and the card
				// tab shows only this error line.
				VerifyInfo=HtmlColors.errorColorTag+str(R.string.file_corrupted)+HtmlColors.defaultColorEnd; 
			}
		}		
		mPager = (ViewPager)findViewById(R.id.esmviewerpager);
		
		bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The mask covers both flags but only DISPLAY_HOME_AS_UP is set, so the up arrow is shown
		// and the title is hidden.
		bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);

		// Tabs are added in order, and each tab's index is the pager page index that the back
		// handling below steps through.
		mTabsAdapter = new TabsAdapter(this, mPager);

		mTabsAdapter.addTab(bar.newTab().setText(str(R.string.card)),
				ESMViewerCardDriver1PageFragment.class, null);
		if (isfile)
		{
			{
				// A null list means the card held no such data, and the fragments for these tabs
				// read their lists without null checks.
				if (esm.cardActivityDailyRecords!=null)
					mTabsAdapter.addTab(bar.newTab().setText(str(R.string.activity)), ESMViewerCardDriver2PageFragment.class, null);
				if (esm.cardVehicleRecords!=null)
	        		mTabsAdapter.addTab(bar.newTab().setText(str(R.string.vehicles)), UniDataGridFragmentVehicles.class, null);
				if (esm.cardPlaceRecords!=null)
	        		mTabsAdapter.addTab(bar.newTab().setText(str(R.string.places)), UniDataGridFragmentPlaces.class, null);
			}
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    
	        // If the parent task must be rebuilt, a synthetic back stack is started. Otherwise
	        // super.onBackPressed() bypasses this class's override, so Up always leaves the
	        // activity instead of stepping back one tab.
	        case android.R.id.home:
	            Intent parentIntent = NavUtils.getParentActivityIntent(this);
	            if (NavUtils.shouldUpRecreateTask(this, parentIntent)) {
	                TaskStackBuilder.create(this)
	                        .addNextIntentWithParentStack(parentIntent).startActivities();
	            }
	            else
	            	super.onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);

	    }
	}
	@Override
    public void onBackPressed() {
            // Back first walks the pager toward page 0, one page per press, and only leaves the
            // activity from the first page.
            if(mPager.getCurrentItem() == 0){
                    // If the user is currently looking at the first step, allow the system to handle the
                    // Back button. This calls finish() on this activity and pops the back stack.
                    super.onBackPressed();
            }else{
                    // Otherwise, select the previous step.
                    mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
    }
	/**
	 * Starts the viewer for one file path. With FLAG_ACTIVITY_SINGLE_TOP, an instance already on
	 * top gets the intent through onNewIntent rather than through onCreate.
	 */
	static void show(Context parent, String fname){
		Intent intent = new Intent(parent, ESMViewerCardDriverActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("fname", fname);
		parent.startActivity(intent);
	}
	/**
	 * Builds the card summary page as a single HTML string in one TextView.
	 */
	public static class ESMViewerCardDriver1PageFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			ViewGroup rootView = (ViewGroup) inflater.inflate(
	                R.layout.esmviewer_page1, container, false);
			ESMCardInterpreter esm=((ESMViewerCardDriverActivity)this.getActivity()).esm;
			// Whole seconds until card expiry. For example, 45 days ahead gives 3,888,000 s and
			// daysToExpiry 45. Division truncates toward zero, so a past date gives zero or a
			// negative count.
			long secondsToExpiry=(esm.DataWaznosciKarty.value.getTime() - System.currentTimeMillis()) / 1000;
			long daysToExpiry=secondsToExpiry/86400;//zostalo dnia do waznosci karty
			// cerr is set when the expiry instant is already past. cwar is set when fewer than 30
			// whole days remain, so 29 days and 23 hours gives 29 and warns, while exactly 30 days
			// does not. Either flag colours the expiry date with the error tag.
			boolean cerr=esm.DataWaznosciKarty.value.getTime() < System.currentTimeMillis();
			boolean cwar=(daysToExpiry >= 30 ? false : true);
			TextView tv;
			
			tv = (TextView) rootView.findViewById(R.id.textView_esmviewer_multitext);
			
			String verinfo;
			// Without a parsed file, the page shows only VerifyInfo, which is empty or holds the
			// corrupted-file message.
			if (isfile)
			{
				String genLabel = str(R.string.generation);
				String gen = "";
				// Generation label cases: only 1 gives "label 1", both give "label 1 + 2", only 2
				// gives "label 2", and neither leaves it empty.
				if (esm.cardHasDataGeneration1) gen = genLabel+" 1";
				if (esm.cardHasDataGeneration2) 
				{ 
					gen+=gen.isEmpty() ? genLabel+" 2" : " + 2";
				}
				// The last download is coloured as an error when not valid. The control period and
				// controlled vehicle lines are included only when DataKontroli.isValid. VerifyInfo
				// always closes the text.
				verinfo = str(R.string.drivercard) +" - "+ gen +  	      	      
	        			HtmlColors.lineBreak+HtmlColors.lineBreak+HtmlColors.primaryColorTag+ str(R.string.surname) +": "+HtmlColors.combinedPrefix+ esm.HolderSurname +HtmlColors.secondaryLineEnd+
	        			HtmlColors.primaryColorTag+ str(R.string.firstnames) +": "+HtmlColors.combinedPrefix+ esm.HolderFirstNames + HtmlColors.secondaryLineEnd +
	        			HtmlColors.primaryColorTag+ str(R.string.country) +": "+HtmlColors.combinedPrefix+ esm.preferedLanguage +HtmlColors.secondaryLineEnd+HtmlColors.lineBreak+	   	      
	        			HtmlColors.primaryColorTag+ str(R.string.cardnumber) +": "+HtmlColors.combinedPrefix+ esm.CardNumber +HtmlColors.secondaryLineEnd+  
	        			HtmlColors.primaryColorTag+ str(R.string.lastdownload) +": "+HtmlColors.defaultColorEnd+(esm.LastDownloadCard.isValid ? HtmlColors.secondaryColorTag:HtmlColors.errorColorTag)+ esm.LastDownloadCard.toLongString(false) +HtmlColors.secondaryLineEnd+HtmlColors.lineBreak+	        			
	        			HtmlColors.primaryColorTag+ str(R.string.issuingauthority) +": "+HtmlColors.combinedPrefix+ esm.OrganWydajacyKarte +HtmlColors.secondaryLineEnd+ 
	        			HtmlColors.primaryColorTag+ str(R.string.dateofissuecard) +": "+HtmlColors.combinedPrefix+ esm.DataWydaniaKarty +HtmlColors.secondaryLineEnd+
	        			HtmlColors.primaryColorTag+ str(R.string.cardexpirydate) +": "+HtmlColors.defaultColorEnd+(cerr || cwar ? HtmlColors.errorColorTag:HtmlColors.secondaryColorTag)+ esm.DataWaznosciKarty +HtmlColors.secondaryLineEnd+HtmlColors.lineBreak+
	        			HtmlColors.primaryColorTag+ str(R.string.drivinglicenseno) +": "+HtmlColors.combinedPrefix+ esm.PrawojazdyNr +HtmlColors.secondaryLineEnd+ 
	        			HtmlColors.primaryColorTag+ str(R.string.issuingauthority) +": "+HtmlColors.combinedPrefix+ esm.PrawojazdyOrganWydajacy +HtmlColors.secondaryLineEnd+HtmlColors.lineBreak+
	        			HtmlColors.primaryColorTag+ str(R.string.lastcontrol) +": "+HtmlColors.combinedPrefix+ esm.DataKontroli +HtmlColors.secondaryLineEnd+(esm.DataKontroli.isValid ?
	        			(HtmlColors.primaryColorTag+ str(R.string.periodofcontrol) +": "+HtmlColors.combinedPrefix+ esm.DataKontroli_oddnia + " - " + esm.DataKontroli_dodnia +HtmlColors.secondaryLineEnd+
	        			HtmlColors.primaryColorTag+ str(R.string.vehicleno) +": "+HtmlColors.combinedPrefix+ esm.Nrrejpojazdukontrolowanego +HtmlColors.secondaryLineEnd):"") +
	        			HtmlColors.lineBreak+
	        			VerifyInfo;
			}else verinfo=VerifyInfo;
			
			tv.setText(Html.fromHtml(verinfo));
			
			return rootView;
		}
	}
	/**
	 * Master–detail page: the upper list shows one row per daily record, and a tap loads that
	 * day's activity changes into the lower list.
	 */
	public static class ESMViewerCardDriver2PageFragment extends Fragment {
		/**
		 * Alternating row backgrounds, read in onCreateView before either adapter is created and
		 * shared by both adapters.
		 */
		int COLOR_BG_LINE1;
		int COLOR_BG_LINE2;
		private ListView listView_esmviewercard_activity;
		private ListView listView_esmviewercard_activity_details;
		private ViewGroup rootView;
		/**
		 * Lists the activity changes of one daily record, one row each, adding the vehicle and
		 * place in force at each change.
		 */
		private class DataAdapter_activity_details extends BaseAdapter
	    	{
	    		private ESMCardInterpreter esm;
	    		private CardActivityDailyRecord cadr;
	    		private LayoutInflater mInflater;
	    	    
	    		public DataAdapter_activity_details( Context context,CardActivityDailyRecord cadr,ESMCardInterpreter esm) {
	    			this.esm=esm;
	    			this.cadr=cadr;
	    			mInflater = LayoutInflater.from(context);    			
	    	    }
	    	    @Override
	    		public int getCount()
	    	    {
	    			return cadr.ActivityChangeInfo.length;
	    		}

	    	    @Override
	    		public Object getItem(int position) {
	    	    	// Rows are built straight from the index in getView, so no item object is
	    	    	// needed.
	    	    	return null;
	    		}

	    	    @Override
	    		public long getItemId(int position) {
	    	    	return position;
	    		}

	    	    @Override
	    		public View getView(int position, View convertView, ViewGroup parent)
	    	    {
	    	    	// A recycled row is reused as is, so every field below is set on each call to
	    	    	// avoid showing a previous row's values.
	    	    	if (convertView == null) 
	    	    	{
	    	    		int vid=R.layout.esmviewer_carddriver_dataview_activity_details_icons;
	    	    		
	    	    		convertView = mInflater.inflate(vid, parent,false);
	    				
	    			}
	    	    	ActivityChangeInfo aci=cadr.ActivityChangeInfo[position];
	    	    	
	    	    	// Instant of the change, taking godzina as minutes after the record date. For
	    	    	// example, 510 gives 30,600,000 ms, which is 08:30.
	    	    	long l=cadr.ActivityRecordDate.value.getTime()+aci.godzina*60*1000;
	    	    	
	    	    	String strvehregno="";
	    	    	String strplace="";
	    	    	CardPlaceRecord cpr_prev=null;
	    	    	// The scan assumes entries ascend by entryTime and stops at the first one
	    	    	// later than l, keeping the previous entry's country. For example, with l at
	    	    	// 08:00:00 and entries A at 06:10 and B at 08:00:30, the result is "A >> B".
	    	    	if (esm.cardPlaceRecords!=null)
	    	    	{
	    	    		for (int i=0;i!=esm.cardPlaceRecords.size();i++)
	    	    		{
	    	    			CardPlaceRecord cpr=esm.cardPlaceRecords.get(i);
	    	    			
			    	    	if (cpr.entryTime.value.getTime()>l)
			    	    	{
		    	    			if (cpr_prev!=null)
		    	    				strplace=Country.get(cpr_prev.dailyWorkPeriodCountry).Kod;
			    	    		// Adds the later entry when it falls within 59 s after l. If it is
			    	    		// the very first entry, there is no previous one, so the text
			    	    		// becomes " >> B" alone.
			    	    		if (cpr.entryTime.value.getTime()<(l+59000))//jesli w tej samej minucie
			    	    		{
			    	    			strplace+=" >> "+Country.get(cpr.dailyWorkPeriodCountry).Kod;
			    	    		}
			    	    		break;
			    	    	}
			    	    	cpr_prev=cpr;
	    	    		}   	    		
	    	    	}
					// Reached when no later entry exists: every entry is at or before l, so the
					// last one scanned supplies the country.
					if (strplace.isEmpty() && cpr_prev!=null)
		    			{strplace = Country.get(cpr_prev.dailyWorkPeriodCountry).Kod;
		    			}
						
	    	    	// Takes the first vehicle whose use interval contains l. An invalid
	    	    	// vehicleLastUse counts as still in use. The text stays empty if no interval
	    	    	// matches.
	    	    	if (esm.cardVehicleRecords!=null)
	    	    	{
	    	    		for (int i=0;i!=esm.cardVehicleRecords.size();i++)
	    	    		{
	    	    			CardVehicleRecord cvr=esm.cardVehicleRecords.get(i);
	    	    			
			    	    	if (cvr.vehicleFirstUse.value.getTime()<=l && (cvr.vehicleLastUse.value.getTime()>=l || !cvr.vehicleLastUse.isValid))
			    	    	{
		    	    			strvehregno=cvr.vehicleRegistration.VehicleRegistrationNumber.VehicleRegNumber;
			    	    		break;
			    	    	}
	    	    		}   	    		
	    	    	}
					
	    	    	String status;
	    	    	String rcrdstr;
	    	    	String hourstr = aci.getHourString();
	    	    	// A row runs until the next change starts, and the last row ends at "24:00".
	    	    	// For example, changes at 08:00 and 10:30 give "08:00 - 10:30".
	    	    	String hourstr2 = position<getCount()-1 ? 
    	    				cadr.ActivityChangeInfo[position+1].getHourString() : "24:00";
	    	    	rcrdstr = hourstr+" - "+hourstr2;
	    	    	((TextView)convertView.findViewById(R.id.esmcard_activity_details_date)).setText(rcrdstr);
	    	    	// Codes 0 to 3 pick their own icons, and any other value shows the out icon.
	    	    	switch (aci.StanKierowcy)
	    	    	{
	    	    	case 0:status=R.drawable.rest+"";break;
	    	    	case 1:status=R.drawable.duty+"";break;
	    	    	case 2:status=R.drawable.work+"";break;
	    	    	case 3:status=R.drawable.drive+"";break;
	    	    	default:status=R.drawable.out+"";break;	    	    	
	    	    	}
	    	    	((ImageView)convertView.findViewById(R.id.esmcard_activity_details_col1)).setImageResource(Integer.parseInt(status));
	    	    	LinearLayout ll=((LinearLayout)convertView.findViewById(R.id.esmcard_activity_details_line));
	    	    	
	    	    	ll.setBackgroundColor((position % 2)==1 ? COLOR_BG_LINE2 : COLOR_BG_LINE1);
	    	    	// status is reused for the two flag columns, each showing "X" when its field
	    	    	// is true and blank otherwise.
	    	    	status=aci.kierowca_wprowadzony_recznie ? "X" : "";
	    	    	((TextView)convertView.findViewById(R.id.esmcard_activity_details_col2)).setText(status);
	    	    	status=aci.zaloga ? "X" : "";
	    	    	((TextView)convertView.findViewById(R.id.esmcard_activity_details_col3)).setText(status);
	    	    	((TextView)convertView.findViewById(R.id.esmcard_activity_details_col4)).setText(strvehregno.trim());
	    	    	((TextView)convertView.findViewById(R.id.esmcard_activity_details_col5)).setText(strplace);
	    	    	return convertView;
	    	    }
	    	        
	    		
	    		    		
	    	}
		/**
		 * Lists daily records in reverse of their stored order. With 5 records, position 0 shows
		 * index 4 and position 4 shows index 0.
		 */
		private class DataAdapter_activity extends BaseAdapter
    	{
    		private ESMCardInterpreter esm;
    		private LayoutInflater mInflater;
    	    
    		public DataAdapter_activity( Context context,ESMCardInterpreter esm) {
    			this.esm=esm;
    			// Cache the LayoutInflate to avoid asking for a new one each time.
    			mInflater = LayoutInflater.from(context);    			
    	    }
    	    @Override
    		public int getCount()
    	    {
    			// A null record list gives an empty list instead of an exception.
    			return esm.cardActivityDailyRecords!=null ? esm.cardActivityDailyRecords.size() : 0;
    		}

    	    @Override
    		public Object getItem(int position) {
    			// The item click handler gets the record through getItemAtPosition, so this
    			// reversed lookup must match the one in getView.
    			return esm.cardActivityDailyRecords.get(getCount()-position-1);
    		}

    	    @Override
    		public long getItemId(int position) {
    	    	// The id is the record's index in the underlying list, not its screen position.
    	    	return getCount()-position-1;
    		}

    	    @Override
    		public View getView(int position, View convertView, ViewGroup parent)
    	    {
    	    	if (convertView == null) 
    	    	{
    	    		int vid=R.layout.esmviewer_carddriver_dataview_activity;
    	    		
    	    		convertView = mInflater.inflate(vid, parent,false);
    				
    			}
				LinearLayout ll=((LinearLayout)convertView.findViewById(R.id.esmcard_activity_line));
				
				// Stripes follow the screen position, so they alternate regardless of the reversed
				// indexing.
				ll.setBackgroundColor((position % 2)==1 ? COLOR_BG_LINE2 : COLOR_BG_LINE1);
    			
    			CardActivityDailyRecord cadr=esm.cardActivityDailyRecords.get(getCount()-position-1);
    	    	
    			String rcrdstr=cadr.ActivityRecordDate.toString();
    	    	((TextView)convertView.findViewById(R.id.esmcard_activity_date)).setText(rcrdstr);
    	    	// Five totals for the day, each formatted by getStatString, in the order drive,
    	    	// work, ready, sleep, XX.
    	    	rcrdstr = cadr.getStatString(cadr.Stat_Drive);
    	    	((TextView)convertView.findViewById(R.id.esmcard_activity_col1)).setText(rcrdstr);
    	    	rcrdstr = cadr.getStatString(cadr.Stat_Work);
    	    	((TextView)convertView.findViewById(R.id.esmcard_activity_col2)).setText(rcrdstr);
    	    	rcrdstr = cadr.getStatString(cadr.Stat_Ready);
    	    	((TextView)convertView.findViewById(R.id.esmcard_activity_col3)).setText(rcrdstr);
    	    	rcrdstr = cadr.getStatString(cadr.Stat_Sleep);
    	    	((TextView)convertView.findViewById(R.id.esmcard_activity_col4)).setText(rcrdstr);
    	    	rcrdstr = cadr.getStatString(cadr.Stat_XX);
    	    	((TextView)convertView.findViewById(R.id.esmcard_activity_col5)).setText(rcrdstr);
    	    	return convertView;
    	    }
    	}
		
		/**
		 * Loads the stripe colours, bolds the page's own views that carry the row column ids, and
		 * wires the two lists. The details list has no adapter, and so stays empty, until the
		 * first tap.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			
			rootView = (ViewGroup) inflater.inflate(R.layout.esmviewer_carddriver_page2, container,false);
			Activity a=this.getActivity();
			COLOR_BG_LINE1 = a.getResources().getColor(R.color.COLOR_BG_LINE1);
			COLOR_BG_LINE2 = a.getResources().getColor(R.color.COLOR_BG_LINE2);
			TextView tv;
			tv = (TextView)rootView.findViewById(R.id.esmcard_activity_date);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv = (TextView)rootView.findViewById(R.id.esmcard_activity_details_date);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv = (TextView)rootView.findViewById(R.id.esmcard_activity_details_col1);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv = (TextView)rootView.findViewById(R.id.esmcard_activity_details_col2);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv = (TextView)rootView.findViewById(R.id.esmcard_activity_details_col3);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv = (TextView)rootView.findViewById(R.id.esmcard_activity_details_col4);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv = (TextView)rootView.findViewById(R.id.esmcard_activity_details_col5);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			
	    	// Declared final so the click listener below can capture it.
	    	final ESMCardInterpreter esm=((ESMViewerCardDriverActivity)this.getActivity()).esm;
			listView_esmviewercard_activity = (ListView)rootView.findViewById(R.id.listView_esmviewercard_activity);
	    	listView_esmviewercard_activity_details= (ListView)rootView.findViewById(R.id.listView_esmviewercard_activity_details);
	    	
	    	listView_esmviewercard_activity.setAdapter(new DataAdapter_activity(inflater.getContext(),esm));
	    	
			listView_esmviewercard_activity.setOnItemClickListener(
					new ListView.OnItemClickListener() {						
						public void onItemClick(AdapterView<?> parent, final View view,
								final int position, long id) 
						{
							// A new details adapter is built on each tap, replacing the previous
							// day's rows, and the header shows the tapped day's date.
							CardActivityDailyRecord cadr=(CardActivityDailyRecord)
									listView_esmviewercard_activity.getItemAtPosition(position);
							listView_esmviewercard_activity_details.setAdapter(
									new DataAdapter_activity_details(view.getContext(),cadr,esm));
								
							TextView tvDetailDate = (TextView)rootView.findViewById(R.id.textView_esmviewercard_detaildate);
							tvDetailDate.setText(cadr.ActivityRecordDate.toString());
						   
						}
					});

			return rootView;
		}
	}
	/**
	 * Vehicle grid over esm.cardVehicleRecords, shown in reverse of stored order. Its tab is
	 * created only when that list is not null.
	 */
	public static class UniDataGridFragmentVehicles extends UniDataGridFragment{

		@Override
		public int getCount() 
		{
			return ((ESMViewerCardDriverActivity)getActivity()).esm.cardVehicleRecords.size();
		}

		@Override
		public String[] getItem(int position) 
		{
			ESMCardInterpreter esm=((ESMViewerCardDriverActivity)getActivity()).esm;
			// Reverses the order. With 3 records, position 0 reads index 2.
			int pos=getCount()-1-position;
			return new String[] 
					{
					esm.cardVehicleRecords.get(pos).vehicleFirstUse.toLongString(),
					esm.cardVehicleRecords.get(pos).vehicleLastUse.toLongString(),
					esm.cardVehicleRecords.get(pos).vehicleOdometerBegin.toString(),
					esm.cardVehicleRecords.get(pos).vehicleOdometerEnd.toString(),
					esm.cardVehicleRecords.get(pos).vehicleRegistration.VehicleRegistrationNumber.VehicleRegNumber+" ("+
					Country.get(esm.cardVehicleRecords.get(pos).vehicleRegistration.VehicleRegistrationNation).Kod+")",
					};
		}

		/**
		 * One column per value returned by getItem, in the same order, each with its own width.
		 */
		@Override
		public ArrayList<Column> GetColumns() {
			ArrayList<Column> cols=new ArrayList<Column>();
					cols.add(Column.Instance(str(R.string.companycard_col_fromday),100));
		    		cols.add(Column.Instance(str(R.string.companycard_col_today),100));
		    		cols.add(Column.Instance(str(R.string.companycard_col_odometer_from),90));
		    		cols.add(Column.Instance(str(R.string.companycard_col_odometer_to),90));
		    		cols.add(Column.Instance(str(R.string.companycard_col_vehicle),125));
		    return cols;
		}

		/**
		 * Taps on grid rows have no effect.
		 */
		@Override
		public void onItemClickLV(int index) {
			
			
		}
		
	}
	/**
	 * Place grid over esm.cardPlaceRecords, reversed like the vehicle grid and likewise added only
	 * when the list exists.
	 */
	public static class UniDataGridFragmentPlaces extends UniDataGridFragment{

		@Override
		public int getCount() 
		{
			return ((ESMViewerCardDriverActivity)getActivity()).esm.cardPlaceRecords.size();
		}

		@Override
		public String[] getItem(int position) 
		{
			ESMCardInterpreter esm=((ESMViewerCardDriverActivity)getActivity()).esm;
			
			int pos=getCount()-1-position;
			// The country entry is looked up once, and its code and name fill the last column.
			Country co=Country.get(esm.cardPlaceRecords.get(pos).dailyWorkPeriodCountry);
			return new String[] 
					{
					esm.cardPlaceRecords.get(pos).entryTime.toLongString(),
					esm.cardPlaceRecords.get(pos).vehicleOdometerValue.toString(),
					co.Kod+" "+co.Nazwa
					};
		}

		@Override
		public ArrayList<Column> GetColumns() {
			ArrayList<Column> cols=new ArrayList<Column>();
					cols.add(Column.Instance(str(R.string.companycard_col_day),100));
		    		cols.add(Column.Instance(str(R.string.companycard_col_odometer),90));
		    		cols.add(Column.Instance(str(R.string.companycard_col_dest_country),125));
		    return cols;
		}

		@Override
		public void onItemClickLV(int index) {
			
			
		}
		
	}
    
    /**
     * Serves fragments from a fixed list, using the page position as the list index.
     */
    public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> mFragments;
        public ScreenSlidePagerAdapter(FragmentManager fm,List<Fragment> fragments) {
		    super(fm);
		    mFragments=fragments;
        }

        @Override
        public int getCount() {
        	return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
	}
    
    
	/**
	 * Resolves string resources through mainActivity, so it can be called from the static nested
	 * fragments.
	 */
	public static String str(int id){
		return mainActivity.str(id);
	}  
}
