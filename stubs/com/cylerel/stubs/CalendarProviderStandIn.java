package com.cylerel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's calendar provider (CalendarContract; the calendar app can't be had
 * here): events and reminders in an in-memory database, with insert, query and delete by id.
 * Deleting an event deletes its reminders.
 */
public class CalendarProviderStandIn extends ContentProvider
{
	private SQLiteDatabase db;

	/** Registers the provider under the calendar authority; returns it for a test to look into. */
	public static CalendarProviderStandIn register()
	{
		return Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
	}

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
				+ " hasAlarm INTEGER, availability INTEGER, eventTimezone TEXT)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
		return true;
	}

	private static String table(Uri uri)
	{
		return uri.getPathSegments().get(0);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String id = String.valueOf(ContentUris.parseId(uri));
		if (table(uri).equals("events"))
			db.delete("reminders", "event_id = ?", new String[] { id });
		return db.delete(table(uri), "_id = ?", new String[] { id });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
