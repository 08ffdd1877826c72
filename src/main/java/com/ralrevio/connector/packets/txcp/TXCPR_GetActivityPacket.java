/*
 * Keeps only the response code passed in; the decoder is not read. The activity bytes arrive later
 * as separate part events, not in this object.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to GetActivity; the activity itself follows in TXCPE_ActivityPartPacket events.
 */
public class TXCPR_GetActivityPacket extends TXCPR_Packet {

    public TXCPR_GetActivityPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_GetActivityPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityPacket [" + getRspCode() + "]";
    }
}
