package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralrevio.connector.capabilities.ActivityType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrationDataRunTest {

    @Test
    public void decodesAndEncodesHundredths() throws Exception {
        CalibrationDataRun run = CalibrationDataRun.decode(new byte[]{(byte) 0x83, (byte) 0xFF, 9});
        assertEquals(ActivityType.RUNNING, run.getActivityType());
        assertEquals(-1.25, new JSONObject(run.serialize()).getDouble("c"), 1e-9);
        assertArrayEquals(new byte[]{(byte) 0x83, (byte) 0xFF}, run.getData(0));

        assertNull(CalibrationDataRun.decode(new byte[]{1}));
        assertNull(CalibrationDataRun.decode(null));
    }
}
