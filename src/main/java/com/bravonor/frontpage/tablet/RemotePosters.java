package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Poster art for the TV feeds: fetched on demand, cached in memory and on
 * disk. Only URLs that pass {@link #imageUrlOk} are fetched.
 */
final class RemotePosters {

    interface Fetch { byte[] get(String url) throws IOException; }
    /**
     * All network reads go through this field, so replacing it swaps the fetcher.
     */
    static Fetch fetch = RemotePosters::http;

    /**
     * At most three posters load at once. Daemon threads don't keep the process alive.
     */
    static final ExecutorService WORKER = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "tv-posters");
        t.setDaemon(true);
        return t;
    });

    /** 24 MB of decoded posters. */
    static final LruCache<String, Bitmap> MEMORY =
        new LruCache<String, Bitmap>(24 * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap b) {
                // Sized in bytes, so the 24 MB limit counts decoded bitmap memory rather than
                // entries.
                return b.getAllocationByteCount();
            }
        };

    static final int MAX_BYTES = 2 * 1024 * 1024;      // refuse runaway responses
    static final long DISK_LIMIT = 64L * 1024 * 1024;

    private RemotePosters() { }

    /**
     * The only image URLs that may reach the network: https on the default
     * port, no user info, and one of the listed hosts.
     */
    static boolean imageUrlOk(String url) {
        if (url == null) return false;
        try {
            URL u = new URL(url);
            // A port of -1 means none was given. The host must match exactly, so other subdomains
            // are refused.
            return "https".equals(u.getProtocol()) && u.getUserInfo() == null
                && (u.getPort() == -1 || u.getPort() == 443)
                && Arrays.asList("static.tvmaze.com", "commons.wikimedia.org",
                    "upload.wikimedia.org").contains(u.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    static byte[] http(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a fetch can't leave the listed hosts. A 3xx reply fails
        // the status check instead.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(6000);
        c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", "AlexLauncher/1.0");
        try (InputStream in = c.getInputStream()) {
            if (c.getResponseCode() != 200) {
                throw new IOException("status " + c.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) != -1; ) {
                // Checked before writing, so the buffer never exceeds MAX_BYTES. A response of
                // exactly 2 MB is accepted.
                if (out.size() + n > MAX_BYTES) {
                    throw new IOException("too large");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    static File dir(Context c) {
        File d = new File(c.getCacheDir(), "tv-posters");
        d.mkdirs();
        return d;
    }

    static String name(String url) {
        return Integer.toHexString(url.hashCode()) + "-" + url.length();
    }

    /**
     * The first pass reads only the size. The sample doubles while the halved width still covers
     * viewPx. For example, 1000 wide at viewPx 184 gives sample 4, which decodes to 250 wide.
     * RGB_565 uses 2 bytes per pixel instead of 4.
     */
    static Bitmap decode(byte[] bytes, int viewPx) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        o.inJustDecodeBounds = false;
        int sample = 1;
        while (o.outWidth / (sample * 2) >= viewPx) {
            sample *= 2;
        }
        o.inSampleSize = sample;
        o.inPreferredConfig = Bitmap.Config.RGB_565;   // posters have no alpha worth keeping
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
    }

    /**
     * Loads {@code url} into {@code into}, tag-guarded so a reused or
     * scrolled-away view never takes somebody else's poster.
     */
    static void load(Context c, String url, ImageView into, int viewPx) {
        // Tag and clear first: a reused view must not show the last poster.
        into.setTag(url);
        into.setImageDrawable(null);
        // A disallowed URL leaves the view cleared and nothing is fetched.
        if (!imageUrlOk(url)) {
            return;
        }
        Bitmap hot = MEMORY.get(url);
        if (hot != null) {
            into.setImageBitmap(hot);
            return;
        }
        // The background task holds only the application context, not the caller's.
        Context app = c.getApplicationContext();
        Handler ui = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            try {
                File f = new File(dir(app), name(url));
                byte[] bytes;
                if (f.isFile()) {
                    bytes = Files.readAllBytes(f.toPath());
                    f.setLastModified(System.currentTimeMillis());   // trim() evicts by last access
                } else {
                    bytes = fetch.get(url);
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(bytes);
                    }
                    // The new file is the newest, so trim removes older files first.
                    trim(app);
                }
                Bitmap bm = decode(bytes, viewPx);
                // Undecodable bytes show nothing, and the file is deleted so the next load fetches
                // again.
                if (bm == null) {
                    f.delete();
                    return;
                }
                MEMORY.put(url, bm);
                ui.post(() -> {
                    // Only the view still tagged with this URL takes the bitmap. The memory cache
                    // is filled either way.
                    if (url.equals(into.getTag())) {
                        into.setImageBitmap(bm);
                    }
                });
            } catch (Exception e) {
                // A missing poster beats a crash in grid art.
            }
        });
    }

    /**
     * When the total is over 64 MB, files are deleted oldest-access first until it fits. For
     * example, 70 MB loses its stalest files until at most 64 MB remain.
     */
    static void trim(Context c) {
        File[] files = dir(c).listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        if (total <= DISK_LIMIT) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) {
            if (total <= DISK_LIMIT) break;
            total -= f.length();
            f.delete();
        }
    }
}
