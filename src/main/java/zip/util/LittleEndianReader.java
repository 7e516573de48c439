package zip.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * This class provides methods to get different primitive values
 * from a byte array or a file.
 * <p>
 * In order to reduce allocation time, this class reuses internal
 * arrays to serve different kind of primitive values.
 * <p>
 * Values are read in little endian mode. Thus the highest order byte
 * corresponds to the byte with the highest index.
 */
public class LittleEndianReader {

	/**
	 * Each call overwrites these shared buffers, so one instance should serve one thread at a
	 * time.
	 */
	private final byte[] shortBuffer = new byte[2];
	private final byte[] intBuffer = new byte[4];
	private final byte[] longBuffer = new byte[8];

	/**
	 * Zeroing matters when fewer than 8 bytes are read, so that the unread high bytes count as
	 * zero.
	 */
	private void clearBuffer(byte[] buffer) {
		Arrays.fill(buffer, (byte) 0x00);
	}

	public int readInt(RandomAccessFile raf) throws IOException {
		// readFully throws EOFException if fewer than 4 bytes remain.
		raf.readFully(intBuffer);
		return parseInt(intBuffer);
	}

	public int parseInt(byte[] buffer) {
		return parseIntAt(buffer, 0);
	}

	/**
	 * Reads four bytes starting at index, and index + 3 must lie within the buffer. Masking with
	 * 0xFF stops sign extension. Bytes 01 00 00 80 give 0x80000001, a negative int.
	 */
	public int parseIntAt(byte[] buffer, int index) {
		int result = 0;

		result = buffer[index] & 0xFF;
		result |= ((buffer[index + 1] & 0xFF) << 8);
		result |= ((buffer[index + 2] & 0xFF) << 16);
		result |= ((buffer[index + 3] & 0xFF) << 24);

		return result;
	}

	public long readLong(RandomAccessFile raf) throws IOException {
		raf.readFully(longBuffer);
		return parseLongAt(longBuffer, 0);
	}

	/**
	 * length must be 0 to 8. Bytes past length stay zero, so length 4 with bytes 01 00 00 00 gives
	 * 1.
	 */
	public long readLongWithLength(RandomAccessFile raf, int length) throws IOException {
		clearBuffer(longBuffer);
		raf.readFully(longBuffer, 0, length);

		return parseLongAt(longBuffer, 0);
	}

	/**
	 * Copies at most 8 bytes into the shared long buffer. When fewer remain, that buffer is zeroed
	 * first, so a short tail reads with zero high bytes. When called with longBuffer itself, the
	 * copy leaves it unchanged.
	 */
	public long parseLongAt(byte[] buffer, int index) {
		long value = 0;

		if (buffer.length - index < 8) {
			clearBuffer(longBuffer);
		}

		System.arraycopy(buffer, index, longBuffer, 0, Math.min(buffer.length - index, 8));

		// Built from the highest index down, and each shift moves the earlier bytes up by one
		// byte.
		value = (longBuffer[7] & 0xFF);
		value = (value << 8) | (longBuffer[6] & 0xFF);
		value = (value << 8) | (longBuffer[5] & 0xFF);
		value = (value << 8) | (longBuffer[4] & 0xFF);
		value = (value << 8) | (longBuffer[3] & 0xFF);
		value = (value << 8) | (longBuffer[2] & 0xFF);
		value = (value << 8) | (longBuffer[1] & 0xFF);
		value = (value << 8) | (longBuffer[0] & 0xFF);

		return value;
	}

	public int readShort(RandomAccessFile raf) throws IOException {
		raf.readFully(shortBuffer);
		return parseShortAt(shortBuffer, 0);
	}

	/**
	 * The result is unsigned, from 0 to 65535. Bytes FF FF give 65535, not -1.
	 */
	public int parseShortAt(byte[] buffer, int index) {
		int result = 0;

		result = buffer[index] & 0xFF;
		result |= ((buffer[index + 1] & 0xFF) << 8);

		return result;
	}
}
