/*
 * Declares a stride-length capability: listeners receive each new Data as it arrives, and
 * getRunStrideData lets a caller poll the latest Data instead.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;

/**
 * Running stride length, as last reported by a run sensor.
 */
public interface RunStride extends Capability {

    interface Data extends Capability.Data {

        /**
         * Every Data carries a length, since the annotation rules out null.
         */
        @NonNull
        Distance getStrideLength();
    }

    interface Listener {

        void onRunStrideData(Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getRunStrideData();
}
