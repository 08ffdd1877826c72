package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

/**
 * Raw debug output of a device's firmware, sent while debug is enabled.
 */
public interface FirmwareDebug extends Capability {

    interface Data extends Capability.Data {

        @NonNull
        byte[] getData();
    }

    interface Listener {

        void onFirmwareDebugData(Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getFirmwareDebugData();

    boolean sendEnableDebug();

    boolean sendDisableDebug();
}
