/*
 * Builds an erase command packet with zero length, uncompressed.
 */
package sytemex.communication.tx;

import sytemex.communication.Packet;

public class Erase extends Packet {

	public Erase() {
		super(Command.CMD_ERASE,0,false);
	}

}
