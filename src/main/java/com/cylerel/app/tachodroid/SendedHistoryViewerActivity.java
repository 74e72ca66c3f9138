package com.cylerel.app.tachodroid;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the files that have already been sent, newest first.
 */
public class SendedHistoryViewerActivity extends FragmentActivity {
	private ActionBar bar;
	public static Context context;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restored by the system after the process was killed, without show(): the list has no
		// mainActivity to read from, so this screen closes and the one below it comes back.
		if (context == null) {
			super.onCreate(null);
			finish();
			return;
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sendedhistory);
		
		bar = getActionBar();
		int mask = ActionBar.DISPLAY_HOME_AS_UP;
		bar.setDisplayOptions(mask, mask);
	}

	/**
	 * Stores the caller in a static field. The grid fragment's constructor casts it to
	 * mainActivity to reach dbAdapter, so this must be called from a mainActivity before the
	 * fragment is created.
	 */
	static void show(Context context) {
		SendedHistoryViewerActivity.context=context;
		Intent intent = new Intent(context, SendedHistoryViewerActivity.class);
		// If this activity is already on top, it is reused instead of another copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new
				// task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(this)
						// Add all of this activity's parents to the back stack
						.addNextIntentWithParentStack(upIntent)
						// Navigate up to the closest parent
						.startActivities();
			} else {
				// This activity is part of this app's task, so simply
				// go back.
				
				super.onBackPressed();
				
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public static String str(int str_id) {
		return mainActivity.str(str_id);
	}
	
	
	/**
	 * Rows are read once, in the constructor. The list does not change until the fragment is
	 * created again.
	 */
	public static class UniDataGridFragmentSendedHistory extends UniDataGridFragment {
	
		
		List<TachoDroidDbAdapter.FilesStatusTask> tasks=new ArrayList<TachoDroidDbAdapter.FilesStatusTask>();
		
		public UniDataGridFragmentSendedHistory(){
			
			Cursor c = ((mainActivity)SendedHistoryViewerActivity.context).dbAdapter.getAllFilesStatuses();
			if (c != null) {
				if (c != null && c.moveToFirst()) {
					do {
						
						long id=c.getLong(TachoDroidDbAdapter.ID_COLUMN);
						String description=c.getString(TachoDroidDbAdapter.DESCRIPTION_COLUMN);
						int stSended=c.getInt(TachoDroidDbAdapter.SENDEDTIME_COLUMN);
						// A sendedtime of -1 marks a file still waiting to be sent, so such rows
						// are skipped. The order follows the cursor, which sorts by sendedtime
						// descending.
						if(stSended!=-1)tasks.add(new TachoDroidDbAdapter.FilesStatusTask(id,description,stSended,0));
						
					} while (c.moveToNext());
				}
				// release the cursor
				c.close();
			}
			
		}

		 @Override
	     public int getCount() {
		
	            return tasks.size();
	        }

	        @Override
	        public String[] getItem(int index) {
	        	// sended time is stored in minutes
	        	int sendedTime = tasks.get(index).getSendedTime();
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault() );
				// The 60l and 1000l literals make the product a long before it can overflow int.
				// For example, 28,000,000 minutes becomes 1,680,000,000,000 ms.
				return new String[] { dateFormat.format(new Date(sendedTime*60l*1000l).getTime()), tasks.get(index).getDescription()};

	        }

	        @Override
	        public ArrayList<Column> GetColumns() {
	            ArrayList<Column> columns = new ArrayList<Column>();
	          
	            columns.add(Column.Instance(SendedHistoryViewerActivity.str(R.string.esmview_date), 135));
	            columns.add(Column.Instance(SendedHistoryViewerActivity.str(R.string.esmview_file), 300));
	            return columns;
	        }

	        public String getTitle() {
	            return "Lista";
	        }
	    }

}
