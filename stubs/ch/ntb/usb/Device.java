/*
 * Stand-in for the libusb Java wrapper's Device, with a board's bootloader behind it, as no board
 * is attached here. It answers every command but CMD_EXECUTE_RAM with an OK status packet, keeps
 * the address of the last CMD_ADDRESS, gathers the data of the CMD_UPLOAD packets after it
 * (LZO1X-decompressed where flagged) and on CMD_UPLOAD_FINISH writes it to
 * <stub.usb.flash>/<N>-<address as 8 hex digits>.bin, N being the board's position in
 * stub.usb.devices; nothing is written when stub.usb.flash is unset.
 */
package ch.ntb.usb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.anarres.lzo.LzoDecompressor1x_safe;
import org.anarres.lzo.lzo_uintp;

public class Device {
	private static final int CMD_ADDRESS = 0x01;
	private static final int CMD_UPLOAD = 0x03;
	private static final int CMD_UPLOAD_FINISH = 0x04;
	private static final int CMD_EXECUTE_RAM = 0x06;
	private static final byte[] STATUS_OK = { 4, 0, 0, 0 };

	private final short idVendor;
	private final short idProduct;
	private final String filename;
	private Usb_Device dev;
	private byte[] reply;
	private long address;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	Device(short idVendor, short idProduct, String filename) {
		this.idVendor = idVendor;
		this.idProduct = idProduct;
		this.filename = filename;
	}

	/**
	 * Both arguments are ignored here, whereas the real Device resets the board on its first open
	 * when this is enabled.
	 */
	public void setResetOnFirstOpen(boolean enable, int timeout) {
	}

	/**
	 * Configuration, interface and alternate setting are ignored and nothing is claimed, unlike
	 * the real Device, which sets them up on the board.
	 */
	public void open(int configuration, int interface_, int altinterface) throws USBException {
		for (Usb_Device d = USB.getBus().getDevices(); d != null; d = d.getNext()) {
			Usb_Device_Descriptor desc = d.getDescriptor();
			if (desc.getIdVendor() == idVendor && desc.getIdProduct() == idProduct
					&& (filename == null || filename.equals(d.getFilename()))) {
				dev = d;
				return;
			}
		}
		throw new USBException(String.format("USB device with idVendor 0x%04x and idProduct 0x%04x not found",
				idVendor, idProduct));
	}

	public void close() throws USBException {
		dev = null;
	}

	public Usb_Device getDevice() {
		return dev;
	}

	public Usb_Device_Descriptor getDeviceDescriptor() {
		return dev == null ? null : dev.getDescriptor();
	}

	public int writeBulk(int outEndpoint, byte[] buffer, int length, int timeout, boolean reopenOnTimeout)
			throws USBException {
		if (length == 0) {
			return 0;
		}

		ByteBuffer packet = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN);
		int dataLength = (packet.getShort() & 0xffff) - 4;
		int command = packet.get();
		boolean compressed = packet.get() != 0;

		if (command == CMD_ADDRESS) {
			address = packet.getInt() & 0xffffffffL;
			data.reset();
		} else if (command == CMD_UPLOAD && compressed) {
			byte[] out = new byte[65536];
			lzo_uintp outLength = new lzo_uintp(out.length);
			if (new LzoDecompressor1x_safe().decompress(buffer, 4, dataLength, out, 0, outLength) != 0) {
				throw new USBException("corrupt compressed block");
			}
			data.write(out, 0, outLength.value);
		} else if (command == CMD_UPLOAD) {
			data.write(buffer, 4, dataLength);
		} else if (command == CMD_UPLOAD_FINISH) {
			writeFlash();
		} else if (command == CMD_EXECUTE_RAM) {
			return length;
		}
		reply = STATUS_OK;
		return length;
	}

	private void writeFlash() throws USBException {
		String folder = System.getProperty("stub.usb.flash");
		if (folder == null) {
			return;
		}
		try {
			Path file = Paths.get(folder, String.format("%s-%08x.bin", dev.getFilename(), address));
			Files.createDirectories(file.getParent());
			Files.write(file, data.toByteArray());
		} catch (IOException e) {
			throw new USBException(e.toString());
		}
	}

	/**
	 * Endpoint, length and timeout are ignored, and the stub answers or throws at once, where the
	 * real Device reads from the board up to length bytes within the timeout.
	 */
	public int readBulk(int inEndpoint, byte[] buffer, int length, int timeout, boolean reopenOnTimeout)
			throws USBException {
		if (reply == null) {
			throw new USBException("timeout");
		}
		System.arraycopy(reply, 0, buffer, 0, reply.length);
		reply = null;
		return STATUS_OK.length;
	}
}
