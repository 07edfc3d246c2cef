/*
 * Serves the theme wallpaper to other apps as a read-only PNG through a single URI path. file
 * resolves that path to the bundled Halloween wallpaper when that selection is active, and
 * otherwise to wallpaper.png in the applied theme directory. openFile and query both go through
 * it, and every write operation throws.
 */
package com.bravonor.frontpage.tablet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ThemeWallpaper extends ContentProvider {
    /**
     * Accepts only the exact path /wallpaper.png with no query. Outside Halloween, the version
     * pointer must be 64 hex characters, the same test decode uses for an applied theme, and the
     * file must exist.
     */
    private File file(Uri uri) throws FileNotFoundException {
        if (!"/wallpaper.png".equals(uri.getPath()) || uri.getQuery() != null) {
            throw new FileNotFoundException();
        }
        if ("halloween".equals(ThemeSelection.get(getContext()))) {
            return HalloweenWallpaper.file(getContext());
        }
        if (!GlassMigration.pointer(getContext(), "complete-theme", "version", "")
                .matches("[0-9a-f]{64}")) throw new FileNotFoundException();
        File image = new File(ThemeStore.currentDir(getContext()), "wallpaper.png");
        if (!image.isFile()) throw new FileNotFoundException();
        return image;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r" is refused before the path is resolved.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    /**
     * Returns null when the file can't be resolved. Without a projection it reports the display
     * name and size. Requested columns it doesn't know are filled with null; for example, the
     * projection {size, title} gives {length, null}.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (projection == null) projection = new String[] {
                MediaStore.MediaColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
        };
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int index = 0; index < projection.length; index++) {
            row[index] = MediaStore.MediaColumns.DISPLAY_NAME.equals(projection[index])
                    ? "theme-wallpaper.png"
                    : OpenableColumns.SIZE.equals(projection[index]) ? file.length() : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
