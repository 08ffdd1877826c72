/*
 * Decodes a one-byte equipment state code into an FEStateCode and returns it through getFEState.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEState.FEStateCode;
import com.ralrevio.connector.packets.Packet;

public class GCStatePacket extends Packet {
    private final FEStateCode stateCode;

    public GCStatePacket(Decoder d) {
        super(Type.GCStatePacket);
        // The raw byte is mapped through fromCode, and the number itself is not kept.
        stateCode = FEStateCode.fromCode(d.uint8());
    }

    public FEStateCode getFEState() {
        return stateCode;
    }

    @Override
    public String toString() {
        return "GCStatePacket [stateCode=" + stateCode.toString() + "]";
    }
}
