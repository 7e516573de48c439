/*
 * Each strength carries a numeric code plus salt, key and MAC-key lengths: 8/16/16 for 128,
 * 12/24/24 for 192 and 16/32/32 for 256. The salt is half the key length in each case.
 */
package zip.constant;

public enum AesKeyStrength {

	/**
	 * AES 128-bit
	 */
	KEY_STRENGTH_128(0x01, 0x08, 0x10, 0x10),

	/**
	 * AES 192-bit
	 */
	KEY_STRENGTH_192(0x02, 0x0C, 0x18, 0x18),

	/**
	 * AES 256-bit
	 */
	KEY_STRENGTH_256(0x03, 0x10, 0x20, 0x20);

	private int value;
	private int saltLength;
	private int keyLength;
	private int macKeyLength;

	AesKeyStrength(int value, int saltLength, int keyLength, int macKeyLength) {
		this.value = value;
		this.saltLength = saltLength;
		this.keyLength = keyLength;
		this.macKeyLength = macKeyLength;
	}

	/**
	 * Matches on the code alone; any value other than 1, 2 or 3 returns null rather than throwing.
	 */
	public static AesKeyStrength fromValue(int value) {
		for (AesKeyStrength keyStrength : AesKeyStrength.values()) {
			if (keyStrength.getValue() == value) {
				return keyStrength;
			}
		}

		return null;
	}

	public int getValue() {
		return value;
	}

}
