/*
 * Opens a company-card file named by the "fname" extra, parses it with ESMCardInterpreter and
 * builds an HTML verification text. It then shows a tabbed pager: a card page with that text and,
 * when the file parsed and has company activity records, an activity grid. The static VerifyInfo
 * and isfile fields carry results to the card page, while the grid reads the records through
 * getActivity(). Parsing finishes inside onCreate before any tab is added, so the pages always see
 * the final result.
 */
package com.cylerel.app.tachodroid;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.cylerel.app.commodities.HtmlColors;
import com.cylerel.app.esm.ESMCardInterpreter;
import com.cylerel.app.esm.ESMStructures;
import com.cylerel.app.esm.verfiers.ESMCardCompanyVerfier;
import com.cylerel.app.esm.verfiers.ESMVerifier;
import com.cylerel.lib.tachocore.LibInit;
import com.cylerel.lib.tachocore.TabsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ESMViewerCardCompanyActivity extends FragmentActivity {

    /**
     * HTML for the card page. It is reset on each create, then set to the verification result or
     * to an error message.
     */
    public static String VerifyInfo = "";
    private ViewPager mPager;

    private TabsAdapter mTabsAdapter;
	public ESMCardInterpreter esm = new ESMCardInterpreter();

    private ActionBar bar;

    /**
     * True only after both parsing and verification finished without an exception.
     */
    public static boolean isfile = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.esmviewer_main);

        Intent intent = getIntent();
        String filename = intent.getStringExtra("fname");
        isfile = false;
        VerifyInfo = "";
        // With no file name, nothing is parsed and VerifyInfo stays empty, so the card page shows
        // only its heading.
        if (filename != null && !filename.isEmpty())
            try {
                File f = new File(filename);
                esm.Interpret(f, ".crypted", mainActivity.GetCipherDecryptMode());
                VerifyInfo = ESMCardCompanyVerfier.GetVerifyInfo(f, getAssets(), ".crypted", mainActivity.getCipherDesc(),ESMVerifier.ESMCertificateProfile.OLD);
                // Set last, so an exception in either call above leaves it false and hides the
                // activity tab.
                isfile=true;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure replaces the text with the no-file message wrapped in the error
                // colour tags.
                VerifyInfo = HtmlColors.errorColorTag + str(R.string.esmview_nofile) + HtmlColors.defaultColorEnd;
            }

        mPager = (ViewPager) findViewById(R.id.esmviewerpager);

        bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The second argument is the mask. Show-title is in the mask but not set, so the title is
        // cleared while the Up arrow is turned on.
        bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        mTabsAdapter = new TabsAdapter(this, mPager);
        mTabsAdapter.addTab(bar.newTab().setText(str(R.string.card)), ESMViewerCardCompany1PageFragment.class, null);
        // The activity tab needs both a parsed file and a non-null record list, since the grid
        // reads that list for its row count.
        if (isfile && esm.companyActivityRecords!=null)
            mTabsAdapter.addTab(bar.newTab().setText(str(R.string.activity)), UniDataGridFragmentActivity.class, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    super.onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps to the previous page and leaves the activity only from the first page.
        if(mPager.getCurrentItem() == 0){
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * Passes the path under the "fname" key that onCreate reads. SINGLE_TOP avoids stacking a
     * second viewer on top of a running one.
     */
    static void show(Context context, String fn) {
        Intent intent = new Intent(context, ESMViewerCardCompanyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fname", fn);
        context.startActivity(intent);
    }

    /**
     * Pages from a fixed fragment list given at construction, where page i is list element i.
     */
    public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> mFragments;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return mFragments.get(i);
        }
    }

    public static String str(int id) {
        return LibInit.str(id);
    }

    public static class ESMViewerCardCompany1PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflate the layout containing a title and body text.
            ViewGroup rootView = (ViewGroup) inflater
                    .inflate(R.layout.esmviewer_page1, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.textView_esmviewer_multitext);

            // Built from the static VerifyInfo, so the page shows whatever the latest onCreate
            // stored.
            textView.setText(Html.fromHtml(str(R.string.companycard) + HtmlColors.lineBreak + HtmlColors.lineBreak + VerifyInfo));
            return rootView;
        }
    }

    /**
     * Fills a six-column grid from the activity's company activity records, shown in reverse list
     * order.
     */
    public static class UniDataGridFragmentActivity extends UniDataGridFragment {
        public int getCount() {
            return ((ESMViewerCardCompanyActivity) getActivity()).esm.companyActivityRecords.size();
        }
        public String[] getItem(int pos) {
            // ActivityType indexes this array directly, so it must be 0 to 4. A value of 0 gives
            // an empty cell, and 1 to 4 give the four activity names.
            String[] activity_string={"",str(R.string.companycard_activity1),str(R.string.companycard_activity2),str(R.string.companycard_activity3),str(R.string.companycard_activity4)};
            ESMCardInterpreter i = ((ESMViewerCardCompanyActivity) getActivity()).esm;
            // Reverses the order. For example, with 5 records, row 0 shows record 4 and row 4
            // shows record 0.
            int p = (getCount() - 1) - pos;
            // Six cells in the column order of GetColumns. The card number and short card type are
            // joined by a space and trimmed, so an empty type leaves no trailing space.
            return new String[]{i.companyActivityRecords.get(p).ActivityTime.toLongString(),activity_string[i.companyActivityRecords.get(p).ActivityType],i.companyActivityRecords.get(p).downloadPeriodBegin.toDateString(true),i.companyActivityRecords.get(p).downloadPeriodEnd.toDateString(true),i.companyActivityRecords.get(p).vehicleRegistrationNumber,(i.companyActivityRecords.get(p).cardNumber+" "+ESMStructures.getShortCardTypeName(i.companyActivityRecords.get(p).cardType)).trim()};
        }
        /**
         * Tapping a row does nothing.
         */
        public void onItemClickLV(int position) {

        }
        @Override
        public ArrayList<Column> GetColumns() {
            // Each column gets a title and a width. The column order must match the cells returned
            // by getItem.
            ArrayList<Column> cols=new ArrayList<Column>();
            cols.add(Column.Instance(str(R.string.companycard_col_day),100));
            cols.add(Column.Instance(str(R.string.companycard_col_activity),100));
            cols.add(Column.Instance(str(R.string.companycard_col_fromday),100));
            cols.add(Column.Instance(str(R.string.companycard_col_today),100));
            cols.add(Column.Instance(str(R.string.companycard_col_vehicle),125));
            cols.add(Column.Instance(str(R.string.companycard_col_card),135));
            return cols;
        }
    }
}
