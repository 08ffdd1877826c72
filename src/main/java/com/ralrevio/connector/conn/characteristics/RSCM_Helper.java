/*
 * Turns running-sensor packets into five run metrics: step rate, speed, stride length, total
 * distance and step count. processPacket ignores every packet type except RSCM and passes the rest
 * to updateFromPacket. That method holds the lock on one shared RunState while it feeds each value
 * the packet carries into a lazily created integrator or accumulator. It then builds a new
 * immutable snapshot from it and posts the snapshot to that metric's listeners through
 * mCallbackHandler. The getters return the latest snapshot under the same lock, and the reset
 * methods restart an integrator or accumulator and post a reset event. Each metric's capability is
 * registered when its first value arrives.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.RunDistance;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.connector.capabilities.RunStepRate;
import com.ralrevio.connector.capabilities.RunSteps;
import com.ralrevio.connector.capabilities.RunStride;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Every getter, reset and packet update synchronizes on the single state object, so a reader sees
 * each metric either before or after a packet is applied, never halfway through.
 */
public class RSCM_Helper extends CharacteristicHelper implements 
		RunDistance, RunSpeed, RunStepRate, RunSteps, RunStride {
	
	@NonNull
	private static final Logger logger = new Logger("RSCM_Helper");
	
	/**
	 * Lock object and holder of all mutable metric state; each of its fields is null until a
	 * packet carrying that metric arrives.
	 */
	@NonNull
	private final RunState state = new RunState();
	
	/**
	 * CopyOnWriteArraySet lets listeners be added or removed from any thread while a posted
	 * Runnable iterates a stable snapshot of the set; a listener added twice is kept once.
	 */
	@NonNull
	private final Set<RunDistance.Listener> distanceListeners = new CopyOnWriteArraySet<RunDistance.Listener>();
	
	/**
	 * The same copy-on-write rules apply to every per-capability listener set below.
	 */
	@NonNull
	private final Set<com.ralrevio.connector.capabilities.RunSpeed.Listener> speedListeners = new CopyOnWriteArraySet<com.ralrevio.connector.capabilities.RunSpeed.Listener>();
	
	@NonNull
	private final Set<com.ralrevio.connector.capabilities.RunStepRate.Listener> stepRateListeners = new CopyOnWriteArraySet<com.ralrevio.connector.capabilities.RunStepRate.Listener>();
	
	@NonNull
	private final Set<com.ralrevio.connector.capabilities.RunSteps.Listener> stepsListeners = new CopyOnWriteArraySet<com.ralrevio.connector.capabilities.RunSteps.Listener>();
	
	@NonNull
	private final Set<com.ralrevio.connector.capabilities.RunStride.Listener> strideListeners = new CopyOnWriteArraySet<com.ralrevio.connector.capabilities.RunStride.Listener>();
	
	//-----------------------------------------------------------------------------
	// CTOR
	//-----------------------------------------------------------------------------

	public RSCM_Helper(@NonNull Observer observer) {
		// registerCapability and mCallbackHandler, used throughout this class, are not declared
		// here and come from CharacteristicHelper.
		super(observer);
	}
	
	//-----------------------------------------------------------------------------
	// Capability.Listener methods.
	//-----------------------------------------------------------------------------

	@Override
	public void addListener(@NonNull RunDistance.Listener listener) {
		// Registering does not replay the current snapshot, so a new listener hears only later
		// packets; callers who need the current value should also call the matching getter.
		distanceListeners.add(listener);
	}

	@Override
	public void addListener(@NonNull com.ralrevio.connector.capabilities.RunSpeed.Listener listener) {
		speedListeners.add(listener);
	}

	@Override
	public void addListener(@NonNull com.ralrevio.connector.capabilities.RunStepRate.Listener listener) {
		stepRateListeners.add(listener);
	}

	@Override
	public void addListener(@NonNull com.ralrevio.connector.capabilities.RunSteps.Listener listener) {
		stepsListeners.add(listener);
	}

	@Override
	public void addListener(@NonNull com.ralrevio.connector.capabilities.RunStride.Listener listener) {
		strideListeners.add(listener);
	}

	//-----------------------------------------------------------------------------
	// Capability data getters.
	//-----------------------------------------------------------------------------

	@Override
	public RunDistance.Data getRunDistanceData() {
		// Null until the first packet with a total distance arrives; the snapshot is immutable, so
		// it stays usable after the lock is released.
		synchronized (state) {
			return state.distanceData;
		}
	}
	
	@Override
	public com.ralrevio.connector.capabilities.RunSpeed.Data getRunSpeedData() {
		// Null until a packet carrying speed has been processed.
		synchronized (state) {
			return state.speedData;
		}
	}
	
	@Override
	public com.ralrevio.connector.capabilities.RunStepRate.Data getRunStepRateData() {
		// Null until a packet carrying cadence has been processed.
		synchronized (state) {
			return state.stepRateData;
		}
	}
	
	@Override
	public com.ralrevio.connector.capabilities.RunSteps.Data getRunStepsData() {
		synchronized (state) {
			return state.stepsData;
		}
	}

	@Override
	public com.ralrevio.connector.capabilities.RunStride.Data getRunStrideData() {
		synchronized (state) {
			return state.strideData;
		}
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		// The type check guards the cast in updateFromPacket; any other packet type has no effect
		// here.
		if (packet.isType(Packet.Type.RSCM_Packet)) {
			updateFromPacket((RSCM_Packet) packet);
		}
	}
	
	//-----------------------------------------------------------------------------
	// Capability methods
	//-----------------------------------------------------------------------------

	@Override
	public void removeListener(@NonNull RunDistance.Listener listener) {
		// Removing a listener that is not registered does nothing; a notification loop already
		// running works on an iterator snapshot, so it can still reach a listener removed
		// mid-loop.
		distanceListeners.remove(listener);
	}

	@Override
	public void removeListener(@NonNull com.ralrevio.connector.capabilities.RunSpeed.Listener listener) {
		speedListeners.remove(listener);
	}

	@Override
	public void removeListener(@NonNull com.ralrevio.connector.capabilities.RunStepRate.Listener listener) {
		stepRateListeners.remove(listener);
	}

	@Override
	public void removeListener(@NonNull com.ralrevio.connector.capabilities.RunSteps.Listener listener) {
		stepsListeners.remove(listener);
	}

	@Override
	public void removeListener(@NonNull com.ralrevio.connector.capabilities.RunStride.Listener listener) {
		strideListeners.remove(listener);
	}

	@Override
	public void resetRunDistanceData() {
		synchronized (state) {
			// The accumulator is reset in place and distanceData is not cleared, so the getter
			// keeps returning the old snapshot until the next distance packet rebuilds it.
			state.distanceAccumulator.reset();
		}
		// Callbacks are posted rather than called directly, so they run later on
		// mCallbackHandler's thread, after the state lock has been released.
		if (!distanceListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (RunDistance.Listener listener : distanceListeners)
						listener.onRunDistanceDataReset();
				}
			});
		}
	}
	
	@Override
	public void resetRunSpeedData() {
		synchronized (state) {
			// Only the speed integrator restarts; the distance inside speedData comes from this
			// integrator, but the separate distanceAccumulator behind RunDistance is left
			// untouched.
			state.speedIntegrator.reset();
		}
		if (!speedListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (com.ralrevio.connector.capabilities.RunSpeed.Listener listener : speedListeners)
						listener.onRunSpeedDataReset();
				}
			});
		}
	}

	@Override
	public void resetRunStepRateData() {
		synchronized (state) {
			// The cadence integrator also supplies the fractional accumulatedSteps in
			// stepRateData; that count is separate from the stepsAccumulator cleared by
			// resetRunStepsData.
			state.cadenceIntegrator.reset();
		}
		if (!stepRateListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (com.ralrevio.connector.capabilities.RunStepRate.Listener listener : stepRateListeners)
						listener.onRunStepRateDataReset();
				}
			});
		}
	}

	@Override
	public void resetRunStepsData() {
		synchronized (state) {
			state.stepsAccumulator.reset();
		}
		if (!stepsListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (com.ralrevio.connector.capabilities.RunSteps.Listener listener : stepsListeners)
						listener.onRunStepsDataReset();
				}
			});
		}
	}
	
	/**
	 * Notify the listeners via the callback handler.
	 */
	private void notifyRunDistanceData(final RunDistance.Data data) {
		// The log call comes before the emptiness check, so the trace appears even when no one is
		// listening.
		logger.v("notifyRunDistanceData", data);
		if (!distanceListeners.isEmpty()) {
			// The Runnable captures this exact immutable snapshot, so listeners get the values
			// built for this packet even if a later packet has already replaced
			// state.distanceData.
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (RunDistance.Listener listener : distanceListeners)
						listener.onRunDistanceData(data);
				}
			});
		}
	}
	
	/**
	 * Follows the distance notifier: posting is skipped when the set is empty, otherwise one
	 * Runnable loops over all listeners.
	 */
	private void notifyRunSpeedData(final com.ralrevio.connector.capabilities.RunSpeed.Data data) {
		logger.v("notifyRunSpeedData", data);
		if (!speedListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (com.ralrevio.connector.capabilities.RunSpeed.Listener listener : speedListeners)
						listener.onRunSpeedData(data);
				}
			});
		}
	}

	private void notifyRunStepRateData(final com.ralrevio.connector.capabilities.RunStepRate.Data data) {
		logger.v("notifyRunStepRateData", data);
		if (!stepRateListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (com.ralrevio.connector.capabilities.RunStepRate.Listener listener : stepRateListeners)
						listener.onRunStepRateData(data);
				}
			});
		}
	}

	private void notifyRunStepsData(final com.ralrevio.connector.capabilities.RunSteps.Data data) {
		logger.v("notifyRunStepsData", data);
		if (!stepsListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (com.ralrevio.connector.capabilities.RunSteps.Listener listener : stepsListeners)
						listener.onRunStepsData(data);
				}
			});
		}
	}

	/**
	 * Stride has no reset counterpart, so this notify is its only listener event.
	 */
	private void notifyRunStrideData(final com.ralrevio.connector.capabilities.RunStride.Data data) {
		logger.v("notifyRunStrideData", data);
		if (!strideListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				public void run() {
					for (com.ralrevio.connector.capabilities.RunStride.Listener listener : strideListeners)
						listener.onRunStrideData(data);
				}
			});
		}
	}

	/**
	 * Update all capability data from data in RSCM_Packet.
	 */
	private void updateFromPacket(RSCM_Packet packet) {
		// The lock covers the whole packet, so all metric integrators and snapshots change
		// together relative to getters and reset calls on other threads.
		synchronized (state) {
			
			// timeMs feeds the integrators and accumulators, while time is the timestamp stored in
			// every snapshot built from this packet.
			final long timeMs = packet.getTimeMs();
			final TimeInstant time = packet.getTime();
			
			// A packet may carry any subset of the metrics; a metric missing from it keeps its
			// previous snapshot and gets no notification.
			if (packet.hasCadence()) {
				int instantaneousCadenceRpm = packet.getInstantaneousCadenceRpm();
				// Integrators are never set back to null in this class, so RunStepRate is
				// registered only once, on the first cadence value; later values are added
				// together with their time.
				if (state.cadenceIntegrator == null) {
					// Cadence is given per minute, so the integrator is built with PER_MINUTE, and
					// its rates are wrapped with Rate.fromEventsPerMinute below.
					state.cadenceIntegrator = new Integrator(Integrator.RateType.PER_MINUTE, instantaneousCadenceRpm, timeMs);
					registerCapability(Capability.CapabilityType.RunStepRate);
				} else {
					state.cadenceIntegrator.registerRate(instantaneousCadenceRpm, timeMs);
				}
				Rate stepRate = Rate.fromEventsPerMinute(state.cadenceIntegrator.getLastRate());
				Rate avgStepRate = Rate.fromEventsPerMinute(state.cadenceIntegrator.getAvgRate());
				double accumulatedSteps = state.cadenceIntegrator.getAccumulatedEvents();
				TimePeriod accumulationPeriod = TimePeriod.fromMilliseconds(state.cadenceIntegrator.getAccumulationTimeMs());
				state.stepRateData = new StepRateData(time, stepRate, avgStepRate, accumulatedSteps, accumulationPeriod);
				notifyRunStepRateData(state.stepRateData);
			}
			
			if (packet.hasSpeed()) {
				double mpsSpeed = packet.getSpeedMps();
				if (state.speedIntegrator == null) {
					// Speed is in metres per second and uses PER_SECOND, so the integrator's
					// accumulated events are treated as metres in the Distance built for
					// speedData.
					state.speedIntegrator = new Integrator(Integrator.RateType.PER_SECOND, mpsSpeed, timeMs);
					registerCapability(Capability.CapabilityType.RunSpeed);
				} else {
					state.speedIntegrator.registerRate(mpsSpeed, timeMs);
				}
				Speed speed = Speed.fromMetersPerSecond(state.speedIntegrator.getLastRate());
				Speed avgSpeed = Speed.fromMetersPerSecond(state.speedIntegrator.getAvgRate());
				Distance distance = Distance.fromMeters(state.speedIntegrator.getAccumulatedEvents());
				TimePeriod accumulationPeriod = TimePeriod.fromMilliseconds(state.speedIntegrator.getAccumulationTimeMs());
				state.speedData = new SpeedData(time, speed, avgSpeed, distance, accumulationPeriod);
				notifyRunSpeedData(state.speedData);
			}
			
			if (packet.hasStrideLength()) {
				// Stride keeps no history: each value replaces the last, and registerCapability
				// runs on every stride packet, not only the first.
				Distance strideLength = Distance.fromMeters(packet.getInstantaneousStrideLengthMeters());
				state.strideData = new StrideData(time, strideLength);
				notifyRunStrideData(state.strideData);
				registerCapability(Capability.CapabilityType.RunStride);
			}
			
			if (packet.hasTotalDistance()) {
				// The raw total is in tenths of a metre and is only scaled when the Distance is
				// built below.
				long accumulatedDistance = packet.getTotalDistance_1_10m();
				if (state.distanceAccumulator == null) {
					// The packet's rollover, 2^32 − 1, is passed as the maximum of the device's
					// cumulative counter.
					state.distanceAccumulator = new CodedValueAccumulator(accumulatedDistance, timeMs, RSCM_Packet.ROLLOVER_TOTAL_DISTANCE);
					registerCapability(Capability.CapabilityType.RunDistance);
				} else {
					state.distanceAccumulator.registerValue(accumulatedDistance, timeMs);
				}
				// Worked example: an accumulated value of 12345 becomes
				// Distance.fromMeters(1234.5); the 10d keeps the division in floating point.
				Distance distance = Distance.fromMeters(state.distanceAccumulator.getAccumulatedValue() / 10d);
				TimePeriod accumulationPeriod = TimePeriod.fromMilliseconds(state.distanceAccumulator.getAccumulationPeriodMs());
				state.distanceData = new DistanceData(time, distance, accumulationPeriod);
				notifyRunDistanceData(state.distanceData);
			}

			// Steps follow the same create-then-register pattern as distance, with their own
			// rollover limit, but the count is reported as a whole number with no scaling.
			if (packet.hasAccumulatedSteps()) {
				long accumulatedSteps = packet.getAccumulatedSteps();
				if (state.stepsAccumulator == null) {
					state.stepsAccumulator = new CodedValueAccumulator(accumulatedSteps, timeMs, RSCM_Packet.ROLLOVER_ACCUMULATED_STEPS);
					registerCapability(Capability.CapabilityType.RunSteps);
				} else {
					state.stepsAccumulator.registerValue(accumulatedSteps, timeMs);
				}
				long accumulatedValue = state.stepsAccumulator.getAccumulatedValue();
				TimePeriod accumulationPeriod = TimePeriod.fromMilliseconds(state.stepsAccumulator.getAccumulationPeriodMs());
				state.stepsData = new StepsData(time, accumulatedValue, accumulationPeriod);
				notifyRunStepsData(state.stepsData);
			}
			

		}
	}

	//-----------------------------------------------------------------------------
	// Inner Classes
	//-----------------------------------------------------------------------------
	
	private static class StepsData extends CapabilityData implements com.ralrevio.connector.capabilities.RunSteps.Data {
		
		/**
		 * Whole step count read from the stepsAccumulator.
		 */
		private final long accumulatedSteps;
		
		@NonNull
		private final TimePeriod accumulationPeriod;
		
		public StepsData(@NonNull TimeInstant time, long accumulatedSteps, @NonNull TimePeriod accumulationPeriod) {
			super(time);
			this.accumulatedSteps = accumulatedSteps;
			this.accumulationPeriod = accumulationPeriod;
		}
		
		@Override
		public long getAccumulatedSteps() {
			return accumulatedSteps;
		}
		
		@Override
		@NonNull
		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}
		
		@Override
		public String toString() {
			// The period is printed in milliseconds and is followed by the snapshot time in
			// milliseconds.
			return "RunStepsData [accumSteps=" + accumulatedSteps + " accumPeriodMs=" + accumulationPeriod.asMs() + " " + getTimeMs() + "]";
		}
	}

	/**
	 * Immutable snapshot of the step rate capability data.
	 */
	private static class StepRateData extends CapabilityData implements com.ralrevio.connector.capabilities.RunStepRate.Data {
        
        @NonNull
        private final Rate stepRate;
        
        @NonNull
		private final Rate avgStepRate;

		/**
		 * A double because it comes from the cadence integrator, not from the device's step
		 * counter.
		 */
		private final double accumulatedSteps;

        @NonNull
        private final TimePeriod accumulationPeriod;

        public StepRateData(@NonNull TimeInstant time, @NonNull Rate stepRate, @NonNull Rate avgStepRate, double accumulatedSteps, @NonNull TimePeriod accumulationPeriod) {
    		super(time);
			this.stepRate = stepRate;
			this.avgStepRate = avgStepRate;
    		this.accumulatedSteps = accumulatedSteps;
			this.accumulationPeriod = accumulationPeriod;
		}
    	
		@Override
		@NonNull
        public Rate getStepRate() { return stepRate; }
        
		@Override
		public double getAccumulatedSteps() {
			return accumulatedSteps;
		}
		
		@Override
        @NonNull
		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		@Override
		@NonNull
		public Rate getAvgStepRate() {
			return avgStepRate;
		}
		
        @Override
		public String toString() {
			// accumSteps is formatted with sDecimalFormat, and the period is printed through its
			// own toString rather than asMs().
			return "RunStepRate.Data [stepRate=" + stepRate + " accumSteps=" + sDecimalFormat.format(accumulatedSteps) + " accumPeriodMs=" + accumulationPeriod + " " + getTimeMs() + "]";
		}
	}
	
	/**
	 * Immutable snapshot of the speed capability data.
	 */
	private static class SpeedData extends CapabilityData implements com.ralrevio.connector.capabilities.RunSpeed.Data {
        
        @NonNull
        private final Speed speed;
        
        @NonNull
        private final Speed avgSpeed;
        
        /**
         * Distance integrated from speed; it is independent of the device-counted total in
         * DistanceData, so the two values may differ.
         */
        @NonNull
        private final Distance accumulatedDistance;
        
        @NonNull
        private final TimePeriod accumulationPeriod;

        public SpeedData(@NonNull TimeInstant time, @NonNull Speed speed, @NonNull Speed avgSpeed, @NonNull Distance accumulatedDistance, @NonNull TimePeriod accumulationPeriod) {
    		super(time);
			this.speed = speed;
			this.avgSpeed = avgSpeed;
			this.accumulatedDistance = accumulatedDistance;
			this.accumulationPeriod = accumulationPeriod;
		}
    	
		@Override
		@NonNull
        public Speed getSpeed() { return speed; }
        
        @Override
        @NonNull
        public Distance getAccumulatedDistance() { return accumulatedDistance; }

        @Override
        @NonNull
        public TimePeriod getAccumulationPeriod() { return accumulationPeriod; }
		
        @Override
        @NonNull
        public Speed getAvgSpeed() { return avgSpeed; }
        
        @Override
        public String toString() {
			return "Data [speed=" + speed + " avg=" + avgSpeed + ", accumDist=" + accumulatedDistance + ", accumPeriodMs=" + accumulationPeriod.asMs() + " " + getTimeMs() + "]";
		}
	}
	
	/**
	 * Immutable snapshot of the distance capability data.
	 */
	private static class DistanceData extends CapabilityData implements RunDistance.Data {
            
        /**
         * Device-counted distance since the accumulator was created or last reset, already
         * converted to metres.
         */
        @NonNull
        private final Distance accumulatedDistance;
        
        @NonNull
        private final TimePeriod accumulationPeriod;

        public DistanceData(@NonNull TimeInstant time, @NonNull Distance accumulatedDistance, @NonNull TimePeriod accumulationPeriod) {
    		super(time);
			this.accumulatedDistance = accumulatedDistance;
			this.accumulationPeriod = accumulationPeriod;
		}
    	
        @Override
        @NonNull
        public Distance getAccumulatedDistance() { return accumulatedDistance; }

        @Override
        @NonNull
        public TimePeriod getAccumulationPeriod() { return accumulationPeriod; }
		
        @Override
		public String toString() {
			return "RunDistanceData [accumDist=" + accumulatedDistance + " accumPeriodMs=" + accumulationPeriod.asMs() + " " + getTimeMs() + "]";
		}
	}
	
	/**
	 * Immutable snapshot of the stride capability data.
	 */
	private static class StrideData extends CapabilityData implements com.ralrevio.connector.capabilities.RunStride.Data {
        
        /**
         * Only the latest instantaneous stride is kept; there is no average and no total.
         */
        @NonNull
        private final Distance strideLength;
        
        public StrideData(@NonNull TimeInstant time, @NonNull Distance strideLength) {
    		super(time);
			this.strideLength = strideLength;
		}
    	
		@Override
		@NonNull
		public Distance getStrideLength() {
			return strideLength;
		}

        @Override
		public String toString() {
			return "RunStrideData [" + strideLength + " " + getTimeMs() + "]";
		}
	}
	
	/**
	 * Snapshot fields are replaced whole and never changed in place, while the integrator and
	 * accumulator fields are created once and then updated in place, always under the lock on this
	 * object.
	 */
	private class RunState {
		RunDistance.Data distanceData;
		com.ralrevio.connector.capabilities.RunSpeed.Data speedData;
		com.ralrevio.connector.capabilities.RunStepRate.Data stepRateData;
		com.ralrevio.connector.capabilities.RunSteps.Data stepsData;
		com.ralrevio.connector.capabilities.RunStride.Data strideData;
		
		CodedValueAccumulator distanceAccumulator;
		Integrator cadenceIntegrator;
		Integrator speedIntegrator;
		CodedValueAccumulator stepsAccumulator;
	}

	@Override
	protected void clearListeners() {
		// Runnables that were posted but have not yet started iterate the emptied sets when they
		// run, so they call no one.
		distanceListeners.clear();
		speedListeners.clear();
		stepRateListeners.clear();
		stepsListeners.clear();
		strideListeners.clear();
	}
}
