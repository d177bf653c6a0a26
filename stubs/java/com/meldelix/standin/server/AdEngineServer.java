/*
 * Stand-in for the Meldelix ad engine and sign-in servers, for building and testing here only.
 * A plain JDK HTTP server on 127.0.0.1 (a free port) speaking the SDK's form-encoded DAPI calls.
 */
package com.meldelix.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers auth.anonymousSignIn and &lt;plugin&gt;.selectAds / .report / .completeActivity on POST "/",
 * serves GET /creatives/&lt;file&gt; and GET /click. What it receives is kept in the public fields.
 */
public class AdEngineServer {
    public static final int UNKNOWN_CREDIT = 40960;
    public static final int CREDIT_CLAIMED = 40964;

    /** Every call received: {"m":method,"al":args,"t":token or absent}, in order. */
    public final List<JSONObject> calls = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Every event received by report calls, in order. */
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Credits issued with selectAds, by providerPayload: {"credit":..,"reward":..}. */
    public final Map<String, JSONObject> credits = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    /** providerPayloads of the credits claimed through completeActivity. */
    public final Set<String> claimed = Collections.synchronizedSet(new HashSet<String>());
    /** Paths of every GET (creatives, clicks). */
    public final List<String> gets = Collections.synchronizedList(new ArrayList<String>());
    /** When set, report calls answer HTTP 500 without a body (the SDK should keep and resend). */
    public volatile boolean failReports;
    /** Session ids ("s" of a token) the server no longer accepts: calls with one get auth.sessionExpired. */
    public final Set<String> expiredSessions = Collections.synchronizedSet(new HashSet<String>());
    /** The inventory served; may be replaced by a check. */
    public volatile JSONObject inventory;

    private final File mCreativesDir;
    private final byte[] mSecret = new byte[32];
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mZids = new HashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;

    public AdEngineServer(File inventory) {
        try {
            this.inventory = new JSONObject(new String(Files.readAllBytes(inventory.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("bad inventory " + inventory, e);
        }
        mCreativesDir = new File(inventory.getAbsoluteFile().getParentFile(), "creatives");
        mRandom.nextBytes(mSecret);
    }

    public synchronized AdEngineServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "AdEngineServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                AdEngineServer.this.handle(ex);
            }
        });
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        return this;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /** The calls received whose method ends with "." + name (e.g. "selectAds"). */
    public List<JSONObject> callsTo(String name) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (calls) {
            for (JSONObject call : calls) {
                if (call.optString("m").endsWith("." + name)) out.add(call);
            }
        }
        return out;
    }

    /** HMAC-SHA256 hex of text with this run's secret, as the server signs credits and rewards. */
    public String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSecret, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                gets.add(path);
                if (path.startsWith("/creatives/")) {
                    File file = new File(mCreativesDir, path.substring("/creatives/".length()));
                    if (file.isFile() && file.getParentFile().equals(mCreativesDir)) {
                        send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                    } else {
                        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    }
                } else if (path.equals("/click")) {
                    send(ex, 200, "text/html", "<html><body>clicked</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject request = new JSONObject(form.get("p"));
            JSONObject call = request.getJSONArray("c").getJSONObject(0);
            String qualifiedMethod = call.getString("m");
            JSONObject al = call.optJSONObject("al");
            if (al == null) al = new JSONObject();
            JSONObject record = new JSONObject().put("m", qualifiedMethod).put("al", al);
            if (request.has("t")) record.put("t", request.get("t"));
            calls.add(record);

            JSONObject token = request.optJSONObject("t");
            if (token != null && expiredSessions.contains(token.optString("s"))) {
                sendError(ex, "auth.sessionExpired", "session expired");
                return;
            }
            String method = qualifiedMethod.substring(qualifiedMethod.lastIndexOf('.') + 1);
            Object data;
            if (qualifiedMethod.equals("auth.anonymousSignIn")) {
                data = signIn(al);
            } else if (method.equals("selectAds")) {
                data = selectAds(al);
            } else if (method.equals("report")) {
                if (failReports) {
                    send(ex, 500, "text/plain", new byte[0]);
                    return;
                }
                JSONArray events = al.optJSONArray("events");
                int n = events == null ? 0 : events.length();
                for (int i = 0; i < n; i++) reports.add(events.getJSONObject(i));
                data = new JSONObject().put("accepted", n);
            } else if (method.equals("completeActivity")) {
                data = completeActivity(al.optJSONObject("credit"));
            } else {
                sendError(ex, "dapi.unknownMethod", "unknown method " + qualifiedMethod);
                return;
            }
            sendJson(ex, new JSONObject().put("calls", new JSONArray().put(new JSONObject().put("data", data))));
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject signIn(JSONObject al) throws JSONException {
        String zid;
        synchronized (mZids) {
            String device = al.optString("deviceId");
            zid = mZids.get(device);
            if (zid == null) {
                zid = String.valueOf(1000 + mZids.size());
                mZids.put(device, zid);
            }
        }
        JSONObject token = new JSONObject().put("u", zid).put("a", al.optString("appId")).put("n", 24)
                .put("s", UUID.randomUUID().toString());
        return new JSONObject().put("zid", zid).put("snid", 24).put("token", token);
    }

    private JSONObject selectAds(JSONObject al) throws JSONException {
        String requestId = al.optString("requestId");
        JSONObject inv = inventory;
        JSONObject invSlots = inv.optJSONObject("slots");
        JSONArray asked = al.optJSONArray("slots");
        JSONObject slots = new JSONObject();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            String slot = asked.getString(i);
            JSONArray items = invSlots == null ? null : invSlots.optJSONArray(slot);
            JSONArray lineItems = new JSONArray();
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = new JSONObject(items.getJSONObject(j).toString().replace("{{BASE}}", mBaseUrl));
                String impressionId = UUID.randomUUID().toString();
                item.put("impressionId", impressionId).put("requestId", requestId);
                JSONObject incentivized = item.optJSONObject("incentivized");
                if (incentivized != null) issueCredit(incentivized, impressionId, slot);
                lineItems.put(item);
            }
            slots.put(slot, new JSONObject().put("requestId", requestId)
                    .put("unfulfilledBitmask", lineItems.length() == 0 ? "1" : "")
                    .put("errorMessage", JSONObject.NULL).put("lineItems", lineItems));
        }
        JSONObject data = new JSONObject().put("slots", slots);
        if (inv.has("clientStorage")) data.put("clientStorage", inv.get("clientStorage"));
        return data;
    }

    private void issueCredit(JSONObject incentivized, String impressionId, String slot) throws JSONException {
        String payload = hex(16);
        String claim = hex(16);
        JSONObject credit = new JSONObject().put("impressionId", impressionId).put("adSlotName", slot)
                .put("providerPayload", payload).put("providerPayloadSignature", sign(payload))
                .put("rewardClaim", claim).put("rewardClaimSignature", sign(claim));
        JSONObject reward = incentivized.optJSONObject("reward");
        if (reward == null) reward = new JSONObject();
        String validity = String.valueOf(System.currentTimeMillis() + 24L * 3600 * 1000);
        reward.put("validity", validity).put("validitySignature", sign(validity));
        incentivized.put("credit", credit).put("reward", reward);
        credits.put(payload, new JSONObject().put("credit", credit).put("reward", reward));
    }

    private JSONObject completeActivity(JSONObject credit) throws JSONException {
        String payload = credit == null ? "" : credit.optString("providerPayload");
        JSONObject issued = credits.get(payload);
        if (issued == null || !sign(payload).equals(credit.optString("providerPayloadSignature"))) {
            return activityError(UNKNOWN_CREDIT, "unknown credit");
        }
        if (!claimed.add(payload)) {
            return activityError(CREDIT_CLAIMED, "reward already claimed");
        }
        return new JSONObject().put("reward", issued.getJSONObject("reward"));
    }

    private static JSONObject activityError(int code, String description) throws JSONException {
        JSONObject error = new JSONObject().put("code", code).put("description", description)
                .put("shouldRetry", false).put("shouldRetryEnabled", true);
        return new JSONObject().put("errors", new JSONArray().put(error));
    }

    /** Answers the call with an error of the given type, as the service reports a failed call. */
    private static void sendError(HttpExchange ex, String type, String message) throws IOException, JSONException {
        JSONObject error = new JSONObject().put("type", type).put("message", message);
        sendJson(ex, new JSONObject().put("calls", new JSONArray().put(new JSONObject().put("error", error))));
    }

    private String hex(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        return HexFormat.of().formatHex(random);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
