/*
 * Turns cumulative crank and wheel revolution counters from incoming packets into speed,
 * accumulated revolutions and accumulated device time, then passes each result to registered
 * listeners. processPacket sends each packet to the crank and/or wheel RevsAccumulator while
 * holding one lock on the shared Accumulators object. The shared addSample logic unwraps counter
 * rollover, rejects spikes above a per-channel rpm threshold and detects idleness. The subclass
 * emit methods build immutable snapshots, store them as the latest value and post them to
 * listeners on the callback handler. Getters read the latest snapshot under the same lock and
 * return null or zero until a first sample has arrived, and subclasses supply onAutoZeroDetected.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;
import com.ralrevio.connector.util.CodedTimeAccumulator;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Processes crank and wheel revolution packets.
 */
public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements CrankRevs, WheelRevs {

	private static final Logger L = new Logger("CrankWheelRevsHelper");

	/**
	 * Listener sets are copy-on-write, so the posted runnables iterate a snapshot while other
	 * threads add or remove listeners.
	 */
	private final CopyOnWriteArraySet<CrankRevs.Listener> crankListeners = new CopyOnWriteArraySet<CrankRevs.Listener>();

	private final CopyOnWriteArraySet<WheelRevs.Listener> wheelListeners = new CopyOnWriteArraySet<WheelRevs.Listener>();

	/**
	 * Single lock object for both channels: every read and write of accumulator state below
	 * synchronizes on it, including the autoZeroTime updates.
	 */
	private final Accumulators accumulators = new Accumulators();

	public CrankWheelRevsHelper(Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(@NonNull CrankRevs.Listener listener) {
		crankListeners.add(listener);
	}

	@Override
	public void addListener(@NonNull WheelRevs.Listener listener) {
		wheelListeners.add(listener);
	}

	/**
	 * Returns 0 until the first crank sample creates the time accumulator.
	 */
	public long getAccumCrankRevsPeriodMs() {
		synchronized (accumulators) {
			return accumulators.crankAccumulator.getAccumulatedTimeMs();
		}
	}

	/**
	 * Same result as the crank variant but written out inline: 0 before the first wheel sample
	 * creates the time accumulator.
	 */
	public long getAccumWheelRevsPeriodMs() {
		synchronized (accumulators) {
			long accumulatedTimeMs = 0;
			if (accumulators.wheelAccumulator.timeAccumulator != null) {
				accumulatedTimeMs = accumulators.wheelAccumulator.timeAccumulator.getAccumDeviceTimeMs();
			}
			return accumulatedTimeMs;
		}
	}

	/**
	 * Null until the first crank sample; afterwards the last snapshot emitted, including the idle
	 * and zero-speed copies.
	 */
	@Override
	public CrankRevs.Data getCrankRevsData() {
		synchronized (accumulators) {
			return accumulators.crankAccumulator.lastData;
		}
	}

	@Override
	public WheelRevs.Data getWheelRevsData() {
		synchronized (accumulators) {
			return accumulators.wheelAccumulator.lastData;
		}
	}

	/**
	 * True once the first crank sample has created the value accumulator; nothing here sets it
	 * back to null.
	 */
	public boolean hasCrankRevs() {
		synchronized (accumulators) {
			return accumulators.crankAccumulator.valueAccumulator != null;
		}
	}

	public boolean hasWheelRevs() {
		synchronized (accumulators) {
			return accumulators.wheelAccumulator.valueAccumulator != null;
		}
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		final long timeMs = packet.getTimeMs();
		synchronized (accumulators) {
			// The two instanceof checks are independent rather than else-if, so one packet that
			// implements both packet types feeds both channels with the same arrival time.
			if (packet instanceof CrankRevsPacket) {
				final CrankRevsPacket crankRevsPacket = (CrankRevsPacket)packet;
				// Packets whose crank fields are absent are skipped, so they neither start the
				// accumulator nor count as idle samples.
				if (crankRevsPacket.hasCrankRevs()) {
					accumulators.crankAccumulator.addPacket(crankRevsPacket, timeMs);
				}
			}

			if (packet instanceof WheelRevsPacket) {
				final WheelRevsPacket wheelRevsPacket = (WheelRevsPacket)packet;
				if (wheelRevsPacket.hasWheelRevs()) {
					accumulators.wheelAccumulator.addPacket(wheelRevsPacket, timeMs);
				}
			}
		}
	}

	@Override
	public void removeListener(@NonNull CrankRevs.Listener listener) {
		crankListeners.remove(listener);
	}

	@Override
	public void removeListener(@NonNull WheelRevs.Listener listener) {
		wheelListeners.remove(listener);
	}

	/**
	 * Logs, then posts one runnable that delivers the same snapshot to every crank listener on the
	 * callback handler; nothing is posted when no listener is registered at call time.
	 */
	private void notifyCrankRevsData(final CrankRevs.Data data) {
		L.v("notifyCrankRevsData", data);
		if (!crankListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (CrankRevs.Listener listener : crankListeners) {
						listener.onCrankRevsData(data);
					}
				}
			});
		}
	}
	

	/**
	 * Wheel counterpart of notifyCrankRevsData, posting one runnable per snapshot.
	 */
	private void notifyWheelRevsData(final WheelRevs.Data data) {
		L.v("notifyWheelRevsData", data);
		if (!wheelListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (WheelRevs.Listener listener : wheelListeners) {
						listener.onWheelRevsData(data);
					}
				}
			});
		}
	}

	@Override
	protected void clearListeners() {
		crankListeners.clear();
		wheelListeners.clear();
	}

	/**
	 * Called from addSample for either channel while the accumulators lock is held, right after
	 * the zero-speed snapshot has been emitted.
	 */
	protected abstract void onAutoZeroDetected();

	/**
	 * The new period is read at the next packet with an unchanged tick value; nothing is emitted
	 * at once.
	 */
	@Override
	public void setCrankRevsAutoZeroTime(@NonNull TimePeriod crankRevsAutoZero) {
		L.i("setCrankRevsAutoZeroTime", crankRevsAutoZero);
		synchronized (accumulators) {
			accumulators.crankAccumulator.autoZeroTime = crankRevsAutoZero;
		}
	}

	@Override
	public void setWheelRevsAutoZeroTime(@NonNull TimePeriod wheelRevsAutoZero) {
		L.i("setWheelRevsAutoZeroTime", wheelRevsAutoZero);
		synchronized (accumulators) {
			accumulators.wheelAccumulator.autoZeroTime = wheelRevsAutoZero;
		}
	}

	@Override
	protected void onDeviceConnected() {
		L.i("onDeviceConnected");
		super.onDeviceConnected();
	}

	@Override
	protected void onDeviceNotConnected() {
		L.i("onDeviceNotConnected");
		super.onDeviceNotConnected();
	}

	//
	// RevsAccumulator
	//

	private abstract class RevsAccumulator {

		@NonNull
		final Logger logger;

		/**
		 * Idle period since the last value change after which a zero-speed snapshot is emitted
		 * instead of an idle one.
		 */
		TimePeriod autoZeroTime;

		/**
		 * Both accumulators are null until the first sample and are created together with the
		 * first snapshot, so a non-null timeAccumulator implies a non-null valueAccumulator and
		 * lastData.
		 */
		CodedValueAccumulator valueAccumulator;

		CodedTimeAccumulator timeAccumulator;

		/**
		 * Computed speeds at or above this rpm are treated as spikes and not emitted.
		 */
		final double threshold;

		RevsAccumulator(TimePeriod autoZeroTime, double threshold, String name) {
			this.autoZeroTime = autoZeroTime;
			this.threshold = threshold;
			this.logger = new Logger("CrankWheelRevsHelper-" + name);
		}

		long getAccumulatedTimeMs() {
			return timeAccumulator != null ? timeAccumulator.getAccumDeviceTimeMs() : 0;
		}

		/**
		 * revs and devTime are raw device counters that wrap at sampleLimit and devTimeLimit, and
		 * rpmDataTime is the packet arrival time in ms. The masks below act as modulo because both
		 * limits used here, 65535 and 4294967295, are of the form 2^n - 1.
		 */
		void addSample(long rpmDataTime, long revs, long sampleLimit, int devTime, int devTimeLimit,
				int devTimeTicksPerSec) {
			final TimeInstant rpmTimeInstant = TimeInstant.fromMs(rpmDataTime);
			if (timeAccumulator == null) {
				// ACCUMULATOR HAS NOT BEEN STARTED YET
				valueAccumulator = new CodedValueAccumulator(revs, rpmDataTime, sampleLimit);
				// The integer division happens first: 65535 ticks at 1024 ticks/s gives 65535 /
				// 1024 = 63, so the result is 63000 ms.
				final int rolloverTimeMs = (1000 * (devTimeLimit / devTimeTicksPerSec));
				timeAccumulator = new CodedTimeAccumulator(rolloverTimeMs, devTimeTicksPerSec, logger.getTag());
				timeAccumulator.add(devTime, rpmDataTime);
				// The first snapshot carries zero speed, zero accumulated revs and a zero period,
				// so emitData does not register the capability yet.
				emitData(rpmTimeInstant, revs, timeAccumulator.getAccumDeviceTimeMs(), AngularSpeed.ZERO, 0,
						TimePeriod.ZERO);
			}
			else if (timeAccumulator.getDeviceTimeTicks() != devTime) {
				// DEVICE HAS SENT NEW DATA
				// deltas are masked to handle counter rollover
				final long deltaRevs = (revs - valueAccumulator.getLastValue()) & sampleLimit;
				// The tick delta is masked the same way and converted to seconds: 1024 ticks at
				// 1024 ticks/s is 1.0 s, so 2 revs give 2 / 1.0 * 60 = 120 rpm.
				final double deltaTime = ((devTime - timeAccumulator.getDeviceTimeTicks()) & devTimeLimit) * 1.0
						/ devTimeTicksPerSec;
				final double rpm = deltaRevs / deltaTime * 60.0;
				// The threshold is 600 rpm for crank and 3000 rpm for wheel.
				if (rpm < threshold) {
					// The value and time accumulators advance together so accumulated revs and the
					// accumulated period stay paired. Only the emitted speed passes through
					// adjustRpm; the accumulated revs do not.
					valueAccumulator.registerValue(revs, rpmDataTime);
					timeAccumulator.add(devTime, rpmDataTime);
					double adjustedRpm = adjustRpm(rpm);
					emitData(rpmTimeInstant, revs, timeAccumulator.getAccumDeviceTimeMs(), AngularSpeed.fromRpm(adjustedRpm),
							valueAccumulator.getAccumulatedValue(), TimePeriod.fromMs(timeAccumulator.getAccumDeviceTimeMs()));
				}
				else {
					logger.w("add spike rpm=", rpm, "deltaRevs=", deltaRevs, "deltaTimeSec=", deltaTime, "resetting");
					// On a spike only the value accumulator is re-based. The time accumulator
					// keeps its old tick, so the next delta time spans from the last accepted
					// sample, and nothing is emitted for this packet.
					valueAccumulator.adjust(revs, rpmDataTime);
				}
			}
			else {
				// DEVICE DID NOT SEND NEW DATA
				long idleTimeMs = rpmDataTime - valueAccumulator.getLastChangeTimeMs();
				// Idle time is measured in arrival-time ms from the last value change recorded,
				// not in device ticks. This runs on every packet with an unchanged tick value, so
				// once the period is reached each further such packet emits zero speed and calls
				// onAutoZeroDetected again.
				if (idleTimeMs >= autoZeroTime.asMs()) {
					logger.i("add time-based auto-zero detected");
					emitZeroSpeed(rpmTimeInstant);
					onAutoZeroDetected();
				}
				else {
					// Below the auto-zero period the previous snapshot is sent again with only its
					// instant updated, keeping the last speed.
					emitIdle(rpmTimeInstant);
				}
			}
		}

		/**
		 * Hook applied to accepted speeds before they are emitted; it returns the speed unchanged
		 * by default.
		 */
		double adjustRpm(double rpm) {
			return rpm;
		}
		
		abstract void emitData(TimeInstant rpmTimeInstant, long revs, long timeMs, AngularSpeed angularspeed,
				long accumRevs, TimePeriod revsPeriod);

		abstract void emitZeroSpeed(TimeInstant rpmTimeInstant);

		abstract void emitIdle(TimeInstant rpmTimeInstant);
	}

	private class CrankRevsAccumulator extends RevsAccumulator {
		
		/**
		 * Latest crank snapshot; null until the first sample, which addSample always handles
		 * before any idle or zero-speed emission.
		 */
		private CrankRevsData lastData;

		CrankRevsAccumulator() {
			// Crank revolutions and ticks both wrap at 65535, and the spike threshold is 600 rpm.
			super(CrankRevs.AUTO_ZERO, 600, "Crank");
		}

		void addPacket(@NonNull CrankRevsPacket data, long rpmDataTime) {
			addSample(rpmDataTime, data.getCrankRevs(), 65535, data.getCrankRevsTicks(), 65535,
					data.getCrankRevsTicksPerSecond());
		}

		@Override
		void emitData(TimeInstant rpmTimeInstant, long revs, long timeMs, AngularSpeed angularspeed,
				long accumRevs, TimePeriod revsPeriod) {
			// Crank revolutions are narrowed to int for the snapshot.
			lastData = new CrankRevsData(rpmTimeInstant, timeMs, (int)revs, angularspeed, accumRevs, revsPeriod);
			// The capability is registered on every positive-speed snapshot and never on the
			// zero-speed first sample.
			if (angularspeed.isPositive()) {
				registerCapability(Capability.CapabilityType.CrankRevs);
			}
			notifyCrankRevsData(lastData);
		}

		@Override
		void emitZeroSpeed(TimeInstant rpmTimeInstant) {
			// Keeps the accumulated revs and period from the last snapshot and replaces only the
			// instant and speed.
			lastData = lastData.withInstantAndSpeed(rpmTimeInstant, AngularSpeed.ZERO);
			notifyCrankRevsData(lastData);
		}

		@Override
		void emitIdle(TimeInstant rpmTimeInstant) {
			lastData = lastData.withInstant(rpmTimeInstant);
			notifyCrankRevsData(lastData);
		}

		@Override
		double adjustRpm(double rpm) {
			// For this product type the cadence is rescaled linearly: 100 rpm becomes 0.8652 * 100
			// + 5.2617 = 91.7817 rpm. Spike detection has already run on the unadjusted value.
			if (getObserver().getProductType().equals(ProductType.KINETIC_IN_RIDE)) {
				return 0.8652 * rpm + 5.2617;
			}
			return rpm;
		}
	}

	/**
	 * Holds both channels; the enclosing class synchronizes on this instance.
	 */
	private class Accumulators {
		
		final CrankRevsAccumulator crankAccumulator;
		
		final WheelRevsAccumulator wheelAccumulator;

		Accumulators() {
			this.crankAccumulator = new CrankRevsAccumulator();
			this.wheelAccumulator = new WheelRevsAccumulator();
		}
	}

	//
	// WheelRevsAccumulator
	//

	private class WheelRevsAccumulator extends RevsAccumulator {
		
		private WheelRevsData lastData;

		WheelRevsAccumulator() {
			// Wheel revolutions wrap at the 32-bit limit while wheel ticks wrap at 65535; the
			// spike threshold is 3000 rpm.
			super(WheelRevs.AUTO_ZERO, 3_000, "Wheel");
		}

		void addPacket(WheelRevsPacket data, long rpmDataTime) {
			addSample(rpmDataTime, data.getWheelRevs(), 4294967295L, data.getWheelRevsTicks(), 65535,
					data.getWheelRevsTicksPerSecond());
		}

		@Override
		void emitData(TimeInstant rpmTimeInstant, long revs, long timeMs, AngularSpeed angularspeed,
				long accumRevs, TimePeriod revsPeriod) {
			lastData = new WheelRevsData(rpmTimeInstant, timeMs, revs, angularspeed, accumRevs, revsPeriod);
			if (angularspeed.isPositive()) {
				registerCapability(Capability.CapabilityType.WheelRevs);
			}
			notifyWheelRevsData(lastData);
		}

		@Override
		void emitZeroSpeed(TimeInstant rpmTimeInstant) {
			lastData = lastData.withInstantAndSpeed(rpmTimeInstant, AngularSpeed.ZERO);
			notifyWheelRevsData(lastData);
		}

		@Override
		void emitIdle(TimeInstant rpmTimeInstant) {
			lastData = lastData.withInstant(rpmTimeInstant);
			notifyWheelRevsData(lastData);
		}
	}
	
	//
	// WheelRevsData
	//

	private static class WheelRevsData extends CapabilityData implements WheelRevs.Data {

		/**
		 * Accumulated device time in ms taken from the time accumulator, separate from the arrival
		 * instant held by CapabilityData.
		 */
		private final long deviceTimeMs;
		
		/**
		 * Raw wheel counter from the latest accepted packet, before rollover unwrapping.
		 */
		private final long wheelRevs;
		
		@NonNull
		private final AngularSpeed wheelSpeed;
		
		/**
		 * Revolutions summed by the value accumulator; 0 in the first snapshot.
		 */
		private final long accumulatedRevs;
		
		@NonNull
		private final TimePeriod accumulationPeriod;

		public WheelRevsData(@NonNull TimeInstant instant, long deviceTimeMs,
				long wheelRevs, @NonNull AngularSpeed wheelSpeed,
				long accumulatedRevs, @NonNull TimePeriod accumulationPeriod) {
			
			super(instant);
			
			this.deviceTimeMs = deviceTimeMs;
			this.wheelRevs = wheelRevs;
			this.wheelSpeed = wheelSpeed;
			this.accumulatedRevs = accumulatedRevs;
			this.accumulationPeriod = accumulationPeriod;
		}
		
		/**
		 * Used for idle updates: every field except the instant is copied from this snapshot.
		 */
		public WheelRevsData withInstant(@NonNull TimeInstant instant) {
			return new WheelRevsData(instant, deviceTimeMs, wheelRevs, wheelSpeed, accumulatedRevs, accumulationPeriod);
		}
		
		public WheelRevsData withInstantAndSpeed(@NonNull TimeInstant instant, @NonNull AngularSpeed wheelSpeed) {
			return new WheelRevsData(instant, deviceTimeMs, wheelRevs, wheelSpeed, accumulatedRevs, accumulationPeriod);
		}
		
		/**
		 * Alias of getAccumulatedWheelRevs; both return the same field.
		 */
		@Override
		public long getAccumWheelRevs() {
			return getAccumulatedWheelRevs();
		}

		@Override
		public long getAccumulatedWheelRevs() {
			return accumulatedRevs;
		}
		
		@Override
		@NonNull
		public TimePeriod getAccumWheelRevsPeriod() {
			return getAccumulationPeriod();
		}
		
		@Override
		@NonNull
		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		@Override
		public long getDeviceTimeMs() {
			return deviceTimeMs;
		}

		@Override
		public long getWheelRevs() {
			return wheelRevs;
		}
		
		@Override
		@NonNull
		public AngularSpeed getWheelSpeed() {
			return wheelSpeed;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("WheelRevs.Data");
			sb.append(" [");
			sb.append("revs=").append(accumulatedRevs);
			sb.append(" accumPeriodMs=").append(accumulationPeriod.asMs());
			sb.append(" devTimeMs=").append(deviceTimeMs);
			sb.append(" devRevs=").append(wheelRevs);
			sb.append(" wheelSpd=").append(wheelSpeed);
			// Ends with the arrival time in ms from CapabilityData, with no label.
			sb.append(" ").append(getTimeMs());
			sb.append("]");
			return sb.toString();
		}

	}

}
