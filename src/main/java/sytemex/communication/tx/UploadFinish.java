/*
 * Builds an upload-finish command packet with zero length, uncompressed.
 */
package sytemex.communication.tx;

import sytemex.communication.Packet;

public class UploadFinish extends Packet{

	public UploadFinish() {
		super(Command.CMD_UPLOAD_FINISH,0,false);
	}
	
}
