/*
 * Stands in for the PDC record server: each account's records are kept in memory. Paths
 * /records/upload (param "record": the record's JSON, with the eTag it was read at) and
 * /records/download (params "watermark", "limit"). Answers are the PDC envelope
 * {code, description, retriable, data}; the account is the cUserId cookie (401 without it).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordStore implements HttpHandler {
    private static final int OK = 0;
    private static final int PARAMETER_ERROR = 10008;
    private static final int DEFAULT_LIMIT = 100;

    /** One account's records by id. Every write takes the next eTag, which is the watermark. */
    private static class Account {
        final Map<String, JSONObject> records = new HashMap<>();
        long lastETag;
    }

    private final Map<String, Account> mAccounts = new HashMap<>();
    private int mRetryAfterSeconds;

    /** While seconds > 0 every request gets 503 with that Retry-After, as in maintenance. */
    public synchronized void setUnavailable(int retryAfterSeconds) {
        mRetryAfterSeconds = retryAfterSeconds;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        String user = StubServer.cookies(exchange).get("cUserId");
        String path = exchange.getRequestURI().getPath();
        if (mRetryAfterSeconds > 0) {
            exchange.getResponseHeaders().set("Retry-After", String.valueOf(mRetryAfterSeconds));
            StubServer.send(exchange, 503, "");
            return;
        }
        if (user == null || user.isEmpty()) {
            StubServer.send(exchange, 401, "");
            return;
        }
        Account account = mAccounts.computeIfAbsent(user, k -> new Account());
        try {
            if (path.equals("/records/upload")) {
                StubServer.send(exchange, 200, upload(account, params).toString());
            } else if (path.equals("/records/download")) {
                StubServer.send(exchange, 200, download(account, params).toString());
            } else {
                StubServer.send(exchange, 404, "");
            }
        } catch (JSONException | NumberFormatException e) {
            StubServer.send(exchange, 200, envelope(PARAMETER_ERROR, "Bad request: " + e.getMessage(), null)
                    .toString());
        }
    }

    /**
     * A record with a known id is written only when its eTag is the stored one; otherwise the
     * answer is an eTag conflict with the stored record. A record without id is new.
     */
    private JSONObject upload(Account account, Map<String, String> params) throws JSONException {
        String text = params.get("record");
        if (text == null) {
            return envelope(PARAMETER_ERROR, "No record", null);
        }
        JSONObject sent = new JSONObject(text);
        String status = sent.optString("status", "normal");
        if (!status.equals("normal") && !status.equals("deleted")) {
            return envelope(PARAMETER_ERROR, "Bad status " + status, null);
        }
        String id = sent.optString("id", null);
        JSONObject stored = id == null ? null : account.records.get(id);
        JSONObject data = new JSONObject();
        if (stored != null && sent.optLong("eTag", -1L) != stored.getLong("eTag")) {
            data.put("conflictType", "eTag");
            data.put("conflictRecord", stored);
            return envelope(OK, "eTag conflict", data);
        }
        account.lastETag++;
        if (id == null) {
            id = "r" + account.lastETag;
        }
        JSONObject record = new JSONObject();
        record.put("id", id);
        record.put("eTag", account.lastETag);
        record.put("uniqueKey", sent.opt("uniqueKey"));
        record.put("parentId", sent.opt("parentId"));
        record.put("type", sent.opt("type"));
        record.put("contentJson", sent.opt("contentJson"));
        record.put("status", status);
        account.records.put(id, record);
        data.put("conflictType", "none");
        data.put("record", record);
        return envelope(OK, "ok", data);
    }

    /** The records written after the watermark, oldest first, at most limit of them. */
    private JSONObject download(Account account, Map<String, String> params)
            throws JSONException {
        long watermark = Long.parseLong(params.getOrDefault("watermark", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", String.valueOf(DEFAULT_LIMIT)));
        List<JSONObject> newer = new ArrayList<>();
        for (JSONObject record : account.records.values()) {
            if (record.getLong("eTag") > watermark) {
                newer.add(record);
            }
        }
        newer.sort((a, b) -> Long.compare(a.optLong("eTag"), b.optLong("eTag")));
        JSONArray records = new JSONArray();
        for (int i = 0; i < newer.size() && i < limit; i++) {
            records.put(newer.get(i));
            watermark = newer.get(i).getLong("eTag");
        }
        JSONObject data = new JSONObject();
        data.put("watermark", watermark);
        data.put("syncToken", String.valueOf(watermark));
        data.put("hasMore", newer.size() > limit);
        data.put("records", records);
        return envelope(OK, "ok", data);
    }

    private static JSONObject envelope(int code, String description, JSONObject data) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
            body.put("description", description);
            body.put("retriable", false);
            body.putOpt("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body;
    }
}
