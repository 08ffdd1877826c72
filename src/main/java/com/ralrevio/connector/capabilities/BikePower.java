/*
 * Declares the bike power capability: Data exposes power readings together with accumulated work
 * and the period that work covers, Listener receives Data objects, and getBikePowerData returns
 * one on request.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;

public interface BikePower extends Capability {
	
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

	    Power getInstantaneousPower();
	    
		@NonNull
		Power getPower();
		
		@NonNull
		Work getAccumulatedWork();
		
		/**
		 * Gives the time span that the accumulated work refers to, and like the work itself it is
		 * declared non-null.
		 */
		@NonNull TimePeriod getAccumulationPeriod();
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
		 * The parameter has no nullability annotation, unlike most listener parameters in this
		 * package.
		 */
		void onBikePowerData(Data data);

	}

	/*
	 ********************************************************************************************
	 *
	 * Manage Listeners
	 * 
	 *******************************************************************************************
	 */

	void addListener(BikePower.Listener listener);

	void removeListener(BikePower.Listener listener);

	/*
	 ********************************************************************************************
	 *
	 * Sensor data
	 * 
	 *******************************************************************************************
	 */

	Data getBikePowerData();
	
}
