package com.ralrevio.connector.packets.cpm_csc.cpmm;

import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;

/**
 * CPM CPMM Packet
 */
public abstract class CPMM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

	/**
	 * Accumulated torque is a uint16 in 1/32 Nm. After a wrap, a delta must add 0x10000: previous
	 * 65530 and current 10 give 10 + 65536 - 65530 = 16.
	 */
	public static final int ROLLOVER_ACCUMULATED_TORQUE = 0xFFFF;

	public CPMM_Packet(Type type) {
		super(type);
	}

	/**
	 * For packets built locally with an explicit reception time. The other constructor leaves the
	 * time to Packet.
	 */
	public CPMM_Packet(Type type, long timeMs) {
		super(type, timeMs);
	}
	
	/**
	 * @return Accumulated Torque 2 bytes (1/32 Nm)
	 */
	public abstract int getAccumulatedTorque_1_32Nm();
	
	/**
	 * May be null when a standard packet carries no accumulated torque.
	 */
	public abstract BikeTorque.TorqueSource getAccumulatedTorqueSource();

	/**
	 * @return Pedal Power Balance in percent
	 */
	public abstract float getPedalPowerBalancePercent();
	
	/**
	 * @return Combined Pedal Smoothness
	 */
	public abstract float getPedalSmoothnessCombined();

	/**
	 * @return Left Pedal Smoothness
	 */
	public abstract float getPedalSmoothnessLeft();
	
	/**
	 * @return Right Pedal Smoothness
	 */
	public abstract float getPedalSmoothnessRight();
	
	/**
	 * @return Instantaneous Power 2 bytes (1 Watt resolution)
	 */
	public abstract int getPowerWatts();
	
	/**
	 * @return Left Torque Effectiveness
	 */
	public abstract float getTorqueEffectivenessLeft();

	/**
	 * @return Right Torque Effectiveness
	 */
	public abstract float getTorqueEffectivenessRight();
	
	public abstract boolean hasAccumulatedTorque();
	
	public abstract boolean hasPedalPowerBalance();

	/**
	 * @return true if the pedal power balance is known to refer to the LEFT side
	 */
	public abstract boolean isPowerBalanceKnownLeft();
	
	/**
	 * When this is false, the smoothness getters return -1 in the shown subclasses.
	 */
	public abstract boolean hasPedalSmoothness();
	
	/**
	 * @return true iff has a combined system
	 */
	public abstract boolean isPedalSmoothnessCombinedSystem();

	public abstract boolean hasTorqueEffectiveness();

}
