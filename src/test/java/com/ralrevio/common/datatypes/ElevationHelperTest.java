package com.ralrevio.common.datatypes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ElevationHelperTest {

    @Test
    public void elevationFromPressure() {
        Pressure std = ElevationHelper.DEFAULT_STD_PRESSURE;
        assertEquals(0, ElevationHelper.calcElevationFromPresure(std, std).asMeters(), 1e-9);
        assertEquals(988.6, ElevationHelper.calcElevationFromPresure(Pressure.fromMillibar(900), std).asMeters(), 0.5);

        // Calibrating at a known elevation gives the sea level pressure that reads it back.
        Pressure calib = ElevationHelper.calcStandardPressure(Pressure.fromMillibar(950), Distance.fromMeters(300));
        assertEquals(984.5, calib.asMillibar(), 0.1);
        assertEquals(300, ElevationHelper.calcElevationFromPresure(Pressure.fromMillibar(950), calib).asMeters(), 1e-6);
    }
}
