package com.xiaomi.micloudsdk.provider;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Which keys MiCloudSettingsProvider keeps, which of them it first copies from Settings.System, and
 * which callers may write them. Keys are the names and prefixes of MiCloudSettings.
 */
final class MiCloudSettingsFilter {
    private static final HashSet<String> ALLOWED_KEYS = new HashSet<>(Arrays.asList(
            MiCloudSettings.MICLOUD_GDPR_PERMISSION_GRANTED,
            MiCloudSettings.MICLOUD_NETWORK_AVAILABILITY_KEY,
            MiCloudSettings.MICLOUD_UPDATEHOSTS_THIRD_PARTY,
            MiCloudSettings.MICLOUD_HOSTS_V2,
            MiCloudSettings.MICLOUD_ACCOUNTNAME_V2,
            MiCloudSettings.OPEN_PDC_HOST_KEY));

    private static final String[] ALLOWED_PREFIXES = {
            MiCloudSettings.PREFIX_SETTING_LAST_TIME_ALERT_AUTHORITY,
            MiCloudSettings.PREFIX_SYNC_FOR_SIM
    };

    /** User choices that were kept in Settings.System before this provider existed. */
    private static final HashSet<String> COPY_FROM_SYSTEM_KEYS = new HashSet<>(Arrays.asList(
            MiCloudSettings.MICLOUD_GDPR_PERMISSION_GRANTED,
            MiCloudSettings.MICLOUD_NETWORK_AVAILABILITY_KEY));

    private static final String[] COPY_FROM_SYSTEM_PREFIXES = {
            MiCloudSettings.PREFIX_SYNC_FOR_SIM
    };

    /**
     * The consent and the service's hosts and account name decide where and whether data goes, so
     * only these packages may write them. Any caller may write the other allowed keys.
     */
    private static final HashSet<String> PROTECTED_KEYS = new HashSet<>(Arrays.asList(
            MiCloudSettings.MICLOUD_GDPR_PERMISSION_GRANTED,
            MiCloudSettings.MICLOUD_HOSTS_V2,
            MiCloudSettings.MICLOUD_ACCOUNTNAME_V2));

    private static final HashSet<String> GRANTED_PACKAGES = new HashSet<>(Arrays.asList(
            "com.xiaomi.xmsf"));

    private MiCloudSettingsFilter() {
    }

    static boolean allowInsert(String key) {
        return ALLOWED_KEYS.contains(key) || startsWithAny(key, ALLOWED_PREFIXES);
    }

    static boolean needCopyFromSystem(String key) {
        return COPY_FROM_SYSTEM_KEYS.contains(key) || startsWithAny(key, COPY_FROM_SYSTEM_PREFIXES);
    }

    /** A caller whose package is unknown (null) is granted only the keys open to all. */
    static boolean isPackageNameGranted(String callingPackage, String key) {
        return !PROTECTED_KEYS.contains(key) || GRANTED_PACKAGES.contains(callingPackage);
    }

    private static boolean startsWithAny(String key, String[] prefixes) {
        if (key == null) {
            return false;
        }
        for (String prefix : prefixes) {
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                return true;
            }
        }
        return false;
    }
}
