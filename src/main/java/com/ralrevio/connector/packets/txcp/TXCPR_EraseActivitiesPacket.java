/*
 * Stores the response code it is given and ignores the decoder entirely. Success or failure is
 * read through getRspCode, since this packet carries no other state.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to EraseActivities; nothing follows the response code.
 */
public class TXCPR_EraseActivitiesPacket extends TXCPR_Packet {

    public TXCPR_EraseActivitiesPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_EraseActivitiesPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_EraseActivitiesPacket [" + getRspCode() + "]";
    }
}
