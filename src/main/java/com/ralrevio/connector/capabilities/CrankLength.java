package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;

/**
 * Crank length of a power meter: read, and set where the meter allows it.
 */
public interface CrankLength extends Capability {

    interface Listener {

        void onGetCrankLengthResponse(boolean success, @Nullable Distance crankLength);

        void onSetCrankLengthResponse(boolean success, @Nullable Distance crankLength);

        void onSetCrankLengthSupported(boolean supported);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    /**
     * @return the confirmed crank length, or null if not known
     */
    Distance getCrankLength();

    /**
     * @return whether the crank length can be set, or null while not yet known
     */
    Boolean isSetCrankLengthSupported();

    boolean sendGetCrankLength();

    boolean sendSetCrankLength(@NonNull Distance crankLength);
}
