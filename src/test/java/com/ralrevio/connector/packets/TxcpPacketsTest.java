/*
 * Decodes control-point responses (0xFE) and events (0xFD) for the motion tracker, encodes a
 * calibration request, and checks that unknown codes or short bodies give null. Its b helper is
 * shared by the other packet tests in this package.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_Packet;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TxcpPacketsTest {

    /**
     * Keeps the low 8 bits of each int, so unsigned byte values can be written directly.
     */
    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    static Packet txcp(int... v) {
        return Packet.create(BTLECharacteristic.Type.TICKRX_CONTROL_POINT, b(v));
    }

    @Test
    public void responsesAndEventsDecode() {
        // 0xFE, op code 21 and response code 1 (success) come first; then 1 is RUNNING, the 0 sits
        // where encodeReq writes its int argument, and the rest is the raw data.
        TXCPR_GetActivityCalibrationPacket calib = (TXCPR_GetActivityCalibrationPacket) txcp(0xFE, 21, 1, 1, 0, 0xAA, 0xBB);
        assertTrue(calib.success());
        assertEquals(ActivityType.RUNNING, calib.getActivityType());
        assertArrayEquals(b(0xAA, 0xBB), calib.getData());

        // Vibrate refused: the response code is kept.
        TXCPR_Packet vibrate = (TXCPR_Packet) txcp(0xFE, 61, 5);
        assertEquals(Packet.Type.TXCPR_VibratePacket, vibrate.getType());
        assertEquals(TXCPR_Packet.TXCP_RspCode.BusyPerformingOperation, vibrate.getRspCode());

        // Device time needs four bytes after the response code; a single byte is rejected below.
        assertEquals(Packet.Type.TXCPR_GetDeviceTimePacket, txcp(0xFE, 1, 1, 0x10, 0x20, 0x30, 0x00).getType());
        // Current session, format 1: start, duration, 2 skipped bytes, type, heart rate, count.
        assertEquals(Packet.Type.TXCPR_GetCurrentSummaryPacket,
                txcp(0xFE, 31, 1, 1, 1, 0, 0, 0, 60, 0, 0, 0, 0, 1, 150, 9, 0, 0).getType());
        // Summaries part, format 0, two summaries of 14 bytes.
        assertEquals(Packet.Type.TXCPE_SummariesPartPacket, txcp(0xFD, 100, 0,
                1, 0, 0, 0, 60, 0, 0, 0, 0, 1, 150, 9, 0, 0,
                2, 0, 0, 0, 60, 0, 0, 0, 0, 3, 140, 8, 0, 0).getType());
        assertEquals(Packet.Type.TXCPE_ActivityPartPacket, txcp(0xFD, 101, 1, 2, 3).getType());
    }

    @Test
    public void requestEncodes() {
        // Op code 22, activity type 1 for RUNNING, the int argument 0 as one byte, then the data
        // as given.
        assertArrayEquals(b(22, 1, 0, 7, 8),
                TXCPR_SetActivityCalibrationPacket.encodeReq(ActivityType.RUNNING, 0, b(7, 8)));
    }

    @Test
    public void malformedIsRejected() {
        assertNull(txcp(0xFE, 99, 1)); // unknown op code
        assertNull(txcp(0xFE, 1, 9)); // unknown response code
        assertNull(txcp(0xFE, 1, 1, 0x10)); // device time cut short
        assertNull(txcp(0xFD, 100, 0, 1, 0, 0)); // summary cut short
    }
}
