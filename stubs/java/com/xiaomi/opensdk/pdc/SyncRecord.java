// Stands in for the open SDK's SyncRecord: one record of the PDC server, as parsed.
package com.xiaomi.opensdk.pdc;

import org.json.JSONObject;

import java.util.List;

public class SyncRecord {
    public final long eTag;
    public final String id;
    public final String uniqueKey;
    public final String parentId;
    public final String type;
    public final JSONObject content;
    /** Null when the record came without an asset list. */
    public final List<JSONObject> assets;
    public final Constants.RecordStatus status;

    public SyncRecord(long eTag, String id, String uniqueKey, String parentId, String type,
            JSONObject content, List<JSONObject> assets, Constants.RecordStatus status) {
        this.eTag = eTag;
        this.id = id;
        this.uniqueKey = uniqueKey;
        this.parentId = parentId;
        this.type = type;
        this.content = content;
        this.assets = assets;
        this.status = status;
    }
}
