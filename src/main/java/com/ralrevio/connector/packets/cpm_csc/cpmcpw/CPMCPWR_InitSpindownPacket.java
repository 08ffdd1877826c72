/*
 * Represents the response to the trainer init-spindown command; its request is a lone op code
 * byte.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_InitSpindownPacket extends CPMCPWR_Packet {

	public CPMCPWR_InitSpindownPacket(CPMCPWR_RspCode rsp_code) {
		super(Packet.Type.CPMCPWR_InitSpindownPacket, rsp_code);
	}

	//
	// Object method overrides
	//

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownPacket [" + getRspCode() + "]";
	}

	//
	// Pack internal request into a Packet
	//

	public static byte encodeRequest() {
		// Returns a single byte rather than an array, unlike the encoders that carry parameters.
		return CPMCPW_OpCode.TRAINER_INIT_SPINDOWN.getCode();
	}
}
