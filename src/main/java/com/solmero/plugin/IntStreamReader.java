package com.solmero.plugin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads integers from an open stream and skips bytes in it.
 */
final class IntStreamReader {

	private InputStream stream;

	private boolean bigEndian;

	private int bytesRead;

	/**
	 * Sets the stream and byte order and zeroes the byte count, just as reset does.
	 */
	public IntStreamReader(InputStream in, boolean bigEndian) {
		reset(in, bigEndian);
	}

	/**
	 * Leaves the stream null, so reset must be called before any read or skip.
	 */
	public IntStreamReader() {
	}

	/**
	 * Reads the specified number of bytes from the stream, constructing an integer using
	 * the appropriate byte order.
	 * 
	 * @param n 0 to 4 bytes to read from the stream.
	 */
	public final int readBytesAsInt(int n) throws IOException {
		int data = 0;
		if ((n < 0) || (n > 4))
			throw new IllegalArgumentException();

		if (bigEndian) {
			// Big-endian puts the first byte in the highest position; bytes 0x12, 0x34 with n = 2
			// give 0x1234. Little-endian gives 0x3412.
			for (int i = (n - 1) * 8; i >= 0; i -= 8) {
				int b = stream.read();
				if (b == -1)
					throw new EOFException();
				++bytesRead;
				// With n = 4 the top byte is shifted by 24, so the result can be negative. n = 0
				// reads nothing and returns 0.
				data |= (b << i);
			}
		} else {
			int i = 0;
			int m = n * 8;
			while (i != m) {
				int b = stream.read();
				if (b == -1)
					throw new EOFException();
				++bytesRead;
				data |= (b << i);
				i += 8;
			}
		}

		return data;
	}

	public final void close() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
			reset(null, false); // release the stream
		}
	}

	public final void reset(InputStream in, boolean bigEndian) {
		stream = in;
		this.bigEndian = bigEndian;
		bytesRead = 0;
	}

	public final void readInts(int[] dest, int offset, int count) throws IOException {
		while (count > 0) {
			dest[offset] = readInt();
			--count;
			++offset;
		}
	}

	public final int readInt() throws IOException {
		return readBytesAsInt(4);
	}

	public final int[] readIntArray(int len) throws IOException {
		int[] result = new int[len];
		readInts(result, 0, len);
		return result;
	}

	public final void skipInt() throws IOException {
		skipBytes(4);
	}

	public final void skipBytes(int n) throws IOException {
		while (n > 0) {
			// skip may stop short while data remains; only a read that finds none is the end.
			long skipped = stream.skip(n);
			if (skipped <= 0) {
				if (stream.read() == -1)
					throw new EOFException();
				skipped = 1;
			}
			bytesRead += skipped;
			n -= skipped;
		}
	}

}
