// Stands in for the open SDK's AssetUtils: keeps each asset of a record as its JSON object.
package com.xiaomi.opensdk.pdc.asset;

import com.xiaomi.opensdk.pdc.SyncException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AssetUtils {
    /** Every item must be an object; the record type is not used by this stand-in. */
    public static List<JSONObject> parseJSONArrayToEntities(JSONArray array, String type)
            throws SyncException {
        List<JSONObject> assets = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject asset = array.optJSONObject(i);
            if (asset == null) {
                throw new SyncException("Asset " + i + " is not an object");
            }
            assets.add(asset);
        }
        return assets;
    }
}
