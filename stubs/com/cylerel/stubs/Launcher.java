/*
 * Runs mainActivity under Robolectric with a card reader and download cable attached, then saves
 * the first screen as a PNG.
 */
package com.cylerel.stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cylerel.app.tachodroid.MyPreferences;
import com.cylerel.app.tachodroid.mainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for a phone: starts mainActivity under Robolectric (the app's host here) and saves
 * what its screen shows to target/screens/main.png, with a card reader holding a driver card
 * and the USB download cable to a vehicle unit plugged in. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		new CardReaderStandIn(TachographCard.driverCard("DRIVER", "STAND IN", "PL00000000000001", new Date(System.currentTimeMillis() - 86400000L * 365),
				new Date(System.currentTimeMillis() + 86400000L * 365), new ArrayList<TachographCard.ActivityDay>(),
				new ArrayList<TachographCard.Vehicle>(), false)).attach();
		new UsbSerialCableStandIn(new VehicleUnit("WX 0001A", "VF1STANDIN0000001", new ArrayList<TachographCard.ActivityDay>(),
				new Date(System.currentTimeMillis() - 86400000L * 28), new Date())).attach();
		screenshot(startApp().getWindow().getDecorView(), "main");
	}

	/** The licence and update server stand-in of the current run. */
	public static ServerStandIn servers;
	/** The calendar provider stand-in of the current run. */
	public static CalendarProviderStandIn calendar;

	/**
	 * Starts the app as the phone's launcher does, with the licence and update server settings
	 * pointing at the server stand-in on this machine and the calendar provider stand-in in place.
	 */
	public static mainActivity startApp() throws IOException
	{
		return startApp(new ServerStandIn());
	}

	public static mainActivity startApp(ServerStandIn servers)
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a1c2b4d6e7f80");
		if (Launcher.servers != null)
			Launcher.servers.stop();
		Launcher.servers = servers;
		RuntimeEnvironment.getApplication().getSharedPreferences(MyPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(mainActivity.PREF_LICENSE_SERVER_URL, servers.licenceUrl()).putString(mainActivity.PREF_UPDATE_SERVER_URL, servers.updateUrl()).commit();
		calendar = CalendarProviderStandIn.register();
		// Robolectric's buildActivity gives an intent naming only the activity, without the
		// ACTION_MAIN and CATEGORY_LAUNCHER a phone's launcher adds.
		mainActivity activity = Robolectric.buildActivity(mainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Lets the app's threads and main loop run until done holds, for at most 60 s.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 60000;
		// Returns after 60 s even when done still fails, so callers must check the condition
		// again.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The page of the main screen's tab that is of this class.
	 */
	public static <T extends Fragment> T page(mainActivity activity, Class<T> type)
	{
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		return null;
	}

	/**
	 * Draws the view into target/screens/NAME.png.
	 */
	public static File screenshot(View view, String name) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		return png;
	}
}
