/*
 * Shows one parsed vehicle-unit file as a set of swipeable tabs. onCreate takes a path from the
 * "fname" extra, runs ESMTachoInterpreter over it with the cipher mode from mainActivity, and
 * stores a verification summary in the static VerifyInfo. It then adds a tab for each data section
 * the interpreter filled in. Every fragment reaches the parsed data by casting getActivity() back
 * to this class and reading its esm field, so the fragments only work when hosted here. The first
 * page also reads the static isfile and VerifyInfo, which onCreate sets before the tabs are shown.
 */
package com.cylerel.app.tachodroid;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylerel.app.commodities.HtmlColors;
import com.cylerel.app.esm.ESMStructures;
import com.cylerel.app.esm.ESMTachoInterpreter;
import com.cylerel.app.esm.verfiers.ESMTachoVerfier;
import com.cylerel.lib.tachocore.TabsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ESMViewerTachoActivity extends FragmentActivity {
	private ActionBar bar;
	private ViewPager mPager;
	private TabsAdapter mTabsAdapter;
	/**
	 * Column widths passed to Column.Instance by the grid fragments below; the four grids share
	 * the date and card-number widths.
	 */
	public static final int COLUMND_CARDNUMBER_SIZE = 135;
	public static final int COLUMND_DESCRIPTION_SIZE = 200;
	public static final int COLUMND_ODOMETER_SIZE = 90;
	public static final int COLUMND_SPEED_SIZE = 70;
	public static final int COLUMND_DATE_SIZE = 100;
	public static final int COLUMND_VEHICLE_SIZE = 125;
	public static final int COLUMND_COUNTRY_SIZE = 125;

	/**
	 * HTML shown on the first page, either the verifier's report or an error line in error colour.
	 * Being static, it outlives the activity instance and is not cleared when no file name
	 * arrives.
	 */
	public static String VerifyInfo = "";
	/**
	 * True only after Interpret returns without throwing; the first page uses it to choose between
	 * the full summary and VerifyInfo alone.
	 */
	public static boolean isfile = false;
	/**
	 * Holds the parsed sections; a section left null by the interpreter means that part was not
	 * read, and onCreate skips the tabs that depend on it.
	 */
	public ESMTachoInterpreter esm = new ESMTachoInterpreter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.esmviewer_main);
		mPager = (ViewPager) findViewById(R.id.esmviewerpager);
		Intent intent = getIntent();
		bar = getActionBar();

		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		// With a null or empty name nothing is parsed, no adapter is created and no tabs are
		// added.
		String fname = intent.getStringExtra("fname");
		// Reset here because the static flag may still be true from an earlier viewer instance.
		isfile = false;
		if (fname != null && !fname.isEmpty()) {
			File esm_file = new File(fname);
			try {
				// The description tab is added before parsing so it exists even when Interpret
				// throws; in that case it shows the error text put into VerifyInfo by the catch
				// below.
				mTabsAdapter = new TabsAdapter(this, mPager);
				mTabsAdapter.addTab(
						bar.newTab().setText(
								str(R.string.description)), ESMViewerTacho1PageFragment.class,
								null);
				
				// The returned status is not checked here; it is only handed to the verifier,
				// which folds it into the report text.
				int interpreter_status = esm.Interpret(esm_file, ".crypted",
						mainActivity.GetCipherDecryptMode());
				// Set before verification, so if GetVerifyInfo throws, isfile stays true and the
				// catch's error text appears at the foot of the full summary.
				isfile = true;
				VerifyInfo = ESMTachoVerfier.GetVerifyInfo(esm_file,
						getAssets(), ".crypted",
						mainActivity.getCipherDesc(), interpreter_status);
				
				// The locks tab reads informacjeOgolne, so it is added only when the overview was read.
				if (esm.informacjeOgolne != null)
				mTabsAdapter
						.addTab(bar.newTab().setText(
								str(R.string.locks)), UniDataGridFragmentBlokady.class,
								null);
				// The events, faults and overspeed grids all read zdarzeniaUsterki, so one null
				// check guards all three tabs.
				if (esm.zdarzeniaUsterki != null) {

					mTabsAdapter.addTab(
							bar.newTab().setText(
									str(R.string.events)),
							UniDataGridFragmentZdarzenia.class, null);
					mTabsAdapter.addTab(bar.newTab().setText(
							str(R.string.faults)), UniDataGridFragmentBledy.class,
							null);
					mTabsAdapter
							.addTab(bar.newTab().setText(
											str(R.string.overspeed)),
									UniDataGridFragmentPrzekroczeniaPredkosci.class,
									null);

				}
			} catch (Exception e) {
				e.printStackTrace();
				String error_msg = e.getMessage();
				// A null or empty exception message falls back to the generic file_corrupted
				// string, so the page never shows a bare colour tag.
				if (error_msg != null && !error_msg.isEmpty()) {
					VerifyInfo = HtmlColors.errorColorTag+e.getMessage()+HtmlColors.defaultColorEnd;
				} else
					VerifyInfo = HtmlColors.errorColorTag+str(R.string.file_corrupted)+HtmlColors.defaultColorEnd;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up either rebuilds the parent task stack when the parent is not in this task, or
		// otherwise leaves like Back. super.onBackPressed skips the tab-stepping override below,
		// so Up leaves even from a later tab.
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this)
						.addNextIntentWithParentStack(upIntent).startActivities();
			} else {
				super.onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back moves one tab to the left and leaves the activity only from the first tab.
		if (mPager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}

	/**
	 * Starts the viewer for one file path; with FLAG_ACTIVITY_SINGLE_TOP an instance already on
	 * top receives the intent through onNewIntent instead of onCreate.
	 */
	static void show(Context context, String fname) {
		Intent intent = new Intent(context, ESMViewerTachoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("fname", fname);
		context.startActivity(intent);
	}

	/**
	 * Static so the static nested fragments can fetch strings without a Context of their own; it
	 * delegates to mainActivity.
	 */
	public static String str(int id) {
		return mainActivity.str(id);
	}

	/**
	 * First tab: builds one HTML string covering vehicle identity, last download, controls, unit
	 * parameters, last calibration and the verification report, then sets it on a single TextView.
	 */
	public static class ESMViewerTacho1PageFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			ViewGroup rootView;
			rootView = (ViewGroup) inflater.inflate(
					R.layout.esmviewer_page1, container, false);
			TextView TVMultiText = (TextView) (rootView
					.findViewById(R.id.textView_esmviewer_multitext));
			try {
				ESMTachoInterpreter esm = ((ESMViewerTachoActivity) getActivity()).esm;
				// Whole days between the read time and the previous download, by integer division
				// of the millisecond difference by 86,400,000. For example, 2 days 20 hours gives
				// 2. Any null section reached here sends the whole page to the catch below.
				long multitext_prev_download_nodays = (esm.informacjeOgolne.CurrentDateTime.value
						.getTime() - esm.informacjeOgolne.PrevDownloadingTime.value
						.getTime()) / (24 * 60 * 60 * 1000);
				boolean prevDownloadValid = esm.informacjeOgolne.PrevDownloadingTime.isValid;

				String controlsText = "";
				// One HTML line per control: control time, the period label, then begin and end of
				// the downloaded period. Controls must hold at least noOfControls entries.
				for (int noOfC = 0; noOfC != esm.informacjeOgolne.noOfControls; noOfC++) {
					controlsText = controlsText
							+ esm.informacjeOgolne.Controls[noOfC].controlTime
									.toLongString() + " "
							+ str(R.string.period)
							+ " ";
					controlsText = controlsText
							+ esm.informacjeOgolne.Controls[noOfC].downloadPeriodBeginTime
									.toString() + " - ";
					controlsText = controlsText
							+ esm.informacjeOgolne.Controls[noOfC].downloadPeriodEndTime
									.toString() + HtmlColors.lineBreak;
				}
				String CalibrationDetails = "", TachoParameters = "";
				// Without technical data the parameters block stays empty and the calibration
				// block says the data was not read from the unit.
				if (esm.daneTechniczne != null) {
					TachoParameters = labelRow(str(R.string.tacho_manufacturer)
							+ ": ",
							esm.daneTechniczne.vuManufacturerName);
					TachoParameters += labelRow(str(R.string.tacho_softversion)
							+ ": ",
							esm.daneTechniczne.vuSoftwareVersion);
					if (esm.daneTechniczne.noOfVuCalibrationRecords != 0) {
						ESMStructures.VuCalibrationData CalibrationData = esm.daneTechniczne.CalibrationData[esm.daneTechniczne.noOfVuCalibrationRecords - 1];
						// The last record whose old time is after the epoch wins. When no record
						// has one, as after the first calibration alone, the last record is shown.
						for (int i = 0; i != esm.daneTechniczne.noOfVuCalibrationRecords; i++) {
							// Example: if the old times are epoch, t1, epoch, t2, epoch, the loop
							// ends on the fourth record, the one holding t2.
							if (esm.daneTechniczne.CalibrationData[i].oldTimeValue.value
									.getTime() > 0) {
								CalibrationData = esm.daneTechniczne.CalibrationData[i];
							}
						}
						CalibrationDetails += labelRow(
								str(R.string.oldtime) + ": ", CalibrationData
								.oldTimeValue.toLongString());
						CalibrationDetails += labelRow(
								str(R.string.newtime) + ": ", CalibrationData
								.newTimeValue.toLongString());
						CalibrationDetails += labelRow(
								str(R.string.registrationno) + ": ",
								CalibrationData.VehicleRegistrationNumber);
						CalibrationDetails += labelRow(
								str(R.string.workshop) + ": ",
								CalibrationData.WorkshopName.trim() + ", "
										+ CalibrationData.WorkshopAdres.trim()
										+ "");
						CalibrationDetails += labelRow(
								str(R.string.workshopcard) + ": ",
								CalibrationData.WorkshopCardNumber);
						CalibrationDetails += labelRow(
								str(R.string.tyresize) + ": ",
								CalibrationData.TyreSize);
						CalibrationDetails += labelRow(
								str(R.string.authorisedspeed) + ": ",
								(int) CalibrationData.AuthorisedSpeed + " "
										+ str(R.string.kmh));
						// No line break here so the odometer-after label continues on the same
						// line, which is why that label starts with a comma.
						CalibrationDetails += labelRowWithBreak(
								str(R.string.odometer_before) + ": ",
								CalibrationData.oldOdometerValue.value + " "
										+ str(R.string.km),
								false);
						// When the new odometer value is invalid, the old value is shown again as
						// the value after calibration.
						CalibrationDetails += labelRow(
								", " + str(R.string.odometer_after) + ": ",
								(CalibrationData.newOdometerValue.isValid() ? CalibrationData.newOdometerValue
										: CalibrationData.oldOdometerValue).value
										+ " " + str(R.string.km));
						// True when the current time is later than the stored next calibration
						// date; the date is then shown in error colour instead of secondary
						// colour.
						boolean MaxCalibration = Calendar.getInstance()
								.getTime().getTime() > CalibrationData.nextCalibrationDate.value
								.getTime();
						// The error opening tag pairs with errorColorEnd and the secondary tag with
						// secondaryColorEnd, so both ternaries must choose the same branch.
						CalibrationDetails += "<br/>" + HtmlColors.primaryColorTag
								+ str(R.string.nextcalibration)+": "
								+ HtmlColors.primaryColorEnd
								+ (MaxCalibration ? HtmlColors.errorColorTag
										: HtmlColors.secondaryColorTag)
								+ CalibrationData.nextCalibrationDate.toLongString()
								+ (MaxCalibration ? HtmlColors.errorColorEnd
										: HtmlColors.secondaryColorEnd);

					} else
						// Brak
						CalibrationDetails = str(R.string.nocalibration);
				}
				else
					{
					CalibrationDetails = str(R.string.notreadedfromtacho);
				}
				// Without a parsed file, only the verification or error text is shown.
				if (ESMViewerTachoActivity.isfile) {
					String field_brk = HtmlColors.lineBreak+HtmlColors.lineBreak;
					// The elapsed-days note appears only when the previous download time is valid.
					// More than 90 days is shown in error colour, so 91 days is marked and 90 is
					// not.
					TVMultiText
							.setText(
									Html
											.fromHtml( 
													str(R.string.tachomemory)+field_brk 
													+ labelRow(str(R.string.generation)+": ",
													Byte.toString(esm.getVuGeneration()))
													+ labelRow(
															str(R.string.registrationno)+": ",
															esm.informacjeOgolne.RegistrationNumber)
													+ labelRow(
															str(R.string.vin)+": ",
															esm.informacjeOgolne.VIN)
													+ labelRow(
															str(R.string.company)+": ",
															esm.informacjeOgolne.PrevCompanyName)
													+ HtmlColors.lineBreak
													+ labelRow(str(R.string.lastdownload)+": ",
													esm.informacjeOgolne.PrevDownloadingTime.toLongString() + ", "
													+ esm.informacjeOgolne.PrevCompanyName
													+ " ("+ESMStructures.getShortCardTypeName(esm.informacjeOgolne.PrevFullCardNumberType)+")")
													+ labelRowWithBreak(str(R.string.readeddate)+":"+" ",
															esm.informacjeOgolne.CurrentDateTime.
																	toLongString(),false)
													+ (prevDownloadValid ? " " 
												      + str(R.string.elapsed) 
												      + " " + (multitext_prev_download_nodays > 90 ? HtmlColors.errorColorTag 
															: HtmlColors.secondaryColorTag)
															+ multitext_prev_download_nodays 
															+ " " + str(R.string.tacho_settings_rb_last_days) 
															+ (multitext_prev_download_nodays > 90 ? HtmlColors.errorLineEnd
																	: HtmlColors.secondaryLineEnd) 
													: "")
													+ HtmlColors.lineBreak
													+ HtmlColors.primaryColorTag
													+ str(R.string.controls)
													+ ": "+ HtmlColors.secondaryLineEnd+ HtmlColors.secondaryColorTag
													+ controlsText + HtmlColors.secondaryLineEnd
													+ HtmlColors.primaryColorTag
													+ str(R.string.tacho_params)+": "
													+ HtmlColors.secondaryLineEnd
													+ TachoParameters 
													+ HtmlColors.lineBreak
													+ HtmlColors.primaryColorTag
													+ str(R.string.lastcalibration)+": "
													+ HtmlColors.secondaryLineEnd
													+ CalibrationDetails
													+ field_brk + ESMViewerTachoActivity.VerifyInfo));
				 
				} else
					TVMultiText.setText(Html
							.fromHtml(ESMViewerTachoActivity.VerifyInfo));

			} catch (Exception e) {
				// Any exception, including a missing section, replaces the whole page with the
				// corrupted-file message, so VerifyInfo is not shown in that case.
				e.printStackTrace();
				TVMultiText.setText(Html
						.fromHtml(HtmlColors.errorColorTag + str(R.string.file_corrupted)
								+ HtmlColors.defaultColorEnd));

			}
			return rootView;
		}

		/**
		 * Same as labelRowWithBreak with the line break switched on.
		 */
		private String labelRow(String label, String value) {
			return labelRowWithBreak(label, value, true);
		}

		/**
		 * Wraps the label in the primary colour, puts combinedPrefix between label and value,
		 * closes with secondaryColorEnd and appends a line break only when asked.
		 */
		private String labelRowWithBreak(String label, String value,
				boolean break_line) {
			return HtmlColors.primaryColorTag + label + HtmlColors.combinedPrefix
					+ value + HtmlColors.secondaryColorEnd + (break_line ? HtmlColors.lineBreak : "");
		}
	}

	/**
	 * Lock list from the general section; onCreate adds this tab only when informacjeOgolne is
	 * non-null.
	 */
	public static class UniDataGridFragmentBlokady extends
			UniDataGridFragment {
		@Override
		public ArrayList<Column> GetColumns() {
			ArrayList<Column> cols = new ArrayList<Column>();
			cols.add(Column.Instance(
					str(R.string.companycard_col_fromday),
					COLUMND_DATE_SIZE));
			cols.add(Column.Instance(
					str(R.string.companycard_col_today),
					COLUMND_DATE_SIZE));
			cols.add(Column.Instance(str(R.string.company),
					ESMViewerTachoActivity.COLUMND_DESCRIPTION_SIZE));
			return cols;
		}

		@Override
		public int getCount() {
			// Row count is taken from noOfLocks, so Locks must hold at least that many entries.
			return ((ESMViewerTachoActivity) getActivity()).esm.informacjeOgolne.noOfLocks;
		}

		@Override
		public String[] getItem(int position) {
			ESMTachoInterpreter esm = ((ESMViewerTachoActivity) getActivity()).esm;
			// Columns: lock-in time, lock-out time, then trimmed company name and address joined
			// by a comma.
			return new String[] { 
					esm.informacjeOgolne.Locks	[position].lockInTime.toLongString(),
					esm.informacjeOgolne.Locks[position].lockOutTime.toLongString(),
					esm.informacjeOgolne.Locks[position].CompanyName.trim() + ", "
					+ esm.informacjeOgolne.Locks[position].CompanyAdres.trim() };
		}

		/**
		 * Rows take no action when clicked; the same holds for the other three grids.
		 */
		@Override
		public void onItemClickLV(int position) {

		}

	}

	/**
	 * Event grid over EventRecords, sized by noOfVuEvents.
	 */
	public static class UniDataGridFragmentZdarzenia extends
			UniDataGridFragment {
		@Override
		public ArrayList<Column> GetColumns() {
			ArrayList<Column> cols = new ArrayList<Column>();
			cols.add(Column.Instance(
					str(R.string.companycard_col_fromday),
					COLUMND_DATE_SIZE));
			cols.add(Column.Instance(
					str(R.string.companycard_col_today),
					COLUMND_DATE_SIZE));
			cols.add(Column.Instance(
					str(R.string.companycard_col_cardno),
					COLUMND_CARDNUMBER_SIZE));
			cols.add(Column.Instance(
					str(R.string.description),
					  COLUMND_DESCRIPTION_SIZE));
			return cols;
		}

		@Override
		public int getCount() {
			return ((ESMViewerTachoActivity) getActivity()).esm.zdarzeniaUsterki.noOfVuEvents;
		}

		@Override
		public String[] getItem(int position) {
			ESMTachoInterpreter esm = ((ESMViewerTachoActivity) getActivity()).esm;
			// The end column is blank when the end time equals the begin time. For example, an
			// event that starts and ends at the same moment shows only its start.
			return new String[] {
					esm.zdarzeniaUsterki	.EventRecords[position]
							.EventBeginTime.toLongString(),
					esm	.zdarzeniaUsterki.EventRecords[position]
							.EventEndTime.value.getTime() != esm	.zdarzeniaUsterki
							.EventRecords[position].EventBeginTime.value	.getTime() ?
									esm	.zdarzeniaUsterki.EventRecords[position].EventEndTime.toLongString() : "",
					esm	.zdarzeniaUsterki.EventRecords[position].CardNumberDriverSlotBegin,
					
					ESMStructures.getEventString(esm.zdarzeniaUsterki.EventRecords[position].EventType) };
		}

		@Override
		public void onItemClickLV(int position) {

		}
	}

	/**
	 * Fault grid over FaultRecords, sized by noOfVuFaults. Like the event grid, it blanks the end
	 * time when it equals the begin time.
	 */
	public static class UniDataGridFragmentBledy extends
			UniDataGridFragment {
		@Override
		public ArrayList<Column> GetColumns() {
			ArrayList<Column> cols = new ArrayList<Column>();
			cols.add(Column.Instance(
					str(R.string.companycard_col_fromday),
					COLUMND_DATE_SIZE));
			cols.add(Column.Instance(
					str(R.string.companycard_col_today),
					COLUMND_DATE_SIZE));
			cols.add(Column.Instance(
					str(R.string.companycard_col_cardno),
					COLUMND_CARDNUMBER_SIZE));
			cols.add(Column.Instance(
					str(R.string.description),
					  COLUMND_DESCRIPTION_SIZE));
			return cols;
		}

		@Override
		public int getCount() {
			return ((ESMViewerTachoActivity) getActivity()).esm.zdarzeniaUsterki.noOfVuFaults;
		}

		@Override
		public String[] getItem(int position) {
			ESMTachoInterpreter esm = ((ESMViewerTachoActivity) getActivity()).esm;
			return new String[] {
					esm	.zdarzeniaUsterki.FaultRecords[position].FaultBeginTime.toLongString(),
					
					(esm.zdarzeniaUsterki.FaultRecords[position].FaultBeginTime.value.getTime() != esm
					.zdarzeniaUsterki.FaultRecords[position].FaultEndTime.value.getTime() ? 
							esm.zdarzeniaUsterki.FaultRecords[position].FaultEndTime.toLongString() : ""),
					
					
					esm.zdarzeniaUsterki.FaultRecords[position].CardNumberDriverSlotBegin,
					ESMStructures.getEventString(esm.zdarzeniaUsterki.FaultRecords[position].FaultType) };
		}

		@Override
		public void onItemClickLV(int position) {

		}
	}

	/**
	 * Overspeed grid: both times are always shown, and the average and maximum speeds get the km/h
	 * unit appended.
	 */
	public static class UniDataGridFragmentPrzekroczeniaPredkosci extends
			UniDataGridFragment {
		@Override
		public ArrayList<Column> GetColumns() {
			ArrayList<Column> cols = new ArrayList<Column>();
			cols.add(Column.Instance(
					str(R.string.companycard_col_fromday),
					COLUMND_DATE_SIZE));
			cols.add(Column.Instance(
					str(R.string.companycard_col_today),
					COLUMND_DATE_SIZE));
			cols.add(Column.Instance(
					str(R.string.companycard_col_cardno),
					COLUMND_CARDNUMBER_SIZE));

			cols.add(Column.Instance(str(R.string.avg),
					COLUMND_SPEED_SIZE));
			cols.add(Column.Instance(str(R.string.max),
					COLUMND_SPEED_SIZE));
			return cols;
		}

		@Override
		public int getCount() {
			return ((ESMViewerTachoActivity) getActivity()).esm.zdarzeniaUsterki.NoOfVuOverSpeedingEvents;
		}

		@Override
		public String[] getItem(int position) {
			ESMTachoInterpreter esm = ((ESMViewerTachoActivity) getActivity()).esm;
			// Five values to match the five columns from GetColumns, in the same order.
			return new String[] {	esm	.zdarzeniaUsterki.OverSpeedingEventRecord[position].EventBeginTime	.toLongString(),
					esm	.zdarzeniaUsterki.OverSpeedingEventRecord[position].EventEndTime.toLongString(),
					esm	.zdarzeniaUsterki.OverSpeedingEventRecord[position].CardNumberDriverSlotBegin,
					
					
					esm	.zdarzeniaUsterki.OverSpeedingEventRecord[position].AverageSpeedValue + " " + str(R.string.kmh),
					esm	.zdarzeniaUsterki.OverSpeedingEventRecord[position].MaxSpeedValue + " " + str(R.string.kmh)
			};
		}

		@Override
		public void onItemClickLV(int position) {

		}
	

	}
}
