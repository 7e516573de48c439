package zip.constant;

/**
 * Unlike the other enums in this package, these constants carry no numeric code. Only their name
 * and ordinal identify them.
 */
public enum EncryptionMethod {

	/**
	 * No encryption
	 */
	NONE,

	/**
	 * Standard zip encryption
	 */
	ZIP_STANDARD,

	/**
	 * Strong variant of the standard zip encryption
	 */
	ZIP_STANDARD_VARIANT_STRONG,

	/**
	 * AES encryption (AES 128, 192 or 256)
	 */
	AES;
}
