/*
 * Builds a reset command packet with zero length, uncompressed.
 */
package sytemex.communication.tx;

import sytemex.communication.Packet;

public class Reset extends Packet{

	public Reset(){
		super(Command.CMD_RESET,0,false);
	}

}
