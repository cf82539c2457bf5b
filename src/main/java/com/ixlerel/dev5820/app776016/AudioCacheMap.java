package com.ixlerel.dev5820.app776016;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URI, least recently used first. It holds at
 * most capacity items: a new item evicts the oldest one and deletes its file. All methods may be
 * called from any thread.
 * <p>
 * The cache file, in the app's private files, holds the item count and then, for each item: URI,
 * file name, downloaded flag, status name and progress (DataOutputStream).
 */
public class AudioCacheMap {
    public interface MapDeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * One shared instance. Its capacity is read once, when the class is loaded.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public volatile MapDeleteListener deleteListener;
    public volatile CacheStatusListener statusListener;

    private final int capacity;
    /**
     * With access order on, every get moves an entry to the end, so the eldest is the least
     * recently used. getItem, getStatus, isDownloaded, getFileName and the setters all count as a
     * use; contains does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This is checked after every put, so at most one entry is dropped per put: the one
            // just past capacity.
            if (size() <= capacity) {
                return false;
            }
            // A downloaded item's file is deleted with it, and the deletion reported.
            CacheItem item = eldest.getValue();
            MapDeleteListener listener = deleteListener;
            // An item that is not downloaded, or has no file name, is dropped without touching
            // storage.
            if (item.cached && item.fileName.length() > 0) {
                File file = new File(getDirectory(), item.fileName);
                // A file that is already gone counts as deleted.
                boolean deleted = !file.exists() || file.delete();
                if (listener != null) {
                    // The listener runs while this map's lock is held, on the thread that made the
                    // put.
                    listener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap() {
        this(AudioCacheService.getCacheSize(), null);
    }

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The audio files' folder, in the app's folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev5820.app776016/files/audio").getAbsolutePath();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the item, or an empty item when the URI is not in the cache. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The copy is detached: changing it does not change the map.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /** The file's full path, or "" when the item has no file name. */
    public synchronized String getFilePath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** A name that no file in the cache directory has yet. */
    public String newFileName(String uri) {
        // For example, base "3c2a_1234"; if that name is taken, "3c2a_1234_1", then "3c2a_1234_2",
        // and so on. The name is only free when checked, not reserved.
        String base = Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis();
        String name = base;
        for (int n = 1; new File(getDirectory(), name).exists(); n++) {
            name = base + "_" + n;
        }
        return name;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        String path;
        // The status and path are read together under the lock. The listener is called after the
        // lock is released, so it can call back into this map.
        synchronized (this) {
            // A URI not yet in the map gets a new empty item, which may evict the eldest one.
            item(uri).status = status;
            path = getFilePath(uri);
        }
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(path, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgress(String uri, int progress, CacheItem.Status status) {
        // Progress is set before the status, so a status listener that reads the map sees the new
        // progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).cached = downloaded;
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /** Files are kept in the cache directory, so only the path's file name is stored. */
    public void setPath(String uri, String path) {
        // The directory part of the path is dropped. getFilePath rebuilds the path from
        // getDirectory().
        setFileName(uri, new File(path).getName());
    }

    /** Copies the other map's items into this one; they replace items of the same URI. */
    public void merge(AudioCacheMap other) {
        // The other map's lock is taken and released before this one is taken. The two locks are
        // never held together, so merging two maps into each other from two threads cannot
        // deadlock.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Entries arrive oldest first, so the other map's newest items end up newest here.
                // Past capacity, the oldest items are evicted, with their files.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void save(Context ctx, String fileName, CancellableTask signal) throws IOException {
        // The snapshot is in least-recently-used order. load puts items back in the same order, so
        // the recency order survives a save and load.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        // Written to a temporary file first, so a cancelled or failed save leaves the old file.
        File temp = ctx.getFileStreamPath(fileName + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(ctx.openFileOutput(temp.getName(), Context.MODE_PRIVATE)))) {
            // The count is written first. A cancel partway leaves a short file, which is then
            // deleted rather than renamed.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (signal.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        if (signal.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(ctx.getFileStreamPath(fileName))) {
            throw new IOException("Cannot write " + fileName);
        }
    }

    /** Throws FileNotFoundException when the file does not exist. */
    public void load(Context ctx, String fileName, CancellableTask signal) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(ctx.openFileInput(fileName)))) {
            // A cancel stops the reading but keeps the items already read. A file shorter than its
            // count throws EOFException, an IOException.
            for (int count = in.readInt(); count > 0 && !signal.isCancelled(); count--) {
                String uri = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // A status name the enum does not hold throws IllegalArgumentException, not
                // IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                // The lock is taken per item, so readers can run during a load and may see part of
                // the file.
                synchronized (this) {
                    items.put(uri, item);
                }
            }
        }
    }

    /**
     * The caller must hold this map's lock. A missing URI is added as an empty item, which can
     * evict the eldest.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * The copies let saving and merging work outside the lock, on values that other threads cannot
     * change.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
        }
        return entries;
    }
}
