/*
 * Holds one cycling power measurement, built either by decoding a flags word followed by the
 * optional fields it announces, or from a bare power value that is then filled in through chained
 * setters. Each has flag records whether its field group is present; absent groups read as zero,
 * and the torque source reads as null. All optional data lives in one State object that every
 * getter and setter locks on, while power is final and read without locking. Tick rates and
 * rollover periods for wheel and crank timing are fixed constants rather than decoded values.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmm;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTorque;

/**
 * CPM_CPM Standard Cycling Power Measurement
 */
public class CPMMS_Packet extends CPMM_Packet {

	/**
	 * Equals 65535, the largest value the uint16 accumulated energy field can carry.
	 */
	public static final int ROLLOVER_ACCUMULATED_ENERGY = 0xFFFF;

	/**
	 * Signed, because the decoder reads it as sint16, so negative power values pass through
	 * unchanged.
	 */
	private final int powerWatts;

	/**
	 * Mutable holder for every optional field group, each pairing a presence flag with its values;
	 * the outer class also uses it as the lock for all reads and writes.
	 */
	private static class State {
		// Pedal Power Balance
		boolean hasPedalBalance;
		boolean pedalBalanceKnownLeft;
		/**
		 * When decoded this comes from a uint8 in half-percent steps, so it ranges from 0 to
		 * 127.5.
		 */
		float pedalPowerBalancePercent;

		// Accumulated Torque
		boolean hasAccumulatedTorque;
		/**
		 * Raw units of 1/32 Nm, kept within 0 to 0xFFFF by the uint16 decode and by the mask in
		 * setAccumulatedTorque.
		 */
		int accumulatedTorque;
		/**
		 * Left null when the decoded flags announce no accumulated torque.
		 */
		BikeTorque.TorqueSource accumulatedTorqueSource;

		// Wheel Revolution Data
		boolean hasWheelRevs;
		/**
		 * Held as a long because a uint32 count can exceed the int range.
		 */
		long wheelRevs;
		/**
		 * Counted at getWheelRevsTicksPerSecond, 2048 per second.
		 */
		int wheelRevsTicks;

		// Crank Revolution Data
		boolean hasCrankRevs;
		int crankRevs;
		/**
		 * Counted at getCrankRevsTicksPerSecond, 1024 per second.
		 */
		int crankRevsTicks;

		// Extreme Force Magnitude sint16 N
		boolean hasExtremeForceMagnitudes;
		int extremeForceMagnitudeMax;
		int extremeForceMagnitudeMin;

		// Extreme Torque Magnitude sint16 1/32 Nm
		boolean hasExtremeTorqueMagnitudes;
		/**
		 * Already converted to newton metres from the raw 1/32 Nm units.
		 */
		double extremeTorqueMagnitudeMaxNm;
		double extremeTorqueMagnitudeMinNm;

		// Extreme Angles 12bit 12bit
		boolean hasExtremeAngles;
		int extremeAngleMaxDegrees;
		int extremeAngleMinDegrees;

		// Top Deadspot Dead Angle uint16 degrees
		boolean hasDeadSpotAngleTop;
		int deadSpotAngleTopDegrees;

		// Bottom Deadspot Dead Angle uint16 degrees
		boolean hasDeadSpotAngleBottom;
		int deadSpotAngleBottomDegrees;

		// Accumulated Energy Uint16 Kilojoules
		boolean hasAccumulatedEnergy;
		int accumulatedEnergyKilojoules;

		// Pedal Smoothness Present
		boolean hasPedalSmoothness;
		/**
		 * Selects which smoothness values apply: true means only the combined value is set, false
		 * means only left and right are; the unused side holds -1 after a setter.
		 */
		boolean pedalSmoothnessCombinedSystem;
		float pedalSmoothnessCombined;
		float pedalSmoothnessLeft;
		float pedalSmoothnessRight;

		// Torque Effectiveness Used
		boolean hasTorqueEffectiveness;
		float torqueEffectivenessLeft;
		float torqueEffectivenessRight;
	}

	/**
	 * Created in both constructors, so the lock object is never null and is never replaced.
	 */
	@NonNull
	private final State state;

	/**
	 * Used when building a packet to send or replay: every State field keeps its Java default, so
	 * nothing is present until a setter marks it, and the reception time goes to the superclass.
	 */
	public CPMMS_Packet(long receptionTimeMsSinceRef, int instantaniousPowerWatts) {
		super(Type.CPMM_StandardPacket, receptionTimeMsSinceRef);
		this.state = new State();
		this.powerWatts = instantaniousPowerWatts;
	}

	/**
	 * Fields are read strictly in wire order, and each optional group is read only when its flag
	 * is set, so a mismatch between flags and payload shifts every later read.
	 */
	public CPMMS_Packet(@NonNull Decoder decoder) {
		super(Type.CPMM_StandardPacket);
		this.state = new State();

		// Bits 0x01 to 0x800 are tested below; any higher bits are read with the word but ignored.
		int flags = decoder.uint16(); // Flags
		this.state.hasPedalBalance = (flags & 0x01) > 0;
		this.state.pedalBalanceKnownLeft = (flags & 0x02) > 0;
		this.state.hasAccumulatedTorque = (flags & 0x04) > 0;
		// This bit only chooses the torque source and matters only when the accumulated torque bit
		// 0x04 is also set.
		final boolean accumulatedTorqueSourceIsCrank = (flags & 0x08) > 0;
		this.state.hasWheelRevs = (flags & 0x10) > 0;
		this.state.hasCrankRevs = (flags & 0x20) > 0;
		this.state.hasExtremeForceMagnitudes = (flags & 0x40) > 0;
		this.state.hasExtremeTorqueMagnitudes = (flags & 0x80) > 0;
		this.state.hasExtremeAngles = (flags & 0x100) > 0;
		this.state.hasDeadSpotAngleTop = (flags & 0x200) > 0;
		this.state.hasDeadSpotAngleBottom = (flags & 0x400) > 0;
		this.state.hasAccumulatedEnergy = (flags & 0x800) > 0;

		// Power always follows the flags word, before any optional field.
		this.powerWatts = decoder.sint16();
		
		this.state.pedalPowerBalancePercent = 0;
		if (this.state.hasPedalBalance) {
			// Half-percent units, so a raw 101 becomes 50.5.
			this.state.pedalPowerBalancePercent = decoder.uint8() / 2f;
		}
		this.state.accumulatedTorque = 0;
		this.state.accumulatedTorqueSource = null;
		if (this.state.hasAccumulatedTorque) {
			this.state.accumulatedTorque = decoder.uint16();
			this.state.accumulatedTorqueSource = accumulatedTorqueSourceIsCrank ? BikeTorque.TorqueSource.CRANK
					: BikeTorque.TorqueSource.WHEEL;
		}
		this.state.wheelRevs = 0;
		this.state.wheelRevsTicks = 0;
		if (this.state.hasWheelRevs) {
			// The uint32 count is followed immediately by a uint16 tick stamp.
			this.state.wheelRevs = decoder.uint32();
			this.state.wheelRevsTicks = decoder.uint16();
		}
		this.state.crankRevs = 0;
		this.state.crankRevsTicks = 0;
		if (this.state.hasCrankRevs) {
			this.state.crankRevs = decoder.uint16();
			this.state.crankRevsTicks = decoder.uint16();
		}
		this.state.extremeForceMagnitudeMax = 0;
		this.state.extremeForceMagnitudeMin = 0;
		if (this.state.hasExtremeForceMagnitudes) {
			this.state.extremeForceMagnitudeMax = decoder.sint16();
			this.state.extremeForceMagnitudeMin = decoder.sint16();
		}
		this.state.extremeTorqueMagnitudeMaxNm = 0;
		this.state.extremeTorqueMagnitudeMinNm = 0;

		if (this.state.hasExtremeTorqueMagnitudes) {
			double raw_extremeTorqueMagnitudeMaxNm = decoder.sint16();
			double raw_extremeTorqueMagnitudeMinNm = decoder.sint16();

			// Dividing by 32 turns 1/32 Nm units into Nm, so raw 100 gives 3.125 and raw -64 gives
			// -2.0.
			this.state.extremeTorqueMagnitudeMaxNm = raw_extremeTorqueMagnitudeMaxNm / 32d;
			this.state.extremeTorqueMagnitudeMinNm = raw_extremeTorqueMagnitudeMinNm / 32d;

		}
		this.state.extremeAngleMaxDegrees = 0;
		this.state.extremeAngleMinDegrees = 0;
		if (this.state.hasExtremeAngles) {
			// Two 12-bit values share one 24-bit word: the low 12 bits are the maximum and the
			// high 12 bits the minimum, so 0x05A0B4 gives a maximum of 0x0B4 = 180 and a minimum
			// of 0x05A = 90, each in 0 to 4095.
			final long uint12_int12 = decoder.uint24();
			this.state.extremeAngleMaxDegrees = (int) (uint12_int12 & 0xFFF);
			this.state.extremeAngleMinDegrees = (int) (uint12_int12 >> 12);
		}
		this.state.deadSpotAngleTopDegrees = 0;
		if (this.state.hasDeadSpotAngleTop) {
			this.state.deadSpotAngleTopDegrees = decoder.uint16();
		}
		this.state.deadSpotAngleBottomDegrees = 0;
		if (this.state.hasDeadSpotAngleBottom) {
			this.state.deadSpotAngleBottomDegrees = decoder.uint16();
		}
		// Accumulated energy is the last field this constructor reads; pedal smoothness and torque
		// effectiveness are never read here, so after decoding their flags stay false and their
		// values zero.
		this.state.accumulatedEnergyKilojoules = 0;
		if (this.state.hasAccumulatedEnergy) {
			this.state.accumulatedEnergyKilojoules = decoder.uint16();
		}
	}

	public int getAccumulatedEnergyKilojoules() {
		// Each state getter locks state so that a value written by a setter on another thread is
		// seen whole.
		synchronized (state) {
			return state.accumulatedEnergyKilojoules;
		}
	}

	@Override
	public int getAccumulatedTorque_1_32Nm() {
		synchronized (state) {
			return state.accumulatedTorque;
		}
	}

	@Override
	public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
		synchronized (state) {
			return state.accumulatedTorqueSource;
		}
	}

	@Override
	public int getCrankRevs() {
		synchronized (state) {
			return state.crankRevs;
		}
	}

	/**
	 * A 16-bit tick stamp at 1024 ticks per second wraps every 65536 / 1024 = 64 seconds.
	 */
	@Override
	public int getCrankRevsTickRolloverMs() {
		return 64000;
	}

	@Override
	public int getCrankRevsTicks() {
		synchronized (state) {
			return state.crankRevsTicks;
		}
	}

	@Override
	public int getCrankRevsTicksPerSecond() {
		return 1024;
	}

	public int getDeadSpotAngleBottomDegrees() {
		synchronized (state) {
			return state.deadSpotAngleBottomDegrees;
		}
	}

	public int getDeadSpotAngleTopDegrees() {
		synchronized (state) {
			return state.deadSpotAngleTopDegrees;
		}
	}

	public int getExtremeAngleMaxDegrees() {
		synchronized (state) {
			return state.extremeAngleMaxDegrees;
		}
	}

	public int getExtremeAngleMinDegrees() {
		synchronized (state) {
			return state.extremeAngleMinDegrees;
		}
	}

	public int getExtremeForceMagnitudeMaxNewtons() {
		synchronized (state) {
			return state.extremeForceMagnitudeMax;
		}
	}

	public int getExtremeForceMagnitudeMinNewtons() {
		synchronized (state) {
			return state.extremeForceMagnitudeMin;
		}
	}

	public double getExtremeTorqueMagnitudeMaxNm() {
		synchronized (state) {
			return state.extremeTorqueMagnitudeMaxNm;
		}
	}

	public double getExtremeTorqueMagnitudeMinNm() {
		synchronized (state) {
			return state.extremeTorqueMagnitudeMinNm;
		}
	}

	/**
	 * Read without locking because the field is final and set once in the constructor.
	 */
	@Override
	public int getPowerWatts() {
		return powerWatts;
	}

	@Override
	public float getPedalPowerBalancePercent() {
		synchronized (state) {
			return state.pedalPowerBalancePercent;
		}
	}

	@Override
	public long getWheelRevs() {
		synchronized (state) {
			return state.wheelRevs;
		}
	}

	/**
	 * A 16-bit tick stamp at 2048 ticks per second wraps every 65536 / 2048 = 32 seconds.
	 */
	@Override
	public int getWheelRevsTickRolloverMs() {
		return 32000;
	}

	@Override
	public int getWheelRevsTicks() {
		synchronized (state) {
			return state.wheelRevsTicks;
		}
	}

	@Override
	public int getWheelRevsTicksPerSecond() {
		return 2048;
	}

	@Override
	public float getPedalSmoothnessCombined() {
		synchronized (state) {
			return state.pedalSmoothnessCombined;
		}
	}

	@Override
	public float getPedalSmoothnessLeft() {
		synchronized (state) {
			return state.pedalSmoothnessLeft;
		}
	}

	@Override
	public float getPedalSmoothnessRight() {
		synchronized (state) {
			return state.pedalSmoothnessRight;
		}
	}

	@Override
	public float getTorqueEffectivenessLeft() {
		synchronized (state) {
			return state.torqueEffectivenessLeft;
		}
	}

	@Override
	public float getTorqueEffectivenessRight() {
		synchronized (state) {
			return state.torqueEffectivenessRight;
		}
	}

	public boolean hasAccumulatedEnergy() {
		synchronized (state) {
			return state.hasAccumulatedEnergy;
		}
	}

	@Override
	public boolean hasAccumulatedTorque() {
		synchronized (state) {
			return state.hasAccumulatedTorque;
		}
	}

	@Override
	public boolean hasCrankRevs() {
		synchronized (state) {
			return state.hasCrankRevs;
		}
	}

	public boolean hasDeadSpotAngleBottom() {
		synchronized (state) {
			return state.hasDeadSpotAngleBottom;
		}
	}

	public boolean hasDeadSpotAngleTop() {
		synchronized (state) {
			return state.hasDeadSpotAngleTop;
		}
	}

	public boolean hasExtremeAngles() {
		synchronized (state) {
			return state.hasExtremeAngles;
		}
	}

	public boolean hasExtremeForceMagnitudes() {
		synchronized (state) {
			return state.hasExtremeForceMagnitudes;
		}
	}

	public boolean hasExtremeTorqueMagnitudes() {
		synchronized (state) {
			return state.hasExtremeTorqueMagnitudes;
		}
	}

	@Override
	public boolean hasPedalPowerBalance() {
		synchronized (state) {
			return state.hasPedalBalance;
		}
	}

	@Override
	public boolean hasTorqueEffectiveness() {
		synchronized (state) {
			return state.hasTorqueEffectiveness;
		}
	}

	@Override
	public boolean hasWheelRevs() {
		synchronized (state) {
			return state.hasWheelRevs;
		}
	}

	@Override
	public boolean hasPedalSmoothness() {
		synchronized (state) {
			return state.hasPedalSmoothness;
		}
	}

	@Override
	public boolean isPedalSmoothnessCombinedSystem() {
		synchronized (state) {
			return state.pedalSmoothnessCombinedSystem;
		}
	}

	@Override
	public boolean isPowerBalanceKnownLeft() {
		synchronized (state) {
			return state.pedalBalanceKnownLeft;
		}
	}

	/**
	 * Setters mark their group present, store the values and return this so that calls can be
	 * chained after the timing constructor.
	 */
	public CPMMS_Packet setAccumulatedEnergy(int accumEnergyKj) {
		synchronized (state) {
			state.hasAccumulatedEnergy = true;
			state.accumulatedEnergyKilojoules = accumEnergyKj;
			return this;
		}
	}

	public CPMMS_Packet setAccumulatedTorque(int accumulatedTorque_1_32Nm,
			BikeTorque.TorqueSource accumulatedTorqueSource) {
		synchronized (state) {
			state.hasAccumulatedTorque = true;
			// The mask keeps only the low 16 bits, so 70000 is stored as 70000 - 65536 = 4464 and
			// -1 as 65535.
			state.accumulatedTorque = (accumulatedTorque_1_32Nm & ROLLOVER_ACCUMULATED_TORQUE);
			state.accumulatedTorqueSource = accumulatedTorqueSource;
			return this;
		}
	}

	public CPMMS_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
		synchronized (state) {
			state.hasCrankRevs = true;
			state.crankRevs = crankRevs;
			state.crankRevsTicks = crankRevsTicks_1_1024Sec;
			return this;
		}
	}

	public CPMMS_Packet setDeadSpotAngleBottom(int deadSpotAngleBottomDegrees) {
		synchronized (state) {
			state.hasDeadSpotAngleBottom = true;
			state.deadSpotAngleBottomDegrees = deadSpotAngleBottomDegrees;
			return this;
		}
	}

	public CPMMS_Packet setDeadSpotAngleTop(int deadSpotAngleTopDegrees) {
		synchronized (state) {
			state.hasDeadSpotAngleTop = true;
			state.deadSpotAngleTopDegrees = deadSpotAngleTopDegrees;
			return this;
		}
	}

	public CPMMS_Packet setExtremeAngles(int extremeAngleMaxDegrees, int extremeAngleMinDegrees) {
		synchronized (state) {
			state.hasExtremeAngles = true;
			state.extremeAngleMaxDegrees = extremeAngleMaxDegrees;
			state.extremeAngleMinDegrees = extremeAngleMinDegrees;
			return this;
		}
	}

	public CPMMS_Packet setExtremeForceMagnitudes(int extremeForceMagnitudeMaxNewtons,
			int extremeForceMagnitudeMinNewtons) {
		synchronized (state) {
			state.hasExtremeForceMagnitudes = true;
			state.extremeForceMagnitudeMax = extremeForceMagnitudeMaxNewtons;
			state.extremeForceMagnitudeMin = extremeForceMagnitudeMinNewtons;
			return this;
		}
	}

	public CPMMS_Packet setExtremeTorqueMagnitudes(double extremeTorqueMagnitudeMaxNm,
			double extremeTorqueMagnitudeMinNm) {
		synchronized (state) {
			state.hasExtremeTorqueMagnitudes = true;
			state.extremeTorqueMagnitudeMaxNm = extremeTorqueMagnitudeMaxNm;
			state.extremeTorqueMagnitudeMinNm = extremeTorqueMagnitudeMinNm;
			return this;
		}
	}

	public CPMMS_Packet setPedalPowerBalance(boolean pedalPowerBalanceKnownLeft,
			float pedalPowerBalancePercent) {
		synchronized (state) {
			state.hasPedalBalance = true;
			state.pedalBalanceKnownLeft = pedalPowerBalanceKnownLeft;
			state.pedalPowerBalancePercent = pedalPowerBalancePercent;
			return this;
		}
	}

	/**
	 * Switches to a combined system and sets left and right to -1, overwriting any earlier left
	 * and right values.
	 */
	public CPMMS_Packet setPedalSmoothnessCombined(float combinedSmoothnessPercent) {
		synchronized (state) {
			state.hasPedalSmoothness = true;
			state.pedalSmoothnessCombinedSystem = true;
			state.pedalSmoothnessCombined = combinedSmoothnessPercent;
			state.pedalSmoothnessLeft = -1;
			state.pedalSmoothnessRight = -1;
			return this;
		}
	}

	/**
	 * Switches to separate left and right values and sets the combined value to -1; the two
	 * smoothness setters overwrite each other.
	 */
	public CPMMS_Packet setPedalSmoothnessLeftRight(float leftSmoothnessPercent,
			float rightSmoothnessPercent) {
		synchronized (state) {
			state.hasPedalSmoothness = true;
			state.pedalSmoothnessCombinedSystem = false;
			state.pedalSmoothnessCombined = -1;
			state.pedalSmoothnessLeft = leftSmoothnessPercent;
			state.pedalSmoothnessRight = rightSmoothnessPercent;
			return this;
		}
	}

	public CPMMS_Packet setTorqueEffectiveness(float leftToqueEffectiveness,
			float rightToqueEffectiveness) {
		synchronized (state) {
			state.hasTorqueEffectiveness = true;
			state.torqueEffectivenessLeft = leftToqueEffectiveness;
			state.torqueEffectivenessRight = rightToqueEffectiveness;
			return this;
		}
	}

	public CPMMS_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_2048Sec) {
		synchronized (state) {
			state.hasWheelRevs = true;
			state.wheelRevs = wheelRevs;
			state.wheelRevsTicks = wheelRevsTicks_1_2048Sec;
			return this;
		}
	}

	@Override
	public String toString() {
		// Prints only the power, not the optional groups.
		return "CPMMS_Packet [pwr=" + powerWatts + "]";
	}

}
