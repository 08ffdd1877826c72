package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Power;

/**
 * Split of the total power between the left and the right pedal. Left and right percents add up to
 * 100.
 */
public interface BikePedalPowerContribution extends Capability {

    interface Data extends Capability.Data {

        @NonNull
        Power getLeftPedalPowerContribution();

        float getLeftPedalPowerContributionPercent();

        @NonNull
        Power getRightPedalPowerContribution();

        float getRightPedalPowerContributionPercent();
    }

    interface Listener {

        void onBikePedalPowerContributionData(@NonNull BikePedalPowerContribution.Data data);
    }

    void addListener(@NonNull BikePedalPowerContribution.Listener listener);

    void removeListener(@NonNull BikePedalPowerContribution.Listener listener);

    BikePedalPowerContribution.Data getBikePedalPowerContributionData();
}
