/*
 * Static helpers read and write named settings as strings, converting floats, ints and longs with
 * the standard parse and valueOf methods. Each call first tries to acquire the provider at
 * MiCloudSettingsProvider.BASE_URI. If that works, the provider is released at once and a resolver
 * query or insert on that URI does the work; otherwise the call goes to Settings.System. Each
 * typed getter has two forms: one throws SettingNotFoundException for absent or unparsable text,
 * the other returns a caller default.
 */
package com.xiaomi.micloudsdk.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.database.Cursor;
import android.os.DeadObjectException;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AndroidException;
import android.util.Log;

import java.util.HashSet;

public final class MiCloudSettings {
    private static final String TAG = "MiCloudSettings";
    public static final String MICLOUD_GDPR_PERMISSION_GRANTED = "micloud_gdpr_permission_granted";
    public static final String MICLOUD_NETWORK_AVAILABILITY_KEY = "micloud_network_availability";
    public static final String MICLOUD_SETTINGS_KEY = "micloud_settings_key";
    public static final String MICLOUD_SETTINGS_VALUE = "micloud_settings_value";
    public static final String MICLOUD_UPDATEHOSTS_THIRD_PARTY = "micloud_updatehosts_third_party";
    public static final String MICLOUD_HOSTS_V2 = "micloud_hosts_v2";
    public static final String MICLOUD_ACCOUNTNAME_V2 = "micloud_accountname_v2";
    public static final String OPEN_PDC_HOST_KEY = "com.xiaomi.opensdk.pdc.host";
    public static final String PREFIX_SETTING_LAST_TIME_ALERT_AUTHORITY = "setting_last_time_alert_";
    public static final String PREFIX_SYNC_FOR_SIM = "sync_for_sim_";
    /**
     * Packages listed here get a RuntimeException when getString runs out of retries, instead of
     * having their own process killed; it holds one entry.
     */
    private static final HashSet<String> NEED_CATCH_EXCEPTION_PACKAGES;
    static {
        NEED_CATCH_EXCEPTION_PACKAGES = new HashSet<>(1);
        NEED_CATCH_EXCEPTION_PACKAGES.add("com.xiaomi.xmsf");
    }
    /**
     * An absent setting, or text that does not parse as a float, is reported as
     * SettingNotFoundException.
     */
    public static float getFloat(ContentResolver cr, String name) throws SettingNotFoundException {
        String v = getString(cr, name);
        // Float.parseFloat throws NullPointerException, not NumberFormatException, for null.
        if (v == null) {
            throw new SettingNotFoundException(name);
        }
        try {
            return Float.parseFloat(v);
        } catch (NumberFormatException e) {
            throw new SettingNotFoundException(name);
        }
    }
    public static float getFloat(ContentResolver cr, String name, float def) {
        String v = getString(cr, name);
        try {
            return v != null ? Float.parseFloat(v) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }
    public static boolean putFloat(ContentResolver cr, String name, float value) {
        return putString(cr, name, String.valueOf(value));
    }
    /**
     * Integer.parseInt throws NumberFormatException for null, so an absent setting also becomes
     * SettingNotFoundException; text stored by putFloat, such as "1.5", fails to parse here and is
     * reported the same way.
     */
    public static int getInt(ContentResolver cr, String name) throws SettingNotFoundException {
        String v = getString(cr, name);
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new SettingNotFoundException(name);
        }
    }
    /**
     * Null or unparsable text gives def: "12" returns 12, while "abc" or a missing key returns
     * def.
     */
    public static int getInt(ContentResolver cr, String name, int def) {
        String v = getString(cr, name);
        try {
            return v != null ? Integer.parseInt(v) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }
    public static boolean putInt(ContentResolver cr, String name, int value) {
        return putString(cr, name, String.valueOf(value));
    }
    /**
     * Like Integer.parseInt, Long.parseLong throws NumberFormatException for null, so absent and
     * malformed values both end as SettingNotFoundException.
     */
    public static long getLong(ContentResolver cr, String name) throws SettingNotFoundException {
        String v = getString(cr, name);
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new SettingNotFoundException(name);
        }
    }
    public static long getLong(ContentResolver cr, String name, long def) {
        String v = getString(cr, name);
        try {
            return v != null ? Long.parseLong(v) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }
    public static boolean putLong(ContentResolver cr, String name, long value) {
        return putString(cr, name, String.valueOf(value));
    }
    /**
     * Success means Settings.System.putString returned true, or the insert returned a non-null
     * URI; the provider returns null for an empty key, a key its filter rejects, or a caller not
     * granted that key.
     */
    public static boolean putString(ContentResolver cr, String name, String value) {
        boolean succeed = true;
        // The acquired provider only tests presence and is released before the insert, so no
        // reference is kept.
        IContentProvider provider = cr.acquireProvider(MiCloudSettingsProvider.BASE_URI);
        if (provider == null) {
            succeed = Settings.System.putString(cr, name, value);
        } else {
            cr.releaseProvider(provider);
            ContentValues values = new ContentValues();
            values.put(MICLOUD_SETTINGS_KEY, name);
            values.put(MICLOUD_SETTINGS_VALUE, value);
            if (cr.insert(MiCloudSettingsProvider.BASE_URI, values) == null) {
                succeed = false;
            }
        }
        return succeed;
    }
    public static String getString(ContentResolver cr, String name) {
        String str = null;
        IContentProvider provider = cr.acquireProvider(MiCloudSettingsProvider.BASE_URI);
        if (provider == null) {
            str = Settings.System.getString(cr, name);
        } else {
            cr.releaseProvider(provider);
            Cursor cursor = null;
            int retry = 3;
            int i = 0;
            // An empty cursor means the provider is broken; retry a few times
            while (i < retry) {
                // The projection carries the key itself; the provider answers with a one-row
                // cursor whose single column holds the value, or a null cursor for a bad
                // projection.
                cursor = cr.query(MiCloudSettingsProvider.BASE_URI, new String[]{name}, null, null, null);
                // A null cursor leaves the loop at once without retry and yields a null string
                // below; only a non-null cursor with no rows counts as a failed attempt.
                if (cursor != null && !cursor.moveToFirst()) {
                    Log.w(TAG, "Error query for: " + name + ". Retry " + i);
                    cursor.close();
                    i++;
                    continue;
                }
                break;
            }
            // Still failing: persistent apps get an exception, others kill their own process
            if (i >= retry) {
                String pkgName = cr.getPackageName();
                if (needThrowException(pkgName)) {
                    throw new RuntimeException("Provider is killed. Persist app [ "
                            + pkgName + " ] won't be killed. Try to catch.", new DeadObjectException());
                }
                Process.killProcess(Process.myPid());
                SystemClock.sleep(60000);
            }
            if (cursor != null) {
                try {
                    // Column 0 is the only column the provider builds; its value is null when
                    // nothing is stored for the key.
                    str = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        }
        return str;
    }
    /**
     * Checked exception thrown by the getters without a default; the message is the setting name.
     */
    public static class SettingNotFoundException extends AndroidException {
        public SettingNotFoundException(String msg) {
            super(msg);
        }
    }
    private static boolean needThrowException(String packageName) {
        return NEED_CATCH_EXCEPTION_PACKAGES.contains(packageName);
    }
}
