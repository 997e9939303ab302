/*
 * Runs BaseRequest objects over HttpURLConnection on a cached thread pool and reports each outcome
 * on the main looper. A worker adds extra params and, for auth requests, account cookies, then
 * sends a GET query or a POST form and lets the request parse the body. mRequests is shared
 * between threads: cancel and deliver both remove from it under its lock, and only the side that
 * finds the entry acts on it.
 */
package com.xiaomi.finance.common.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.finance.common.account.AccountInfo;
import com.xiaomi.finance.common.account.AccountManagerFactory;
import com.xiaomi.finance.common.net.request.BaseRequest;
import com.xiaomi.finance.common.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Sends requests on worker threads and calls their callbacks on the main thread. A request that
 * was cancelled gets no callback.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    /**
     * Milliseconds, applied separately to connecting and to each read, not to the whole exchange.
     */
    private static final int TIMEOUT = 30000;
    private static final String COOKIE_USER_ID = "userId";
    private static final String COOKIE_SERVICE_TOKEN = "serviceToken";

    private static HttpClient sInstance;

    private Context mContext;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Requests enqueued and neither delivered nor cancelled yet.
     */
    private final Map<BaseRequest<?>, Future<?>> mRequests = new HashMap<>();

    private HttpClient() {
    }

    /**
     * One client per process. It keeps the application context last given, the one the accounts
     * are read with.
     */
    public static synchronized HttpClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HttpClient();
        }
        // Replaced on every call, so the latest caller's context wins; the application context
        // keeps no Activity alive.
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public <T> void enqueue(final BaseRequest<T> request) {
        // Read now, so a later getInstance call with another context does not change this
        // request's account lookup.
        final Context context = mContext;
        // put and submit share the lock, so a task that finishes at once cannot reach deliver's
        // removal before its entry exists. Enqueuing one request twice replaces its Future; the
        // first delivery removes the entry and the second gets no callback.
        synchronized (mRequests) {
            mRequests.put(request, mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    execute(context, request);
                }
            }));
        }
    }

    /**
     * A request not yet started is dropped; one running finishes, but its callback is not called.
     */
    public void cancel(BaseRequest<?> request) {
        if (request == null) {
            return;
        }
        Future<?> future;
        synchronized (mRequests) {
            future = mRequests.remove(request);
        }
        if (future != null) {
            // With false, a running task is not interrupted; the removed entry is what stops its
            // callback.
            future.cancel(false);
        }
    }

    private <T> void execute(Context context, BaseRequest<T> request) {
        // Runs first, so any parameters added here are part of the query or body built below.
        request.addExtraParams();
        if (request.isAuth()) {
            AccountInfo info = AccountManagerFactory.createAccountManager()
                    .loadAccountInfo(context, request.getHost().getServiceId());
            // Without account info the request fails with CODE_NO_ACCOUNT before any network
            // access.
            if (info == null) {
                deliver(request, new ErrorInfo(ErrorInfo.CODE_NO_ACCOUNT, "no account or no valid token"));
                return;
            }
            request.addCookie(COOKIE_USER_ID, info.getUserId());
            request.addCookie(COOKIE_SERVICE_TOKEN, info.getServiceToken());
        }

        String body;
        try {
            boolean post = request.getMethod() == BaseRequest.Method.POST;
            String params = join(request.getParams(), "&", true);
            String url = request.getUrl();
            if (!post && !params.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + params;
            }
            LogUtils.d(TAG, (post ? "POST " : "GET ") + url);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setRequestMethod(post ? "POST" : "GET");
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                if (!request.getCookies().isEmpty()) {
                    // Cookies are joined without encoding, e.g. userId=42; serviceToken=abc.
                    conn.setRequestProperty("Cookie", join(request.getCookies(), "; ", false));
                }
                if (post) {
                    conn.setDoOutput(true);
                    // Set after the request's own headers, so it replaces any Content-Type they
                    // gave.
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    try {
                        out.write(params.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                }
                int status = conn.getResponseCode();
                // Any other status, even another 2xx, fails with that status and its reason
                // phrase.
                if (status != HttpURLConnection.HTTP_OK) {
                    deliver(request, new ErrorInfo(status, conn.getResponseMessage()));
                    return;
                }
                body = read(conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException and timeouts are IOExceptions too, so they also become
            // CODE_NETWORK_ERROR.
            LogUtils.e("request failed: " + request.getUrl(), e);
            deliver(request, new ErrorInfo(ErrorInfo.CODE_NETWORK_ERROR, e.toString()));
            return;
        }

        try {
            // A parse IOException is only logged; the request's isSuccess alone then decides the
            // outcome.
            request.setResponse(body);
        } catch (IOException e) {
            LogUtils.e("unparsable response: " + body, e);
        }
        if (request.isSuccess()) {
            deliver(request, null);
        } else {
            deliver(request, new ErrorInfo(ErrorInfo.CODE_PARSE_ERROR, "unparsable response: " + body));
        }
    }

    /**
     * Calls the callback on the main thread, with the result when error is null.
     */
    private <T> void deliver(final BaseRequest<T> request, final ErrorInfo error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (mRequests) {
                    // This removal decides delivery: a cancelled request, or a second delivery of
                    // one request, finds no entry and is dropped.
                    if (mRequests.remove(request) == null) {
                        return;
                    }
                }
                RequestCallback<T> callback = request.getCallback();
                if (callback == null) {
                    return;
                }
                if (error == null) {
                    callback.onResponse(request.getResult());
                } else {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Joins entries as key=value in the map's iteration order; with encode, each side is UTF-8
     * form-encoded, so {q: "a b"} gives q=a+b.
     */
    private static String join(Map<String, String> values, String separator, boolean encode)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            if (encode) {
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } else {
                sb.append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Reads to the end in 4 KB chunks, decodes the bytes as UTF-8 and closes the stream in every
     * case.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
