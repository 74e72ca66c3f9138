package com.cylerel.app.tachodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startsWithThreeTabsAndDemoLicence()
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
		ActivityController<mainActivity> controller = Robolectric.buildActivity(mainActivity.class).setup();
		mainActivity activity = controller.get();
		ShadowLooper.idleMainLooper();
		assertEquals(3, activity.getActionBar().getTabCount());
		TextView welcome = activity.findViewById(R.id.TextView_welcomedescription);
		assertTrue(welcome.getText().toString(), welcome.getText().toString().contains("DEMO"));
	}
}
