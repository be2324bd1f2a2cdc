/*
 * Stand-in for the phone's SMS, call-log and contacts providers, which Robolectric lacks:
 * one SQLite database behind the authorities sms, call_log and com.android.contacts.
 * The last path segment names the table (content://sms/ the sms table); contacts and
 * data/phones are views over raw_contacts and data, one contact per raw contact.
 */
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;

public class PhoneProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER)");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
                db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id,"
                        + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                        + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                        + " FROM raw_contacts r");
                db.execSQL("CREATE VIEW phones AS SELECT _id, raw_contact_id AS contact_id, data1"
                        + " FROM data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.isEmpty() ? uri.getAuthority() : path.get(path.size() - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), "_id", values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas the platform providers return a MIME type for their
        // URIs.
        return null;
    }
}
