/*
 * Wraps an Android Context so that opening a database goes straight to an existing file, taken as
 * a full path, instead of the app's usual database folder. The four-argument overload drops the
 * error handler and calls the three-argument one. That one also ignores mode and factory.
 */
package com.beldario.appid1900.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbContext extends ContextWrapper { 

    private static final String TAG = "DbContext"; 

    public DbContext(Context base) { 
        super(base); 
        Log.d(TAG, "Constructor called");
    } 
    
    @Override 
    public SQLiteDatabase openOrCreateDatabase(String name, 
                                               int mode, SQLiteDatabase.CursorFactory factory, 
                                               DatabaseErrorHandler errorHandler) { 
        return openOrCreateDatabase(name, mode, factory); 
    }
    
    // The name is used as a full file path; the database is opened as-is without localized collators
    @Override 
    public SQLiteDatabase openOrCreateDatabase(String name, 
                                               int mode, SQLiteDatabase.CursorFactory factory) { 
        Log.d(TAG, "openOrCreateDatabase"); 
        // Without the create-if-necessary flag, this open fails when the file does not exist, so
        // the file must already be in place, for example after copyDatabaseFromAsset.
        return SQLiteDatabase.openDatabase(name, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS, null); 
    } 

}
