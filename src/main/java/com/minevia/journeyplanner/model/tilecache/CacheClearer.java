package com.minevia.journeyplanner.model.tilecache;

import android.content.Context;

import java.io.File;

/**
 * Deletes the cached map tiles that TileDownloader saved, on a background thread
 */
public class CacheClearer implements Runnable {

    CacheClearRequester requester;

    Thread thread;

    /**
     * Begin clearing the cache
     * @param requester requesting activity, also the Context whose files hold the tiles
     */
    public CacheClearer(CacheClearRequester requester){
        this.requester = requester;
        thread = new Thread(this);
        thread.start();
    }

    public void run(){
        File[] tiles = CacheSizeCalculator.tileDirectory((Context)requester).listFiles();
        if(tiles != null) {
            for(File tile : tiles) tile.delete();
        }
        requester.cacheCleared();
    }
}
