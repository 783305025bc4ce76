/*
 * Builds an upload packet that carries length bytes of data starting at offset and uses the given
 * compressed flag.
 */
package sytemex.communication.tx;

import sytemex.communication.Packet;

public class Upload extends Packet {

    public Upload(byte[] data, int offset, int length, boolean compressed) {
        super(Command.CMD_UPLOAD, length,compressed);
        
        this.encodeByteArray(data,offset,length);
    }
    
}
