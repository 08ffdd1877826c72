/*
 * Records only the response code it is given and leaves the decoder unread. The summaries are
 * delivered afterwards in separate part events that carry their own data.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to GetSummaries; the summaries follow in TXCPE_SummariesPartPacket events.
 */
public class TXCPR_GetSummariesPacket extends TXCPR_Packet {

    public TXCPR_GetSummariesPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_GetSummariesPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_GetSummariesPacket [" + getRspCode() + "]";
    }
}
