package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Pedal smoothness, either combined for both pedals or per pedal. The form not reported gives -1.
 */
public interface BikePedalSmoothness extends Capability {

    interface Data extends Capability.Data {

        /**
         * @return true if the sensor reports one combined value instead of left and right
         */
        boolean isCombinedSystem();

        float getPedalSmoothnessCombinedPercent();

        float getPedalSmoothnessLeftPercent();

        float getPedalSmoothnessRightPercent();
    }

    interface Listener {

        void onBikePedalSmoothnessData(@NonNull BikePedalSmoothness.Data data);
    }

    void addListener(@NonNull BikePedalSmoothness.Listener listener);

    void removeListener(@NonNull BikePedalSmoothness.Listener listener);

    @Nullable
    BikePedalSmoothness.Data getBikePedalSmoothnessData();
}
