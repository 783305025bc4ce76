/*
 * Builds a reboot command packet with zero length, uncompressed.
 */
package sytemex.communication.tx;

import sytemex.communication.Packet;

public class Reboot extends Packet {

	public Reboot() {
		super(Command.CMD_REBOOT,0,false);
	}

}
