/*
 * Keys are source URIs and values are CacheItem records, held in an access-ordered LinkedHashMap,
 * so every read through getItem and every put moves an entry to the most recent end. The setters
 * all go through put, which replaces the whole entry, trims after a new key and notifies
 * statusListener; load and mergeFrom write to the map directly instead. AudioCacheLoader fills a
 * fresh map with load, and AudioCacheSaver writes one out with save, which works on a copy taken
 * under the lock.
 */
package com.mivorio.dev841869.app995612;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per source URI, in least recently used order. Past maxEntries
 * the least recently used entry that is neither queued nor downloading is dropped, its file
 * deleted and the deletion told to deleteListener. Every change of an entry is told to
 * statusListener, which is how the service learns that the map needs saving. The methods are
 * synchronized because a save reads the map on a worker thread while the main thread changes it.
 */
public class AudioCacheMap {

    /**
     * Told of each file that trim deletes: the entry's key, its path and whether File.delete
     * succeeded; an entry whose file is already gone is dropped without a call.
     */
    public interface CacheDeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** Only compared against; nothing is stored in it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** "ACM1": the first four bytes of a cache file. */
    private static final int MAGIC = 0x41434d31;

    CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;

    private final int maxEntries;
    /** Access ordered: the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int maxEntries, CacheDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey, unlike get, leaves the access order as it is.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Never null: a missing entry reads as CacheItem.empty(). */
    public synchronized CacheItem getItem(String key) {
        // items.get counts as an access, so every read through getItem, including isReady and
        // getStatus, makes the entry the most recently used and the last to be trimmed.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /** The entry's file is marked present and kept, and it has a path. */
    public synchronized boolean isReady(String key) {
        CacheItem item = getItem(key);
        return item.cached && item.filePath.length() > 0;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** The setters create a missing entry. */
    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        // Each setter reads the current entry (the empty one when missing), copies the other three
        // fields into a new CacheItem and puts that, so even an unchanged value reaches
        // statusListener.
        CacheItem item = getItem(key);
        put(key, new CacheItem(item.filePath, item.cached, state, item.progress));
    }

    public synchronized void setFlag(String key, boolean cached) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(item.filePath, cached, item.state, item.progress));
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(path, item.cached, item.state, item.progress));
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(item.filePath, item.cached, item.state, progress));
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(item.filePath, item.cached, state, progress));
    }

    /**
     * The file of the entry for a key ("" when it has none); anything that is not a key is taken
     * as a path and returned as it is.
     */
    public synchronized String getFilePath(String keyOrPath) {
        // items.get rather than getItem, so that a string that is no key is not turned into the
        // empty entry's path.
        CacheItem item = items.get(keyOrPath);
        return (item != null) ? item.filePath : keyOrPath;
    }

    /** The path stored for a key, "" for a missing entry. */
    public synchronized String getItemPath(String key) {
        return getItem(key).filePath;
    }

    /**
     * Where downloaded tracks go: the app's podcasts folder on shared storage, or a folder in its
     * internal files when shared storage is not there.
     */
    public String getDirectory() {
        // CachePreferences.context must be set before the first call, since it is dereferenced
        // here.
        Context context = CachePreferences.context;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (dir == null) {
            // getExternalFilesDir returns null when shared storage is unavailable; this fallback
            // folder is only named here, not created.
            dir = new File(context.getFilesDir(), "audio");
        }
        return dir.getAbsolutePath();
    }

    /** A file in the directory named after the URI, with a hash so that equal names don't clash. */
    public String makeFilePath(String fromUri) {
        // The prefix is the URI's hashCode in hex, for example a hash of 255 gives "ff_" before
        // the guessed name, so two URIs that guess the same name but hash differently get
        // different files.
        return getDirectory() + File.separator + Integer.toHexString(fromUri.hashCode()) + "_"
                + URLUtil.guessFileName(fromUri, null, "audio/*");
    }

    /** Copies the other map's entries into this one; where both hold a key, the other's wins. */
    public void mergeFrom(AudioCacheMap other) {
        // The copy is taken under other's lock before this map is locked, so the two maps' locks
        // are never held together.
        Map<String, CacheItem> entries = other.copyItems();
        synchronized (this) {
            // putAll bypasses put: the merged entries become the most recent in other's order, and
            // statusListener hears nothing of them.
            items.putAll(entries);
            // With null no entry is spared for being new, so merged entries are dropped too once
            // every older entry is queued or downloading.
            trim(null);
        }
    }

    /**
     * Reads a cache file of the app's private files into this map. A missing file throws
     * FileNotFoundException. A download that was running when the file was saved is not running
     * now, so it reads as queued.
     */
    public synchronized void load(Context context, String file, CancelFlag cancel) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not an audio cache file: " + file);
            }
            int count = in.readInt();
            // The count comes from the file and the cancel check runs between records, so a
            // cancelled load leaves only the records read so far; a file cut short ends in
            // EOFException.
            for (int i = 0; i < count && !cancel.isCancelled(); i++) {
                String key = in.readUTF();
                String path = in.readUTF();
                // A state name this code does not know reads as NONE instead of failing the load.
                CacheItem.CacheState state = stateOf(in.readUTF());
                boolean cached = in.readBoolean();
                int progress = in.readInt();
                if (state == CacheItem.CacheState.DOWNLOADING) {
                    state = CacheItem.CacheState.QUEUED;
                }
                // Entries go straight into items, so no status events fire and nothing is trimmed
                // while loading.
                items.put(key, new CacheItem(path, cached, state, progress));
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes this map to a cache file of the app's private files, through a temporary file, so
     * that a cancelled or failed save leaves the old file as it was.
     */
    public void save(Context context, String file, CancelFlag cancel) throws IOException {
        // The writing below holds no lock, so the main thread can keep changing the map; changes
        // made after this copy go to the next save.
        Map<String, CacheItem> entries = copyItems();
        String temp = file + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp, Context.MODE_PRIVATE)));
        try {
            out.writeInt(MAGIC);
            // The count is the copy's size; a cancelled save may write fewer records, but its temp
            // file is deleted below.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (cancel.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (cancel.isCancelled()) {
            context.deleteFile(temp);
        } else if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(file))) {
            throw new IOException("Unable to write " + file);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        return new LinkedHashMap<String, CacheItem>(items);
    }

    private static CacheItem.CacheState stateOf(String name) {
        // A search rather than valueOf, which would throw on an unknown name.
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            if (state.name().equals(name)) {
                return state;
            }
        }
        return CacheItem.CacheState.NONE;
    }

    private void put(String key, CacheItem item) {
        // put returns null only for a new key, since no null value is ever stored, so only adding
        // an entry can push the map past maxEntries.
        if (items.put(key, item) == null) {
            trim(key);
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /**
     * Drops the least recently used entries past maxEntries, except queued and downloading ones
     * and the one just added, and deletes their files.
     */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Walks from the least recently used end and stops once the size is back to maxEntries; if
        // every older entry is spared, the map stays over the bound. Example: maxEntries 2, A with
        // state NONE, B queued, and new C: A is removed and its file deleted, leaving B and C.
        while (items.size() > maxEntries && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (item.state != CacheItem.CacheState.QUEUED && item.state != CacheItem.CacheState.DOWNLOADING
                    && !entry.getKey().equals(keep)) {
                // Removed through the iterator so that the walk can go on.
                it.remove();
                File file = new File(item.filePath);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(entry.getKey(), item.filePath, deleted);
                    }
                }
            }
        }
    }
}
