/*
 * Holds the equipment type and model code read from a one-byte field. Decoding goes through the
 * static create factory, which filters out unknown codes.
 */
package com.ralrevio.connector.packets.gymconn;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEType.FETypeModelCode;
import com.ralrevio.connector.packets.Packet;

public class GCTypePacket extends Packet {
    @NonNull private final FETypeModelCode typeCode;

    public GCTypePacket(@NonNull FETypeModelCode typeCode) {
        super(Type.GCTypePacket);
        this.typeCode = typeCode;
    }

    public FETypeModelCode getFEType() {
        return typeCode;
    }

    @Override
    public String toString() {
        return "GCTypePacket [typeCode=" + typeCode.toString() + "]";
    }

    @Nullable
    public static GCTypePacket create(@NonNull Decoder d) {
        // Returns null rather than throwing when the byte matches no FETypeModelCode, so callers
        // must check the result; this keeps typeCode non-null in every instance built here.
        final FETypeModelCode typeCode = FETypeModelCode.fromCode(d.uint8());
        return typeCode == null ? null : new GCTypePacket(typeCode);
    }
}
