/*
 * Checks that CrankSpeedHelper turns cadence packets into accumulated crank revolutions, reports
 * the CrankRevs capability to its observer, and reads as zero speed once the newest sample is
 * older than the auto-zero time.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.cpm_csc.CrankSpeedPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrankSpeedHelperTest {

    @Test
    public void integratesRpmIntoCrankRevs() {
        final List<Capability.CapabilityType> detected = new ArrayList<>();
        // The stub observer reports a connected device and records each capability type the helper
        // announces.
        CrankSpeedHelper helper = new CrankSpeedHelper(new CharacteristicHelper.Observer() {
            public Capability getCurrentCapability(Capability.CapabilityType type) { return null; }
            public ProductType getProductType() { return ProductType.CYCLEOPS_POWERTAP; }
            public boolean isConnected() { return true; }
            public void onNewCapabilityDetected(Capability.CapabilityType type) { detected.add(type); }
        });
        final List<CrankRevs.Data> heard = new ArrayList<>();
        helper.addListener(new CrankRevs.Listener() {
            public void onCrankRevsData(CrankRevs.Data data) { heard.add(data); }
        });

        // Starting 60.5 s back makes the second packet 500 ms old when it is checked, which the
        // auto-zero check relies on.
        long t = System.currentTimeMillis() - 60_500;
        helper.processPacket(new CrankSpeedPacket(t, 60));
        helper.processPacket(new CrankSpeedPacket(t + 60_000, 120));
        // Running the main looper lets any work the helper posted finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // 60 then 120 rpm over one minute: 90 revolutions.
        CrankRevs.Data data = helper.getCrankRevsData();
        // The speed is integrated between samples: the mean of 60 and 120 rpm is 90 rpm, and 90
        // rpm over one minute gives 90 revolutions.
        assertEquals(90, data.getAccumulatedCrankRevs());
        assertEquals(120, data.getCrankSpeed().asRpm(), 1e-9);
        assertEquals(60_000, data.getAccumulationPeriod().asMs());
        // One listener call per packet gives two.
        assertEquals(2, heard.size());
        assertSame(helper, helper.getCapability(Capability.CapabilityType.CrankRevs));
        assertEquals(Capability.CapabilityType.CrankRevs, detected.get(0));

        // The last sample (500 ms old) is older than this auto-zero time, so it reads as zero speed.
        helper.setCrankRevsAutoZeroTime(TimePeriod.fromMs(100));
        assertEquals(0, helper.getCrankRevsData().getCrankSpeed().asRpm(), 0);
    }
}
