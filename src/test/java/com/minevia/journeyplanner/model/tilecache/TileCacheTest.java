package com.minevia.journeyplanner.model.tilecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {
    static class Requester extends ContextWrapper implements CacheSizeRequester, CacheClearRequester {
        final CountDownLatch done = new CountDownLatch(1);
        long size = -1;

        Requester() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void setCacheSize(long size) {
            this.size = size;
            done.countDown();
        }

        @Override
        public void cacheCleared() {
            done.countDown();
        }
    }

    private static void writeTile(Requester context, String name, int bytes) throws Exception {
        File dir = new File(context.getExternalFilesDir(null), "MineViaMapTiles");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void sizesAndClearsTheTilesWhereTheDownloaderPutsThem() throws Exception {
        Requester sizing = new Requester();
        writeTile(sizing, "OS-12-2046-1362.png", 1000);
        writeTile(sizing, "Default-14-8180-5450.pbf", 234);
        assertNotNull(TileDownloader.getMapTile("OS", 12, 2046, 1362, sizing));

        new CacheSizeCalculator(sizing);
        assertTrue(sizing.done.await(5, TimeUnit.SECONDS));
        assertEquals(1234, sizing.size);

        Requester clearing = new Requester();
        new CacheClearer(clearing);
        assertTrue(clearing.done.await(5, TimeUnit.SECONDS));
        assertNull(TileDownloader.getMapTile("OS", 12, 2046, 1362, clearing));
        assertNull(TileDownloader.getMapTile("Default", 14, 8180, 5450, clearing));

        Requester empty = new Requester();
        new CacheSizeCalculator(empty);
        assertTrue(empty.done.await(5, TimeUnit.SECONDS));
        assertEquals(0, empty.size);
    }
}
