/*
 * Feeds raw control-point bytes to Packet.create, together with the characteristic type they
 * arrived on, and checks the typed packet it builds, or null when the bytes are cut short or don't
 * start a known packet. It also checks the byte arrays the request encoders produce for display
 * control, data transfer, DFU, firmware and connection control points. Multi-byte numbers encoded
 * here go low byte first; the UUID goes most significant byte first.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_EndTransferPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppUuidPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionInitPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCP_PingPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ControlPointPacketsTest {

    /**
     * Keeps the low 8 bits of each int, so tests can write unsigned values such as 0x88 without
     * casts.
     */
    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    static Packet create(BTLECharacteristic.Type type, int... v) {
        return Packet.create(type, b(v));
    }

    @Test
    public void displayControl() {
        BTLECharacteristic.Type dcp = BTLECharacteristic.Type.DISPLAY_CONTROL_POINT;
        // 0x09 leads each display response here, followed by the op code (0x0F for options) and
        // result 0x01; the four following 1s map to DAY_MONTH, TWENTY_FOUR_HOUR, MONDAY and
        // ANALOG.
        DCPR_DateDisplayOptionsPacket options = (DCPR_DateDisplayOptionsPacket) create(dcp, 0x09, 0x0F, 0x01, 1, 1, 1, 1);
        assertTrue(options.successfull());
        assertEquals(DisplayDateFormat.DAY_MONTH, options.getDateFormat());
        assertEquals(DisplayTimeFormat.TWENTY_FOUR_HOUR, options.getTimeFormat());
        assertEquals(DisplayDayOfWeek.MONDAY, options.getStartDayOfWeek());
        assertEquals(DisplayWatchFaceStyle.ANALOG, options.getWatchfaceStyle());
        // Display state: power, page 3, buttons north-west and south-west high.
        DCP_DisplayStatePacket state = (DCP_DisplayStatePacket) create(dcp, 0x01, 0x01, 3, 0x05);
        assertEquals(3, state.getPageIndex());
        // Button byte 0x05 sets bits 0 and 2, which read as NORTH_WEST and SOUTH_WEST, while
        // NORTH_EAST reads false.
        assertTrue(state.getButtonState(DisplayButtonPosition.NORTH_WEST));
        assertFalse(state.getButtonState(DisplayButtonPosition.NORTH_EAST));
        assertTrue(state.getButtonState(DisplayButtonPosition.SOUTH_WEST));
        assertEquals(2, ((DCPR_PageIndexPacket) create(dcp, 0x09, 0x06, 0x01, 2)).getPageIndex());

        // Encoding uses the same numbers as decoding: DAY_MONTH 1, TWELVE_HOUR 0 against
        // TWENTY_FOUR_HOUR 1, SATURDAY 6 against MONDAY 1, DIGITAL 0 against ANALOG 1.
        assertArrayEquals(b(0x0E, 1, 0, 6, 0), DCPR_DateDisplayOptionsPacket.encodeSetRequest(DisplayDateFormat.DAY_MONTH,
                DisplayTimeFormat.TWELVE_HOUR, DisplayDayOfWeek.SATURDAY, DisplayWatchFaceStyle.DIGITAL));
        // 5000 is 0x1388, written low byte first after op code 0x0D.
        assertArrayEquals(b(0x0D, 0x88, 0x13), DCPR_AutoPageScrollPacket.encodeRequest(5000));
        assertArrayEquals(b(0x03, 4, 10), DCPR_PageIndexPacket.encodeSetRequest(4, 10));

        // Too short: a response without its response code, a display state without its buttons.
        assertNull(create(dcp, 0x09, 0x0F));
        assertNull(create(dcp, 0x01, 0x01, 3));
    }

    @Test
    public void displayDataTransfer() {
        BTLECharacteristic.Type dtcp = BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT;
        // Result 0x01 counts as success; 0x03 on the init-transfer response does not.
        assertTrue(((DTCPR_ConfigHashPacket) create(dtcp, 0x01, 0x0A, 0x01)).successful());
        assertFalse(((DTCPR_InitDataTransferPacket) create(dtcp, 0x01, 0x03, 0x03)).successful());
        // A lone 0x02 is enough to yield a packet-response packet, unlike the 0x01 responses,
        // which need a result byte.
        assertEquals(Packet.Type.DTCP_PacketResponsePacket, create(dtcp, 0x02).getType());

        // Only the array length is encoded: 300 = 0x012C as four bytes, low first, after 0x03; the
        // contents are not included.
        assertArrayEquals(b(0x03, 0x2C, 0x01, 0, 0), DTCPR_InitDataTransferPacket.encodeRequest(new byte[300]));
        // The 16-bit value goes out low byte first after 0x07.
        assertArrayEquals(b(0x07, 0xEF, 0xBE), DTCPR_EndTransferPacket.encodeRequest(0xBEEF));

        assertNull(create(dtcp, 0x01, 0x0A));
    }

    @Test
    public void nordicDfu() {
        BTLECharacteristic.Type dfu = BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT;
        // 0x10 leads DFU responses, 0x04 names the validate request, and result 0x05 maps to
        // CRC_ERROR.
        DFUCPR_Packet validate = (DFUCPR_Packet) create(dfu, 0x10, 0x04, 0x05);
        assertEquals(Packet.Type.DFUCPR_ValidateFirmwarePacket, validate.getType());
        assertEquals(DFUCPR_Packet.DFUCPR_RspCode.CRC_ERROR, validate.getRspCode());
        assertTrue(((DFUCPR_Packet) create(dfu, 0x10, 0x01, 0x01)).successfull());

        assertEquals(0x01, DFUCPR_StartDfuPacket.encodeRequest());

        assertNull(create(dfu, 0x10, 0x04));
        // A first byte other than 0x10 is not decoded as a DFU response.
        assertNull(create(dfu, 0x11, 0x10, 0x00));
    }

    @Test
    public void firmwareControl() {
        BTLECharacteristic.Type fcp = BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT;
        // After 0x01, op code 0x20 and result 0x01, the indexed getters read 0x12 and 0x06 (the
        // bytes right after 0x34 and 0x05), hardware version reads 0x02, and the final byte 3 is
        // the platform value.
        FCPR_ReadDeviceInfoPacket info = (FCPR_ReadDeviceInfoPacket) create(fcp,
                0x01, 0x20, 0x01, 0x34, 0x12, 0x01, 0x02, 0x05, 0x06, 0x07, 0x08, 3);
        assertTrue(info.successfull());
        assertEquals(0x12, info.getProductId(1));
        assertEquals(0x02, info.getHardwareVersion());
        assertEquals(0x06, info.getModelNumber(1));
        assertEquals(3, info.getWahooBluePlatform());
        // A device without READ_DEVICE_INFO answers OPCODE_NOT_SUPPORTED: kept, as a failure.
        FCPR_ReadDeviceInfoPacket unsupported = (FCPR_ReadDeviceInfoPacket) create(fcp, 0x01, 0x20, 0x05);
        assertFalse(unsupported.successfull());

        // After the result, 0x00 marks encryption support as known and absent, and 0x02 gives
        // bootloader command version 2; without these bytes the packet still decodes, but the
        // version stays unknown.
        FCPR_InitDataTansferPacket init = (FCPR_InitDataTansferPacket) create(fcp, 0x01, 0x03, 0x01, 0x00, 0x02);
        assertTrue(init.isSupportsEncryptionKnown());
        assertFalse(init.isSupportsEncryption());
        assertEquals(2, init.getBootloaderCommandVersion());
        assertFalse(((FCPR_InitDataTansferPacket) create(fcp, 0x01, 0x03, 0x01)).isBootloaderCommandVersionKnown());

        // 0x12000 is written as 0x00, 0x20, 0x01, 0x00; the byte argument 1 is appended only when
        // the device-info packet succeeded, so the unsupported case ends at the address.
        assertArrayEquals(b(0x03, 0x00, 0x20, 0x01, 0x00, 0x01), FCPR_InitDataTansferPacket.encodeRequest(0x12000L, (byte) 1, info));
        assertArrayEquals(b(0x03, 0x00, 0x20, 0x01, 0x00), FCPR_InitDataTansferPacket.encodeRequest(0x12000L, (byte) 1, unsupported));

        // A successful device info cut short is dropped.
        assertNull(create(fcp, 0x01, 0x20, 0x01, 0x34, 0x12));
    }

    @Test
    public void connectionConfirmation() {
        BTLECharacteristic.Type wccp = BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT;
        // 0x01 leads the response, 0x02 is the init op code, 0x01 the success code and 7 the
        // connection id.
        WCCPR_ConnectionInitPacket init = (WCCPR_ConnectionInitPacket) create(wccp, 0x01, 0x02, 0x01, 7);
        assertTrue(init.getRspCode().success());
        assertEquals(7, init.getConnectionId());
        // Confirm events are 0x06, the connection id, then a result byte: 0x02 is APP_CONNECTED
        // and 0x01 is SUCCESS.
        WCCP_ConnectionConfirmPacket confirm = (WCCP_ConnectionConfirmPacket) create(wccp, 0x06, 7, 0x02);
        assertEquals(7, confirm.getConnectionId());
        assertEquals(WCCP_ConnectionConfirmPacket.Result.APP_CONNECTED, confirm.getResult());
        assertEquals(WCCP_ConnectionConfirmPacket.Result.SUCCESS, ((WCCP_ConnectionConfirmPacket) create(wccp, 0x06, 7, 0x01)).getResult());

        // MASTER encodes as role byte 0x00 after op code 0x02.
        assertArrayEquals(b(0x02, 0x00), WCCPR_ConnectionInitPacket.encodeRequest(ConfirmConnection.Role.MASTER));
        // The name follows op code 0x05 and the connection id as raw ASCII, with no length byte or
        // terminator.
        assertArrayEquals(b(0x05, 7, 'R', 'i', 'd', 'e'), WCCPR_ConnectionAppNamePacket.encodeRequest(7, "Ride"));
        // The UUID follows op code 0x03 and id 7 as 16 bytes, in the same order as its string
        // form.
        byte[] uuid = WCCPR_ConnectionAppUuidPacket.encodeRequest(7, UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"));
        assertArrayEquals(b(0x03, 7, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
                0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF), uuid);
        assertArrayEquals(b(0x01, 0x09, 0x01), WCCP_PingPacket.encodePingRsp());

        // Each packet missing its last required byte yields null rather than a partly filled
        // packet.
        assertNull(create(wccp, 0x01, 0x02));
        assertNull(create(wccp, 0x06, 7));
    }
}
