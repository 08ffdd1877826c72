/*
 * Turns barometric pressure samples into elevation readings and hands each one to listeners.
 * Samples come either from DWE packets in processPacket or from direct onPressureChanged calls.
 * For DWE packets, the pressure is converted to millibar and stamped with System.nanoTime. Each
 * sample gets a standard elevation against a fixed reference pressure. Once calibrateElevation has
 * set calibPressure, each sample also gets a calibrated elevation against that pressure. The
 * result is stored as latestData under the state lock and passed to listeners.
 */
package com.ralrevio.connector.conn.characteristics;

import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.ElevationHelper;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.PressureCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaromHelper extends CharacteristicHelper implements PressureCapability {
	
	@NonNull
	private static final Logger			logger	= new Logger("BaromHelper");

	/**
	 * calibratedElevation is null for samples taken before any calibration.
	 */
	static class PressureData extends CapabilityData implements PressureCapability.Data {
		
		@NonNull
		private final Pressure pressure;

		@NonNull
		private final Distance standardElevation;

        private final long timeNs;

        @Nullable
		private final Distance calibratedElevation;
		
		public PressureData(@NonNull TimeInstant timestamp, @NonNull Pressure pressure, @NonNull Distance standardElevation, @Nullable Distance calibratedElevation, long timeNs) {
			super(timestamp);
			this.pressure = pressure;
			this.standardElevation = standardElevation;
			this.calibratedElevation = calibratedElevation;
            this.timeNs = timeNs;
		}

		@Override
		@Nullable
		public Distance getCalibratedElevation() {
			return calibratedElevation;
		}

		@Override
		@NonNull
		public Pressure getPressure() {
			return pressure;
		}

		@Override
		@NonNull
		public Distance getStandardElevation() {
			return standardElevation;
		}

        @Override
        public long getTimeNs() {
            return timeNs;
        }

		@Override
		public String toString() {
			return "PressureCapabilityData [pressure=" + pressure + ", stdElev=" + standardElevation + ", calibElev=" + calibratedElevation + "]";
		}
	}

	/**
	 * Reference pressure for the standard elevation, used for every sample whether or not a
	 * calibration exists.
	 */
	private static final Pressure DEFAULT_STD_PRESSURE = ElevationHelper.DEFAULT_STD_PRESSURE;
	
	/**
	 * Guarded by its own lock. calibPressure stays null until a calibrateElevation call, and
	 * latestData stays null until the first sample. After calibration, later samples carry a
	 * calibrated elevation.
	 */
	private static class BaromState {
		@Nullable
        Pressure calibPressure;
		@Nullable
        PressureCapability.Data latestData;
	}
	
	@NonNull
	private final BaromState state = new BaromState();
	
	@NonNull
	final Set<PressureCapability.Listener> listeners = new CopyOnWriteArraySet<>();
	
	public BaromHelper(@NonNull Observer observer) {
		super(observer);
	}
	
	@Override
	public void addListener(@NonNull PressureCapability.Listener listener) {
		listeners.add(listener);
	}
	
	@Override
	public boolean calibrateElevation(@NonNull Distance currentElevation) {
		logger.i("calibrateElevation currentElevation=", currentElevation);
		
		// Read outside state, so the calibration uses whatever sample was latest at this moment.
		// Returns false before the first sample.
		PressureCapability.Data lastData = getPressureData();
		
		if (lastData != null) {
			synchronized (state) {
				// The derived pressure becomes the reference that onPressureChanged passes to
				// getAltitude, so it affects only samples that arrive after this call.
				state.calibPressure = ElevationHelper.calcStandardPressure(lastData.getPressure(), currentElevation);
				logger.i("calibrateElevation new calibPressure=", state.calibPressure);
				return true;
			}
		} else {
			logger.w("calibrateElevation cannot calibrate at this time");
			return false;
		}
	}
	
	@Override
	public boolean calibrateElevation(@NonNull Distance currentElevation, @NonNull Pressure currentPressure) {
		logger.i("calibrateElevation elevation=", currentElevation, "pressure=", currentPressure);
		
		// Works without any earlier sample and always returns true, because the caller supplies
		// the pressure.
		synchronized (state) {
			state.calibPressure = ElevationHelper.calcStandardPressure(currentPressure, currentElevation);
			logger.i("calibrateElevation new calibPressure=", state.calibPressure);
			return true;
		}
	}
	
	@Override
	@Nullable
	public PressureCapability.Data getPressureData() {
		synchronized (state) {
			return state.latestData;
		}
	}
	
	@Override
	public void processPacket(@NonNull Packet basePacket) {
		switch (basePacket.getType()) {
		case DWE_Packet:
			DWE_Packet dwePacket = (DWE_Packet) basePacket;
			
			// Packets without a pressure value are skipped, leaving latestData and listeners
			// untouched.
			Double pressurePascals = dwePacket.getPressure();
			if (pressurePascals != null) {
				// Packet pressure is in pascals and is converted before any elevation math, which
				// works in millibar.
				double pressureMillibar = Pressure.convertNewtonPerMeterSquaredToMillibar(pressurePascals);
                // The sensor time here is taken when the packet is handled on this device.
                onPressureChanged(pressureMillibar, System.nanoTime());
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void removeListener(@NonNull PressureCapability.Listener listener) {
		listeners.remove(listener);
	}
	
	private void notifyPressureData(@NonNull PressureCapability.Data data) {
		logger.v("notifyPressureData", data);
		for (PressureCapability.Listener listener : listeners) {
			listener.onPressureData(data);
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

    public void onPressureChanged(double pressureMillibar, long timeNs) {
		synchronized (state) {
			// getAltitude applies the standard barometric formula with the first argument as the
			// reference. A sample equal to the reference pressure gives 0 m, and a lower pressure
			// gives a higher elevation.
			double standardElevationMeters = 
					SensorManager.getAltitude((float)DEFAULT_STD_PRESSURE.asMillibar(), (float)pressureMillibar);
			
			Distance calibratedElevation = null;
			// Stays null until calibration, so listeners can tell calibrated samples from
			// uncalibrated ones.
			if (state.calibPressure != null) {
				calibratedElevation = Distance.fromMeters(
						SensorManager.getAltitude((float)state.calibPressure.asMillibar(), (float)pressureMillibar));
			}
			
			// latestData is replaced before listeners run, so getPressureData inside a callback
			// returns this sample. Callbacks run synchronously while state is held.
			state.latestData = new PressureData(TimeInstant.now(),
					Pressure.fromMillibar(pressureMillibar),
					Distance.fromMeters(standardElevationMeters),
					calibratedElevation, timeNs);
			
			// Registration happens on every sample, before listeners run.
			registerCapability(Capability.CapabilityType.PressureCapability);
			notifyPressureData(state.latestData);
		}
    }

}
