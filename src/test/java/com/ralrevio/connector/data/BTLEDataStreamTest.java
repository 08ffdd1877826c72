package com.ralrevio.connector.data;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BTLEDataStreamTest {

    @Test
    public void crc16AndHash() {
        // CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) check value.
        assertEquals(0x29B1, BTLEDataStream.computeCRC16("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xFFFF, BTLEDataStream.computeCRC16(new byte[0]));

        // The RFLKT config hash is sent in 16-byte slices: MD5 of "abc".
        StringBuilder hex = new StringBuilder();
        for (byte b : BTLEDataStream.computeHash("abc".getBytes(StandardCharsets.US_ASCII))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex.toString());
    }
}
