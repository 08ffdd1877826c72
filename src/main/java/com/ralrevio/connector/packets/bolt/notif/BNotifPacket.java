package com.ralrevio.connector.packets.bolt.notif;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A packet of the BOLT_NOTIF characteristic. Its first byte, the op code, gives its type; an op
 * code not listed gives BUnknownOpCodePacket.
 */
public class BNotifPacket extends Packet {

    /**
     * Packet types by op code, starting at op code 1.
     */
    @NonNull
    private static final Type[] TYPES = {
            Type.BNotifEventPacket, // 1
            Type.BNotifConnectAncs, // 2
            Type.BNotifAncsConnectResult, // 3
    };

    private BNotifPacket(@NonNull Type type) {
        super(type);
    }

    @NonNull
    public static BNotifPacket create(@NonNull Decoder decoder) {
        final int opCode = decoder.uint8();
        return new BNotifPacket((opCode >= 1 && opCode <= TYPES.length) ? TYPES[opCode - 1] : Type.BUnknownOpCodePacket);
    }

    @Override
    public String toString() {
        return "BNotifPacket [" + getType() + "]";
    }
}
