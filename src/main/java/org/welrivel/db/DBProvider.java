package org.welrivel.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The phone's database: the call log, one row a call, in the columns that CallLog reads.
 */
public class DBProvider extends ContentProvider {
    public static final String AUTHORITY = "org.welrivel.db";
    public static final String CALLLOGS_TABLE_NAME = "calllogs";
    /**
     * Every uri argument below is ignored: all calls go to the one table, and inserted row ids are
     * appended to this URI.
     */
    public static final Uri CALLLOG_URI = Uri.parse("content://" + AUTHORITY + "/" + CALLLOGS_TABLE_NAME);

    private static final String DATABASE_NAME = "com.welrivel.db";
    private static final int DATABASE_VERSION = 1;

    private final Context context;
    private SQLiteOpenHelper helper;

    public DBProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the file only on the first getReadableDatabase or
        // getWritableDatabase call, so the table is made on first use, not here.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + CALLLOGS_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " date INTEGER, duration INTEGER, number TEXT, type INTEGER, is_local_hangup INTEGER,"
                        + " status_code INTEGER, status_text TEXT, call_record_fail TEXT, account_id TEXT)");
            }

            // Empty, so raising DATABASE_VERSION leaves an existing table as it is unless steps
            // are added here.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(CALLLOGS_TABLE_NAME, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(CALLLOG_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(CALLLOGS_TABLE_NAME, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(CALLLOGS_TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(CALLLOGS_TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always the directory type, even for a URI naming a single row.
        return "vnd.android.cursor.dir/vnd.welrivel.calllog";
    }
}
