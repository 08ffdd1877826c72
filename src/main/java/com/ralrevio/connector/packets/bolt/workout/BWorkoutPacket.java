package com.ralrevio.connector.packets.bolt.workout;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A packet of the BOLT_WORKOUT characteristic. Its first byte, the op code, gives its type; an op
 * code not listed gives BUnknownOpCodePacket.
 */
public class BWorkoutPacket extends Packet {

    /**
     * Packet types by op code, starting at op code 1.
     */
    @NonNull
    private static final Type[] TYPES = {
            Type.BWorkoutStatusPacket, // 1
            Type.BWorkoutDataPacket, // 2
            Type.BStartTransferPacket, // 3
            Type.BStopTransferPacket, // 4
            Type.BWorkoutSamplePacket, // 5
            Type.BWorkoutDeletionsReqPart, // 6
            Type.BWorkoutDeletionsRsp, // 7
    };

    private BWorkoutPacket(@NonNull Type type) {
        super(type);
    }

    @NonNull
    public static BWorkoutPacket create(@NonNull Decoder decoder) {
        final int opCode = decoder.uint8();
        return new BWorkoutPacket((opCode >= 1 && opCode <= TYPES.length) ? TYPES[opCode - 1] : Type.BUnknownOpCodePacket);
    }

    @Override
    public String toString() {
        return "BWorkoutPacket [" + getType() + "]";
    }
}
