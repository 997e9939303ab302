// Stands in for the cloud SDK's MiCloudConstants. The real service host is not known here: the
// base is loopback, and CloudUtils' "micloud.host" setting moves it.
package com.xiaomi.micloudsdk.utils;

public class MiCloudConstants {
    public static class URL {
        public static final String URL_RICH_MEDIA_BASE = "http://127.0.0.1";
    }
}
