/*
 * Decodes the reply to a crank-length request. On success the next unsigned 16-bit value is the
 * length in tenths of a millimetre; on failure -1 is stored and the decoder is not read.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPSR_GetCrankLengthPacket extends CPMCPSR_Packet {
	
	private final double crankLengthMm;

	public CPMCPSR_GetCrankLengthPacket(CPMCPSR_RspCode rspCode, Decoder decoder) {
		super(Type.CPMCPSR_GetCrankLengthPacket, rspCode);

		if (success()) {
			int cl = decoder.uint16();
			// Converts tenths to millimetres, so a raw 1725 gives 172.5 mm.
			crankLengthMm = (double) cl / 10;
		} else {
			crankLengthMm = -1;
		}
	}

	public double getCrankLengthMm() {
		return crankLengthMm;
	}

	@Override
	public String toString() {
		return "CPMCPSR_RequestCrankLengthPacket [crankLengthMilliMeters=" + crankLengthMm + ", getRspCode()="
				+ getRspCode() + "]";
	}
	
	
	/**
	 * Encode a request crank length packet
	 * @return the encoded bytes
	 */
	public static byte[] encodeRequest() {
		// The request is only the op-code byte and carries no parameters.
		return new byte[] {
			CPMCPS_Packet.CPMCPS_OpCode.REQUEST_CRANK_LENGTH.getCode()
		};
	}
}
