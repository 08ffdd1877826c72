package com.minevia.journeyplanner.model.tilecache;

/**
 * Used to respond to different callbacks when requesting to the clear the maptile image cache
 */
public interface CacheClearRequester {
    /**
     * Called when the cache clearing has completed
     */
    void cacheCleared();
}
