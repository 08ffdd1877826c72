/*
 * Declares the capability for extreme force, torque and angle magnitudes: Data holds a maximum and
 * a minimum of each, listeners receive Data objects, and getBikeExtremeMagnitudesData returns the
 * current value or null.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Torque;

public interface BikeExtremeMagnitudes extends Capability {

    /**
     * All six getters are declared non-null, so a Data instance carries both extremes for every
     * quantity.
     */
    interface Data extends Capability.Data {

        @NonNull
        Force getExtremeForceMagnitudeMax();
        
        @NonNull
        Torque getExtremeTorqueMagnitudeMax();
        
        @NonNull
        Angle getExtremeAngleMagnitudeMax();
        
        @NonNull
        Force getExtremeForceMagnitudeMin();
        
        @NonNull
        Torque getExtremeTorqueMagnitudeMin();
        
        @NonNull
        Angle getExtremeAngleMagnitudeMin();
        
    }

    // ------------------------------------------------------------------------------------------

    interface Listener {

        /**
         * Receives a non-null Data object.
         */
        void onBikeExtremeMagnitudesData(@NonNull BikeExtremeMagnitudes.Data data);

    }

    // ------------------------------------------------------------------------------------------

    void addListener(@NonNull BikeExtremeMagnitudes.Listener listener);

    /**
     * Takes the same listener object that was registered through addListener.
     */
    void removeListener(@NonNull BikeExtremeMagnitudes.Listener listener);

    // ------------------------------------------------------------------------------------------
    
    /**
     * @return the current data, or null if none.
     */
    @Nullable
    BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData();

}
