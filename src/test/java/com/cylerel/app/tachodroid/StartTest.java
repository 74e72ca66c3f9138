package com.cylerel.app.tachodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cylerel.stubs.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startsWithThreeTabsAndDemoLicence() throws Exception
	{
		mainActivity activity = Launcher.startApp();
		assertEquals(3, activity.getActionBar().getTabCount());
		TextView welcome = activity.findViewById(R.id.TextView_welcomedescription);
		assertTrue(welcome.getText().toString(), welcome.getText().toString().contains(activity.getString(R.string.demo)));
	}
}
