/*
 * Stores ad items in the single "ads" table of the SQLite file "ads.db", keyed by the id text.
 * Each static method opens a new helper, runs one query or write, and closes the helper in a
 * finally block. The synchronized methods lock on the class, so they do not overlap one another.
 * update takes no lock itself but does its work through setStatus, which does.
 */
package com.melnefen.newad.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnefen.newad.core.model.AdItem;

/**
 * The ads seen so far, in SQLite. Status 1 means to be shown; STATUS_SHOWN, shown.
 */
public class AdStorage extends SQLiteOpenHelper {

	public static final int STATUS_SHOWN = 2;

	private static final String TABLE = "ads";
	/**
	 * find reads the columns by index, 0 to 6, so this order must match the reads there.
	 */
	private static final String[] COLUMNS = { "id", "title", "content", "icon_url", "style", "preload", "status" };

	private AdStorage(Context context) {
		super(context.getApplicationContext(), "ads.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ads (id TEXT PRIMARY KEY, title TEXT, content TEXT, icon_url TEXT, "
				+ "style INTEGER, preload INTEGER, status INTEGER)");
	}

	/**
	 * The schema is still at version 1, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static synchronized AdItem find(Context context, String id) {
		AdStorage storage = new AdStorage(context);
		try {
			Cursor cursor = storage.getReadableDatabase().query(TABLE, COLUMNS, "id = ?", new String[] { id }, null, null, null);
			try {
				// An id with no row gives null; filterItems treats that as an item not yet shown.
				if (!cursor.moveToFirst()) {
					return null;
				}
				AdItem item = new AdItem();
				item.id = cursor.getString(0);
				item.title = cursor.getString(1);
				item.content = cursor.getString(2);
				item.iconUrl = cursor.getString(3);
				item.style = cursor.getInt(4);
				// insert stores preload as 1 or 0; here any non-zero value reads back as true.
				item.preload = cursor.getInt(5) != 0;
				item.status = cursor.getInt(6);
				return item;
			} finally {
				cursor.close();
			}
		} finally {
			storage.close();
		}
	}

	public static synchronized void insert(Context context, AdItem item) {
		ContentValues values = new ContentValues();
		values.put("id", item.id);
		values.put("title", item.title);
		values.put("content", item.content);
		values.put("icon_url", item.iconUrl);
		values.put("style", item.style);
		values.put("preload", item.preload ? 1 : 0);
		values.put("status", item.status);
		AdStorage storage = new AdStorage(context);
		try {
			// SQLiteDatabase.insert reports a conflict by returning -1 instead of throwing, so
			// inserting an id that already exists leaves the old row as it was.
			storage.getWritableDatabase().insert(TABLE, null, values);
		} finally {
			storage.close();
		}
	}

	/** Marks a stored item to be shown again. */
	public static void update(Context context, String id) {
		setStatus(context, id, 1);
	}

	public static synchronized void setStatus(Context context, String id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		AdStorage storage = new AdStorage(context);
		try {
			// This updates existing rows only: for an id that was never inserted nothing changes,
			// and find still returns null for it.
			storage.getWritableDatabase().update(TABLE, values, "id = ?", new String[] { id });
		} finally {
			storage.close();
		}
	}
}
