package com.minevia.journeyplanner.view;

import static org.junit.Assert.assertTrue;

import com.minevia.journeyplanner.R;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.XWalkView;

/** The RFLKT display job, through MineVia as Robolectric starts it, with the test playing the display. */
@RunWith(RobolectricTestRunner.class)
public class MineViaRflktTest {
    ActivityController<MineVia> controller;
    MineVia activity;
    XWalkView web;
    final RflktDevice display = new RflktDevice();

    @Before
    public void start() {
        controller = MineViaHost.start();
        activity = controller.get();
        web = activity.findViewById(R.id.web_view);
        web.openLink("bhapp://ready");
    }

    @After
    public void stop() throws Exception {
        MineViaHost.stop(controller);
    }

    /**
     * Runs the app and lets the display answer until condition holds, the app having run once
     * more after the display's last answer.
     */
    boolean until(java.util.function.BooleanSupplier condition) {
        return MineViaHost.runUntil(() -> {
            boolean holds = condition.getAsBoolean();
            display.answer();
            return holds;
        }, 15000);
    }

    void press(int button) {
        display.buttons(0x0F & ~button);
        display.buttons(0x0F);
    }

    @Test
    public void displayConnectsShowsTheRouteAndTurnsFollowsButtonsAndDisconnects() throws Exception {
        MineViaTest.get("/connect-rflkt");
        assertTrue(until(() -> {
            display.advertise();
            return display.acceptConnection();
        }));
        // Confirmed by the rider, the layout is sent and the page is told.
        assertTrue(until(() -> web.getJavascriptCalls().contains("javascript:connectedRFLKT()")));
        assertTrue(until(() -> display.layoutLoaded));
        assertTrue(new String(display.transferred.toByteArray(), StandardCharsets.US_ASCII).contains("MineVia"));
        assertTrue(MineViaTest.get("/retrieve-user-preferences").contains("\"rflkt_added\":\"1\""));

        web.openLink("bhapp://start-satnav/12.5mi/balanced");
        assertTrue(until(() -> display.page == 1));
        MineViaTest.get("/update-data?distance-to-turn=200m&current-turn=" + MineViaTest.enc("turn left")
                + "&next-road=" + MineViaTest.enc("Long Acre Road Westminster Bridge"));
        assertTrue(until(() -> display.shows(1, "Turn left") && display.shows(1, "200m")
                && display.shows(1, "Long Acre") && display.shows(1, "Road") && display.shows(1, "Westminster")));
        // Directions without a next road or turn, then a new turn: the display still follows.
        MineViaTest.get("/update-data?distance-to-turn=100m");
        MineViaTest.get("/update-data?distance-to-turn=50m&current-turn=" + MineViaTest.enc("bear right"));
        assertTrue(until(() -> display.shows(1, "Bear right") && display.shows(1, "50m")));

        MineViaTest.get("/notify?alert=" + MineViaTest.enc("Off route"));
        assertTrue(until(() -> display.shows(1, "Off route")));

        press(0x08); // south-east pages on while routing
        assertTrue(until(() -> display.page == 2));
        MineViaTest.get("/update-data?distance-to-turn=150m");
        assertTrue(until(() -> display.shows(2, "12.5mi") && display.shows(2, "Balanced")));
        press(0x02); // north-east inverts the colours
        assertTrue(until(() -> display.inverted));

        MineViaTest.get("/disconnect-rflkt");
        assertTrue(MineViaTest.get("/retrieve-user-preferences").contains("\"rflkt_added\":\"0\""));
        assertTrue(until(() -> !display.connected()));
    }
}
