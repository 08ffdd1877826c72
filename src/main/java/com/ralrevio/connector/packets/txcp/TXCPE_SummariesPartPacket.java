package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * One part of the summaries that GetSummaries asked for: a format byte, then session summaries in
 * that format up to the end of the bytes.
 */
public class TXCPE_SummariesPartPacket extends TXCPE_Packet {

    private final List<TXCP_Summary> summaries = new ArrayList<>();

    public TXCPE_SummariesPartPacket(Decoder decoder) {
        super(Packet.Type.TXCPE_SummariesPartPacket);
        final int format = decoder.uint8();
        while (decoder.remaining() > 0) {
            summaries.add(TXCP_Summary.decodeSessionSummaryInfo(format, decoder));
        }
    }

    @Override
    public String toString() {
        return "TXCPE_SummariesPartPacket " + summaries;
    }
}
