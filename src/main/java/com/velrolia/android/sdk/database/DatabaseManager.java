/*
 * Keeps a cache of ad creatives in a single SQLite table, each row holding the creative's JSON
 * next to the lookup values it was stored under. One shared instance is built on the application
 * context. storeCreative writes a row from an AdDAO and its request values, and fetchCreative
 * picks one random matching row and rebuilds an AdDAO from its JSON. Both run under the same lock,
 * opening the shared db field at the start and closing and clearing it at the end.
 */
package com.velrolia.android.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager extends SQLiteOpenHelper {

	private static DatabaseManager instance = null;

	/**
	 * The application context is taken so the singleton keeps no reference to the Context the
	 * caller passed, such as an Activity.
	 */
	public static DatabaseManager getInstance(Context context) {
		if (DatabaseManager.instance == null) {
			DatabaseManager.instance = new DatabaseManager(
					context.getApplicationContext());
		}
		return DatabaseManager.instance;
	}

	private SQLiteDatabase db = null;
	
	/**
	 * Fetches and stores take the write lock: each opens and closes the shared db field.
	 */
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock w = rwl.writeLock();
	

	private DatabaseManager(Context context) {
		super(context, DatabaseManager.DATABASE_NAME, null,
				DatabaseManager.DATABASE_VERSION);
	}

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "adition.db";
	
	static class AditionDatabaseContract{

		static public class Tables {
			public static final String CREATIVE = "creative";
		}

		static public class CreativeColumns {
			public static final String CREATIVE_ID = "creative_id";
			public static final String NETWORK_ID = "network_id";
			public static final String CONTENT_UNIT_ID = "content_unit_id";
			public static final String JSON_CREATIVE_CONTENT = "json_creative_content";
			public static final String KEYWORD = "keyword";
			public static final String HUMAN_LANGUAGE = "human_language";
			public static final String TRACKING_GROUP_NAME = "tracking_group_name";
			public static final String MAX_WIDTH = "max_width";
			public static final String MAX_HEIGHT = "max_height";
		}
	}
	
	/**
	 * Every column is NOT NULL, so a store with a null keyword, language or tracking group name
	 * makes the insert fail. max_width and max_height get integer affinity, which the size
	 * comparisons in fetchCreative rely on.
	 */
	private static final String TABLE_CREATIVE_DEFINITION = "CREATE TABLE "
			+ AditionDatabaseContract.Tables.CREATIVE + "( "
			+ AditionDatabaseContract.CreativeColumns.CREATIVE_ID
			+ " TEXT NOT NULL, "
			+ AditionDatabaseContract.CreativeColumns.NETWORK_ID
			+ " TEXT NOT NULL, "
			+ AditionDatabaseContract.CreativeColumns.CONTENT_UNIT_ID
			+ " TEXT NOT NULL, "
			+ AditionDatabaseContract.CreativeColumns.KEYWORD
			+ " TEXT NOT NULL, "
			+ AditionDatabaseContract.CreativeColumns.HUMAN_LANGUAGE
			+ " TEXT NOT NULL, "
			+ AditionDatabaseContract.CreativeColumns.TRACKING_GROUP_NAME
			+ " TEXT NOT NULL,"
			+ AditionDatabaseContract.CreativeColumns.MAX_WIDTH
			+ " INT NOT NULL, "
			+ AditionDatabaseContract.CreativeColumns.MAX_HEIGHT
			+ " INT NOT NULL, "
			+ AditionDatabaseContract.CreativeColumns.JSON_CREATIVE_CONTENT
			+ " TEXT NOT NULL)";

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// SQLiteOpenHelper calls this from inside getWritableDatabase, while the calling fetch or
		// store holds the write lock.
		db.execSQL(DatabaseManager.TABLE_CREATIVE_DEFINITION);	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// no upgrade for database version 1
	}

	public AdDAO fetchCreative(final String contentUnitId,
			final String networkId, final String keyword,
			final String trackingGroupName, final String humanLanguage,
			final int width, final int height) {

		w.lock(); //synchronize database access to avoid creating new database instances
		
		try {
			this.openDatabase();
	
			// Text columns must match exactly, while the stored sizes must be at most the
			// requested ones. A row stored at 320 by 50 matches a request for 320 by 100 but not
			// one for 300 by 50.
			final String selectionClause = AditionDatabaseContract.CreativeColumns.CONTENT_UNIT_ID
					+ " = ?"
					+ " AND "
					+ AditionDatabaseContract.CreativeColumns.NETWORK_ID
					+ " = ?"
					+ " AND "
					+ AditionDatabaseContract.CreativeColumns.KEYWORD
					+ " = ?"
					+ " AND "
					+ AditionDatabaseContract.CreativeColumns.TRACKING_GROUP_NAME
					+ " = ?"
					+ " AND "
					+ AditionDatabaseContract.CreativeColumns.HUMAN_LANGUAGE
					+ " = ?"
					+ " AND "
					+ AditionDatabaseContract.CreativeColumns.MAX_WIDTH
					+ " <= ?"
					+ " AND "
					+ AditionDatabaseContract.CreativeColumns.MAX_HEIGHT + " <= ?";
	
			// The sizes are bound as strings. Because the compared columns have integer affinity,
			// SQLite converts "320" to the number 320 first, so the comparison is numeric rather
			// than textual.
			final String[] whereArgs = { contentUnitId, networkId, keyword,
					trackingGroupName, humanLanguage, String.valueOf(width),
					String.valueOf(height) };
	
			// The last argument becomes the ORDER BY clause, so the matches are shuffled and only
			// one is read.
			final Cursor c = db.query(
					AditionDatabaseContract.Tables.CREATIVE, null,
					selectionClause, whereArgs, null, null,
					"RANDOM() LIMIT 1");
	
			AdDAO creative = null;
			// No matching row returns null. So does a stored value that is not valid JSON, since
			// only the JSONObject parse can throw here and that failure is logged.
			if (c.moveToFirst()) {
	
				try {
					creative = new AdDAO(
							new JSONObject(
									c.getString(c
											.getColumnIndex(AditionDatabaseContract.CreativeColumns.JSON_CREATIVE_CONTENT))));
				} catch (final JSONException e) {
					Log.d("problem creating ad from db in DatabaseManager");
				}
			}
			c.close();
			
			this.closeDatabase();
			
			return creative;
			
		} finally {
			w.unlock();
		}
	}

	public void storeCreative(final AdDAO creative,
			final String contentUnitId, final String networkId,
			final String keyword, final int width, final int height,
			final String trackingGroupName, final String humanLanguage) {

		w.lock(); //synchronize database access to avoid creating new database instances
		
		try {
			// For example, networkId 7, campaignId 12, bannerId 3 and contentunitId 99 give the id
			// "7_12_3_99".
			final String creativeId = String.format("%s_%s_%s_%s",
					creative.networkId, creative.campaignId, creative.bannerId,
					creative.contentunitId);
	
			this.openDatabase();
	
			final ContentValues insertValues = new ContentValues();
			insertValues.put(AditionDatabaseContract.CreativeColumns.CREATIVE_ID,
					creativeId);
			// The network and content unit columns take the creative's own ids, while keyword,
			// language, tracking group and sizes come from the parameters.
			insertValues.put(AditionDatabaseContract.CreativeColumns.NETWORK_ID,
					creative.networkId);
			insertValues.put(AditionDatabaseContract.CreativeColumns.CONTENT_UNIT_ID,
					creative.contentunitId);
			insertValues.put(AditionDatabaseContract.CreativeColumns.KEYWORD,
					keyword);
			insertValues.put(AditionDatabaseContract.CreativeColumns.HUMAN_LANGUAGE,
					humanLanguage);
			insertValues.put(AditionDatabaseContract.CreativeColumns.TRACKING_GROUP_NAME,
					trackingGroupName);
			insertValues.put(AditionDatabaseContract.CreativeColumns.MAX_WIDTH,
					width);
			insertValues.put(AditionDatabaseContract.CreativeColumns.MAX_HEIGHT,
					height);
			// creative.json must not be null, as it is for an AdDAO from the no-arg constructor.
			insertValues.put(AditionDatabaseContract.CreativeColumns.JSON_CREATIVE_CONTENT,
					creative.json.toString());
	
			// SQLiteDatabase.replace logs a failed insert and returns -1 instead of throwing, so
			// the close and unlock steps still run.
			db.replace(AditionDatabaseContract.Tables.CREATIVE, null, insertValues);
			this.closeDatabase();
			
		} finally {
			w.unlock();
		}
	}

	/**
	 * Reuses db when it is already open. If getWritableDatabase throws, the exception is swallowed
	 * and db stays null.
	 */
	private void openDatabase() {
		try {
			if (db == null) {
				db = getWritableDatabase();
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Clearing db after closing makes the next openDatabase call ask the helper for a database
	 * again.
	 */
	private void closeDatabase() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
