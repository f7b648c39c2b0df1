package com.mivorio.dev841869.app995612;

/**
 * Marks the cache service that a screen holds while it is bound.
 */
public interface CacheBinding {
}
