package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Energy accumulated by a power sensor.
 */
public interface BikeEnergy extends Capability {

    interface Data extends Capability.Data {

        @NonNull
        Energy getAccumulatedEnergy();

        /**
         * @return the period over which the energy has been accumulated
         */
        @NonNull
        TimePeriod getAccumulatedEnergyPeriod();
    }

    interface Listener {

        void onBikeEnergyData(@NonNull BikeEnergy.Data data);
    }

    void addListener(@NonNull BikeEnergy.Listener listener);

    void removeListener(@NonNull BikeEnergy.Listener listener);

    BikeEnergy.Data getBikeEnergyData();
}
