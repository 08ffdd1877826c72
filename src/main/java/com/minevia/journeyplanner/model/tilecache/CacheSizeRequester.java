package com.minevia.journeyplanner.model.tilecache;

/**
 * Used to respond to different callbacks when requesting the size of the maptile image cache
 */
public interface CacheSizeRequester {
    /**
     * Called when the size of the cache is found
     * @param size size of the cache
     */
    void setCacheSize(long size);
}
