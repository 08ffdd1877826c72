package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * One part of the activity that GetActivity asked for: the bytes after the event code.
 */
public class TXCPE_ActivityPartPacket extends TXCPE_Packet {

    private final byte[] data;

    public TXCPE_ActivityPartPacket(Decoder decoder) {
        super(Packet.Type.TXCPE_ActivityPartPacket);
        data = decoder.copyRemaining();
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityPartPacket [" + data.length + " bytes]";
    }
}
