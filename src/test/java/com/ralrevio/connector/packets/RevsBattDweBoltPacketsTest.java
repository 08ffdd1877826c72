/*
 * Decodes battery level, environmental and bike-computer packets from their characteristics,
 * checking out-of-range and absent values and the op codes that pick packet types.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.batt.LevelStatePacket;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RevsBattDweBoltPacketsTest {

    static Packet create(BTLECharacteristic.Type type, int... v) {
        return Packet.create(type, TxcpPacketsTest.b(v));
    }

    @Test
    public void levelStateAndEnvironmentDecode() {
        // Bytes after the level are ignored, and a level of 150 reads as -1.
        assertEquals(55, ((LevelStatePacket) create(BTLECharacteristic.Type.BATTERY_LEVEL_STATE, 55, 0xBB)).getBatteryLevel());
        assertEquals(-1, ((LevelStatePacket) create(BTLECharacteristic.Type.BATTERY_LEVEL_STATE, 150)).getBatteryLevel());

        // -5.5 degC and 101325.0 Pa.
        DWE_Packet dwe = (DWE_Packet) create(BTLECharacteristic.Type.DISPLAY_WAHOO_ENVIRONMENTAL,
                0x03, 0xDA, 0xFD, 0x02, 0x76, 0x0F, 0x00);
        assertEquals(-5.5, dwe.getTemperature(), 1e-9);
        assertEquals(101325.0, dwe.getPressure(), 1e-9);
        DWE_Packet none = (DWE_Packet) create(BTLECharacteristic.Type.DISPLAY_WAHOO_ENVIRONMENTAL, 0x00);
        assertNull(none.getTemperature());
        assertNull(none.getPressure());
        // Flags 0x02 ask for the four pressure bytes alone, and only two follow.
        assertNull(create(BTLECharacteristic.Type.DISPLAY_WAHOO_ENVIRONMENTAL, 0x02, 0x76, 0x0F)); // cut short
    }

    @Test
    public void boltOpCodesGiveTypes() {
        // Each characteristic reads its first byte as an op code; 0x7F on the notification
        // characteristic gives the unknown-op-code type.
        assertEquals(Packet.Type.BStartWifiScanPacket, create(BTLECharacteristic.Type.BOLT_WIFI, 1).getType());
        assertEquals(Packet.Type.BStopFitTransferPacket, create(BTLECharacteristic.Type.BOLT_FIT, 3, 0).getType());
        assertEquals(Packet.Type.BUnknownOpCodePacket, create(BTLECharacteristic.Type.BOLT_NOTIF, 0x7F).getType());
    }
}
