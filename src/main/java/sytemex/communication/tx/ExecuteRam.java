/*
 * Builds an execute-RAM command packet with zero length, uncompressed.
 */
package sytemex.communication.tx;

import sytemex.communication.Packet;

public class ExecuteRam extends Packet{

	public ExecuteRam(){
		super(Command.CMD_EXECUTE_RAM,0,false);
	}
	
}
