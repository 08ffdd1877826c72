/*
 * Encodes a set-wheel-circumference request from millimetres in tenth-of-a-millimetre units, and
 * represents the reply, which carries only a response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

/**
 *	 SetWheelCircumference 
 */
public class CPMCPWR_SetWheelCircumferencePacket extends CPMCPWR_Packet {
	
	public CPMCPWR_SetWheelCircumferencePacket(CPMCPWR_RspCode responseCode) {
		super(Type.CPMCPWR_SetWheelCircumferencePacket, responseCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetWheelCircumferencePacket [" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(float circumferenceMillimeters) {
		// 2096 mm becomes 20960, which is 0x51E0 and goes out as 0xE0 then 0x51.
		int value = (int) (circumferenceMillimeters * 10.0);

		value = WFUtility.USHORT(value);
		
		return new byte[] {
				CPMCPW_OpCode.TRAINER_SET_WHEEL_CIRCUMFERENCE.getCode(),
				(byte) value,
				(byte) (value >> 8) };
	}
	
}
