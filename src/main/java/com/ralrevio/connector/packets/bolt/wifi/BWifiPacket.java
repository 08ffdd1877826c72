package com.ralrevio.connector.packets.bolt.wifi;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A packet of the BOLT_WIFI characteristic. Its first byte, the op code, gives its type; an op
 * code not listed gives BUnknownOpCodePacket.
 */
public class BWifiPacket extends Packet {

    /**
     * Packet types by op code, starting at op code 1.
     */
    @NonNull
    private static final Type[] TYPES = {
            Type.BStartWifiScanPacket, // 1
            Type.BStopWifiScanPacket, // 2
            Type.BWifiNetworkDataPacket, // 3
            Type.BWifiStatusPacket, // 4
            Type.BConnectWifiPacket, // 5
            Type.BForgetWifiPacket, // 6
            Type.BWifiNetworkNamePacket, // 7
            Type.BConnectHiddenWifiReqPart, // 8
            Type.BConnectHiddenWifiRsp, // 9
    };

    private BWifiPacket(@NonNull Type type) {
        super(type);
    }

    @NonNull
    public static BWifiPacket create(@NonNull Decoder decoder) {
        final int opCode = decoder.uint8();
        return new BWifiPacket((opCode >= 1 && opCode <= TYPES.length) ? TYPES[opCode - 1] : Type.BUnknownOpCodePacket);
    }

    @Override
    public String toString() {
        return "BWifiPacket [" + getType() + "]";
    }
}
