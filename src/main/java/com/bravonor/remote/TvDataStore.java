package com.bravonor.remote;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** The TV catalog kept on disk. A catalog offered is kept only when it parses and its seq is
 *  newer than the one held. */
public class TvDataStore {

    public interface Listener {
        void swapped(RemoteCatalog.Catalog fresh);
    }

    final File file;
    private Listener listener;
    private RemoteCatalog.Catalog current;
    private boolean read;

    public TvDataStore(Context context) {
        file = new File(context.getFilesDir(), "tv-catalog.json");
    }

    /** Told of each catalog taken, on the thread that offered it. */
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The stored catalog, or null when there is none. */
    public synchronized RemoteCatalog.Catalog current() {
        if (!read) {
            read = true;
            try {
                if (file.isFile()) current = RemoteCatalog.parse(Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                current = null;
            }
        }
        return current;
    }

    /** Takes the bytes when they are a catalog newer than the stored one; true when taken. */
    public synchronized boolean offer(byte[] bytes) {
        RemoteCatalog.Catalog fresh = RemoteCatalog.parse(bytes);
        if (fresh == null || fresh.seq <= seq()) return false;
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        } catch (IOException e) {
            return false;
        }
        if (!temp.renameTo(file)) return false;
        current = fresh;
        if (listener != null) listener.swapped(fresh);
        return true;
    }

    /** The stored catalog's seq, -1 when there is none. */
    public synchronized long seq() {
        RemoteCatalog.Catalog held = current();
        return held == null ? -1L : held.seq;
    }
}
