/*
 * Reads one uint32 feature mask from the decoder and splits its lowest twenty bits into immutable
 * boolean flags, one per bit position, while any higher bits are ignored. Only the crank length
 * flag has an accessor; the other flags show up only in toString.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmf;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.math.BigInteger;

/**
 * CPM Feature packet: a uint32 bit field of supported features.
 */
public class CPMCPF_Packet extends Packet {
	
	private final boolean pedalPowerBalance; // bit 0
	private final boolean accumulatedTorque; // bit 1
	private final boolean wheelRevData; // bit 2
	private final boolean crankRevData; // bit 3
	private final boolean extremeMagnitude; // bit 4
	private final boolean extremeAngle; // bit 5
	private final boolean topBottomDeadSpot; // bit 6
	private final boolean accumulatedEnergy; // bit 7
	private final boolean offsetCompensationIndicator; // bit 8
	private final boolean offsetCompensation; // bit 9
	private final boolean cpmmMasking; // bit 10
	private final boolean multiLocation; // bit 11
	private final boolean crankLengthAdjust; // bit 12
	private final boolean chainLengthAdjust; // bit 13
	private final boolean chainWeightAdjust; // bit 14
	private final boolean spanLengthAdjust; // bit 15
	private final boolean measurementContext; // bit 16
	private final boolean measurementDirection; // bit 17
	private final boolean calibrationDate; // bit 18
	private final boolean offsetCompensationAlt; // bit 19

	/**
	 * Consumes one uint32 from the decoder, so a caller reading further fields from the same
	 * decoder continues after the mask.
	 */
	public CPMCPF_Packet(@NonNull Decoder decoder) {
		super(Type.CPMCPF_Packet);

    	// The uint32 is widened through BigInteger.valueOf so that testBit can index positions
    	// directly; testBit(n) is true when bit n is set, so a mask of 0x1008 sets bits 3 and 12,
    	// making crankRevData and crankLengthAdjust true and every other flag false.
    	BigInteger integer = BigInteger.valueOf(decoder.uint32());
    	assert(integer != null);
    	pedalPowerBalance 			= integer.testBit(0);
    	accumulatedTorque 			= integer.testBit(1);
    	wheelRevData 				= integer.testBit(2);
    	crankRevData 				= integer.testBit(3);
    	extremeMagnitude 			= integer.testBit(4);
    	extremeAngle 				= integer.testBit(5);
    	topBottomDeadSpot 			= integer.testBit(6);
    	accumulatedEnergy 			= integer.testBit(7);
    	offsetCompensationIndicator = integer.testBit(8);
    	offsetCompensation 			= integer.testBit(9);
    	cpmmMasking 				= integer.testBit(10);
    	multiLocation 				= integer.testBit(11);
    	crankLengthAdjust 			= integer.testBit(12);
    	chainLengthAdjust 			= integer.testBit(13);
    	chainWeightAdjust 			= integer.testBit(14);
    	spanLengthAdjust 			= integer.testBit(15);
    	measurementContext 			= integer.testBit(16);
    	measurementDirection 		= integer.testBit(17);
    	calibrationDate 			= integer.testBit(18);
    	offsetCompensationAlt 		= integer.testBit(19);
	}

	/**
	 * Reports bit 12 of the feature mask, which callers check before sending a crank length
	 * setting.
	 */
	public boolean isSetCrankLengthSupported() {
		return crankLengthAdjust;
	}
	
	@Override
    public String toString() {
        // Labels are shortened forms of the field names, and bit 9 and bit 19 both print under the
        // label offsetComp, in that order.
        return "CPMCPF_Packet [" +
        		"pedPwrBal=" + pedalPowerBalance +
        		" accumTorque=" + accumulatedTorque +
        		" wheelRevData=" + wheelRevData +
        		" crankRevData=" + crankRevData +
        		" extremeMag=" + extremeMagnitude +
        		" extremeAng=" + extremeAngle +
        		" topBottDeadSpot=" + topBottomDeadSpot +
        		" accumEnergy=" + accumulatedEnergy +
        		" offsetCompIndic=" + offsetCompensationIndicator + 
        		" offsetComp=" + offsetCompensation + 
        		" cpmmMasking=" + cpmmMasking + 
        		" multiLoc=" + multiLocation + 
        		" crankLenAdj=" + crankLengthAdjust + 
        		" chainLenAdj=" + chainLengthAdjust +
        		" chainWeightAdj=" + chainWeightAdjust +
        		" spanLenAdj=" + spanLengthAdjust +
        		" measContext=" + measurementContext +
        		" measDir=" + measurementDirection +
        		" calibDate=" + calibrationDate +
        		" offsetComp=" + offsetCompensationAlt +
        		"]";
    }
}
