/*
 * Reads the value from getCmd as a Status, so statusIsOk reports whether it equals OK.
 */
package sytemex.communication.rx;

import sytemex.communication.Packet;

public class StatusPacket extends Packet {

	public StatusPacket() {
		super(0);
	}

	public Status getStatus() {
		return Status.getStatusFromStream(this.getCmd());
	}

	public boolean statusIsOk() {
		return this.getStatus().equals(Status.OK);
	}

}
