/*
 * Keeps the response code supplied by the caller and nothing else. The decoder is accepted but
 * never read, so no payload bytes affect this packet.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to ResetAppConfig; nothing follows the response code.
 */
public class TXCPR_ResetAppConfigPacket extends TXCPR_Packet {

    public TXCPR_ResetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_ResetAppConfigPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_ResetAppConfigPacket [" + getRspCode() + "]";
    }
}
