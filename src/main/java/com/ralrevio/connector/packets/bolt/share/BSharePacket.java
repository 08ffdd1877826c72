package com.ralrevio.connector.packets.bolt.share;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A packet of the BOLT_SHARE characteristic. Its first byte, the op code, gives its type; an op
 * code not listed gives BUnknownOpCodePacket.
 */
public class BSharePacket extends Packet {

    /**
     * Packet types by op code, starting at op code 1.
     */
    @NonNull
    private static final Type[] TYPES = {
            Type.BShareAuthDataPacket, // 1
            Type.BDeleteShareSitePacket, // 2
            Type.BAllowWifiPacket, // 3
            Type.BGetShareSiteAuthStatusPacket, // 4
            Type.BSetRiderLocationPacket, // 5
            Type.BSetRiderNamePacket, // 6
    };

    private BSharePacket(@NonNull Type type) {
        super(type);
    }

    @NonNull
    public static BSharePacket create(@NonNull Decoder decoder) {
        final int opCode = decoder.uint8();
        return new BSharePacket((opCode >= 1 && opCode <= TYPES.length) ? TYPES[opCode - 1] : Type.BUnknownOpCodePacket);
    }

    @Override
    public String toString() {
        return "BSharePacket [" + getType() + "]";
    }
}
