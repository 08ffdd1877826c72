/*
 * Pairs an advertisement field type with its decoded value, held as a possibly null Object that
 * callers cast according to the type. BTLEAdvData.create stores a Byte for FITNESS_EQUIP_TYPE and
 * a Boolean for the other two types, or null when the solicited-advertise flag is unknown.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class BTLEAdvDataValue {

    public enum Type {
        FITNESS_EQUIP_TYPE,
        FITNESS_EQUIP_QR_CODE_COMPATIBLE,
        FITNESS_EQUIP_SOLICITED_ADVERTISE,
    }

    @NonNull
    private final Type type;

    @Nullable
    private final Object value;

    public BTLEAdvDataValue(@NonNull Type type, @Nullable Object value) {
        this.type = type;
        this.value = value;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BTLEAdvDataValue [");
        sb.append(type);
        sb.append(" ");
        sb.append(value);
        sb.append("]");
        return sb.toString();
    }
}
