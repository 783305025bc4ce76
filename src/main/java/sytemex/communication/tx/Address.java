/*
 * Builds an address command packet that encodes the start address, then the length, as unsigned
 * integers.
 */
package sytemex.communication.tx;

import sytemex.communication.Packet;

public class Address extends Packet {

	public Address(long address, long length) {
		super(Command.CMD_ADDRESS, 8, false);

		this.encodeUInteger(address);
		this.encodeUInteger(length);
	}

}
