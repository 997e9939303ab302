/*
 * Prints, rather than asserts, what MiCloudSettings returns for typed writes and reads through the
 * Robolectric application's content resolver. It then starts a StubServer and sets a request
 * environment whose supplier returns a fixed string. With both in place it uploads one record and
 * downloads from watermark 0, printing the parsed results. The settings half and the server half
 * share nothing but the run, and the server is stopped in the finally block whatever the requests
 * do.
 */
package com.xiaomi.micloudsdk;

import android.content.ContentResolver;

import com.xiaomi.micloudsdk.pdc.utils.Pdc4Utils;
import com.xiaomi.micloudsdk.provider.MiCloudSettings;
import com.xiaomi.micloudsdk.request.utils.Request;
import com.xiaomi.opensdk.pdc.DownloadOperation;
import com.xiaomi.opensdk.pdc.SyncRecord;
import com.xiaomi.opensdk.pdc.UploadOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * A short run of the library code: typed settings through MiCloudSettings, then a PDC upload and
 * download against the stub server's record store. Run it with
 * mvn -B -ntp test -Dtest=SettingsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsExample {
    @Test
    public void run() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Each put prints the boolean it returns; MiCloudSettingsTest asserts true for keys like
        // these under the sync_for_sim_ and setting_last_time_alert_ names.
        System.out.println("putInt sync_for_sim_0=1: "
                + MiCloudSettings.putInt(cr, "sync_for_sim_0", 1));
        System.out.println("putLong setting_last_time_alert_contacts: " + MiCloudSettings.putLong(
                cr, "setting_last_time_alert_contacts", System.currentTimeMillis()));
        System.out.println("putFloat sync_for_sim_1=0.5: "
                + MiCloudSettings.putFloat(cr, "sync_for_sim_1", 0.5f));
        // Expected to print false, as refusedWrites asserts for some_key, and the getString below
        // then reads null for this key.
        System.out.println("putString unknown_key (not allowed): "
                + MiCloudSettings.putString(cr, "unknown_key", "x"));
        // Each getter is given -1 as its default, so a write that did not stick shows up as -1 in
        // the output rather than as an exception.
        System.out.println("read back: " + MiCloudSettings.getInt(cr, "sync_for_sim_0", -1) + ", "
                + MiCloudSettings.getLong(cr, "setting_last_time_alert_contacts", -1L) + ", "
                + MiCloudSettings.getFloat(cr, "sync_for_sim_1", -1f) + ", "
                + MiCloudSettings.getString(cr, "unknown_key"));

        // Started here and stopped in finally, so a request or parse that throws still frees the
        // server.
        StubServer server = new StubServer(0, "Zhang San");
        try {
            // Pdc4UtilsTest shows that a supplier returning null makes requests fail with
            // AUTH_FAILED, so this must be set before any request.
            Request.setRequestEnv(() -> "example-user");
            String base = server.baseUrl() + "records/";
            Map<String, String> payload = new HashMap<>();
            // The record travels as JSON text inside one form field, and its contentJson comes
            // back as the downloaded record's content.
            payload.put("record", "{\"uniqueKey\":\"note-1\",\"type\":\"note\","
                    + "\"contentJson\":{\"text\":\"hello\"}}");
            // requestServer returns the SyncOperationResult envelope, and parseUploadResult reads
            // its data into an UploadOperation.Result; on a first upload the tests see conflict
            // NONE and eTag 1.
            UploadOperation.Result up = Pdc4Utils.parseUploadResult(
                    Pdc4Utils.requestServer(false, base + "upload", payload));
            System.out.println("upload: success=" + up.isSuccess() + " conflict="
                    + up.conflictType + " id=" + up.record.id + " eTag=" + up.record.eTag);
            payload.clear();
            // From watermark 0 the download returns the record just uploaded; uploadThenDownload
            // sees watermark 1 and hasMore false after one upload.
            payload.put("watermark", "0");
            DownloadOperation.Result down = Pdc4Utils.parseDownloadResult(
                    Pdc4Utils.requestServer(true, base + "download", payload));
            System.out.println("download: success=" + down.isSuccess() + " watermark="
                    + down.watermark + " syncToken=" + down.syncToken + " hasMore=" + down.hasMore);
            for (SyncRecord r : down.records) {
                System.out.println("  record " + r.id + " eTag=" + r.eTag + " status=" + r.status
                        + " content=" + r.content);
            }
        } finally {
            server.stop();
        }
    }
}
