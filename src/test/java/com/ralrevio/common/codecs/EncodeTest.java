/*
 * Writes one value of each width and signedness with Encoder, then reads them back with Decoder in
 * the same order; the final remaining() of 0 checks that both sides agree on every field's size.
 */
package com.ralrevio.common.codecs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncodeTest {

    @Test
    public void decoderReadsBackWhatEncodeWrites() {
        Encoder e = new Encoder();
        e.uint8(0xFE);
        e.int8(-3);
        e.sint16(-2);
        e.uint16(0xABCD);
        e.uint24(0x123456);
        e.sint32(-70000);
        e.uint32(0x80000001L);
        e.uint48(0xA1B2C3D4E5F6L);
        e.sint64(-5000000000L);
        e.float4(-1.5f);

        Decoder d = new Decoder(e.toByteArray());
        assertEquals(0xFE, d.uint8());
        assertEquals(-3, d.sint8());
        assertEquals(-2, d.sint16());
        assertEquals(0xABCD, d.uint16());
        assertEquals(0x123456, d.uint24());
        assertEquals(-70000, d.sint32());
        // 0x80000001 has its top bit set, so uint32 has to return a long to keep it positive.
        assertEquals(0x80000001L, d.uint32());
        assertEquals(0xA1B2C3D4E5F6L, d.uint48());
        assertEquals(-5000000000L, d.sint64());
        assertEquals(-1.5f, d.float4(), 0);
        assertEquals(0, d.remaining());
    }
}
