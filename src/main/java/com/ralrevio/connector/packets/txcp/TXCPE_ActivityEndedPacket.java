package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Event sent when the device ends an activity; nothing follows the event code.
 */
public class TXCPE_ActivityEndedPacket extends TXCPE_Packet {

    public TXCPE_ActivityEndedPacket(Decoder decoder) {
        super(Packet.Type.TXCPE_ActivityEndedPacket);
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityEndedPacket";
    }
}
