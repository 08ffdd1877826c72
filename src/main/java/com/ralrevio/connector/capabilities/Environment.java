/*
 * Deprecated capability for environmental readings: Data pairs a pressure with a temperature,
 * listeners receive non-null Data, and getEnvironmentData returns the current Data or null.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.Temperature;

@Deprecated
public interface Environment extends Capability {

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
		 * Pressure and temperature are both declared non-null, so one Data holds both quantities
		 * together.
		 */
		@NonNull
		Pressure getPressure();
		
		@NonNull
		Temperature getTemperature();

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
		 * Listeners get non-null Data, while getEnvironmentData is declared nullable, so callers
		 * that poll must handle null.
		 */
		void onEnvironmentData(@NonNull Environment.Data data);

	}

	/*
	 ********************************************************************************************
	 *
	 * Manage Listeners
	 * 
	 *******************************************************************************************
	 */

	void addListener(@NonNull Environment.Listener listener);

	/**
	 * Takes the same listener object that was registered through addListener.
	 */
	void removeListener(@NonNull Environment.Listener listener);

	/*
	 ********************************************************************************************
	 *
	 * Sensor data
	 * 
	 *******************************************************************************************
	 */

	@Nullable
    Environment.Data getEnvironmentData();
	
}
