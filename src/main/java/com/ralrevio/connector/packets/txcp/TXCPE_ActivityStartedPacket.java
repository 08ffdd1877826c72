package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Event sent when the device starts an activity; nothing follows the event code.
 */
public class TXCPE_ActivityStartedPacket extends TXCPE_Packet {

    public TXCPE_ActivityStartedPacket(Decoder decoder) {
        super(Packet.Type.TXCPE_ActivityStartedPacket);
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityStartedPacket";
    }
}
