package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

/**
 * Taps on a device, counted per tap type.
 */
public interface DeviceTap extends Capability {

    enum TapType {
        DOUBLE,
    }

    interface Data extends Capability.Data {

        @NonNull
        TapType getTapType();

        /**
         * @return the taps counted since the first report or the last reset
         */
        long getAccumulatedTaps();
    }

    interface Listener {

        void onDeviceTapData(Data data);

        void onDeviceTapDataReset(TapType tapType);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getDeviceTapData(@NonNull TapType tapType);

    void resetDeviceTapData(@NonNull TapType tapType);
}
