/*
 * Builds a packet tagged with the weight scale control point type; the decoder is not read.
 */
package com.ralrevio.connector.packets.weight;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class WeightScaleControlPointPacket extends Packet {
    public WeightScaleControlPointPacket(Decoder decoder) {
        super(Type.WeightScaleControlPointPacket);
    }
}
