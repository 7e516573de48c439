/*
 * Maps method codes 0, 8 and 99 to the store, deflate and internal AES constants.
 */
package zip.constant;

import net.lingala.zip4j.exception.ZipException;

public enum CompressionMethod {

	/**
	 * No compression
	 */
	STORE(0),

	/**
	 * Deflate Compression
	 */
	DEFLATE(8),

	/**
	 * AES, for internal use only
	 */
	AES_INTERNAL_ONLY(99);

	private int value;

	CompressionMethod(int value) {
		this.value = value;
	}

	/**
	 * Searches every constant in turn; an unmatched code throws a ZipException typed
	 * UNKNOWN_COMPRESSION_METHOD.
	 */
	public static CompressionMethod fromValue(int value) throws ZipException {
		for (CompressionMethod method : CompressionMethod.values()) {
			if (method.getValue() == value) {
				return method;
			}
		}

		throw new ZipException("Unknown compression method", ZipException.Type.UNKNOWN_COMPRESSION_METHOD);
	}

	public int getValue() {
		return value;
	}
}
