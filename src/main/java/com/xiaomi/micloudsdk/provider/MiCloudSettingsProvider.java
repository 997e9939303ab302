/*
 * Content provider that stores settings as strings in a private SharedPreferences file, with a
 * second file recording which keys have been written. A query seeds a key not yet recorded from
 * Settings.System through insert when MiCloudSettingsFilter asks for it, so later queries answer
 * locally. Inserts pass the filter's key and calling-package checks, write under the write lock,
 * then notify observers.
 */
package com.xiaomi.micloudsdk.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MiCloudSettingsProvider extends ContentProvider {
    private static final String TAG = "MiCloudSettingsProvider";

    private static final String SETTINGS_FILE_NAME = "micloud_settings";

    private static final String SAVED_KEY_FILE_NAME = "saved_key_file";

    /**
     * Authority MiCloudSettings uses to detect, query and insert; no method here inspects the
     * path.
     */
    static final Uri BASE_URI = Uri.parse("content://com.xiaomi.micloudsdk.provider.MiCloudSettingsProvider");

    private SharedPreferences mSp;
    // Keys that have been written at least once, so they are no longer copied from system settings
    private SharedPreferences mSavedKeySp;

    /**
     * Guards both preference files together, so a query sees a value and its saved flag from the
     * same insert.
     */
    private ReentrantReadWriteLock mRwl = new ReentrantReadWriteLock();

    @Override
    public boolean onCreate() {
        mSp = getContext().getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        mSavedKeySp = getContext().getSharedPreferences(SAVED_KEY_FILE_NAME, Context.MODE_PRIVATE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = null;

        // Any projection other than exactly one non-empty key returns a null cursor, which
        // MiCloudSettings.getString turns into a null value.
        if (projection.length != 1) {
            Log.e(TAG, "Only one key allowed. Error query number: " + projection.length);
        } else {
            String key = projection[0];
            if (TextUtils.isEmpty(key)) {
                Log.e(TAG, "Key cannot be null or blank.");
            } else {
                String value;
                boolean isKeySaved = false;
                mRwl.readLock().lock();
                try {
                    value = mSp.getString(key, null);
                    isKeySaved = mSavedKeySp.contains(key);
                } finally {
                    mRwl.readLock().unlock();
                }
                // Runs after the read lock is released, because insert takes the write lock and a
                // ReentrantReadWriteLock read holder cannot acquire it. If insert rejects the key
                // or caller, the system value is still returned but not recorded, so the copy
                // repeats on the next query.
                if (!isKeySaved && MiCloudSettingsFilter.needCopyFromSystem(key)) {
                    value = Settings.System.getString(getContext().getContentResolver(), key);
                    ContentValues values = new ContentValues();
                    values.put(MiCloudSettings.MICLOUD_SETTINGS_KEY, key);
                    values.put(MiCloudSettings.MICLOUD_SETTINGS_VALUE, value);
                    insert(uri, values);
                }
                cursor = new MatrixCursor(new String[] { key }, 1);
                cursor.addRow(new Object[] { value });
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String key = values.getAsString(MiCloudSettings.MICLOUD_SETTINGS_KEY);
        if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "Do not insert a null key.");
            uri = null;
        } else {
            if (!MiCloudSettingsFilter.allowInsert(key)) {
                Log.e(TAG, "Key " + key + " is not allowed to insert.");
                uri = null;
            } else {
                String caller = getCallingPackage();
                if(!MiCloudSettingsFilter.isPackageNameGranted(caller, key)) {
                    Log.e(TAG, "Key " + key + " is not allowed to insert by " + caller);
                    uri = null;
                } else {
                    // A missing value is stored as null, which SharedPreferences treats as
                    // removal, yet the key is still marked saved and is no longer copied from
                    // system settings.
                    String value = values.getAsString(MiCloudSettings.MICLOUD_SETTINGS_VALUE);
                    mRwl.writeLock().lock();
                    try {
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putString(key, value);
                        editor.apply();
                        if (!mSavedKeySp.contains(key)) {
                            SharedPreferences.Editor e = mSavedKeySp.edit();
                            // The key is stored as its own value; only its presence is ever
                            // checked.
                            e.putString(key, key);
                            e.apply();
                        }
                    } finally {
                        mRwl.writeLock().unlock();
                    }
                    // The returned uri is the caller's own; MiCloudSettings.putString only checks
                    // it for null.
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            }
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is ever removed or changed here; delete and update both report zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
