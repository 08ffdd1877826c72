/*
 * Holds the raw bytes that remain in the decoder as the payload of an FD packet.
 */
package com.ralrevio.connector.packets.fd;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class FD_Packet extends Packet {
	
	private final byte[] data;
	
    public FD_Packet(Decoder decoder) {
		super(Type.FD_Packet);	
		this.data= decoder.copyRemaining();
	}

	public byte[] getData() {
		// Returns a new copy on each call, so callers cannot change the stored array through it.
		return Arrays.copyOf(data, data.length);
	}
				
	@Override
	public String toString() {
		return "FD_Packet [data=" + Arrays.toString(data) + "]";
	}
    
}
