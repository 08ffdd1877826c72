package com.ralrevio.connector.packets.bolt.fit;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A packet of the BOLT_FIT characteristic. Its first byte, the op code, gives its type; an op
 * code not listed gives BUnknownOpCodePacket.
 */
public class BFitPacket extends Packet {

    /**
     * Packet types by op code, starting at op code 1.
     */
    @NonNull
    private static final Type[] TYPES = {
            Type.BFitDataPacket, // 1
            Type.BStartFitTransferPacket, // 2
            Type.BStopFitTransferPacket, // 3
    };

    private BFitPacket(@NonNull Type type) {
        super(type);
    }

    @NonNull
    public static BFitPacket create(@NonNull Decoder decoder) {
        final int opCode = decoder.uint8();
        return new BFitPacket((opCode >= 1 && opCode <= TYPES.length) ? TYPES[opCode - 1] : Type.BUnknownOpCodePacket);
    }

    @Override
    public String toString() {
        return "BFitPacket [" + getType() + "]";
    }
}
