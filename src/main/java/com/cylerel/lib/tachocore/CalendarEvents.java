/*
 * Creates one-hour calendar events with a 15-minute alert, either by writing rows through the
 * calendar content provider or by opening the system insert screen. Each event is keyed by the
 * String hashCode of appname + eventType + eventText, so adding the same text again first removes
 * the earlier event. The direct path remembers the event ID in the shared preferences under
 * "Event" + hash, while the edit path searches for an octal tag stored in the event location. Any
 * exception from either path is shown as a toast instead of being thrown.
 */
package com.cylerel.lib.tachocore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarEvents
{

	SharedPreferences preferences;
	Context ctx;
	String appname;
	/**
	 * Fixed calendar row IDs written into Events.CALENDAR_ID: autodelete events go to 1, all
	 * others to 3.
	 */
	protected static final int CALENDAR_ID_LOCAL = 1;
	protected static final int CALENDAR_ID_AUTODELETE = 2;
	protected static final int CALENDAR_ID_USER = 3;

	public CalendarEvents(Context ctx, String appname, SharedPreferences preferences)
	{
		this.ctx = ctx;
		this.appname = appname;
		this.preferences = preferences;
	}

	public void AddToCalendar(boolean DirectWrite, String eventType, String eventText, boolean autodelete, boolean EditOnCalendarIfRequest, int daysDelta)
	{
		// The start is the current hour on the day daysDelta days away; for example, 14:37 today
		// with daysDelta 2 becomes 14:00 two days later.
		Calendar beginTime = Calendar.getInstance();
		beginTime.set(Calendar.SECOND, 0);
		beginTime.set(Calendar.MINUTE, 0);
		beginTime.set(Calendar.MILLISECOND, 0);
		beginTime.add(Calendar.DATE, daysDelta);
		try
		{
			if (EditOnCalendarIfRequest)
				AddToCalendarWithEdit(beginTime, eventType, eventText, autodelete);
			else
				AddToCalendarDirect(beginTime, eventType, eventText, autodelete);
		}
		catch (Exception e)
		{
			mainActivityBase.mainActivityBaseInstance.ToastMessage(mainActivityBase.str(R.string.add_calendar_event_error));
		}
	}

	private void AddToCalendarDirect(Calendar beginTime, String eventType, String eventText, boolean autodelete)
	{
		// The 32-bit hashCode is widened to long and can be negative; the same value names the
		// preference key and, cast back to int, the octal tag.
		long hash = (appname + eventType + eventText).hashCode();
		long oldEventID = preferences.getLong("Event" + hash, 0);
		if (oldEventID != 0)
			deleteEvent(oldEventID);

		// toOctalString reads the int as unsigned, so a negative hash gives an 11-digit tag with
		// no minus sign.
		String UID_Event = "ID=" + Integer.toOctalString((int) (hash));

		ContentResolver cr = ctx.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Events.DTSTART, beginTime.getTimeInMillis());
		values.put(Events.DTEND, beginTime.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);
		values.put(Events.TITLE, eventText + ", " + appname + ", " + eventType);
		values.put(Events.CALENDAR_ID, autodelete ? CALENDAR_ID_LOCAL : CALENDAR_ID_USER);
		values.put(Events.EVENT_LOCATION, UID_Event);
		values.put(Events.HAS_ALARM, true);
		values.put(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		Uri uri = cr.insert(Events.CONTENT_URI, values);
		// The new row's ID is the last path segment of the returned URI; it links the reminder and
		// is saved so the next call with the same key can delete this event.
		long eventID = Long.parseLong(uri.getLastPathSegment());

		values = new ContentValues();
		values.put(Reminders.MINUTES, 15);
		values.put(Reminders.EVENT_ID, eventID);
		values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		cr.insert(Reminders.CONTENT_URI, values);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("Event" + hash, eventID);
		// commit writes synchronously, so the ID is stored before the method returns.
		editor.commit();
	}

	private void AddToCalendarWithEdit(Calendar beginTime, String eventType, String eventText, boolean autodelete)
	{
		long hash = (appname + eventType + eventText).hashCode();
		String UID_Event = "ID=" + Integer.toOctalString((int) (hash));

		// Both paths put the same tag in the location, so this also removes directly written
		// events with the same key; the preference entry is not cleared.
		FindAndDeleteEvent(UID_Event);

		Intent intent = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis()).putExtra(Events.TITLE, eventText + ", " + appname + ", " + eventType)
				.putExtra(Events.EVENT_LOCATION, UID_Event).putExtra(Events.AVAILABILITY, Events.AVAILABILITY_FREE)
				.putExtra("LOCAL", autodelete);

		ctx.startActivity(intent);
	}

	private void FindAndDeleteEvent(String UID_Event)
	{
		String[] proj = new String[] { Events._ID };
		String selection = "(" + Events.EVENT_LOCATION + " LIKE ?)";
		// The leading % matches the tag at the end of any location text; LIKE gives _ a special
		// meaning, but the tag holds only ID, = and octal digits.
		String[] selectionArgs = new String[] { "%" + UID_Event };
		ContentResolver cr = ctx.getContentResolver();
		Cursor fnd = cr.query(Events.CONTENT_URI, proj, selection, selectionArgs, null);
		while (fnd.moveToNext())
		{
			long id = fnd.getLong(0);
			deleteEvent(id);
		}
		fnd.close();
	}

	private void deleteEvent(long id)
	{
		// Delete failures are swallowed so that a stale stored ID does not stop the new event from
		// being added.
		try
		{
			Uri deleteuri = ContentUris.withAppendedId(Events.CONTENT_URI, id);
			ContentResolver cr = ctx.getContentResolver();
			cr.delete(deleteuri, null, null);
		}
		catch (Exception e)
		{
		}
	}
}
