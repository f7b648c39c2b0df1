/*
 * Immutable value for one cache entry. Four final fields hold the path, the cached flag, the state
 * and the progress, and the constructor copies them into a second set of final fields, so either
 * name reads the same value. CacheState is the enum of entry states, and State repeats its
 * constants as interface fields.
 */
package com.mivorio.dev841869.app995612;

/**
 * A snapshot of one audio cache entry: where its file is, whether the file is present and kept,
 * its state and the saved playback progress. Entries are never changed in place; AudioCacheMap
 * replaces them.
 */
public final class CacheItem {

    /**
     * The same constants under the name some screens use, so that a CacheItem.State variable can
     * hold, compare and pass on a CacheState.
     */
    public interface State {
        CacheState NONE = CacheState.NONE;
        CacheState QUEUED = CacheState.QUEUED;
        CacheState DOWNLOADING = CacheState.DOWNLOADING;
        CacheState DOWNLOADED = CacheState.DOWNLOADED;
        CacheState READY = CacheState.READY;
        CacheState CANCELLED = CacheState.CANCELLED;
        CacheState ERROR = CacheState.ERROR;
        CacheState PLAYING = CacheState.PLAYING;
        CacheState STREAMING = CacheState.STREAMING;
        CacheState PAUSED = CacheState.PAUSED;
        CacheState STOPPED = CacheState.STOPPED;
    }

    public enum CacheState implements State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * empty() returns this one shared instance, so callers get the same object each time.
     */
    private static final CacheItem EMPTY = new CacheItem("", false, CacheState.NONE, 0);

    final String filePath;
    final boolean cached;
    final CacheState state;
    /**
     * Stored as given; the constructor does no range check.
     */
    final int progress;

    /** Other names of filePath, cached and state. */
    final String fileName;
    final String path;
    final boolean downloaded;
    final boolean pinned;
    final CacheState status;

    CacheItem(String filePath, boolean cached, CacheState state, int progress) {
        this.filePath = filePath;
        this.cached = cached;
        this.state = state;
        this.progress = progress;
        fileName = filePath;
        path = filePath;
        downloaded = cached;
        // pinned always equals cached; nothing sets it apart.
        pinned = cached;
        status = state;
    }

    /** No path, not cached, NONE: what a missing entry reads as. */
    static CacheItem empty() {
        return EMPTY;
    }
}
