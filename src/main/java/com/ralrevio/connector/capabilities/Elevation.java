/*
 * Deprecated capability for elevation: Data carries an elevation as a Distance, listeners receive
 * non-null Data, getElevationData may return null, and calibrateElevation takes an elevation
 * Distance and reports a boolean outcome.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;

@Deprecated
public interface Elevation extends Capability {

	/*
	 ********************************************************************************************
	 *
	 * Data
	 * 
	 *******************************************************************************************
	 */

	/**
	 * Data coming from the sensor
	 */
	public interface Data extends Capability.Data {

        /**
         * @return elevation
         */
        @NonNull
        Distance getElevation();

	}

	/*
	 ********************************************************************************************
	 *
	 * Listeners
	 * 
	 *******************************************************************************************
	 */

	public interface Listener {
	    
		/**
		 * Listeners get non-null Data, whereas getElevationData is declared nullable, so callers
		 * that poll must check for null.
		 */
		void onElevationData(@NonNull Elevation.Data data);

	}

	/*
	 ********************************************************************************************
	 *
	 * Manage Listeners
	 * 
	 *******************************************************************************************
	 */

	void addListener(@NonNull Elevation.Listener listener);

	/**
	 * Takes the same listener object that was registered through addListener.
	 */
	void removeListener(@NonNull Elevation.Listener listener);

	/*
	 ********************************************************************************************
	 *
	 * Sensor data
	 * 
	 *******************************************************************************************
	 */

	@Nullable
    Elevation.Data getElevationData();

    /**
     * Takes the non-null target elevation; the boolean return value is the implementation's report
     * of the outcome.
     */
    boolean calibrateElevation(@NonNull Distance elevation);
	
}
