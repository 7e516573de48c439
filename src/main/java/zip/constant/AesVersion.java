/*
 * Maps AES version codes 1 and 2 to constants.
 */
package zip.constant;

import net.lingala.zip4j.exception.ZipException;

public enum AesVersion {

	/**
	 * AES version 1
	 */
	ONE(0x0001),

	/**
	 * AES version 2
	 */
	TWO(0x0002);

	private int value;

	AesVersion(int value) {
		this.value = value;
	}

	/**
	 * Any other code throws a ZipException instead of returning null.
	 */
	public static AesVersion fromValue(int value) throws ZipException {
		for (AesVersion version : values()) {
			if (version.value == value) {
				return version;
			}
		}

		throw new ZipException("Unsupported Aes version");
	}

}
