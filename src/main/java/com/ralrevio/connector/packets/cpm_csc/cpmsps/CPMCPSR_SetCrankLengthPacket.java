package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.support.annotation.NonNull;

import com.ralrevio.connector.util.WFUtility;

public class CPMCPSR_SetCrankLengthPacket extends CPMCPSR_Packet {
	

	public CPMCPSR_SetCrankLengthPacket(CPMCPSR_RspCode rspCode) {
		super(Type.CPMCPSR_SetCrankLengthPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPSR_SetCrankLengthPacket [getRspCode()=" + getRspCode() + "]";
	}
	
	
	/**
	 * Encode a set crank length packet
	 * @param crankLength the crank length (mm)
	 * @return the encoded bytes
	 */
	public static @NonNull byte[] encodeRequest(double crankLength) {
		// Scaled to tenths of a millimetre and truncated, so 172.5 mm becomes 1725.
		int cl = (int) (crankLength * 10);
		cl = WFUtility.USHORT(cl);

		// Opcode, then the value as a little-endian 16-bit field: 1725 (0x06BD) is sent as 0xBD,
		// 0x06.
		return new byte[] {
			CPMCPS_Packet.CPMCPS_OpCode.SET_CRANK_LENGTH.getCode(),
			(byte) cl,
			(byte) (cl >> 8)
		};
	}
}
