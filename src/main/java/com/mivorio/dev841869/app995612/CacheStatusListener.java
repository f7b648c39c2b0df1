/*
 * A single-method callback that takes the entry's key and its new CacheState.
 */
package com.mivorio.dev841869.app995612;

/**
 * Told of every change to an entry of an AudioCacheMap, with the entry's state after it.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
