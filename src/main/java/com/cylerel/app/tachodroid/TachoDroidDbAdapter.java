package com.cylerel.app.tachodroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps the single SendedFiles table, which records each file and when it was sent. open() must be
 * called first, because db stays null until then.
 */
public class TachoDroidDbAdapter {

	public static final String KEY_ID = "_id";
	/**
	 * The *_COLUMN indexes are positions in the columns projection used by every query, not
	 * positions in the table. They must change together with that array.
	 */
	public static final int ID_COLUMN = 0;
	public static final String ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT";

	public static final String KEY_DESCRIPTION = "filename";
	public static final int DESCRIPTION_COLUMN = 1;
	public static final String DESCRIPTION_OPTIONS = "TEXT NOT NULL";

	public static final String KEY_SENDEDTIME = "sendedtime";
	/**
	 * A value of -1 means the file still needs sending (see needSend and
	 * deleteFilesStatusNeedSended). New rows default to 0.
	 */
	public static final int SENDEDTIME_COLUMN = 2;  //minutes
	public static final String SENDEDTIME_OPTIONS = "INTEGER DEFAULT 0";

	public static final String KEY_ADDINFO1 = "addinfo1";
	public static final int ADDINFO1_COLUMN = 3;
	public static final String ADDINFO1_OPTIONS = "INTEGER DEFAULT 0";

	private static final String DB_NAME = "database.db";
	private static final String DB_TachoDroid_TABLE = "SendedFiles";
	/**
	 * onUpgrade drops and recreates the table, so raising this number deletes every stored row.
	 */
	private static final int DB_VERSION = 1;

	private Context context;
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	private String[] columns = { KEY_ID, KEY_DESCRIPTION, KEY_SENDEDTIME,
			KEY_ADDINFO1 };

	private static final String DB_CREATE_TachoDroid_TABLE = "CREATE TABLE "
			+ DB_TachoDroid_TABLE + "( " + KEY_ID + " " + ID_OPTIONS + ", "
			+ KEY_DESCRIPTION + " " + DESCRIPTION_OPTIONS + ", "
			+ KEY_SENDEDTIME + " " + SENDEDTIME_OPTIONS + ", " + KEY_ADDINFO1
			+ " " + ADDINFO1_OPTIONS + ");";
	
	private static final String DROP_TachoDroid_TABLE="DROP TABLE IF EXISTS "+ DB_TachoDroid_TABLE;
	

	public TachoDroidDbAdapter(Context context) {
		this.context = context;
	}

	public TachoDroidDbAdapter open() {
		dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);

		try {
			// If the database cannot be opened for writing, it falls back to read-only. Inserts,
			// updates and deletes then fail.
			db = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			db = dbHelper.getReadableDatabase();
		}

		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Insert a new file status in the database.
	 * 
	 * @param filename
	 *            the name of the file
	 * @param sendedTime
	 *            the sended time
	 * @param addinfo1
	 *            additional info
	 * @return rowId or -1 if failed
	 */
	public long insertFilesStatus(String filename, int sendedTime, int addinfo1) {
		ContentValues cvalues = new ContentValues();
		cvalues.put(KEY_DESCRIPTION, filename);
		cvalues.put(KEY_SENDEDTIME, sendedTime);
		cvalues.put(KEY_ADDINFO1, addinfo1);
		return db.insert(DB_TachoDroid_TABLE, null, cvalues);
	}

	/**
	 * Update the task
	 */
	public boolean updateFilesStatus(FilesStatusTask task) {
		return updateFilesStatus(task.getId(), task.getDescription(),
				task.getSendedTime(), task.getFileType());
	}

	/**
	 * Update the file status with the given id
	 */
	public boolean updateFilesStatus(long id, String filename, int sendedTime,
			int addinfo1) {
		// The id is a long, so putting it directly into the where clause adds only digits. The
		// description lookup uses a bound argument instead.
		String where = KEY_ID + "=" + id;
		ContentValues cvalues = new ContentValues();
		cvalues.put(KEY_DESCRIPTION, filename);
		cvalues.put(KEY_SENDEDTIME, sendedTime);
		cvalues.put(KEY_ADDINFO1, addinfo1);
		// Returns true only if a row changed; an unknown id gives false.
		return db.update(DB_TachoDroid_TABLE, cvalues, where, null) > 0;
	}
	
	  public boolean deleteFilesStatusNeedSended() {
		  
		    // Removes every pending row at once. Returns false when there were none.
		    String where = "sendedtime=-1";
		    return db.delete(DB_TachoDroid_TABLE, where, null) > 0;
		  }

	/**
	 * Delete the file status with the given rowId
	 * 
	 * @param rowId
	 *            id of the file status to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteFilesStatus(long rowId) {
		String where = KEY_ID + "=" + rowId;
		return db.delete(DB_TachoDroid_TABLE, where, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all file statuses in the database
	 * 
	 * @return Cursor over all file statuses
	 */
	public Cursor getAllFilesStatuses() {
		// Newest sends come first. Rows left at the default 0 follow them, and pending rows (-1)
		// come last.
		return db.query(DB_TachoDroid_TABLE, columns, null, null, null, null,
				KEY_SENDEDTIME+" DESC");
	}

	/**
	 * Return the file status that matches the given id
	 * 
	 * @param id
	 *            id of the file status to retrieve
	 * @return matching file status, or null if not found
	 */
	public FilesStatusTask getFilesStatus(long id) {
		String where = KEY_ID + "=" + id;
		Cursor c = db.query(DB_TachoDroid_TABLE, columns, where, null, null,
				null, KEY_SENDEDTIME+" DESC");
		FilesStatusTask result = null;
		if (c != null && c.moveToFirst()) {
			String filename = c.getString(DESCRIPTION_COLUMN);
			int addinfo1 = c.getInt(ADDINFO1_COLUMN);
			int sendedTime = c.getInt(SENDEDTIME_COLUMN);
			result = new FilesStatusTask(id,
					filename, sendedTime, addinfo1);
		}
		if (c != null)
			c.close();
		return result;
	}
	
	public FilesStatusTask getFilesStatus(String description) {
		String where = KEY_DESCRIPTION + "=?";
		// The schema does not make filename unique. If several rows share it, only the first row
		// returned is used, and with no ORDER BY that row is not fixed. A null description is
		// searched as the text "null".
		Cursor c = db.query(DB_TachoDroid_TABLE, columns, where, new String[] { String.valueOf(description) }, null, null, null);
		FilesStatusTask result=null;
		if (c != null && c.moveToFirst()){
			long id = c.getInt(ID_COLUMN);
			String filename = c.getString(DESCRIPTION_COLUMN);
			int addinfo1 = c.getInt(ADDINFO1_COLUMN);
			int sendedTime = c.getInt(SENDEDTIME_COLUMN);
			result= new FilesStatusTask(id, filename, sendedTime, addinfo1);
		}
		if (c != null)
			c.close();
		return result;
	}

	/**
	 * Class that implements the FilesStatus Task for saving on db
	 * 
	 */
	public static class FilesStatusTask {

		private long id;
		private String description;
		private int sendedtime;
		private int addinfo1;

		/**
		 * Create a new task using the specified parameters
		 * 
		 * @param id
		 *            unique identifier of task
		 * @param description
		 *            description of the task
		 * @param sendedtime
		 *            sended time, -1 if the file still needs to be sent
		 * @param addinfo1
		 *            additional info
		 */
		public FilesStatusTask(long id, String description, int sendedtime,
				int addinfo1) {
			this.id = id;
			this.description = description;
			this.sendedtime = sendedtime;
			this.addinfo1 = addinfo1;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public int getSendedTime() {
			return sendedtime;
		}
		public void setSendedTime(int sendedtime) {
			 this.sendedtime = sendedtime;
		}

		/**
		 * The file type is stored in the addinfo1 column.
		 */
		public int getFileType() {
			return addinfo1;
		}

		public void setFileType(int fileType) {
			this.addinfo1 = fileType;
		}

		

		public String getDescription() {
			return description;
		}

		public void setDescription(String text) {
			this.description = text;
		}

		public boolean needSend() {
			return sendedtime == -1;
		}

	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE_TachoDroid_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// script for upgrade
			db.execSQL(DROP_TachoDroid_TABLE);
			onCreate(db);
		}
	}

}
