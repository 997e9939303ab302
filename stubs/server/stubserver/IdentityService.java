/*
 * Stands in for the identity API server (the AuthHost paths of RequestConstants): processes,
 * uploaded card sides and user-card bindings are kept in memory.
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class IdentityService implements HttpHandler {
    private static final int SUCCESS = 200;
    private static final int REQUEST_PARAMS_ERROR = 100001;
    private static final int INVALID_REQUEST = 100003;
    private static final int FRONT_DETECT_ERROR = 100007;
    private static final int BACK_DETECT_ERROR = 100008;
    private static final int XIAOMI_ID_HAS_BOUND_OTHER = 100009;
    private static final int IDENTITY_HAS_BOUND_OTHER = 100010;

    /** One verification run of a user for a partner, with the card sides uploaded so far. */
    private static class Process {
        String userId;
        String partnerId;
        byte[] front;
        byte[] back;
    }

    /** A card bound to a user; the card is known by the digest of its front image. */
    private static class Binding {
        String card;
        String time;
    }

    private final String mName;
    private final Map<String, Process> mProcesses = new HashMap<>();
    private final Map<String, Binding> mUserCards = new HashMap<>();
    private final Map<String, String> mCardUsers = new HashMap<>();
    private final Gson mGson = new Gson();

    public IdentityService(String name) {
        mName = name;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        Map<String, String> cookies = StubServer.cookies(exchange);
        String userId = cookies.get("userId");
        String path = exchange.getRequestURI().getPath();

        Map<String, Object> body;
        if (isEmpty(userId) || isEmpty(cookies.get("serviceToken"))) {
            body = envelope(INVALID_REQUEST, "not signed in");
        } else if (path.equals("/idcard/getPermissionSDK")) {
            body = getPermission(userId, params);
        } else if (path.equals("/idcard/uploadSDK")) {
            body = upload(userId, params);
        } else if (path.equals("/idcard/commitSDK")) {
            body = commit(userId, params);
        } else if (path.equals("/query/queryIdentityInfo")) {
            body = query(userId);
        } else {
            StubServer.send(exchange, 404, "");
            return;
        }
        StubServer.send(exchange, 200, mGson.toJson(body));
    }

    private Map<String, Object> getPermission(String userId, Map<String, String> params) {
        String partnerId = params.get("partnerId");
        if (isEmpty(partnerId)) {
            return envelope(REQUEST_PARAMS_ERROR, "partnerId is missing");
        }
        Process process = new Process();
        process.userId = userId;
        process.partnerId = partnerId;
        String processId = UUID.randomUUID().toString().replace("-", "");
        mProcesses.put(processId, process);
        return processResult(SUCCESS, "ok", processId, process);
    }

    private Map<String, Object> upload(String userId, Map<String, String> params) {
        String processId = params.get("processId");
        Process process = findProcess(userId, processId);
        if (process == null) {
            return envelope(INVALID_REQUEST, "unknown process");
        }
        String type = params.get("imageType");
        if (!"1".equals(type) && !"2".equals(type)) {
            return envelope(REQUEST_PARAMS_ERROR, "imageType must be 1 or 2");
        }
        boolean front = "1".equals(type);
        // Any picture that ImageIO can decode is accepted as a readable side. This stub runs no
        // card detection, unlike a real identity verification service, so any valid image passes
        // for either side.
        byte[] image = decodeImage(params.get("image"));
        if (image == null) {
            return front ? envelope(FRONT_DETECT_ERROR, "front side not readable")
                    : envelope(BACK_DETECT_ERROR, "back side not readable");
        }
        if (front) {
            process.front = image;
        } else {
            process.back = image;
        }
        return processResult(SUCCESS, "ok", processId, process);
    }

    private Map<String, Object> commit(String userId, Map<String, String> params) {
        String processId = params.get("processId");
        Process process = findProcess(userId, processId);
        if (process == null) {
            return envelope(INVALID_REQUEST, "unknown process");
        }
        if (process.front == null) {
            return envelope(FRONT_DETECT_ERROR, "front side not uploaded");
        }
        if (process.back == null) {
            return envelope(BACK_DETECT_ERROR, "back side not uploaded");
        }
        if ("1".equals(params.get("isBind"))) {
            String card = digest(process.front);
            Binding bound = mUserCards.get(userId);
            if (bound != null && !bound.card.equals(card)) {
                return envelope(XIAOMI_ID_HAS_BOUND_OTHER, "this account is bound to another identity");
            }
            String owner = mCardUsers.get(card);
            if (owner != null && !owner.equals(userId)) {
                return envelope(IDENTITY_HAS_BOUND_OTHER, "this identity is bound to another account");
            }
            if (bound == null) {
                Binding binding = new Binding();
                binding.card = card;
                binding.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                mUserCards.put(userId, binding);
                mCardUsers.put(card, userId);
            }
        }
        return processResult(SUCCESS, "ok", processId, process);
    }

    private Map<String, Object> query(String userId) {
        Binding binding = mUserCards.get(userId);
        if (binding == null) {
            return envelope(INVALID_REQUEST, "no identity bound");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("verifyStatus", "1");
        // These fields are fixed values, unlike a real identity service, which reports the
        // verified card's own details. The digits come from the front image's SHA-256 digest, the
        // name is the one given at construction for every user, and verifyStatus is always "1".
        data.put("idCardNo", cardNumber(binding.card));
        data.put("idCardName", mName);
        data.put("verifyTime", binding.time);
        Map<String, Object> body = envelope(SUCCESS, "ok");
        body.put("userId", userId);
        body.put("data", data);
        return body;
    }

    private Process findProcess(String userId, String processId) {
        Process process = processId == null ? null : mProcesses.get(processId);
        return process != null && process.userId.equals(userId) ? process : null;
    }

    private static Map<String, Object> envelope(int code, String desc) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorCode", code);
        body.put("errorDesc", desc);
        return body;
    }

    private static Map<String, Object> processResult(int code, String desc, String processId,
            Process process) {
        Map<String, Object> body = envelope(code, desc);
        body.put("partnerId", process.partnerId);
        body.put("userId", process.userId);
        body.put("processId", processId);
        return body;
    }

    /** The bytes of a base64 picture, or null when they do not decode as one. */
    private static byte[] decodeImage(String base64) {
        if (isEmpty(base64)) {
            return null;
        }
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            return ImageIO.read(new ByteArrayInputStream(bytes)) == null ? null : bytes;
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }

    /** An 18-digit number made from the card digest, shown with its middle masked. */
    private static String cardNumber(String card) {
        StringBuilder no = new StringBuilder();
        for (int i = 0; i < 18; i++) {
            no.append(Character.digit(card.charAt(i), 16) % 10);
        }
        return no.substring(0, 3) + "***********" + no.substring(14);
    }

    private static String digest(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
