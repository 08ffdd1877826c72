package com.ralrevio.connector.capabilities;

import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;

/**
 * Crank angles at which a power sensor sees the top and bottom dead spots.
 */
public interface BikeDeadSpotAngles extends Capability {

    interface Data extends Capability.Data {

        /**
         * @return the top dead spot angle, or null if the sensor did not report it
         */
        @Nullable
        Angle getTopDeadSpotAngle();

        /**
         * @return the bottom dead spot angle, or null if the sensor did not report it
         */
        @Nullable
        Angle getBottomDeadSpotAngle();
    }

    interface Listener {

        void onBikeDeadSpotAnglesData(BikeDeadSpotAngles.Data data);
    }

    void addListener(BikeDeadSpotAngles.Listener listener);

    void removeListener(BikeDeadSpotAngles.Listener listener);

    BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData();
}
