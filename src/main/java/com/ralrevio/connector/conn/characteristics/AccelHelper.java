/*
 * Holds the latest accelerometer sample and pushes each new one to listeners. Samples enter only
 * through onAccelerometerChanged, because processPacket ignores every packet. Each call wraps the
 * two arrays and the sensor time in an AccelData and stores it in the DataHolder under its lock.
 * It then calls the listeners on the caller's thread and registers the accelerometer capability.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Accelerometer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AccelHelper extends CharacteristicHelper implements Accelerometer {

	private static final Logger logger = new Logger("AccelHelper");
	
	/**
	 * Keeps the caller's arrays without copying them. Each axis getter reads index 0, 1 or 2, so
	 * both arrays need at least three elements.
	 */
	private static class AccelData extends CapabilityData implements Accelerometer.Data {

		@NonNull
		private final float[] accel;
		
		@NonNull
		private final float[] accelNoGravity;
		
		private final long timeNs;
		
		public AccelData(@NonNull TimeInstant timestamp, @NonNull float[] accel, @NonNull float[] accelNoGravity, long timeNs) {
			super(timestamp);
			this.accel = accel;
			this.accelNoGravity = accelNoGravity;
			this.timeNs = timeNs;
		}
		
		@Override
		public float getAccelerationX(boolean gravity) {
			return gravity ? accel[0] : accelNoGravity[0];
		}

		@Override
		public float getAccelerationY(boolean gravity) {
			return gravity ? accel[1] : accelNoGravity[1];
		}

		@Override
		public float getAccelerationZ(boolean gravity) {
			return gravity ? accel[2] : accelNoGravity[2];
		}

		@Override
		public long getTimeNs() {
			return timeNs;
		}

		@Override
		public String toString() {
			// Only the gravity-included array is printed.
			return "AccelerometerData [" + Arrays.toString(accel) + ", timeNs=" + timeNs + "]";
		}

	}
	
	@NonNull
	private final DataHolder holder = new DataHolder();
	
	/**
	 * Copy-on-write lets listeners be added or removed during notification without disturbing the
	 * loop in progress.
	 */
	final Set<Listener> listeners = new CopyOnWriteArraySet<>();
	
	public AccelHelper(Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public Data getAccelerometerData() {
		// Returns null until the first onAccelerometerChanged call.
		synchronized (holder) {
			return holder.data;
		}
	}

	@Override
	public void processPacket(@NonNull Packet basePacket) {}
	
	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners(Data data) {
		for (Listener listener : listeners) {
			listener.onAccelerometerData(data);
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	public void onAccelerometerChanged(float[] accel, float[] accelNoGravity, long timeNs) {
		synchronized (holder) {
			// Listeners and registration run while the holder lock is held, so a
			// getAccelerometerData call from another thread waits until every listener has
			// returned.
			holder.data = new AccelData(TimeInstant.now(), accel, accelNoGravity, timeNs);
			notifyListeners(holder.data);
			registerCapability(Capability.CapabilityType.Accelerometer);
		}
	}
	
	/**
	 * Container for the latest data
	 */
	private static class DataHolder {
		Data data;
	}

}
