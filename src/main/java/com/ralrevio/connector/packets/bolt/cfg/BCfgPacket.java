package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A packet of the BOLT_CFG characteristic. Its first byte, the op code, gives its type; an op
 * code not listed gives BUnknownOpCodePacket.
 */
public class BCfgPacket extends Packet {

    /**
     * Packet types by op code, starting at op code 1.
     */
    @NonNull
    private static final Type[] TYPES = {
            Type.BCompCfgPacket, // 1
            Type.BBoltCfgPacket, // 2
            Type.BSensorCfgPacket, // 3
            Type.BDisplayCfgPacket, // 4
            Type.BDisplayCfgResetPacket, // 5
            Type.BUpgradeActionPacket, // 6
            Type.BPartitionInfoCfgPacket, // 7
            Type.BMapActionCfgPacket, // 8
            Type.BMapStatusCfgPacket, // 9
    };

    private BCfgPacket(@NonNull Type type) {
        super(type);
    }

    @NonNull
    public static BCfgPacket create(@NonNull Decoder decoder) {
        final int opCode = decoder.uint8();
        return new BCfgPacket((opCode >= 1 && opCode <= TYPES.length) ? TYPES[opCode - 1] : Type.BUnknownOpCodePacket);
    }

    @Override
    public String toString() {
        return "BCfgPacket [" + getType() + "]";
    }
}
