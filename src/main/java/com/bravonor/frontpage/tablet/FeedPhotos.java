/*
 * Loads feed photos by URL, trying a memory cache, then a disk cache in the app cache directory,
 * then an HTTPS download. Requests for the same URL made while a job runs share one background
 * job. Its result is posted to the main looper, which fills the memory cache and calls every
 * waiting callback. The plain WAITING map is read and written both in load and in that posted
 * callback, so load is expected to run on the main looper thread. Images are checked for size and
 * downsampled before use, and the disk cache is capped by file count.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class FeedPhotos {
	/**
	 * MIN_PX is the minimum width and height; MAX_PX is the width at which downsampling stops
	 * halving; TIMEOUT_MS applies to connect and to read separately.
	 */
	static final int MAX_PX = 1080, MIN_PX = 100, MAX_BYTES = 4 * 1024 * 1024, DISK_FILES = 60, TIMEOUT_MS = 2500;
	interface Fetch {
		byte[] get(String url) throws Exception;
	}

	/**
	 * Both are non-final statics, so assigning them changes how every later load runs.
	 */
	static Fetch FETCH = FeedPhotos::https;
	/**
	 * Two daemon threads at minimum priority, so downloads never keep the process alive.
	 */
	static Executor POOL = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "feed-photos");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	});

	/**
	 * Budget is 16 MiB, counted in bitmap allocation bytes rather than entries.
	 */
	static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
		@Override
		protected int sizeOf(String k, Bitmap b) {
			return b.getAllocationByteCount();
		}
	};

	/**
	 * A URL that fails once is skipped by load from then on; its callbacks are never called.
	 */
	static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
	static final Map<String, List<Consumer<Bitmap>>> WAITING = new HashMap<>();

	static Bitmap cached(String url) {
		return url == null ? null : MEMORY.get(url);
	}

	static void load(Context c, String url, Consumer<Bitmap> done) {
		if (url == null)
			return;
		Bitmap b = MEMORY.get(url);
		if (b != null) {
			done.accept(b);
			return;
		}
		if (FAILED.contains(url))
			return;
		// A fetch for this URL is already running; the callback just joins its list.
		List<Consumer<Bitmap>> w = WAITING.get(url);
		if (w != null) {
			w.add(done);
			return;
		}
		List<Consumer<Bitmap>> x = new ArrayList<>();
		x.add(done);
		WAITING.put(url, x);
		File dir = new File(c.getApplicationContext().getCacheDir(), "feed-photos");
		Handler main = new Handler(Looper.getMainLooper());
		POOL.execute(() -> {
			Bitmap got = null;
			try {
				// Any error, including decode failure, becomes a null result and marks the URL
				// failed.
				got = fetch(dir, url);
			} catch (Throwable ignored) {
			}
			Bitmap r = got;
			main.post(() -> {
				// Waiters are removed before the result is checked, so a failure also clears the
				// list.
				List<Consumer<Bitmap>> all = WAITING.remove(url);
				if (r == null) {
					FAILED.add(url);
					return;
				}
				MEMORY.put(url, r);
				if (all != null)
					for (Consumer<Bitmap> y : all)
						y.accept(r);
			});
		});
	}

	/**
	 * Disk hits refresh the file's modification time, which prune uses as recency. A file that no
	 * longer decodes is deleted and fetched again.
	 */
	static Bitmap fetch(File dir, String url) throws Exception {
		File f = new File(dir, hash(url));
		if (f.isFile()) {
			Bitmap b = decode(Files.readAllBytes(f.toPath()));
			if (b != null) {
				f.setLastModified(System.currentTimeMillis());
				return b;
			}
			f.delete();
		}
		byte[] bytes = FETCH.get(url);
		Bitmap b = decode(bytes);
		if (b == null)
			return null;
		if (dir.isDirectory() || dir.mkdirs()) {
			// Writes to a temporary file, syncs it, then renames it atomically, so the hashed name
			// never holds a partial image.
			File tmp = new File(dir, f.getName() + ".tmp");
			try (FileOutputStream out = new FileOutputStream(tmp)) {
				out.write(bytes);
				out.getFD().sync();
			}
			Files.move(tmp.toPath(), f.toPath(),
				StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			prune(dir);
		}
		return b;
	}

	/**
	 * Keeps the DISK_FILES most recently modified files and skips .tmp files. With 63 cached
	 * files, the 3 oldest are deleted.
	 */
	static void prune(File dir) {
		File[] all = dir.listFiles((d, n) -> !n.endsWith(".tmp"));
		if (all == null || all.length <= DISK_FILES)
			return;
		Arrays.sort(all, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
		for (int i = DISK_FILES; i < all.length; i++)
			all[i].delete();
	}

	/**
	 * Reads bounds first, then doubles the sample while the halved width stays at or above MAX_PX.
	 * A 4000-px-wide image gives 2000 >= 1080, so sample becomes 2; 1000 stops the loop, and the
	 * image decodes 2000 px wide. RGB_565 uses 2 bytes per pixel and has no alpha.
	 */
	static Bitmap decode(byte[] b) {
		if (b == null || b.length == 0 || b.length > MAX_BYTES)
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(b, 0, b.length, o);
		if (o.outWidth < MIN_PX || o.outHeight < MIN_PX ||
			o.outWidth > 12_000 || o.outHeight > 12_000)
			return null;
		int sample = 1;
		while (o.outWidth / (sample * 2) >= MAX_PX)
			sample *= 2;
		BitmapFactory.Options d = new BitmapFactory.Options();
		d.inSampleSize = sample;
		d.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeByteArray(b, 0, b.length, d);
	}

	/**
	 * Hex SHA-256 of the URL gives a fixed 64-character file name.
	 */
	static String hash(String url) throws Exception {
		StringBuilder s = new StringBuilder();
		for (byte v : MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8")))
			s.append(String.format(Locale.ROOT, "%02x", v & 255));
		return s.toString();
	}

	static byte[] https(String url) throws Exception {
		if (!url.startsWith("https://"))
			throw new IOException("Not https");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT_MS);
		c.setReadTimeout(TIMEOUT_MS);
		c.setUseCaches(false);
		try {
			if (c.getResponseCode() != 200)
				throw new IOException("No photo");
			String type = c.getContentType();
			// A missing content type is allowed; only an explicit non-image type is refused.
			if (type != null && !type.startsWith("image/"))
				throw new IOException("Not an image");
			// An unknown length (-1) passes here; the read loop still enforces MAX_BYTES.
			if (c.getContentLengthLong() > MAX_BYTES)
				throw new IOException("Too large");
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[32 * 1024];
				for (int n; (n = in.read(buf)) != -1; ) {
					if (out.size() + n > MAX_BYTES)
						throw new IOException("Too large");
					out.write(buf, 0, n);
				}
				return out.toByteArray();
			}
		} finally {
			c.disconnect();
		}
	}
}
