/*
 * Holds one bulk USB message as a byte array with a four-byte header, followed by the payload. The
 * header is a little-endian total length, the command byte and a compressed flag. Outgoing packets
 * are built by subclasses through the encode methods, which write at the shared cursor pos.
 * Incoming packets are read into a presized buffer, and the decode methods read from the same
 * cursor. The send constructor writes the header itself, so subclass encoding continues at byte 4.
 * recv resets the cursor and parses length and command, leaving the cursor at byte 3.
 */
package sytemex.communication;

import ch.ntb.usb.Device;
import ch.ntb.usb.USBException;

import sytemex.communication.tx.Command;

public class Packet {

	public static final int HEADER_SIZE = 0x04;
	private final byte[] rawData;
	private int pos;
	private int dataLength;
	private byte command;

	protected Packet(Command cmd, int dataLength, boolean compressed) {
		rawData = new byte[dataLength + HEADER_SIZE];
		pos = 0;
		this.dataLength = dataLength;
		command = cmd.getCmd();

		// The length field counts the header as well, so a 10-byte payload is announced as 14.
		encodeUShort(this.dataLength + HEADER_SIZE);
		encodeUByte(command);
		if(compressed)
			encodeUByte((short) 1);
		else
			encodeUByte((short) 0);
	}

	/**
	 * Receive-side constructor: only the buffer is sized, and pos, dataLength and command stay
	 * unset until recv fills them.
	 */
	protected Packet(int dataLength) {
		rawData = new byte[dataLength + HEADER_SIZE];
	}

	public int getDataLength() {
		return dataLength;
	}

	public int getCmd() { return command; }

	public int send(Device device, int endpoint, int timeout) throws USBException {
		// The whole buffer is written, header included, however far the cursor has advanced.
		int r = device.writeBulk(endpoint, rawData, rawData.length, timeout, false);
		// send a zero-length packet when the length is a multiple of 64
		if(rawData.length % 64 == 0)
			device.writeBulk(endpoint, null, 0, timeout, false);
		return r;
		
	}

	public int recv(Device device, int endpoint, int timeout) throws USBException {
		int ret = device.readBulk(endpoint, rawData, rawData.length, timeout, false);
		pos = 0;
		// dataLength comes from the received header, not from the byte count readBulk returned.
		dataLength = decodeUShort() - HEADER_SIZE;
		command = (byte)decodeUByte();

		return ret;
	}

	protected final void encodeByteArray(byte[] data, int length) {
		System.arraycopy(data, 0, rawData, pos, length);
		pos += length;
	}


	protected final void encodeByteArray(byte[] data, int offset, int length) {
		System.arraycopy(data, offset, rawData, pos, length);
		pos += length;
	}

	protected final byte[] decodeByteArray(int length) {

		byte[] data = new byte[length];
		System.arraycopy(rawData, pos, data, 0, length);
		pos += length;
		return data;
	}

	protected final void encodeUByte(short integer) {
		// Only the low eight bits of the value are stored.
		rawData[pos++] = (byte) ((integer >>> 0) & 0xFF);
	}


	// reads the next unsigned byte in the packet
	protected final short decodeUByte() {
		return (short)(rawData[pos++] & 0xFF);
	}

	// stores the integer as two unsigned bytes
	protected final void encodeUShort(int integer) {
		rawData[pos++] = (byte) ((integer >>> 0) & 0xFF);
		rawData[pos++] = (byte) ((integer >>> 8) & 0xFF);
	}


	// reads the next unsigned short in the packet
	protected final int decodeUShort() {
		// Little-endian: the bytes 0x0E, 0x00 decode to 14.
		return ((rawData[pos++] & 0xFF) << 0)
			 | ((rawData[pos++] & 0xFF) << 8);
	}
	
	// stores the integer as four unsigned bytes
	protected final void encodeUInteger(long integer) {
		rawData[pos++] = (byte) ((integer >>> 0) & 0xFF);
		rawData[pos++] = (byte) ((integer >>> 8) & 0xFF);
		rawData[pos++] = (byte) ((integer >>> 16) & 0xFF);
		rawData[pos++] = (byte) ((integer >>> 24) & 0xFF);
	}


	// reads the next unsigned integer in the packet
	protected final long decodeUInteger() {
		// The final long mask keeps the result non-negative, because shifting the top byte left by
		// 24 in int arithmetic can set the sign bit.
		return (((rawData[pos++] & 0xFF) << 0)
			 | ((rawData[pos++] & 0xFF) << 8)
			 | ((rawData[pos++] & 0xFF) << 16)
			 | ((rawData[pos++] & 0xFF) << 24)) & 0xFFFFFFFFL;
	}

}
