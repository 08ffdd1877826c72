package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Name of the program running on a fitness equipment.
 */
public interface FEProgramName extends Capability {

    interface Data extends Capability.Data {

        @NonNull
        String getFEProgramName();
    }

    interface Listener {

        void onFEProgramNameData(Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getFEProgramNameData();

    /**
     * @return if the read request was sent; the name arrives through Listener
     */
    boolean sendReadFEProgramName();
}
