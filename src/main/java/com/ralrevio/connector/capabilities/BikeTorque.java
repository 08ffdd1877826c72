/*
 * Declares the bike torque capability. Data reports angular speed, torque, power and accumulated
 * torque over a period, each tagged with whether it came from the crank or the wheel. Listeners
 * receive Data objects, and getBikeTorqueData also returns them.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;

public interface BikeTorque extends Capability {

    /**
     * UNKNOWN makes both isCrank and isWheel return false, so a source counts as crank, wheel or
     * neither.
     */
    public enum TorqueSource {
        CRANK,
        UNKNOWN, 
        WHEEL;
        
        public boolean isCrank() {
            return this == CRANK;
        }
        
        public boolean isWheel() {
            return this == WHEEL;
        }
    };

    public interface Data extends Capability.Data {

        @NonNull
        AngularSpeed getAngularSpeed();

        @NonNull
        Torque getTorque();

        @NonNull
        TorqueSource getTorqueSource();

        @NonNull
        Power getPower();

        @NonNull
        Torque getAccumulatedTorque();

        @NonNull
        TimePeriod getAccumulatedTorquePeriod();

        @NonNull
        TorqueSource getAccumulatedTorqueSource();

        /**
         * A second pair of accumulated period and torque getters, declared apart from
         * getAccumulatedTorque and getAccumulatedTorquePeriod; each implementation has to supply
         * both pairs.
         */
        @NonNull
        TimePeriod getAccumPeriod();

        @NonNull
        Torque getAccumTorque();
    }

    // ------------------------------------------------------------------------------------------

    public interface Listener {

        void onBikeTorqueData(Data data);

    }

    // ------------------------------------------------------------------------------------------

    void addListener(BikeTorque.Listener listener);

    void removeListener(BikeTorque.Listener listener);

    // ------------------------------------------------------------------------------------------

    Data getBikeTorqueData();

}
