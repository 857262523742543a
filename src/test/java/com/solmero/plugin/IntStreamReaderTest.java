/*
 * Checks IntStreamReader in both byte orders, its refusal of byte counts outside 0 to 4 and of
 * reads past the end of the stream, and that skipBytes goes on past a short skip from a small
 * buffer.
 */
package com.solmero.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

public class IntStreamReaderTest {

    /**
     * The bytes are taken as ints and narrowed, so 0x80 can be written without a cast and becomes
     * a negative byte.
     */
    private static IntStreamReader reader(boolean bigEndian, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        return new IntStreamReader(new ByteArrayInputStream(data), bigEndian);
    }

    @Test
    public void readsBothByteOrders() throws Exception {
        // In big-endian order, 0x80, 0, 0, 0x01 gives 0x80000001, and reading zero bytes returns 0
        // and consumes nothing.
        IntStreamReader big = reader(true, 0x12, 0x34, 0x80, 0, 0, 0x01);
        assertEquals(0x1234, big.readBytesAsInt(2));
        assertEquals(0, big.readBytesAsInt(0));
        assertEquals(0x80000001, big.readBytesAsInt(4));

        // In little-endian order, the same value is stored as 0x01, 0, 0, 0x80, and readInt reads
        // all four bytes.
        IntStreamReader little = reader(false, 0x12, 0x34, 0x01, 0, 0, 0x80);
        assertEquals(0x3412, little.readBytesAsInt(2));
        assertEquals(0, little.readBytesAsInt(0));
        assertEquals(0x80000001, little.readInt());
    }

    @Test
    public void refusesBadCountsAndTheEndOfTheStream() throws Exception {
        // With only three bytes in the stream, readInt is expected to fail with EOFException, not
        // return a partial value.
        IntStreamReader in = reader(false, 1, 2, 3);
        assertThrows(IllegalArgumentException.class, () -> in.readBytesAsInt(-1));
        assertThrows(IllegalArgumentException.class, () -> in.readBytesAsInt(5));
        assertThrows(EOFException.class, in::readInt);
        assertThrows(EOFException.class, () -> reader(true, 1, 2).readInt());
        assertThrows(EOFException.class, () -> reader(false, 1, 2).skipBytes(3));
    }

    @Test
    public void skipsPastWhatABufferHolds() throws Exception {
        // The buffer holds 4 bytes, so its skip stops short after the first byte has been read.
        IntStreamReader in = new IntStreamReader(new BufferedInputStream(
                new ByteArrayInputStream(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 7}), 4), false);
        assertEquals(1, in.readBytesAsInt(1));
        // After one byte has been read, skipping 7 lands on the ninth byte, 7.
        in.skipBytes(7);
        assertEquals(7, in.readBytesAsInt(1));
    }
}
