/*
 * Builds the payloads for sending heart rate, cadence or both. Each payload starts with a one-byte
 * code that selects which values follow, then writes each value as a uint16.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Encoder;

public abstract class GCSensorInputCodec {

    public static byte[] encodeSendCadenceReq(int cadenceRpm) {
        Encoder e = new Encoder();
        e.uint8(0x04);
        e.uint16(cadenceRpm);
        return e.toByteArray();
    }

    /**
     * Heart rate is written before cadence.
     */
    public static byte[] encodeSendHeartrateCadenceReq(int heartrateBpm, int cadenceRpm) {
        Encoder e = new Encoder();
        e.uint8(0x06);
        e.uint16(heartrateBpm);
        e.uint16(cadenceRpm);
        return e.toByteArray();
    }

    public static byte[] encodeSendHeartrateReq(int heartrateBpm) {
        Encoder e = new Encoder();
        e.uint8(0x02);
        e.uint16(heartrateBpm);
        return e.toByteArray();
    }
}
