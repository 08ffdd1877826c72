/*
 * Checks that the gym user-data control point decodes event 0xFD 0x01 and encodes the
 * get-all-issues request, and how an unknown event fares on two decoding paths.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCP_Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GcUdcpPacketsTest {

    @Test
    public void userInfoInEffectEventDecodesAndRequestEncodes() {
        // Reuses the byte helper from TxcpPacketsTest.
        Packet p = Packet.create(BTLECharacteristic.Type.GYMCONN_FE_USER_DATA_CONTROL_POINT, TxcpPacketsTest.b(0xFD, 0x01));
        assertEquals(Packet.Type.GCUDCPE_UserInfoInEffectPacket, p.getType());
        assertArrayEquals(TxcpPacketsTest.b(0x33, 0x00, 0xFF), GCUDCPR_UploadIssuesPacket.encodeGetAllIssuesReq());
    }

    /**
     * The test passes only if the direct decoder call throws PacketDecodingError, while
     * Packet.create on the same bytes returns null.
     */
    @Test(expected = Packet.PacketDecodingError.class)
    public void unknownEventIsRejected() throws Packet.PacketDecodingError {
        assertNull(Packet.create(BTLECharacteristic.Type.GYMCONN_FE_USER_DATA_CONTROL_POINT, TxcpPacketsTest.b(0xFD, 0x05)));
        GCUDCP_Packet.create(new Decoder(TxcpPacketsTest.b(0xFD, 0x05)));
    }
}
