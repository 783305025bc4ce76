/*
 * Defines the command codes sent to the device, each narrowed from int to a single byte.
 */
package sytemex.communication.tx;

public enum Command {

	CMD_RESET(0x00),CMD_ADDRESS(0x01),CMD_ERASE(0x02),CMD_UPLOAD(0x03),CMD_UPLOAD_FINISH(0x04),
	CMD_REBOOT(0x05), CMD_EXECUTE_RAM(0x06);

	private final byte cmd;	
	
	private Command(int cmd) {
		this.cmd = (byte) cmd;
	}
	
	public byte getCmd() {
		return this.cmd;
	}
	
	
	
}
