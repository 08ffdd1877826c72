package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to GetDump; the dump itself follows in TXCPE_DumpPartPacket events.
 */
public class TXCPR_GetDumpPacket extends TXCPR_Packet {

    public TXCPR_GetDumpPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_GetDumpPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_GetDumpPacket [" + getRspCode() + "]";
    }
}
