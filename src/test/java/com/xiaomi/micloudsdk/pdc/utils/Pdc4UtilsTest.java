/*
 * Drives Pdc4Utils against a StubServer record store and against hand-made JSON envelopes. Each
 * test gets a fresh server and a request supplier returning a fixed string. upload() posts one
 * record field and returns the raw SyncOperationResult, while result() builds an envelope straight
 * from JSON, so the parse methods can be checked without the network. The tests pin how codes map
 * to ErrorType, how retry times come out, how eTag conflicts are reported and which malformed
 * fields make parsing throw SyncException.
 */
package com.xiaomi.micloudsdk.pdc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.micloudsdk.pdc.utils.Pdc4Utils.SyncOperationResult;
import com.xiaomi.micloudsdk.request.utils.Request;
import com.xiaomi.opensdk.pdc.BatchUploadOperation;
import com.xiaomi.opensdk.pdc.Constants.ConflictType;
import com.xiaomi.opensdk.pdc.Constants.ErrorType;
import com.xiaomi.opensdk.pdc.Constants.RecordStatus;
import com.xiaomi.opensdk.pdc.DownloadOperation;
import com.xiaomi.opensdk.pdc.SyncException;
import com.xiaomi.opensdk.pdc.SyncRecord;
import com.xiaomi.opensdk.pdc.UploadOperation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Pdc4UtilsTest {
    /**
     * Both fields are rebuilt before every test, so no record or eTag carries over from one test
     * to the next.
     */
    private StubServer mServer;
    private String mBase;

    @Before
    public void setUp() throws Exception {
        mServer = new StubServer(0, "Zhang San");
        mBase = mServer.baseUrl() + "records/";
        // httpAndIoErrors swaps this supplier out mid-test; setting it here gives every test the
        // same starting supplier.
        Request.setRequestEnv(() -> "enc-user");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * The upload path always passes false to requestServer and the download path true; the record
     * JSON goes in the single form field "record".
     */
    private SyncOperationResult upload(String record) throws SyncException {
        Map<String, String> payload = new HashMap<>();
        payload.put("record", record);
        return Pdc4Utils.requestServer(false, mBase + "upload", payload);
    }

    /**
     * The envelope constructor reads the JSON itself, so a missing code throws JSONException here
     * rather than later (see errorCodeGroupsAndRetriableFlag).
     */
    private static SyncOperationResult result(String json) throws Exception {
        return new SyncOperationResult(new JSONObject(json));
    }

    @Test
    public void uploadThenDownload() throws Exception {
        UploadOperation.Result up = Pdc4Utils.parseUploadResult(
                upload("{uniqueKey:'k1',type:'note',contentJson:{text:'hi'}}"));
        assertTrue(up.isSuccess());
        assertEquals(ConflictType.NONE, up.conflictType);
        assertEquals(1L, up.record.eTag);
        Map<String, String> payload = new HashMap<>();
        payload.put("watermark", "0");
        DownloadOperation.Result down = Pdc4Utils.parseDownloadResult(
                Pdc4Utils.requestServer(true, mBase + "download", payload));
        assertTrue(down.isSuccess());
        // One upload moves the watermark to 1, and the record has no assetList, so its assets stay
        // null.
        assertEquals(1L, down.watermark);
        assertFalse(down.hasMore);
        SyncRecord record = down.records.get(0);
        assertEquals(up.record.id, record.id);
        assertEquals("k1", record.uniqueKey);
        assertEquals("hi", record.content.getString("text"));
        assertEquals(RecordStatus.NORMAL, record.status);
        assertNull(record.assets);
    }

    @Test
    public void staleETagIsAConflict() throws Exception {
        // Traces the eTag: the new record has eTag 1; a write sending eTag 1 matches, bumps it to
        // 2 and marks it deleted; a second write still sending eTag 1 no longer matches, so the
        // answer is conflict ETAG with no record and the stored copy (eTag 2, DELETED) as
        // conflictRecord.
        String id = Pdc4Utils.parseUploadResult(upload("{type:'note'}")).record.id;
        assertEquals(2L, Pdc4Utils.parseUploadResult(
                upload("{id:'" + id + "',eTag:1,type:'note',status:'deleted'}")).record.eTag);
        UploadOperation.Result stale = Pdc4Utils.parseUploadResult(
                upload("{id:'" + id + "',eTag:1,type:'note'}"));
        // A conflict is still a successful call, so callers must check conflictType and not only
        // isSuccess.
        assertTrue(stale.isSuccess());
        assertEquals(ConflictType.ETAG, stale.conflictType);
        assertNull(stale.record);
        assertEquals(2L, stale.conflictRecord.eTag);
        assertEquals(RecordStatus.DELETED, stale.conflictRecord.status);
    }

    @Test
    public void httpAndIoErrors() throws Exception {
        // The 7 given here comes back as a retryTime of 7000, a factor of 1000, with the call
        // failed and typed RETRIABLE.
        mServer.records.setUnavailable(7);
        SyncOperationResult busy = upload("{}");
        assertFalse(busy.isSuccess);
        assertEquals(ErrorType.RETRIABLE_ERROR, busy.errorType);
        assertEquals(7000L, busy.retryTime);
        mServer.records.setUnavailable(0);
        Request.setRequestEnv(() -> null);
        assertEquals(ErrorType.AUTH_FAILED, upload("{}").errorType);
        Request.setRequestEnv(() -> "enc-user");
        // A path the server does not serve is UNRETRIABLE, and a null payload is accepted.
        SyncOperationResult missing = Pdc4Utils.requestServer(true, mBase + "nothing", null);
        assertEquals(ErrorType.UNRETRIABLE_ERROR, missing.errorType);
        // A server-side envelope error: a record that is not JSON.
        SyncOperationResult bad = upload("not json");
        // Here the HTTP exchange succeeds but the envelope carries code 10008, which maps to
        // UNRETRIABLE like any code in that group.
        assertEquals(10008, bad.code);
        assertEquals(ErrorType.UNRETRIABLE_ERROR, bad.errorType);
        // Binds a free loopback port and closes the socket at once, so the request below is
        // refused; a refused connection comes back RETRIABLE with a retryTime of 300000, the same
        // delay the retriable flag gives below.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        SyncOperationResult refused = Pdc4Utils.requestServer(true,
                "http://127.0.0.1:" + closedPort + "/records/download", null);
        assertEquals(ErrorType.RETRIABLE_ERROR, refused.errorType);
        assertEquals(300000L, refused.retryTime);
        // A page that answers 200 with HTML instead of an envelope is not turned into an error
        // type: requestServer throws SyncException, unlike the failures above, which return a
        // result.
        HttpServer page = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("<html>".getBytes());
            ex.close();
        });
        page.start();
        try {
            Pdc4Utils.requestServer(true, "http://127.0.0.1:" + page.getAddress().getPort(), null);
            fail();
        } catch (SyncException expected) {
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void errorCodeGroupsAndRetriableFlag() throws Exception {
        // The lists pin single codes, not whole ranges; 12345, which sits in none of the listed
        // groups, comes out UNRETRIABLE, and 52000 is the only code shown giving NEED_RESYNC.
        assertEquals(ErrorType.OK, Pdc4Utils.convertErrorCode(0));
        for (int code : new int[] {10001, 10009, 10011, 50002, 53000}) {
            assertEquals(ErrorType.RETRIABLE_ERROR, Pdc4Utils.convertErrorCode(code));
        }
        for (int code : new int[] {10008, 40000, 40006, 50003, 50017, 12345}) {
            assertEquals(ErrorType.UNRETRIABLE_ERROR, Pdc4Utils.convertErrorCode(code));
        }
        assertEquals(ErrorType.NEED_RESYNC, Pdc4Utils.convertErrorCode(52000));
        // The retriable flag changes the type and delay but never the success.
        SyncOperationResult r = result("{code:0,retriable:true,reason:'r'}");
        assertTrue(r.isSuccess);
        assertEquals(ErrorType.RETRIABLE_ERROR, r.errorType);
        assertEquals(300000L, r.retryTime);
        assertEquals("r", r.result);
        assertNull(r.data);
        try {
            result("{description:'no code'}");
            fail();
        } catch (org.json.JSONException expected) {
        }
    }

    @Test
    public void recordStatusAndFields() throws Exception {
        // A missing eTag reads as -1 and a missing uniqueKey or contentJson as null, while
        // assetList entries are kept as JSON objects.
        SyncRecord r = Pdc4Utils.parseSyncRecord(new JSONObject(
                "{id:'a',status:'deleted',assetList:[{name:'f'}]}"));
        assertEquals(-1L, r.eTag);
        assertNull(r.uniqueKey);
        assertNull(r.content);
        assertEquals(RecordStatus.DELETED, r.status);
        assertEquals("f", r.assets.get(0).getString("name"));
        // Each case throws SyncException: an unknown status, no status at all, and an assetList
        // entry that is not an object.
        for (String bad : new String[] {"{id:'a',status:'gone'}", "{id:'a'}",
                "{id:'a',status:'normal',assetList:[1]}"}) {
            try {
                Pdc4Utils.parseSyncRecord(new JSONObject(bad));
                fail(bad);
            } catch (SyncException expected) {
            }
        }
    }

    @Test
    public void batchKeepsAFailedSubItem() throws Exception {
        // Batch data is a list of per-item envelopes; the batch succeeds while the second item,
        // code 50002, becomes a failed result typed RETRIABLE with conflict NONE and no record.
        BatchUploadOperation.Result batch = Pdc4Utils.parseBatchUploadResult(result(
                "{code:0,data:{list:[{code:0,data:{conflictType:'none',"
                        + "record:{id:'a',eTag:3,status:'normal'}}},{code:50002}]}}"));
        assertTrue(batch.isSuccess());
        assertEquals(2, batch.results.size());
        assertEquals(3L, batch.results.get(0).record.eTag);
        UploadOperation.Result failed = batch.results.get(1);
        assertFalse(failed.isSuccess());
        assertEquals(ErrorType.RETRIABLE_ERROR, failed.errorType);
        assertEquals(ConflictType.NONE, failed.conflictType);
        assertNull(failed.record);
        try {
            // An item with no code fails the whole batch parse instead of yielding a failed item;
            // an unknown conflictType does the same for a single upload.
            Pdc4Utils.parseBatchUploadResult(result("{code:0,data:{list:[{}]}}"));
            fail();
        } catch (SyncException expected) {
        }
        try {
            Pdc4Utils.parseUploadResult(result("{code:0,data:{conflictType:'other'}}"));
            fail();
        } catch (SyncException expected) {
        }
    }

    @Test
    public void parsersWithoutData() throws Exception {
        // With no data the fetch parsers still report success, with null records and cursor and
        // hasMore false; with empty data the batch results and the fetched record are null.
        SyncOperationResult ok = result("{code:0}");
        assertTrue(Pdc4Utils.parseFetchChildrenResult(ok).isSuccess());
        assertNull(Pdc4Utils.parseFetchChildrenResult(ok).records);
        assertNull(Pdc4Utils.parseFetchChildrenResult(ok).cursor);
        assertFalse(Pdc4Utils.parseFetchRecordsByIndexResult(ok).hasMore);
        assertNull(Pdc4Utils.parseFetchRecordsByIndexResult(ok).records);
        assertNull(Pdc4Utils.parseBatchUploadResult(result("{code:0,data:{}}")).results);
        assertNull(Pdc4Utils.parseFetchRecordResult(result("{code:0,data:{}}")).record);
        // A failed envelope still parses: the download watermark is -1 and the fetched record is
        // null, and no exception is thrown.
        SyncOperationResult failed = result("{code:40001}");
        assertEquals(-1L, Pdc4Utils.parseDownloadResult(failed).watermark);
        assertNull(Pdc4Utils.parseFetchRecordResult(failed).record);
        // A success must carry the download fields.
        try {
            Pdc4Utils.parseDownloadResult(result("{code:0,data:{syncToken:'1'}}"));
            fail();
        } catch (SyncException expected) {
        }
    }
}
