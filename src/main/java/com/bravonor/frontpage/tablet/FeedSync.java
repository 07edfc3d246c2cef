/*
 * Runs one sync pass at a time on a single daemon worker thread and reports each result to the
 * main thread through the Listener. A pass posts unsent taps in order, then pending ticks, then
 * fetches state. Only a state with both "briefings" and "news" objects is saved; after it, the
 * pass fetches controls, the truck photo when its SHA changed, and kinni when the state lacks it.
 * Every network call goes through the replaceable Transport, whose default sends HTTPS with the
 * WebView session cookie. run() folds calls made while a pass is in flight into one later pass.
 */
package com.bravonor.frontpage.tablet;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends queued taps and ticks, then refreshes Feed state, controls,
 truck photo and kinni. Only a complete state is accepted. */
final class FeedSync {
    /**
     * Used for request URLs, the cookie lookup, the Origin header and the sign-in page alike.
     */
    static final String ORIGIN = System.getProperty("frontpage.feed.origin", "https://feed.example");
    /** Connect and read timeout for each request. */
    static final int TIMEOUT_MS = 4500;
    /** Largest Feed answer body accepted, in bytes. */
    static final int LIMIT = 2 * 1024 * 1024;

    /** One answer: status code and (decoded) body. */
    static final class Reply {
        /**
         * HTTP status; the body is "" when the connection offered no stream.
         */
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }


    /** The one network seam: everything else is decisions over its answers. */
    interface Transport {
        /**
         * The path is appended to ORIGIN by https; a null jsonBody means no request body, and an
         * IOException is read by cycle as DELL_OFFLINE.
         */
        Reply send(String method, String path, String jsonBody) throws IOException;
    }

    /** Default transport; may be replaced. */
    static Transport DEFAULT = FeedSync::https;

    /**
     * Read at each send, so replacing it changes the next request, even mid-pass.
     */
    Transport transport = DEFAULT;

    final FeedStore store;
    final Listener listener;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread means at most one cycle runs at a time; daemon so it does not hold the process
     * open.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "feed-sync");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * running spans the time from scheduling to the main-thread callback; again records any run
     * requests in that window, so several calls yield only one extra pass.
     */
    boolean running;
    boolean again;

    interface Listener {
        /**
         * Called on the main thread, only when taps are queued, with their count.
         */
        void syncing(int queued);
        void done(Result result);
    }

    /**
     * state and kinni hold raw bodies only when saved during this pass; at is the shared fetch
     * time in milliseconds.
     */
    static final class Result {
        int status;
        String state;
        String kinni; 
        long at;

        Result() { status = FeedData.UNKNOWN; }
    }


    FeedSync(FeedStore store, Listener listener) {
        this.store = store;
        this.listener = listener;
    }

    /**
     * Schedules a pass, or marks one to follow the pass already running.
     */
    void run() {
        if (running) {
            again = true;
            return;
        }
        running = true;
        try {
            worker.execute(() -> {
                Result result;
                try {
                    // A RuntimeException becomes an UNKNOWN result, so running is still cleared
                    // and the listener still told.
                    result = cycle();
                } catch (RuntimeException ex) {
                    result = new Result();
                }
                final Result done = result;
                main.post(() -> {
                    // Cleared before done, so a run() from inside done starts a pass instead of
                    // only setting again.
                    running = false;
                    listener.done(done);
                    if (again) {
                        again = false;
                        run();
                    }
                });
            });
        } catch (RejectedExecutionException gone) {
            // After stop() the executor rejects work; clearing running keeps later calls from only
            // setting again.
            running = false;
        }
    }

    /**
     * Interrupts the worker; every later run() is rejected.
     */
    void stop() {
        worker.shutdownNow();
    }


    /** One sync pass. Network failure keeps every unsent tap queued. */
    Result cycle() {
        Result result = new Result();
        // A snapshot: taps recorded during this pass wait for the next one.
        List<FeedStore.Tap> pending = store.unsent();
        if (!pending.isEmpty()) {
            int queued = pending.size();
            main.post(() -> listener.syncing(queued));
        }
        for (FeedStore.Tap tap : pending) {
            Reply reply;
            try {
                reply = transport.send("POST", "/feed/api/tap",
                    new JSONObject()
                        .put("topic_id", tap.topic)
                        .put("delivery_id", tap.delivery)
                        .put("choice", tap.choice)
                        .put("tap_id", tap.id)
                        .toString());
            } catch (IOException | JSONException offline) {
                // Nothing more is tried: ticks and state are skipped and the taps stay queued.
                result.status = FeedData.DELL_OFFLINE;
                return result;
            }
            // A 200 also needs "ok": true; a 200 with {"ok":false} falls through to failure(200),
            // which is FEED_OFFLINE.
            if (reply.code == 200 && ok(reply.body)) {
                store.sent(tap.id);
            } else if (reply.code == 400 || reply.code == 404) {
                store.drop(tap.id);
            } else {
                // For example 401 or 302 gives SIGNED_OUT and 500 gives FEED_OFFLINE; later taps
                // stay queued so their order holds.
                result.status = failure(reply.code);
                return result;
            }
        }

        // Send every tick not yet confirmed. 200, 400 and 409 settle it;
        // any other answer stops here and leaves the rest queued.
        for (Map.Entry<String, Boolean> change : store.pendingChecks().entrySet()) {
            Reply reply;
            try {
                reply = transport.send("POST", "/feed/api/kinni-controls/check",
                    new JSONObject().put("item", change.getKey())
                        .put("done", change.getValue()).toString());
            } catch (IOException | JSONException offline) {
                result.status = FeedData.DELL_OFFLINE;
                return result;
            }
            // The answer to a tick is the new controls body; failing to save it does not stop the
            // tick being settled.
            if (reply.code == 200) {
                try {
                    store.saveControls(reply.body, System.currentTimeMillis());
                } catch (IOException | JSONException ignored) { 
                }
                // checked only forgets the tick if its stored value still matches, so an opposite
                // tick made during the send stays queued.
                store.checked(change.getKey(), change.getValue());
            } else if (reply.code == 409 || reply.code == 400) {
                store.checked(change.getKey(), change.getValue());
            } else {
                // Unlike a tap failure, this still goes on to fetch state.
                break;
            }
        }

        Reply stateReply;
        try {
            stateReply = transport.send("GET", "/feed/api/state", null);
        } catch (IOException offline) {
            result.status = FeedData.DELL_OFFLINE;
            return result;
        }
        if (stateReply.code != 200) {
            result.status = failure(stateReply.code);
            return result;
        }
        try {
            JSONObject state = new JSONObject(stateReply.body);
            // Checked before saving so a partial body never replaces state.json.
            if (state.optJSONObject("briefings") == null ||
                state.optJSONObject("news") == null) {
                throw new JSONException("not a Feed state");
            }
            // One timestamp stamps state, controls and kinni alike.
            result.at = System.currentTimeMillis();
            store.saveState(stateReply.body, result.at);
            // Set only after state.json is written; from here an error only cuts the optional
            // fetches and the pass still ends FRESH.
            result.state = stateReply.body;

            Reply controlsReply =
                transport.send("GET", "/feed/api/kinni-controls", null);
            if (controlsReply.code == 200) {
                JSONObject body = new JSONObject(controlsReply.body);
                store.saveControls(controlsReply.body, result.at);
                JSONObject truck = body.optJSONObject("truck");
                // A truck without sha256 gives "", which matches the "" that truckSha returns when
                // none is stored, so no download is made.
                String want = truck == null ? "" : truck.optString("sha256");
                if (truck != null && !want.equals(store.truckSha())) {
                    Reply photoReply = transport.send("GET",
                        "/feed/api/kinni-controls/truck", null);
                    if (photoReply.code == 200) {
                        JSONObject photo = new JSONObject(photoReply.body);
                        byte[] jpeg = Base64.decode(photo.getString("jpeg_b64"), Base64.DEFAULT);
                        store.saveTruck(jpeg, photo.getString("sha256"));
                    }
                }
            }
            // Kinni is fetched on its own only when the state does not carry it.
            if (state.optJSONObject("kinni") == null) {
                Reply kinniReply = transport.send("GET", "/feed/api/kinni", null);
                if (kinniReply.code == 200) {
                    // Parsed only to validate: bad JSON throws before anything is saved.
                    new JSONObject(kinniReply.body);
                    store.saveKinni(kinniReply.body, result.at);
                    result.kinni = kinniReply.body;
                }
            }
        } catch (JSONException bad) {
            // Before the state is saved, bad JSON means the answer was not a usable state.
            if (result.state == null) {
                result.status = FeedData.FEED_OFFLINE;
                return result;
            }
        } catch (IOException cache) {
            // Before the state is saved, the only IOException source is writing state.json.
            if (result.state == null) {
                result.status = FeedData.DELL_OFFLINE;
                return result;
            }
        }
        result.status = FeedData.FRESH;
        return result;
    }

    /**
     * True only for a JSON object whose "ok" is true; other bodies give false.
     */
    static boolean ok(String body) {
        try {
            return new JSONObject(body).optBoolean("ok");
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * && binds tighter than ||, so 401 and every 3xx give SIGNED_OUT and all else gives
     * FEED_OFFLINE.
     */
    static int failure(int code) {
        return code == 401 || code >= 300 && code < 400 ? FeedData.SIGNED_OUT : FeedData.FEED_OFFLINE;
    }



    /** The Feed session cookie from the WebView cookie store, or null.
 If reading it here fails off the main thread, it is read on the main
 thread instead, waiting up to two seconds. */
static String cookie() {
    try {
        return CookieManager.getInstance()
            .getCookie(ORIGIN + "/feed/");
    } catch (Throwable ex) {
        // On the main thread, waiting for a task posted to that same thread could never finish, so
        // null is returned at once.
        if (Looper.myLooper() == Looper.getMainLooper()) return null;
        // A one-slot array lets the main-thread lambda hand back its result.
        final String[] read = {null};
        final CountDownLatch done =
            new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                read[0] = CookieManager.getInstance()
                    .getCookie(ORIGIN + "/feed/");
            } catch (Throwable ignored) { 
            }
            done.countDown();
        });
        try {
            // If two seconds pass first, read[0] may still be null.
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return read[0];
    }
}



    /** Headers for a Feed request; session is the cookie string, if any. */
static Map<String, String> headers(boolean json, String session) {
    Map<String, String> out = new LinkedHashMap<>();
    out.put("Accept", "application/json");
    // An empty cookie string is left out rather than sent as an empty header.
    if (session != null && !session.isEmpty())
        out.put("Cookie", session);
    // Only requests with a body carry Content-Type and Origin.
    if (json) {
        out.put("Content-Type", "application/json");
        out.put("Origin", ORIGIN);
    }
    return out;
}

    /** The real transport: bounded, non-redirecting HTTPS. */
    static Reply https(String method, String path, String body)
        throws IOException {
        URL url = new URL(ORIGIN + path);
        HttpsURLConnection connection =
            (HttpsURLConnection)url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Redirects are not followed, so a 3xx reaches failure() as SIGNED_OUT.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        // The cookie is read for every request, so a new WebView sign-in takes effect on the next
        // send.
        for (Map.Entry<String, String> header : headers(body != null, cookie()).entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, which may be null and gives
            // "".
            InputStream stream = code >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();
            if (stream == null) return new Reply(code, "");
            try (InputStream input = stream;
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing: with 2,090,000 bytes held and 8,192 read, 2,098,192
                    // exceeds 2,097,152 and the read fails.
                    if (out.size() + read > LIMIT) {
                        throw new IOException("Feed answer too large");
                    }
                    out.write(buffer, 0, read);
                }
                return new Reply(code,
                    out.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect();
        }
    }
}
