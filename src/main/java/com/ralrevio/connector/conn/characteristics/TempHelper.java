/*
 * Turns temperature readings from DWE packets into TemperatureCapability snapshots, storing at
 * most one new reading every five seconds. processPacket takes the packet's optional temperature
 * and passes it to onTempChanged with a System.nanoTime() stamp. Under the state lock,
 * onTempChanged either drops the reading or stores a new immutable snapshot, registers the
 * capability and calls the listeners directly. getTemperatureData returns the latest snapshot,
 * which is null before the first reading.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.TemperatureCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TempHelper extends CharacteristicHelper implements TemperatureCapability {
	private static final Logger logger = new Logger("TempHelper");
	
	final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();

	private final TemperatureState state = new TemperatureState();

	//-----------------------------------------------------------------------------
	// CTOR
	//-----------------------------------------------------------------------------

	public TempHelper(Observer observer) {
		super(observer);
	}

	//-----------------------------------------------------------------------------
	// TemperatureCapability methods
	//-----------------------------------------------------------------------------
	
	@Override
	public void addListener(@NonNull TemperatureCapability.Listener listener) {
		listeners.add(listener);
	}
	
	@Override
	public TemperatureCapability.Data getTemperatureData() {
		synchronized (state) {
			return state.temperatureData;
		}
	}
	
	@Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
		case DWE_Packet:
			DWE_Packet dwePacket = (DWE_Packet) packet;
    		Double temperatureC = dwePacket.getTemperature();
    		// A packet without a temperature leaves both the snapshot and the five-second window
    		// untouched.
    		if (temperatureC != null) {
    			onTempChanged(temperatureC, System.nanoTime());
    		}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void removeListener(@NonNull TemperatureCapability.Listener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Notify the listeners synchronously on the calling thread.
	 */
	private void notifyTemperatureData(final TemperatureCapability.Data data) {
		logger.v("notifyTemperatureData", data);
		// This runs inside onTempChanged's synchronized block, so each listener executes on the
		// caller's thread while the state lock is held.
		for (TemperatureCapability.Listener listener : listeners)
			listener.onTemperatureData(data);
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}
	
	/**
	 * Records a new temperature at most once every 5 seconds.
	 */
	public void onTempChanged(double tempDegC, long timeNs) {
		synchronized (state) {
			// Throttle example: after a reading is stored at 0 s, a call at 3 s returns without
			// notifying, and the first call at 5 s or later replaces the reading. Age is measured
			// from the TimeInstant taken when the reading was stored, not from timeNs.
			if (state.temperatureData == null || state.temperatureData.getTime().getAge().asSeconds() >= 5) {
				// timeNs is kept only for listeners and plays no part in the throttle.
				state.temperatureData = new TemperatureData(TimeInstant.now(), Temperature.fromDegreesCelcius(tempDegC), timeNs);
				registerCapability(Capability.CapabilityType.TemperatureCapability);
			} else {
				return;
			}
			notifyTemperatureData(state.temperatureData);
		}
	}

	private static class TemperatureData extends CapabilityData implements TemperatureCapability.Data {
		
		@NonNull
		private final Temperature temperature;
		private final long timeNs;
		
		public TemperatureData(@NonNull TimeInstant time, @NonNull Temperature temperature, long timeNs) {
			super(time);
			this.temperature = temperature;
			this.timeNs = timeNs;
		}

		@Override
		@NonNull
		public Temperature getTemperature() { return temperature; }
		
		@Override
		public long getTimeNs() { return timeNs; }
		
		@Override
		public String toString() {
			// Prints only the temperature, without either timestamp.
			return "TemperatureCapabilityData [" + temperature + "]";
		}
	}
	
	private static class TemperatureState {
		TemperatureCapability.Data temperatureData;
	}
}
