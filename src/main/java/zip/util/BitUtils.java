/*
 * Tests one bit, numbered from 0 at the lowest; for data 5, bits 0 and 2 are set.
 */
package zip.util;

public abstract class BitUtils {

	public static boolean isBitSet(byte data, int bitNumber) {
		return ((data & (1L << bitNumber)) != 0);
	}
}
