/*
 * Maps a numeric status code from the device to a Status constant by scanning all constants in
 * order.
 */
package sytemex.communication.rx;

public enum Status {
	OK(0x00),
	ERR_ADDR(0x01), 
	ERR_UNLOCK(0x02), 
	ERR_ERASE(0x03), 
	ERR_PROG(0x04), 
	ERR_UNKNOWN(0x05), ERR_UNKNOWN_STATUS(0xC8),ERR_COMMUNICATION_FAILURE(0xC9);

	private final int stat;

	Status(int stat) {
		this.stat = stat;
	}

	public int getStatus() {
		return stat;
	}

	public static Status getStatusFromStream(int stat) {

		for (Status s : Status.values()) {
			if (s.getStatus() == stat)
				return s;
		}
		// Any unmatched code, such as 0x07, falls back to this constant.
		return ERR_UNKNOWN_STATUS;
	}
}
