package com.bravonor.frontpage.tablet;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

/**
 * Copies the meals inbox envelope and the photos it references from the origin into app
 * storage. The envelope is written only after it parses as an inbox envelope; every return
 * is one of the result codes below.
 */
final class InboxCarry {
    /**
     * Fetches a path under ORIGIN with an Accept type and a byte cap; IOException means the origin
     * could not be reached. Tests can swap the `net` field.
     */
    interface Net {
        Reply get(String path, String accept, int max) throws IOException;
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            // A missing content type becomes "", so the startsWith checks in carry never see null.
            this.type = type == null ? "" : type;
            this.body = body;
        }
    }

    static final int CARRIED = 0, SIGNED_OUT = 1, OFFLINE = 2, NOT_AN_INBOX = 3;

    static final String ORIGIN = System.getProperty("frontpage.inbox.origin", "https://inbox-origin.example");
    static final String ENVELOPE = "/meals-inbox/v1/inbox.json";
    static final String PHOTOS = "/meals-inbox/v1/photos/";
    static final int ENVELOPE_MAX = 1024 * 1024;
    /**
     * Both caps are in bytes: 1,048,576 for the envelope and 6,291,456 for each photo.
     */
    static final int PHOTO_MAX = 6 * 1024 * 1024;
    static final int TIMEOUT_MS = 8000;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    static final long EVERY = 30L * 60L * 1000L;

    // Injectable; the default is the real HTTPS origin.
    static Net net = InboxCarry::https;

    /**
     * One daemon thread, so carries run one at a time and never write the same .tmp file at once,
     * and the thread does not keep the process alive.
     */
    static final java.util.concurrent.ExecutorService WORKER = java.util.concurrent.Executors
            .newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "inbox-carry");
                thread.setDaemon(true);
                return thread;
            });
    static volatile long last;
    static volatile boolean ticking;

    /** Run carry off the main thread when it is due, and re-check every 30 minutes while
     *  the process lives. */
    static void soon(Context context) {
        // The application context is used because the repeating tick holds it for the life of the
        // process.
        final Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        // The backward-clock arm terminates the stuck state: without it a 'last' from the
        // future disables carry for the whole unknown skew.
        if (last == 0 || now - last >= EVERY || now < last) {
            // 'last' is set before the work runs, so a carry that fails still waits a full
            // interval before the next one.
            last = now;
            try {
                WORKER.execute(() -> carry(app));
            } catch (java.util.concurrent.RejectedExecutionException ignored) {
            }
        }
        // Once 'ticking' is set, later calls do not post another repeating tick.
        if (!ticking) {
            ticking = true;
            final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soon(app);
                    handler.postDelayed(this, EVERY);
                }
            }, EVERY);
        }
    }

    static File dir(Context context) {
        return new File(context.getFilesDir(), "inbox");
    }

    static File envelopeFile(Context context) {
        return new File(dir(context), "envelope.json");
    }

    static File photoFile(Context context, String name) {
        // Only a 64-character lowercase hex name (a SHA-256 digest) maps to a file. Anything else
        // returns null, so no name from the envelope can point outside the photos directory.
        if (!name.matches("[0-9a-f]{64}")) return null;
        return new File(new File(dir(context), "photos"), name + ".jpg");
    }

    /** Verify-then-write: once the envelope parses as an inbox envelope, each referenced
     *  photo is fetched and written only if its bytes hash to its name; then the envelope
     *  is written and orphan photos are pruned. */
    static int carry(Context context) {
        Reply envelope;
        try {
            envelope = net.get(ENVELOPE, "application/json", ENVELOPE_MAX);
        } catch (IOException offline) {
            return OFFLINE;
        }
        // Redirects are not followed, so any 3xx is treated like 401: signed out.
        if (envelope.code == 401 || (envelope.code >= 300 && envelope.code < 400)) return SIGNED_OUT;
        // Any other non-200, a wrong content type, or a null body (over the cap, which https
        // reports as 413) counts as offline.
        if (envelope.code != 200 || !envelope.type.toLowerCase(java.util.Locale.ROOT).startsWith("application/json")
                || envelope.body == null)
            return OFFLINE;
        java.util.Set<String> needed;
        try {
            needed = photosOf(envelope.body);
        } catch (Exception notAnInbox) {
            // This also catches Base64 decode errors from photosOf, which are not JSONExceptions.
            return NOT_AN_INBOX;
        }

        for (String name : needed) {
            File existing = photoFile(context, name);
            // Every name passed the same regex in photosOf, so photoFile never returns null here.
            if (existing.isFile()) continue;
            try {
                Reply photo = net.get(PHOTOS + name + ".jpg", "image/jpeg", PHOTO_MAX);
                // A photo is stored only if it starts with the JPEG marker FF D8 and its SHA-256
                // hex equals its name. Anything else is skipped and retried next carry.
                if (photo.code == 200
                        && photo.type.toLowerCase(java.util.Locale.ROOT).startsWith("image/jpeg")
                        && photo.body != null
                        && photo.body.length >= 3
                        && (photo.body[0] & 0xff) == 0xff && (photo.body[1] & 0xff) == 0xd8
                        && hex(sha256(photo.body)).equals(name))
                    write(existing, photo.body);
            } catch (IOException ignored) {
                // A missing photo is fetched again on the next carry.
            }
        }

        try {
            // The envelope is written after the photos, so a reader of the new envelope finds
            // every photo that could be fetched already on disk.
            write(envelopeFile(context), envelope.body);
        } catch (IOException ioError) {
            return OFFLINE;
        }
        // Pruning runs only after the new envelope is in place. Files not named <needed>.jpg are
        // removed, including leftover .tmp files.
        File[] existing = new File(dir(context), "photos").listFiles();
        if (existing != null) for (File file : existing) {
            String name = file.getName();
            if (!name.endsWith(".jpg") || !needed.contains(name.substring(0, name.length() - 4))) {
                // delete() can refuse; the file is already unreferenced.
                file.delete();
            }
        }
        return CARRIED;
    }

    static java.util.Set<String> photosOf(byte[] envelopeBytes) throws org.json.JSONException {
        org.json.JSONObject env = new org.json.JSONObject(new String(envelopeBytes,
                StandardCharsets.UTF_8));
        // The envelope must have v == 1 and kind "meals-inbox". Its payload is standard Base64 of
        // a UTF-8 JSON object.
        if (env.optInt("v") != 1 || !"meals-inbox".equals(env.optString("kind")))
            throw new org.json.JSONException("not an inbox");
        org.json.JSONObject payload = new org.json.JSONObject(new String(
                java.util.Base64.getDecoder().decode(env.getString("payload")),
                StandardCharsets.UTF_8));
        org.json.JSONArray items = payload.getJSONArray("items");
        java.util.Set<String> needed = new java.util.TreeSet<>();
        // More than 50 items rejects the whole envelope as not an inbox.
        if (items.length() > 50) throw new org.json.JSONException("too many");
        for (int i = 0; i < items.length(); i++) {
            // An item without a valid photo reference is still accepted; it just needs no photo.
            // The TreeSet drops duplicate names.
            String reference = items.getJSONObject(i).getJSONObject("record").optString("photo");
            if (reference.matches("[0-9a-f]{64}")) needed.add(reference);
        }
        return needed;
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        // The temp file sits beside the target, so the rename stays within one directory.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes); // fsync the bytes: the rename below must not expose a file
            // whose contents the filesystem can still lose
            out.getFD().sync();
        }
        // If the rename fails, the old target is removed and the rename tried once more before
        // giving up.
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) throw new IOException("rename");
        }
    }

    static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // %02x prints a negative byte as unsigned, so 32 digest bytes always give 64 characters.
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    static String cookie() {
        try {
            // If this throws (for example off the main thread), the read is retried once on the
            // main thread.
            return android.webkit.CookieManager.getInstance().getCookie(ORIGIN + "/meals-inbox/");
        } catch (Throwable background) {
            // Retry the read on the main thread with a bounded wait; on the main thread
            // itself there is no retry, and no cookie means signed out.
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) return null;
            final String[] read = {null};
            final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                try {
                    read[0] = android.webkit.CookieManager.getInstance().getCookie(ORIGIN + "/meals-inbox/");
                } catch (Throwable ignored) {
                } finally {
                    done.countDown();
                }
            });
            // After at most 2 s the result is read as-is. A null means no Cookie header is sent.
            try { done.await(2, java.util.concurrent.TimeUnit.SECONDS); }
            catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
            return read[0];
        }
    }

    /** The real origin: HTTPS with the WebView session cookie attached. Redirects are read,
     *  never followed (a login redirect is signed-out). */
    static Reply https(String path, String accept, int max) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", accept);
        String cookies = cookie();
        if (cookies != null && !cookies.isEmpty()) connection.setRequestProperty("Cookie", cookies);
        try {
            int code = connection.getResponseCode();
            // Bodies of non-200 replies are never read.
            if (code != HttpsURLConnection.HTTP_OK) return new Reply(code, connection.getContentType(), null);
            // A declared length over the cap is refused before reading. An unknown length (-1)
            // passes, and the loop enforces the cap.
            if (connection.getContentLengthLong() > max) return new Reply(413, connection.getContentType(), null);
            try (java.io.InputStream in = connection.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[16384];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    // Stops as soon as the next chunk would pass the cap, so at most max bytes are
                    // buffered.
                    if (buffer.size() + read > max) return new Reply(413, connection.getContentType(), null);
                    buffer.write(chunk, 0, read);
                }
                return new Reply(code, connection.getContentType(), buffer.toByteArray());
            }
        } finally {
            connection.disconnect();
        }
    }
}
