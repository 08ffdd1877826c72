/*
 * Decodes eight-byte ANT+ data pages: the common battery and product pages, shifting and
 * muscle-oxygen pages, and vendor pages through their factories. It checks how packed bit fields
 * are split, and how absent or invalid markers turn into -1, INVALID, NO_FEATURE or null.
 */
package com.ralrevio.connector.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.ralrevio.connector.capabilities.GearSelection.GearType;
import com.ralrevio.connector.pages.antplus.ANTPlusBatteryStatusPage;
import com.ralrevio.connector.pages.antplus.ANTPlusProductInformationPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenMeasurementDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenMeasurementDataPage.ReadingState;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPageFactory;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingShiftSystemStatusDataPage;
import com.ralrevio.connector.pages.shimano.ShiftingFeatureStatus;
import com.ralrevio.connector.pages.shimano.ShimanoBatteryLevelAndNumberOfSpeedsPage;
import com.ralrevio.connector.pages.shimano.ShimanoBikeStatusPage;
import com.ralrevio.connector.pages.shimano.ShimanoDataPageFactory;
import com.ralrevio.connector.pages.shimano.ShimanoSuspensionStatusPage;
import com.ralrevio.connector.pages.shimano.ShimanoSuspensionStatusPage.SuspensionPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AntDataPagesTest {

    static byte[] b(int... v) {
        byte[] bytes = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            bytes[i] = (byte) v[i];
        }
        return bytes;
    }

    @Test
    public void antPlusCommonPagesDecode() {
        // Battery 2 of 3, 16 ticks of 2 s, 3 + 128/256 V, status GOOD.
        ANTPlusBatteryStatusPage battery = new ANTPlusBatteryStatusPage(b(0x52, 0xFF, 0x23, 0x10, 0x00, 0x00, 0x80, 0xA3));
        // Byte 0x23 splits into 3 batteries in the low nibble and identifier 2 in the high nibble;
        // the tick count 0x000010 is 16.
        assertEquals(3, battery.getNumberOfBatteries());
        assertEquals(2, battery.getIdentifier());
        assertEquals(32, battery.getCumulativeOperatingTimeSeconds());
        // Descriptive byte 0xA3 holds coarse voltage 3 in its low nibble, status 2 (GOOD) in bits
        // 4 to 6, and in bit 7 the choice of 2-second ticks; the fraction 0x80 adds 0.5 V.
        assertEquals(3.5, battery.getBatteryVoltage(), 1e-9);
        assertEquals(BatteryStatus.GOOD, battery.getBatteryStatus());
        // No identifier, coarse voltage 15 (invalid), status 7 (invalid), 16 s ticks.
        ANTPlusBatteryStatusPage none = new ANTPlusBatteryStatusPage(b(0x52, 0xFF, 0xFF, 0x01, 0x00, 0x00, 0x00, 0x7F));
        assertEquals(-1, none.getIdentifier());
        assertEquals(-1, none.getBatteryVoltage(), 1e-9);
        assertEquals(BatteryStatus.INVALID, none.getBatteryStatus());
        // Bit 7 of 0x7F is clear, which is what selects the 16 s tick.
        assertEquals(16, none.getCumulativeOperatingTimeSeconds());

        // Supplemental revision 3 comes before main revision 12, yet the name puts main first as
        // 12.3; the serial bytes are read low first and unsigned, giving 0x80000001.
        ANTPlusProductInformationPage product = new ANTPlusProductInformationPage(b(0x51, 0xFF, 3, 12, 0x01, 0x00, 0x00, 0x80));
        assertEquals("12.3", product.getSoftwareRevisionName());
        assertEquals(0x80000001L, product.getSerialNumber());
    }

    @Test
    public void shiftingAndMuscleOxygenPagesDecode() {
        // Current gears: front 2, rear 3; totals: front 2, rear 11.
        ANTPlusShiftingShiftSystemStatusDataPage shifting = (ANTPlusShiftingShiftSystemStatusDataPage)
                ANTPlusShiftingDataPageFactory.create(b(0x01, 7, 0xFF, 0x43, 0x4B, 0x00, 0x00, 0x00));
        assertEquals(2, shifting.getCurrentGear(GearType.FRONT));
        assertEquals(3, shifting.getCurrentGear(GearType.REAR));
        assertEquals(2, shifting.getTotalNumberOfGears(GearType.FRONT));
        assertEquals(11, shifting.getTotalNumberOfGears(GearType.REAR));
        ANTPlusShiftingShiftSystemStatusDataPage unknownGear = (ANTPlusShiftingShiftSystemStatusDataPage)
                ANTPlusShiftingDataPageFactory.create(b(0x01, 7, 0xFF, 0xFF, 0x4B, 0x00, 0x00, 0x00));
        // 0xFF fills the rear bits with 0x1F, which reads as -1.
        assertEquals(-1, unknownGear.getCurrentGear(GearType.REAR));

        // Total 12.34 g/dl, previous 65.5 %, current 0x3FE (ambient light too high).
        ANTPlusMuscleOxygenMeasurementDataPage moxy = (ANTPlusMuscleOxygenMeasurementDataPage)
                ANTPlusMuscleOxygenDataPage.Factory.create(b(0x01, 9, 0x02, 0x05, 0xD2, 0xF4, 0xA8, 0xFF));
        assertEquals(9, moxy.getEventCount());
        assertTrue(moxy.getNotifications().contains(ANTPlusMuscleOxygenMeasurementDataPage.Notification.UTC_TIME_REQUIRED));
        assertTrue(moxy.getCapabilities().contains(ANTPlusMuscleOxygenMeasurementDataPage.Capability.MEASUREMENT_INTERVAL_2HZ));
        assertEquals(12.34, moxy.getTotalHemoglobinConcentration(), 1e-9);
        assertEquals(ReadingState.VALID, moxy.getTotalHemoglobinConcentrationReadingState());
        assertEquals(65.5, moxy.getPreviousSaturatedHemoglobinPercent(), 1e-9);
        assertEquals(ReadingState.VALID, moxy.getPreviousSaturatedHemoglobinPercentReadingState());
        assertEquals(ReadingState.AMBIENT_LIGHT_TOO_HIGH, moxy.getCurrentSaturatedHemoglobinPercentReadingState());
    }

    @Test
    public void shimanoStatusPagesDecode() {
        ShimanoBatteryLevelAndNumberOfSpeedsPage battery = (ShimanoBatteryLevelAndNumberOfSpeedsPage)
                ShimanoDataPageFactory.create(b(0x00, 0xE4, 3, 11, 80, 0x00, 0xFF, 0xFF));
        assertEquals(2, battery.getGearIndex(GearType.FRONT));
        assertEquals(10, battery.getGearIndex(GearType.REAR));
        assertEquals(80, battery.getBatteryLevelPercent());
        ShimanoBatteryLevelAndNumberOfSpeedsPage noFront = (ShimanoBatteryLevelAndNumberOfSpeedsPage)
                ShimanoDataPageFactory.create(b(0x00, 0xFF, 0xFF, 11, 120, 0x00, 0xFF, 0xFF));
        assertEquals(-1, noFront.getGearIndex(GearType.FRONT));
        assertEquals(0, noFront.getBatteryLevelPercent());

        // Front byte 2 is valid, with 2 maximum speeds; 0xFF on the rear marks NO_FEATURE.
        ShimanoBikeStatusPage bike = (ShimanoBikeStatusPage) ShimanoDataPageFactory.create(b(0x11, 0xFF, 2, 0xFF, 0, 0, 0, 0));
        assertEquals(ShiftingFeatureStatus.VALID, bike.getFrontShiftingStatus());
        assertEquals(2, bike.getMaxFrontSpeeds());
        assertEquals(ShiftingFeatureStatus.NO_FEATURE, bike.getRearShiftingStatus());

        ShimanoSuspensionStatusPage suspension = (ShimanoSuspensionStatusPage)
                ShimanoDataPageFactory.create(b(0x03, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
        // Position byte 2 maps to CLIMB.
        assertEquals(SuspensionPosition.CLIMB, suspension.getSuspensionPosition());
        // The factory returns null for page number 0x42.
        assertNull(ShimanoDataPageFactory.create(b(0x42, 0, 0, 0, 0, 0, 0, 0)));
    }
}
