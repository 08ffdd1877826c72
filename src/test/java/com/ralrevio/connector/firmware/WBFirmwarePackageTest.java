/*
 * Builds a firmware package from records of a flags byte, a 32-bit address, a 32-bit length and
 * the image bytes, then loads it from a temporary file. It checks which images the boolean passed
 * to fromFile selects, and that a file one byte short gives null. It then drains one image through
 * 20-byte data frames under bootloader command version 1, and another under version 2, where each
 * 1024-byte block is opened and closed by its own frames.
 */
package com.ralrevio.connector.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Encoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WBFirmwarePackageTest {

    /**
     * Fills each byte with its index cut to 8 bits, so the same call can rebuild the data to
     * recompute a CRC.
     */
    private static byte[] image(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) i;
        }
        return b;
    }

    private static void add(Encoder e, int flags, long address, byte[] image) {
        e.uint8(flags);
        e.uint32(address);
        e.uint32(image.length);
        e.bytes(image);
    }

    private static File write(byte[] bytes) throws Exception {
        File f = File.createTempFile("firmware", ".WFFirmware");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /**
     * Lets the firmware write one frame into a fresh 20-byte buffer and returns only the bytes up
     * to the buffer's position, so a short last frame comes back short.
     */
    private static byte[] next(WBFirmware fw) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        fw.encodeDataPacket(buffer);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Test
    public void sidesAndFrames() throws Exception {
        Encoder e = new Encoder();
        add(e, 0x00, 0x1000, image(40)); // A plain
        add(e, 0x03, 0x2000, image(1030)); // B encrypted
        add(e, 0x01, 0x3000, image(3)); // B plain
        byte[] bytes = e.toByteArray();

        WBFirmwarePackage a = WBFirmwarePackage.fromFile(write(bytes), true);
        assertNull(a.getFirmwareEncrypted());
        WBFirmware plain = a.getFirmwarePlain();
        assertEquals(0x1000, plain.ulBaseAddress());
        assertEquals(0, plain.getEncryptedByte());
        assertNull(WBFirmwarePackage.fromFile(write(Arrays.copyOf(bytes, bytes.length - 1)), true));

        // Bootloader command version 1: data frames only, then END_TRANSFER with the image CRC.
        byte[] first = next(plain);
        assertEquals(20, first.length);
        // The frame is 0x05, one more byte, then image bytes 0, 1, 2, so 18 image bytes fit in
        // each frame; 18 + 18 + 4 = 40 leaves a third frame of 4 + 2 = 6 bytes.
        assertArrayEquals(new byte[]{0x05, 0, 0, 1, 2}, Arrays.copyOf(first, 5));
        next(plain);
        assertEquals(6, next(plain).length);
        assertEquals(100, plain.blockPercent());
        int crc = Decode.crc16(image(40));
        assertArrayEquals(new byte[]{0x07, (byte) crc, (byte) (crc >> 8)}, next(plain));
        assertFalse(plain.hasDataToSend());

        // Version 2: 1024-byte blocks framed by DATA_BLOCK_START and DATA_BLOCK_END.
        WBFirmware encrypted = WBFirmwarePackage.fromFile(write(bytes), false).getFirmwareEncrypted();
        assertEquals(1, encrypted.getEncryptedByte());
        encrypted.setBootloadCommandVersion(2);
        List<byte[]> frames = new ArrayList<>();
        while (encrypted.hasDataToSend()) {
            frames.add(next(encrypted));
        }
        // The 1030-byte image splits into a 1024-byte and a 6-byte block: a start frame, 57 data
        // frames (56 × 18 = 1008 plus 16), an end frame, then start, one data frame, end, and
        // END_TRANSFER.
        assertEquals(1 + 57 + 1 + 1 + 1 + 1 + 1, frames.size());
        // Block start carries the address 0x2000 and the length 0x0400 = 1024, both low byte
        // first.
        assertArrayEquals(new byte[]{0x04, 0x00, 0x20, 0, 0, 0x00, 0x04}, frames.get(0));
        int blockCrc = Decode.crc16(Arrays.copyOf(image(1030), 1024));
        assertArrayEquals(new byte[]{0x06, (byte) blockCrc, (byte) (blockCrc >> 8)}, frames.get(58));
        // The second block starts at 0x2000 + 1024 = 0x2400 with length 6, so its single data
        // frame is 6 + 2 = 8 bytes.
        assertArrayEquals(new byte[]{0x04, 0x00, 0x24, 0, 0, 0x06, 0x00}, frames.get(59));
        assertEquals(8, frames.get(60).length);
        assertEquals(0x07, frames.get(62)[0]);

        // Resetting the code pointer restarts the transfer, so the next frame is a block start
        // again.
        encrypted.resetCodePointer();
        assertEquals(0x04, next(encrypted)[0]);
    }
}
