/*
 * Turns a heart rate characteristic value into a packet holding one bpm reading, or builds one
 * from a rate already computed elsewhere along with its reception time. The low bit of the first
 * byte decides whether the rate is read from one byte or from two.
 */
package com.ralrevio.connector.packets.hrm;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * Heart rate measurement packet.
 */
public class HRM_Packet extends Packet {

    private final int heartrate;

    /**
     * Construct each field from the contents of the BT characteristic value
     */
    public HRM_Packet(final byte[] data) {
        super(Type.HRM_Packet);

        // Bit 0 of the flags byte selects the width, so the array must hold at least 2 bytes, or 3
        // when the bit is set, or the index throws.
        final boolean heartRate16Bits = (data[0] & 0x01) > 0;

        if (heartRate16Bits) {
            heartrate = Decode.uint16(data[1], data[2]);
        } else {
            heartrate = Decode.uint8(data[1]);
        }
    }

    /**
     * Construct each field explicitly
     */
    public HRM_Packet(int computedHeartrate, long receptionTimeMsSinceRef) {
        super(Type.HRM_Packet, receptionTimeMsSinceRef);
        this.heartrate = computedHeartrate;
    }

    public int getHeartrate() {
        return heartrate;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("HRM_Packet [");
        sb.append("heartrateBpm=").append(heartrate);
        sb.append("]");
        return sb.toString();
    }

}
