/*
 * Holds the reply to a device time read. The response code comes in already parsed, and the
 * decoder is read for a time value only when that code reports success.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetDeviceTimePacket extends TXCPR_Packet {

    /**
     * The device time (uint32 seconds), read only on success; null otherwise.
     */
    private final TimeInstant deviceTime;

    public TXCPR_GetDeviceTimePacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_GetDeviceTimePacket, rspCode);
        deviceTime = rspCode.success() ? decoder.timeInstantSec32() : null;
    }

    @Override
    public String toString() {
        // String concatenation turns a null deviceTime into the text null, so failed responses
        // still print.
        return "TXCPR_GetDeviceTimePacket [" + deviceTime + " " + getRspCode() + "]";
    }
}
