/*
 * Holds an operation and a state; the constructor calls reset, which sets them to NONE and READY.
 */
package zip.progress;

public class ProgressMonitor {

	private State state;
	private Operation operation;

	public enum Operation {
		NONE,
		ADD_ENTRY,
		REMOVE_ENTRY,
		CALCULATE_CRC,
		EXTRACT_ENTRY,
		MERGE_ZIP_FILES,
		SET_COMMENT,
		RENAME_FILE
	}

	public enum State {
		READY,
		BUSY
	}

	public ProgressMonitor() {
		reset();
	}

	private void reset() {
		operation = Operation.NONE;
		state = State.READY;
	}
}
