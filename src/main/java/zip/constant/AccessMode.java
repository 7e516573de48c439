/*
 * Pairs each access mode with its string: "r" for read, "rw" for write.
 */
package zip.constant;

public enum AccessMode {

	/**
	 * Read mode
	 */
	READ("r"),

	/**
	 * Read + Write
	 */
	WRITE("rw");

	private String mode;

	AccessMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return this.mode;
	}
}
