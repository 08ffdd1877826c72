package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_InitSpindownBrakeOnPacket extends CPMCPWR_Packet {

	private final static Logger logger = new Logger("CPMCPWR_InitSpindownBrakeOnPacket");

	protected CPMCPWR_InitSpindownBrakeOnPacket(CPMCPWR_RspCode response_code) {
		super(Packet.Type.CPMCPWR_InitSpindownBrakeOnPacket, response_code);
	}

	//
	// Object method overrides
	//

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownBrakeOnPacket [" + getRspCode() + "]";
	}

	//
	// Pack internal request into a Packet
	//

	public static byte[] encodeRequest(double speed) {
		// Request: uint8 op code, uint16 brake ticks (0x0 .. 0x3FFF)
		logger.e("encodeRequest: scale= " + speed);
		
		// Clamping to 0..1 keeps the tick count inside 0..0x3FFF.
		if (speed < 0) speed = 0;
		if (speed > 1) speed = 1;
		
		speed = 1-speed; // Invert speed since high-speed is low-tick and vice-versa
		
		// The cast truncates: speed 0.25 inverts to 0.75, giving (int)(16383 * 0.75) = 12287
		// ticks.
		int brake_stength_ticks = (int) (0x3FFF*speed);
		
		Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_INIT_BRAKE_ON_SPINDOWN.getCode());
		encoder.uint16(brake_stength_ticks);
		return encoder.toByteArray();
	}
}
