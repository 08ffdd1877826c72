/*
 * Decodes a packet whose body is one UTF-8 string, the equipment's state name, returned by
 * getFEStateName and shown in toString.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class GCStateNamePacket extends Packet {
    private final String stateName;

    public GCStateNamePacket(Decoder d) {
        super(Type.GCStateNamePacket);
        stateName = d.utf8();
    }

    public String getFEStateName() {
        return stateName;
    }

    @Override
    public String toString() {
        return "GCStateNamePacket [stateName=" + stateName + "]";
    }
}
