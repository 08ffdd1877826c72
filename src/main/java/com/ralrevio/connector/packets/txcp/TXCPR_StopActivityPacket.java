/*
 * Holds just the response code handed to the constructor. Any bytes left in the decoder after that
 * code are ignored.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to StopActivity; nothing follows the response code.
 */
public class TXCPR_StopActivityPacket extends TXCPR_Packet {

    public TXCPR_StopActivityPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_StopActivityPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_StopActivityPacket [" + getRspCode() + "]";
    }
}
