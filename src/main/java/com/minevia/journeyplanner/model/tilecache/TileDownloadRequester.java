package com.minevia.journeyplanner.model.tilecache;

/**
 * Used to respond to different callbacks when requesting downloads of maptiles
 */
public interface TileDownloadRequester {
    /**
     * Called when the download has completed.
     */
    void tileDownloadComplete();

    /**
     * Updates the progress of the download
     * @param percentageComplete progress from [0-100]
     */
    void tileDownloadProgressed(double percentageComplete);
}
