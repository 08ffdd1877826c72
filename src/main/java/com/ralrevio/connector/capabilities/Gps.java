/*
 * Declares the GPS capability. Data carries a position fix with latitude, longitude, altitude,
 * bearing, speed, satellite count, accuracy and fix time, plus accumulated distance over a period.
 * Listeners receive each fix and also have a separate accuracy-lost callback, while isGpsAccurate
 * reports accuracy on request.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface Gps extends Capability {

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
		 * Latitude and longitude are plain doubles with no unit type, unlike the other fields,
		 * which use typed values such as Distance and Angle.
		 */
		double getLatitude();
		
		double getLongitude();
		
		@NonNull
		Distance getAltitude();
		
		@NonNull
		Angle getBearing();
		
		/**
		 * @return Speed
		 */
		@NonNull
		Speed getSpeed();
		
		int getNumSats();
		
		/**
		 * @return Accuracy
		 */
		@NonNull
		Distance getAccuracy();
		
		/**
		 * The fix time is separate from the getTime inherited from Capability.Data, so an
		 * implementation may give the two different values.
		 */
		@NonNull
		TimeInstant getFixTime();
		
        @NonNull
        Distance getAccumulatedDistance();
        
        /**
         * Returns the period of time over which the distance was calculated.
         * 
         * @return time period in milliseconds
         */
        @NonNull
        TimePeriod getAccumulationPeriod();
		
	}

	/*
	 ********************************************************************************************
	 *
	 * Listeners
	 * 
	 *******************************************************************************************
	 */

	public interface Listener {

		void onGpsData(@NonNull Data data);

        /**
         * A callback with no data, separate from onGpsData, so each listener has to implement
         * both.
         */
        void onGpsAccuracyLost();
        
	}

	/*
	 ********************************************************************************************
	 *
	 * Manage Listeners
	 * 
	 *******************************************************************************************
	 */

	void addListener(@NonNull Gps.Listener listener);

	void removeListener(@NonNull Gps.Listener listener);

	/*
	 ********************************************************************************************
	 *
	 * Sensor data
	 * 
	 *******************************************************************************************
	 */

	Data getGpsData();
	
	boolean isGpsAccurate();
}
