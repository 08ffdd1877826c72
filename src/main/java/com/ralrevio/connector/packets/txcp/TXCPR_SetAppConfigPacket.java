/*
 * Carries only the response code that the caller parsed. The decoder argument is unused, and
 * toString reports that code and nothing more.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to SetAppConfig; nothing follows the response code.
 */
public class TXCPR_SetAppConfigPacket extends TXCPR_Packet {

    public TXCPR_SetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetAppConfigPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_SetAppConfigPacket [" + getRspCode() + "]";
    }
}
