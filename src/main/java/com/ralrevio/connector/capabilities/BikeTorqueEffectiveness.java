/*
 * Declares a power-sensor capability whose Data holds left and right torque effectiveness as two
 * float percents; registered listeners receive each Data.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Left and right torque effectiveness reported by a power sensor.
 */
public interface BikeTorqueEffectiveness extends Capability {

    interface Data extends Capability.Data {

        float getTorqueEffectivenessLeftPercent();

        float getTorqueEffectivenessRightPercent();
    }

    interface Listener {

        void onBikeTorqueEffectivenessData(@NonNull BikeTorqueEffectiveness.Data data);
    }

    void addListener(@NonNull BikeTorqueEffectiveness.Listener listener);

    void removeListener(@NonNull BikeTorqueEffectiveness.Listener listener);

    /**
     * Marked nullable, so callers must handle the case where no Data is available yet.
     */
    @Nullable
    BikeTorqueEffectiveness.Data getBikeTorqueEffectivenessData();
}
