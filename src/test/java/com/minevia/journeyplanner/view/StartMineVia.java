package com.minevia.journeyplanner.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MineVia as Android would, under Robolectric, and keeps its server answering on
 * localhost:40004 for -Dminevia.seconds (default 60). Not a test: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartMineVia {
    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("minevia.seconds", 60);
        ActivityController<MineVia> controller = MineViaHost.start();
        System.out.println("MineVia is answering on http://localhost:40004/dashboard.html for " + seconds + " s");
        MineViaHost.runUntil(() -> false, seconds * 1000);
        MineViaHost.stop(controller);
    }
}
