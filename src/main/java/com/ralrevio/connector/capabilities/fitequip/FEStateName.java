package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Name of the state a fitness equipment is in.
 */
public interface FEStateName extends Capability {

    interface Data extends Capability.Data {

        @NonNull
        String getFEStateName();
    }

    interface Listener {

        void onFEStateNameData(Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getFEStateNameData();

    /**
     * @return if the read request was sent; the name arrives through Listener
     */
    boolean sendReadFEStateName();
}
