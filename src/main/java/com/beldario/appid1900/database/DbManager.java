/*
 * Serves as the base helper for every table class: each subclass gives a table name and a create
 * statement, and the shared methods insert, update, delete, select, check for the table and run
 * transactions on that one table. They all work through the handle opened in the constructor.
 * Classes built on user_db.sqlite pass a plain Context and the settings version. The others pass a
 * DbContext and a file name at version 1. Only user_db.sqlite gets tables created or altered by
 * the helper callbacks, and the handle stays open until closeDatabase.
 */
package com.beldario.appid1900.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.Settings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbManager extends SQLiteOpenHelper {
	String LOG_TAG = "DbManager";
	
	/**
	 * Opened writable in every constructor; closeDatabase sets it back to null, and after that the
	 * null-guarded methods return false or do nothing.
	 */
	SQLiteDatabase db = null;
	final static int MY_DB_VER = 1;
	private Context context;
	String dbName = "";
	
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock readLock = rwl.readLock();
    private final Lock writeLock = rwl.writeLock();
	
	/**
	 * Opens the database at once, so onCreate or onUpgrade runs during construction whenever the
	 * version stored in the file differs from the one given here.
	 */
	public DbManager(Context context, String dbName, int version) {
		super (context, dbName, null, version);
		this.dbName = dbName;
		Log.d(LOG_TAG, "constructor called");
		this.context = context;
		db = getWritableDatabase();
	}
	
	/**
	 * Same steps as the Context constructor, but the helper receives the DbContext; dbName is kept
	 * for the name checks in onCreate and onUpgrade.
	 */
	public DbManager(DbContext context, String dbName, int version) {
		super (context, dbName, null, version);
		this.dbName = dbName;
		Log.d(LOG_TAG, "constructor called");
		this.context = context;
		db = getWritableDatabase();
	}
	
	
	/**
	 * Fixes the version at MY_DB_VER, which is 1.
	 */
	public DbManager(DbContext context, String dbName) {
		this(context, dbName, MY_DB_VER);
	}
	
	public abstract String getTableName();
	
	public abstract String getCreateTable();
	
	/**
	 * Only the file named user_db.sqlite gets a table here, and only this subclass's table: when
	 * the file is first made, the class that opens it first creates its own table. Other tables in
	 * that file have to be made later, for instance through createTableIfNotExists.
	 */
	public void onCreate(SQLiteDatabase db) {
		if (dbName.equals("user_db.sqlite"))
			db.execSQL(getCreateTable());
	}
	
	/**
	 * Alters user_db.sqlite only when coming from version 4: going from 4 to 5 adds app_id to
	 * markers, while going from 3 to 5 changes nothing. The helper writes the new version into the
	 * file after the first upgrade, so only the onUpgrade of the class that first opens the file
	 * at that version runs.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
		if (dbName.equals("user_db.sqlite")){
			if (oldVersion == 4){
				Log.d(LOG_TAG, "Alter table call");
				db.execSQL("ALTER TABLE markers ADD COLUMN app_id TEXT");
			}
		}
	}
	
	/**
	 * Gets the writable handle again only while one is already held; after closeDatabase, db stays
	 * null.
	 */
	public void initDatabase() {
		if (db != null)
			db = getWritableDatabase();
	}
	
	public void closeDatabase() {
		if (db != null){
			Log.d(LOG_TAG, "Закрыли DB");
			db.close();
			db = null;
		}
	}
	
	public String getDropTable() {
		return "DROP TABLE IF EXISTS " + getTableName();
	}
	
	/**
	 * Returns the new row id, or -1 if the insert throws; the read lock is released in finally on
	 * both paths. A non-null nullColumnHack lets an empty ContentValues still insert a row, with
	 * that column set to NULL.
	 */
	public long insert(ContentValues cv, String nullColumnHack) {
        readLock.lock();
		try {
			return db.insert(getTableName(), nullColumnHack, cv);
		} catch (SQLiteException e) {
			Log.d(LOG_TAG, "SQLiteException= " + e);
			return -1;
		} catch (Exception e) {
			Log.d(LOG_TAG, "1 Exception= " + e);
			return -1;
		}
		finally{
		    readLock.unlock();
		}
		
	}
	
	public long insert(ContentValues cv) {
		return insert(cv, null);
	}
	
	/**
	 * Runs the create statement every time it is called, so it throws if the table already exists,
	 * unless the statement says IF NOT EXISTS, as the markers_virtual one does.
	 */
	public boolean createTable(){
		if (db == null) 
		{
			Log.d(LOG_TAG, "DB IS NULL!!!!");
			return false;
		}
		
		db.execSQL(getCreateTable());
		return true;
	}
	
	/**
	 * Looks the table name up in sqlite_master. If it is missing, this calls onCreate, which
	 * creates the table only in user_db.sqlite, and still returns false. A null cursor counts as
	 * missing.
	 */
	public boolean isTableExists(){
		if (db == null) return false;
		
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0){
				cursor.close();
				return true;
			}
			else{
				cursor.close();
			}
		}
		onCreate(db);
		return false;
	}
	
	/**
	 * Same sqlite_master lookup as isTableExists, but with no onCreate fallback, so it never
	 * changes the schema.
	 */
	private boolean isTableExistsWithoutCreating(SQLiteDatabase db){
		if (db == null) return false;
		
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0){
				cursor.close();
				return true;
			}
			else{
				cursor.close();
			}
		}
		return false;
	}
	public boolean isTableExistsWithoutCreating(){
	    return isTableExistsWithoutCreating(db);
	}
	
	/**
	 * Same lookup as isTableExists, with no null check on db, calling onCreate when the table is
	 * missing.
	 */
	public void createTableIfNotExists(){
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0){
				cursor.close();
				return;
			}
			else{
				cursor.close();
			}
		}
		onCreate(db);
	}
	
	/**
	 * A null where clause deletes every row and returns how many were removed.
	 */
	public int delete() {
		return delete(null, null);
	}
	
	public int delete(String whereClause, String[] whereArgs) {
		return db.delete(getTableName(), whereClause, whereArgs);
	}
	
	/**
	 * Errors are logged and dropped, so the caller cannot tell whether any row changed.
	 */
	public void update(ContentValues cv, String whereClause, String[] whereArgs) {
	    try {
	        db.update(getTableName(), cv, whereClause, whereArgs);
	    } catch (Exception e) {
			Log.d(LOG_TAG, "2 Exception= " + e);
		}
	}
	
	/**
	 * Turns each result row into a map from column name to string value and stores it under keys
	 * 0, 1, 2 and on, in cursor order; three matching rows give keys 0 to 2. Values are read by
	 * the names in allColumns, so that array must list every column wanted. On a SQLite or
	 * argument error the error is reported and the rows collected so far are returned, or an empty
	 * array if there are none. The try-with-resources closes the cursor.
	 */
	public SparseArray<HashMap<String, String>> select(String[] allColumns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		SparseArray<HashMap<String, String>> list = new SparseArray<HashMap<String, String>>();
		HashMap<String, String> map;
		try (Cursor cursor = db.query(getTableName(), allColumns, selection, selectionArgs,
					null, null, orderBy, limit)) {
			int i = 0;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						map = new HashMap<String, String>();
						for (int j = 0; j < allColumns.length; j++)
							map.put(allColumns[j], cursor.getString(cursor.getColumnIndex(allColumns[j])));
						list.put(i, map);
						i++;
					} while (cursor.moveToNext());
				}
			}
		} catch (android.database.sqlite.SQLiteException e){
			Log.e(LOG_TAG, e.getMessage());
			FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, e);
		} catch (IllegalArgumentException e) {
		    Log.e(LOG_TAG, "IllegalArgumentException select");
            FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, e);
        }
		return list;
	}
	
	public Cursor selectCursor(String[] allColumns) {
		return selectCursor(allColumns, null);
	}
	
	/**
	 * The returned cursor is left open; the caller must close it.
	 */
	public Cursor selectCursor(String[] allColumns, String orderBy) {
		Cursor cursor = db.query(getTableName(), allColumns, null, null,
				null, null, orderBy, null);
		return cursor;
	}
	
	public SparseArray<HashMap<String, String>> select(String[] allColumns, String selection, String[] selectionArgs) {
		return select(allColumns, selection, selectionArgs, null, null, null, null);
	}
	
	public SparseArray<HashMap<String, String>> select(String[] allColumns, String selection, String[] selectionArgs, String orderBy) {
		return select(allColumns, selection, selectionArgs, null, null, orderBy, null);
	}
	
	public SparseArray<HashMap<String, String>> select(String[] allColumns) {
		return select(allColumns, null, null, null, null, null, null);
	}
	
	public SparseArray<HashMap<String, String>> select(String[] allColumns, String orderBy) {
		return select(allColumns, null, null, null, null, orderBy, null);
	}
	
	/**
	 * Reads the version stored in the file, the number the helper compares with the constructor's
	 * version when it opens the file.
	 */
	public int getVersion(){
		return db.getVersion();
	}
	
	public void setVersion(int version){
		db.setVersion(version);
	}
	
	/**
	 * Copies the asset main.sqlite in 1024-byte chunks into the folder that holds user_db.sqlite,
	 * under the file name Settings returns; dbname only locates that folder. An IOException is
	 * just logged, so a failed copy can leave a partial file.
	 */
	public void copyDatabaseFromAsset() {
		try {
			String dbname = "user_db.sqlite";
			String dataFolder = context.getDatabasePath(dbname).getParent();
			
			Settings s = new Settings();
			String dbFileName = s.getDbFileNameIfDbNotExisting(context);
			
			String outFileName = dataFolder + "/" + dbFileName;
			Log.d(LOG_TAG, "outputFileName= " + outFileName);
			try (InputStream myInput = context.getAssets().open("main.sqlite");
				 OutputStream myOutput = new FileOutputStream(outFileName)) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			}
		} catch (IOException e) {
			Log.d(LOG_TAG, "IOException");
		}
	}
	
	/**
	 * Each transaction call is skipped while the handle is null. beginTransaction and
	 * endTransaction must be paired, with setTransactionSuccessful between them for the work to
	 * commit.
	 */
	public boolean inTransaction(){
		if (db == null) return false;
		return db.inTransaction();
	}
	
	public void endTransaction(){
		if (db != null) db.endTransaction();
	}
	
	public void beginTransaction(){
		if (db != null) db.beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		if (db != null) db.setTransactionSuccessful();
	}
	
}
