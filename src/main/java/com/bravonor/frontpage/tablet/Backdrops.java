package com.bravonor.frontpage.tablet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Face backdrops: a portrait wallpaper swapped in for a landscape one on portrait faces,
 * with a small cache of decodes. */
public final class Backdrops {
  /**
   * Access-ordered map that drops its eldest entry past 4, so it holds the 4 most recently used
   * decodes; fill is synchronized because the map isn't.
   */
  static final Map<String, Bitmap> CACHE =
      new LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
          return size() > 4;
        }
      };

  private Backdrops() {}

  /**
   * For a landscape wallpaper on a portrait face, returns the directory's portrait
   * "wallpaper.png" if there is one; otherwise the given wallpaper.
   */
  public static synchronized Bitmap fill(Bitmap wallpaper, File directory, int width, int height) {
    if (wallpaper == null || directory == null || width <= 0 || height <= 0
        || wallpaper.getWidth() <= wallpaper.getHeight()) {
      return wallpaper;
    }
    File image = new File(directory, "wallpaper.png");
    if (!image.isFile()) return wallpaper;
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(image.toString(), bounds);
    // Bounds-only decode: a file that isn't itself portrait is never used.
    if (bounds.outHeight <= bounds.outWidth) return wallpaper;
    boolean portrait = height > width;
    // Modification time invalidates an edited file; the identity hash ties the entry to this
    // wallpaper instance.
    String key =
        image + "|" + image.lastModified() + "|" + System.identityHashCode(wallpaper) + "|"
            + portrait;
    Bitmap cached = CACHE.get(key);
    if (cached != null) return cached;
    // Landscape faces never decode or cache the file.
    if (!portrait) return wallpaper;
    Bitmap raw = BitmapFactory.decodeFile(image.toString());
    if (raw == null) return wallpaper;
    CACHE.put(key, raw);
    return raw;
  }
}
