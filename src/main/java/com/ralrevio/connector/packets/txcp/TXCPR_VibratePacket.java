/*
 * Wraps only the response code it receives. The decoder stays unread, so this packet exposes
 * nothing beyond getRspCode.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to Vibrate; nothing follows the response code.
 */
public class TXCPR_VibratePacket extends TXCPR_Packet {

    public TXCPR_VibratePacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_VibratePacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_VibratePacket [" + getRspCode() + "]";
    }
}
