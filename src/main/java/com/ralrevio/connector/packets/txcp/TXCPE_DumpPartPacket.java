package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * One part of the dump that GetDump asked for: the bytes after the event code.
 */
public class TXCPE_DumpPartPacket extends TXCPE_Packet {

    private final byte[] data;

    public TXCPE_DumpPartPacket(Decoder decoder) {
        super(Packet.Type.TXCPE_DumpPartPacket);
        data = decoder.copyRemaining();
    }

    @Override
    public String toString() {
        return "TXCPE_DumpPartPacket [" + data.length + " bytes]";
    }
}
