/*
 * Decodes a device name as UTF-8 text. trim strips every leading and trailing character at or
 * below a space, including NUL padding.
 */
package com.ralrevio.connector.packets.general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class DeviceNamePacket extends Packet {
	

	private final String deviceName;
	
    public DeviceNamePacket(Decoder decoder) {
		super(Type.DeviceNamePacket);	
		
		deviceName= decoder.utf8().trim();
	}

	public String getDeviceName() {
		return deviceName;
	}
	
	@Override
	public String toString() {
		return "DeviceNamePacket [deviceName=" + deviceName + "]";
	}
	
}
