package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

/**
 * Pedal power balance reported by a power sensor.
 */
public interface BikePedalPowerBalance extends Capability {

    interface Data extends Capability.Data {

        /**
         * @return the balance percent; it is the left pedal's share only where
         * {@link BikePedalPowerContribution} is offered
         */
        float getPedalPowerBalancePercent();
    }

    interface Listener {

        void onBikePedalPowerBalanceData(@NonNull BikePedalPowerBalance.Data data);
    }

    void addListener(@NonNull BikePedalPowerBalance.Listener listener);

    void removeListener(@NonNull BikePedalPowerBalance.Listener listener);

    BikePedalPowerBalance.Data getBikePedalPowerBalanceData();
}
