/*
 * Decodes a shorter power measurement whose flags word announces up to four optional groups: pedal
 * balance, accumulated torque, wheel revolutions and crank revolutions. It can also be built from
 * a bare power value and then filled in through chained setters. Optional values sit in a State
 * object that getters and setters lock on, while power is final. Pedal smoothness and torque
 * effectiveness always report absent with -1 values, and the torque source is always UNKNOWN.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTorque;

public class CPMMW_Packet extends CPMM_Packet {
	
	private final int powerWatts;

	private static class State {
		// Pedal Power Balance
		boolean hasPedalPowerBalance;
		float pedalPowerBalancePercent;
		
		// Accumulated Torque
		boolean hasAccumulatedTorque;
		int accumulatedTorque;
		
		// Wheel Revolution Data
		boolean hasWheelRevs;
		long wheelRevs;
		int wheelRevsTicks;
		
		// Crank Revolution Data
		boolean hasCrankRevs;
		int crankRevs;
		int crankRevsTicks;
		
		@Override
		public String toString() {
			// Prints every State field and is included in the packet's own toString.
			return "MustLock [hasBalance=" + hasPedalPowerBalance
					+ ", balancePerc=" + pedalPowerBalancePercent
					+ ", hasAccumTorque=" + hasAccumulatedTorque
					+ ", accumTorque_1_32Nm=" + accumulatedTorque
					+ ", hasWheelRevs=" + hasWheelRevs
					+ ", wheelRevs=" + wheelRevs
					+ ", wheelRevsTicks_1_1024Sec=" + wheelRevsTicks
					+ ", hasCrankRevs=" + hasCrankRevs
					+ ", crankRevs=" + crankRevs
					+ ", crankRevsTicks_1_1024Sec=" + crankRevsTicks
					+ "]";
		}
	}
	
	/**
	 * Created at declaration, so both constructors share it; the timing constructor leaves every
	 * field at its Java default until a setter runs.
	 */
	private final State state = new State();

	public CPMMW_Packet(long receptionTimeMsSinceRef, int instantaniousPowerWatts) {
		super(Type.CPMM_WahooPacket, receptionTimeMsSinceRef);
		this.powerWatts = instantaniousPowerWatts;
	}

	public CPMMW_Packet(Decoder decoder) {
		super(Type.CPMM_WahooPacket);
		
		// Only bits 0x01 to 0x08 are tested, and they map to groups in a different order than the
		// standard packet's flags; any other bits are ignored.
		final int flags = decoder.uint16();
		// Set in flag byte
		state.hasPedalPowerBalance = (flags & 0x01) > 0;
		state.hasAccumulatedTorque = (flags & 0x02) > 0;
		state.hasWheelRevs = (flags & 0x04) > 0;
		state.hasCrankRevs = (flags & 0x08) > 0;

		// Power always follows the flags word, before any optional field.
		powerWatts = decoder.sint16();

		// Pedal Power Balance
		state.pedalPowerBalancePercent = 0;
		if (state.hasPedalPowerBalance) {
			// Half-percent units, so a raw 101 becomes 50.5.
			state.pedalPowerBalancePercent = decoder.uint8() / 2f;
		}

		// Accumulated Torque
		state.accumulatedTorque = 0;
		if (state.hasAccumulatedTorque) {
			state.accumulatedTorque = decoder.uint16();
		}
		
		// Wheel Revolution Data
		state.wheelRevs = 0;
		state.wheelRevsTicks = 0;
		if (state.hasWheelRevs) {
			// Read into a long because a uint32 count can exceed the int range, followed by a
			// uint16 tick stamp.
			state.wheelRevs = decoder.uint32();
			state.wheelRevsTicks = decoder.uint16();
		}

		// Crank Revolution Data
		state.crankRevs = 0;
		state.crankRevsTicks = 0;
		if (state.hasCrankRevs) {
			// Crank data is the last group read, so nothing after it in the payload is consumed.
			state.crankRevs = decoder.uint16();
			state.crankRevsTicks = decoder.uint16();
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
		// No flag in this layout gives the source, so the value is fixed whether or not torque is
		// present.
		return BikeTorque.TorqueSource.UNKNOWN;
	}
	
	@Override
	public int getCrankRevs() {
		synchronized (state) {
			return state.crankRevs;
		}
	}
	
	@Override
	public int getCrankRevsTickRolloverMs() {
		// Crank ticks use the same 2048 ticks per second as wheel ticks, so a 16-bit stamp wraps
		// every 65536 / 2048 = 32 seconds.
		return 32000;
	}

	@Override
	public int getCrankRevsTicks() {
		synchronized (state) {
			return state.crankRevsTicks;
		}
	}
	
	@Override
	public int getCrankRevsTicksPerSecond() {
		return 2048;
	}
	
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

	@Override
	public boolean hasPedalPowerBalance() {
		synchronized (state) {
			return state.hasPedalPowerBalance;
		}
	}

	/**
	 * This layout carries no smoothness or effectiveness data, so these methods return false and
	 * -1 without touching state.
	 */
	@Override
	public boolean hasPedalSmoothness() {
		return false;
	}
	
	@Override
	public boolean isPedalSmoothnessCombinedSystem() {
		return false;
	}
	
	@Override
	public float getPedalSmoothnessCombined() {
		return -1;
	}
	
	@Override
	public float getPedalSmoothnessLeft() {
		return -1;
	}
	
	@Override
	public float getPedalSmoothnessRight() {
		return -1;
	}

	@Override
	public boolean hasTorqueEffectiveness() {
		return false;
	}

	@Override
	public float getTorqueEffectivenessLeft() {
		return -1;
	}

	@Override
	public float getTorqueEffectivenessRight() {
		return -1;
	}

	@Override
	public boolean hasWheelRevs() {
		synchronized (state) {
			return state.hasWheelRevs;
		}
	}

	/**
	 * Returns the balance presence flag, so any packet that carries a balance reports it as the
	 * left side.
	 */
	@Override
	public boolean isPowerBalanceKnownLeft() {
		synchronized (state) {
			return state.hasPedalPowerBalance;
		}
	}

	public CPMMW_Packet setAccumulatedTorque(int accumulatedTorque_1_32Nm) {
		synchronized (state) {
			state.hasAccumulatedTorque = true;
			// The mask keeps only the low 16 bits, so 70000 is stored as 4464 and -1 as 65535.
			state.accumulatedTorque = (accumulatedTorque_1_32Nm & ROLLOVER_ACCUMULATED_TORQUE);
			return this;
		}
	}

	public CPMMW_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
		synchronized (state) {
			state.hasCrankRevs = true;
			state.crankRevs = crankRevs;
			state.crankRevsTicks = crankRevsTicks_1_1024Sec;
			return this;
		}
	}

	/**
	 * Marks balance as present, which also makes isPowerBalanceKnownLeft return true.
	 */
	public CPMMW_Packet setPedalPowerBalance(float pedalPowerBalancePercent) {
		synchronized (state) {
			state.hasPedalPowerBalance = true;
			state.pedalPowerBalancePercent = pedalPowerBalancePercent;
			return this;
		}
	}

	/**
	 * Marks wheel data as present; the tick value is stored as given, without a mask.
	 */
	public CPMMW_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_1024Sec) {
		synchronized (state) {
			state.hasWheelRevs = true;
			state.wheelRevs = wheelRevs;
			state.wheelRevsTicks = wheelRevsTicks_1_1024Sec;
			return this;
		}
	}

	@Override
	public String toString() {
		// Includes the State text after the power, so every optional field appears.
		return "CPMMW_Packet [pwr=" + powerWatts + " " + state + "]";
	}

}
