/*
 * Stores the already parsed response code; the decoder is never read. Callers check the outcome of
 * setting the time through getRspCode.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to SetDeviceTime; nothing follows the response code.
 */
public class TXCPR_SetDeviceTimePacket extends TXCPR_Packet {

    public TXCPR_SetDeviceTimePacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetDeviceTimePacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_SetDeviceTimePacket [" + getRspCode() + "]";
    }
}
