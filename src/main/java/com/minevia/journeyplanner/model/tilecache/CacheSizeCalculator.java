package com.minevia.journeyplanner.model.tilecache;

import android.content.Context;

import java.io.File;

/**
 * Sums the bytes of the cached map tiles that TileDownloader saved, on a background thread
 */
public class CacheSizeCalculator implements Runnable {

    CacheSizeRequester requester;

    Thread thread;

    /**
     * Begin sizing the cache
     * @param requester requesting activity, also the Context whose files hold the tiles
     */
    public CacheSizeCalculator(CacheSizeRequester requester){
        this.requester = requester;
        thread = new Thread(this);
        thread.start();
    }

    public void run(){
        long size = 0;
        File[] tiles = tileDirectory((Context)requester).listFiles();
        if(tiles != null) {
            for(File tile : tiles) size += tile.length();
        }
        requester.setCacheSize(size);
    }

    /**
     * The folder where TileDownloader saves tiles and getMapTile finds them
     */
    static File tileDirectory(Context context){
        return new File(context.getExternalFilesDir(null).getAbsolutePath() + "/MineViaMapTiles");
    }
}
