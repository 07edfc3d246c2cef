/*
 * Stores widget artwork in versioned directories under the app's files dir, with one PNG per
 * FrontArtClient.IDS entry. The "version" preference points to the live directory. commit checks
 * and decodes every image before writing anything. It then writes and syncs the files and switches
 * the pointer with a synchronous commit. Last, it prunes every other 64-hex directory except the
 * new and previous versions. Both methods are synchronized on the class, so a read never overlaps
 * a commit.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class FrontArtStore {
	private static File root(Context c) { return new File(c.getFilesDir(), "front-widget-art"); }
	static synchronized Bitmap image(Context c, int i) {
		String v = c.getSharedPreferences("front-art", Context.MODE_PRIVATE).getString("version", "");
		// Only a 64-character lowercase hex name is accepted, so the empty default returns null
		// and the value names one directory level.
		if(!v.matches("[0-9a-f]{64}")) return null;
		try {
			File f = new File(new File(root(c), v), FrontArtClient.IDS[i] + ".png");
			// The 262144-byte cap matches the encoded-size limit enforced in commit.
			if(!f.isFile() || f.length() > 262144L) return null;
			BitmapFactory.Options b = new BitmapFactory.Options();
			b.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.toString(), b);
			// The bounds-only decode reads the size without allocating pixels. Only squares from
			// 64 to 512 px pass, so 600x600 or 128x96 returns null.
			if(b.outWidth < 64 || b.outWidth > 512 || b.outWidth != b.outHeight) return null;
			return BitmapFactory.decodeFile(f.toString());
		} catch(Exception e) { return null; }
	}
	static synchronized void commit(Context c, FrontArtClient.Snapshot s) throws Exception {
		File base = root(c);
		if(!base.exists() && !base.mkdirs()) throw new IOException("Cache unavailable");
		String old = c.getSharedPreferences("front-art", Context.MODE_PRIVATE).getString("version", "");
		Bitmap staged[] = new Bitmap[FrontArtClient.IDS.length];
		boolean published = false;
		try {
			for(int i = 0; i < FrontArtClient.IDS.length; i++) {
				BitmapFactory.Options b = new BitmapFactory.Options();
				b.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(s.images[i], 0, s.images[i].length, b);
				// Incoming bytes must also report the PNG MIME type. One bad image aborts the
				// whole snapshot.
				if(b.outWidth < 64 || b.outWidth > 512 || b.outWidth != b.outHeight
						|| !"image/png".equals(b.outMimeType)) throw new IOException("PNG decode refused");
				staged[i] = BitmapFactory.decodeByteArray(s.images[i], 0, s.images[i].length);
				if(staged[i] == null) throw new IOException("PNG decode failed");
			}
			// When the snapshot matches the live version, nothing is rewritten, but success is
			// still recorded and old directories are pruned.
			if(!s.version.equals(old)) {
				File d = new File(base, s.version);
				if(!d.exists() && !d.mkdir()) throw new IOException("Cache unavailable");
				for(int i = 0; i < FrontArtClient.IDS.length; i++) {
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					// Re-encodes the decoded bitmap instead of storing the received bytes. The
					// quality argument does not affect PNG.
					staged[i].compress(Bitmap.CompressFormat.PNG, 100, o);
					if(o.size() > 262144) throw new IOException("Encoded PNG too large");
					try(FileOutputStream fo = new FileOutputStream(new File(d, FrontArtClient.IDS[i] + ".png"))) {
						fo.write(o.toByteArray());
						// Synced before the pointer below is switched, so the pointer never names
						// files that were not yet flushed.
						fo.getFD().sync();
					}
				}
				// If interrupted here, the pointer stays on the old version and finally deletes
				// the new directory.
				if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
				// commit() is synchronous and returns false on a failed write, unlike the apply()
				// used for status.
				if(!c.getSharedPreferences("front-art", Context.MODE_PRIVATE).edit().putString("version", s.version).commit())
					throw new IOException("Cache pointer failed");
			}
			published = true;
			c.getSharedPreferences("front-art", Context.MODE_PRIVATE).edit().putLong("success", System.currentTimeMillis())
					.putString("status", "Artwork checked successfully").apply();
			File[] all = base.listFiles();
			// Only hex-named directories other than the new and previous versions are deleted.
			if(all != null) for(File o : all) if(o.getName().matches("[0-9a-f]{64}") && !o.getName().equals(s.version)
					&& !o.getName().equals(old)) {
				File[] files = o.listFiles();
				if(files != null) for(File f : files) f.delete();
				o.delete();
			}
		} finally {
			for(Bitmap b : staged) if(b != null) b.recycle();
			// Removes a new version directory that never became live.
			if(!published && !s.version.equals(old)) {
				File o = new File(base, s.version);
				File[] files = o.listFiles();
				if(files != null) for(File f : files) f.delete();
				o.delete();
			}
		}
	}
}
