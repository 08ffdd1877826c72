package com.ralrevio.connector.packets.bolt.sensors;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A packet of the BOLT_SENSOR characteristic. Its first byte, the op code, gives its type; an op
 * code not listed gives BUnknownOpCodePacket.
 */
public class BSensorPacket extends Packet {

    /**
     * Packet types by op code, starting at op code 1.
     */
    @NonNull
    private static final Type[] TYPES = {
            Type.BStartDiscoveryPacket, // 1
            Type.BStopDiscoveryPacket, // 2
            Type.BSensorStatusPacket, // 3
            Type.BPairSensorPacket, // 4
            Type.BSensorManagerStatusPacket, // 5
    };

    private BSensorPacket(@NonNull Type type) {
        super(type);
    }

    @NonNull
    public static BSensorPacket create(@NonNull Decoder decoder) {
        final int opCode = decoder.uint8();
        return new BSensorPacket((opCode >= 1 && opCode <= TYPES.length) ? TYPES[opCode - 1] : Type.BUnknownOpCodePacket);
    }

    @Override
    public String toString() {
        return "BSensorPacket [" + getType() + "]";
    }
}
