/*
 * Decodes motion-analysis measurement bytes into running and count activity info, and a cumulative
 * motion packet from the other motion characteristic. It checks optional fields against their
 * presence flags and checks that truncated input yields null.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.capabilities.XMotion;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.mam.MAM_XCountInfo;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MamPacketsTest {

    static Packet mam(int... v) {
        return Packet.create(BTLECharacteristic.Type.MOTION_ANALYSIS_MEASUREMENT, TxcpPacketsTest.b(v));
    }

    @Test
    public void runningInfoDecodes() {
        // Motion count uint16 300 at 2048/1024 s; jerk, ground contact 250 ms, vertical oscillation 80 mm.
        MAM_Packet p = (MAM_Packet) mam(0x02, 1, 0x2C, 0x01, 0x00, 0x08,
                0x07, 1, 0, 0, 2, 0, 0, 0x03, 0x00, 0x01, 0xFA, 0, 80, 0);
        assertEquals(300, p.getMotionCount());
        assertEquals(2048, p.getLastMotionEventTime_1024s());
        MAM_RunningInfo info = (MAM_RunningInfo) p.getActivityInfo();
        assertTrue(info.hasAccumJerk());
        assertEquals(2, info.getAccumSquaredJerkY());
        assertEquals(0x010003, info.getAccumSquaredJerkZ());
        assertEquals(250, info.getAccumGroundContactTimeMs());
        assertEquals(80, info.getAccumVerticalOscillationMm());

        // With first byte 0x00 there is no motion count, so the byte after 1 is already the
        // running flags.
        MAM_RunningInfo bare = (MAM_RunningInfo) ((MAM_Packet) mam(0x00, 1, 0x00)).getActivityInfo();
        assertFalse(bare.hasAccumJerk() || bare.hasAccumGroundContactTimeMs() || bare.hasAccumVerticalOscillation());
    }

    @Test
    public void xCountInfoAndTxmacDecode() {
        // Tap counter 7; moving time 1024 and orientation FaceUp, no position times.
        MAM_Packet p = (MAM_Packet) mam(0x08, 5, 7, 0x09, 0x00, 0x04, 5);
        assertEquals(7, p.getTapDetectEventCounter());
        MAM_XCountInfo info = (MAM_XCountInfo) p.getActivityInfo();
        assertEquals(1024, info.getAccumMovingTime_1024s());
        assertFalse(info.hasAccumCorrectPosTime());
        assertEquals(XMotion.DeviceOrientation.FaceUp, info.getDeviceOrientation());

        // Flags 0x06 leave ground contact out: three 3-byte axes, a one-byte motion count 12, its
        // time 0x0400 = 1024, tap count 4, then vertical oscillation 90 in two bytes.
        TXMAC_Packet t = (TXMAC_Packet) Packet.create(BTLECharacteristic.Type.TICKRX_MOTION_ANALYSIS_CUMULATIVE,
                TxcpPacketsTest.b(0x06, 1, 0, 0, 2, 0, 0, 3, 0, 0, 12, 0x00, 0x04, 4, 90, 0));
        assertEquals(3, t.getMa_z());
        assertEquals(12, t.getMotionCount());
        assertEquals(1024, t.getMotionCountTime1024());
        assertFalse(t.hasGct());
        assertEquals(4, t.getTapCount());
        assertEquals(90, t.getVerticalOsc());
    }

    @Test
    public void shortPacketIsRejected() {
        assertNull(mam(0x02, 1, 0x2C)); // motion count cut short
        assertNull(mam(0x00, 1, 0x01, 1, 0)); // jerk cut short
    }
}
