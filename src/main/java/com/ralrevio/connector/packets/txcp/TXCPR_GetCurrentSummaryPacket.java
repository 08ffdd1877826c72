package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetCurrentSummaryPacket extends TXCPR_Packet {

    /**
     * Read only on success: a format byte, then the current session in that format. Null
     * otherwise.
     */
    private final TXCP_Summary summary;

    public TXCPR_GetCurrentSummaryPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_GetCurrentSummaryPacket, rspCode);
        summary = rspCode.success() ? TXCP_Summary.decodeCurrentSessionInfo(decoder.uint8(), decoder) : null;
    }

    @Override
    public String toString() {
        return "TXCPR_GetCurrentSummaryPacket [" + summary + " " + getRspCode() + "]";
    }
}
