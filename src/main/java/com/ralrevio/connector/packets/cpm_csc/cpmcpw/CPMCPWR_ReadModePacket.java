/*
 * Decodes the trainer-mode response into a Kickr.BikeTrainerMode and encodes the read request,
 * which has no parameters.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadModePacket extends CPMCPWR_Packet {
	//
	// Members
	//
	
	private final Kickr.BikeTrainerMode bikeTrainerMode;

	public CPMCPWR_ReadModePacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadModePacket, responseCode);
		
		// One uint8 is read whatever the response code is, and its mapping to a mode is left to
		// BikeTrainerMode.fromCode.
		this.bikeTrainerMode = Kickr.BikeTrainerMode.fromCode(decoder.uint8());
	}

	//
	// Getters
	//

	public Kickr.BikeTrainerMode getBikeTrainerMode() {
		return bikeTrainerMode;
	}

	//
	// Object method overrides
	//

	@Override
	public String toString() {
		return "CPMCPWR_ReadModePacket " + "[bikeTrainerMode=" + bikeTrainerMode + ", getResponseCode()=" + getRspCode() + "]";
	}

	//
	// Pack internal request into a Packet
	//

	public static byte encodeRequest() {
		// The request is a single op code byte, returned as a byte rather than an array.
		return CPMCPW_OpCode.TRAINER_READ_MODE.getCode();
	}
}
