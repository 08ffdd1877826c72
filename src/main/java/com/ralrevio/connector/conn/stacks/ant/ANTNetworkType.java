package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;

/**
 * The ANT networks discovered and connected on, each with the NetworkType it is reported under.
 */
public enum ANTNetworkType {

    ANT_PLUS(NetworkType.ANT),

    SHIMANO(NetworkType.ANT_SHIMANO);

    @NonNull
    private final NetworkType networkType;

    ANTNetworkType(@NonNull NetworkType networkType) {
        this.networkType = networkType;
    }

    @NonNull
    public NetworkType getNetworkType() {
        return networkType;
    }

    /**
     * Null for a network type that is not an ANT one.
     */
    @Nullable
    public static ANTNetworkType fromNetworkType(@NonNull NetworkType networkType) {
        for (ANTNetworkType antNetworkType : values()) {
            if (antNetworkType.networkType == networkType) {
                return antNetworkType;
            }
        }
        return null;
    }
}
