/*
 * Serves the current home theme to other apps through a provider whose writes do nothing. A query
 * on /theme returns one row with the selection, a version string, two palette colors and a team
 * flag. openFile serves inbox JSON and photos from app files, and theme images rendered on demand.
 * Those images are cached under a name derived from the version string, which changes with the
 * theme selection, the theme directory and the glass setting, so any change to these yields new
 * cache files rather than stale ones.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bravonor.frontpage.tablet.GlassLook;
import com.bravonor.frontpage.tablet.HouseTheme;
import com.bravonor.frontpage.tablet.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class MealsThemeProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sort) {
        if (!"/theme".equals(uri.getPath())) return null;
        Bitmap source = HouseActivity.header(getContext());
        int[] palette = HouseTheme.palette(getContext(), source);
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "theme", "version", "body", "trim", "team"});
        // body and trim are palette[0] and palette[1]. team is stored as 1 or 0.
        cursor.addRow(new Object[] {
                ThemeSelection.get(getContext()), version(), palette[0], palette[1],
                HouseTheme.team(getContext()) ? 1 : 0});
        return cursor;
    }

    String version() {
        File directory = HouseActivity.themeDir(getContext());
        // For example, selection "s", directory "d" and glass on give "s|d|glass". With no
        // directory the middle part is empty: "s||glass".
        return ThemeSelection.get(getContext()) + "|"
                + (directory == null ? "" : directory.getName()) + page();
    }

    String page() {
        return GlassLook.on(getContext()) ? "|glass" : "|theme";
    }

    Bitmap pageBackdrop() {
        // In glass mode there is no page backdrop, so a page.png request then fails with
        // FileNotFoundException.
        return GlassLook.on(getContext()) ? null : HouseActivity.backdrop(getContext());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Inbox paths are checked first. They need read-only mode and an existing file, and they
        // are never generated.
        File inbox = inboxFile(uri.getPath());
        if (inbox != null) {
            if (!mode.equals("r") || !inbox.isFile()) throw new FileNotFoundException();
            return ParcelFileDescriptor.open(inbox, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        String name = uri.getLastPathSegment();
        // Only the last path segment is checked, so any path ending in one of these four names is
        // served as that image.
        if (!mode.equals("r") || name == null
                || !name.matches("(background|header|figure|page)\\.png")) {
            throw new FileNotFoundException();
        }
        File cache = new File(new File(getContext().getCacheDir(), "mealstheme"),
                Integer.toHexString(version().hashCode()) + "-" + name);
        if (!cache.isFile()) {
            Bitmap bitmap = name.startsWith("page") ? pageBackdrop()
                    : name.startsWith("background") ? HouseActivity.backdrop(getContext())
                    : name.startsWith("header") ? HouseActivity.header(getContext()) : figure();
            if (bitmap == null) throw new FileNotFoundException();
            cache.getParentFile().mkdirs();
            // Writing to a .tmp file and renaming it means the cache name appears only once the
            // PNG has been written.
            File scratch = new File(cache.getPath() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(scratch)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            } catch (Exception ignored) { throw new FileNotFoundException(); }
            if (!scratch.renameTo(cache)) throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(cache, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    Bitmap figure() {
        File directory = HouseActivity.themeDir(getContext());
        Bitmap figure = directory == null ? null
                : HouseActivity.decode(new File(directory, "meals.png"));
        if (figure != null) return figure;
        Drawable drawable = getContext().getDrawable(
                HouseTheme.figure(getContext(), R.id.home_meals));
        if (drawable == null) return null;
        // Uses the intrinsic size clamped to 1..512, or 256 when the drawable reports none. A
        // 1024×768 drawable gives 512×512, and one reporting -1 gives 256.
        int width = Math.max(1, Math.min(512, drawable.getIntrinsicWidth() > 0
                ? drawable.getIntrinsicWidth() : 256));
        int height = Math.max(1, Math.min(512, drawable.getIntrinsicHeight() > 0
                ? drawable.getIntrinsicHeight() : 256));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    File inboxFile(String path) {
        if (path == null) return null;
        File root = new File(getContext().getFilesDir(), "inbox");
        if (path.equals("/inbox/envelope")) return new File(root, "envelope.json");
        // Only "/inbox/envelope" and "/inbox/photo/" followed by exactly 64 lowercase hex digits
        // map to a file. Anything else returns null, and openFile falls back to the image names.
        return path.matches("/inbox/photo/[0-9a-f]{64}")
                ? new File(new File(root, "photos"),
                path.substring("/inbox/photo/".length()) + ".jpg") : null;
    }

    @Override public String getType(Uri uri) {
        String path = uri.getPath();
        if ("/inbox/envelope".equals(path)) return "application/json";
        if (path != null && path.startsWith("/inbox/photo/")) return "image/jpeg";
        return "/theme".equals(path)
                ? "vnd.android.cursor.item/vnd.brandon.mealstheme" : "image/png";
    }
    /**
     * insert returns null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where,
            String[] args) { return 0; }
}
