/*
 * Tests the Meals theme content provider under Robolectric. Each test starts the app through Host,
 * registers the provider under its authority, and then reads only through the ContentResolver, as
 * another app would. The first test checks the theme row, the images served for two theme
 * selections, the cached header file, and the inbox files with their MIME types. The second test
 * checks that writes, malformed photo names, unknown paths and the theme list path are refused.
 * read and missing are the shared helpers, and png tests only the start of an image.
 */
package com.bravonor.frontpage.tablet.pages.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bravonor.frontpage.tablet.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MealsThemeProviderTest {
    /**
     * Base URI. Every path the tests ask for is appended to it, so a typo here would make every
     * read fail as missing.
     */
    static final String ROOT = "content://com.bravonor.frontpage.tablet.mealstheme";
    /**
     * Sixty-four lowercase hex characters. The second test checks that the uppercase form, a name
     * one character shorter and a different 64-character name are all refused, so this is the
     * shape the provider accepts.
     */
    static final String PHOTO = "ab".repeat(32);
    Application app;
    ContentResolver resolver;

    @Before public void start() throws Exception {
        app = Host.start();
        // Android creates the manifest's provider when the Meals app first asks for it.
        Robolectric.setupContentProvider(MealsThemeProvider.class, "com.bravonor.frontpage.tablet.mealstheme");
        resolver = app.getContentResolver();
    }

    @After public void stop() { Host.stop(); }

    /**
     * Opens the path through the provider's openFileDescriptor and returns all of its bytes. The
     * descriptor and the stream both close when the try ends. A refused path surfaces as
     * FileNotFoundException from openFileDescriptor.
     */
    byte[] read(String path, String mode) throws Exception {
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(Uri.parse(ROOT + path), mode);
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }

    boolean missing(String path, String mode) throws Exception {
        // Only FileNotFoundException counts as refused; any other exception still fails the test.
        try { read(path, mode); return false; } catch (FileNotFoundException expected) { return true; }
    }

    /**
     * Requires more than eight bytes and a first byte of 0x89 followed by "PNG", so an empty or
     * truncated file is not counted as an image.
     */
    static boolean png(byte[] b) { return b.length > 8 && (b[0] & 255) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'; }

    @Test public void themeRowAndEveryServedFile() throws Exception {
        try (Cursor row = resolver.query(Uri.parse(ROOT + "/theme"), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("glass-look", row.getString(row.getColumnIndexOrThrow("theme")));
            // The version is the theme name and the look joined by "||". Its hashCode in hex also
            // names the cached files checked below.
            assertEquals("glass-look||glass", row.getString(row.getColumnIndexOrThrow("version")));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow("team")));
            // The body and trim columns are only looked up: getColumnIndexOrThrow fails the test
            // if either is absent, whatever their values.
            row.getInt(row.getColumnIndexOrThrow("body"));
            row.getInt(row.getColumnIndexOrThrow("trim"));
        }
        // The glass look has a header and a figure but no backdrop.
        assertTrue(png(read("/header.png", "r")));
        assertTrue(png(read("/figure.png", "r")));
        assertTrue(missing("/background.png", "r"));
        assertTrue(missing("/page.png", "r"));
        File cache = new File(app.getCacheDir(), "mealstheme");
        // The cache name is the hex hashCode of the version string plus "-header.png", so serving
        // the header above must leave this file in the cache directory.
        assertTrue(new File(cache, Integer.toHexString("glass-look||glass".hashCode()) + "-header.png").isFile());

        // With this selection all four images are served, unlike the glass look above, which
        // refuses two of them.
        ThemeSelection.set(app, "halloween");
        for (String name : new String[] { "background", "page", "header", "figure" })
            assertTrue(name, png(read("/" + name + ".png", "r")));

        // The inbox files that InboxCarry writes are served as they are.
        File inbox = new File(app.getFilesDir(), "inbox");
        new File(inbox, "photos").mkdirs();
        byte[] envelope = "{\"items\":[]}".getBytes();
        byte[] photo = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3 };
        Files.write(new File(inbox, "envelope.json").toPath(), envelope);
        Files.write(new File(inbox, "photos/" + PHOTO + ".jpg").toPath(), photo);
        // The bytes come back exactly as written, with no re-encoding.
        assertArrayEquals(envelope, read("/inbox/envelope", "r"));
        assertArrayEquals(photo, read("/inbox/photo/" + PHOTO, "r"));
        assertEquals("application/json", resolver.getType(Uri.parse(ROOT + "/inbox/envelope")));
        assertEquals("image/jpeg", resolver.getType(Uri.parse(ROOT + "/inbox/photo/" + PHOTO)));
        assertEquals("vnd.android.cursor.item/vnd.brandon.mealstheme", resolver.getType(Uri.parse(ROOT + "/theme")));
    }

    @Test public void onlyTheNamedPathsAreServedAndOnlyForReading() throws Exception {
        File photos = new File(app.getFilesDir(), "inbox/photos");
        photos.mkdirs();
        Files.write(new File(photos, PHOTO + ".jpg").toPath(), new byte[] { 1 });
        Files.write(new File(photos.getParentFile(), "envelope.json").toPath(), new byte[] { 1 });
        // A photo that exists is still refused for "w", and the envelope for "rw".
        assertTrue(missing("/inbox/photo/" + PHOTO, "w"));
        assertTrue(missing("/inbox/envelope", "rw"));
        assertTrue(missing("/inbox/photo/" + PHOTO.toUpperCase(), "r"));
        assertTrue(missing("/inbox/photo/" + PHOTO.substring(1), "r"));
        assertTrue(missing("/inbox/photo/" + "cd".repeat(32), "r"));
        // An encoded slash in the photo name must not reach envelope.json one directory up.
        assertTrue(missing("/inbox/photo/..%2Fenvelope", "r"));
        assertTrue(missing("/header.png", "w"));
        assertTrue(missing("/wallpaper.png", "r"));
        assertTrue(missing("/header.png.tmp", "r"));
        // An unknown query path yields null rather than an exception.
        assertNull(resolver.query(Uri.parse(ROOT + "/themes"), null, null, null, null));
    }
}
