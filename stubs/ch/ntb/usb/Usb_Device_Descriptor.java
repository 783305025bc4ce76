/*
 * Stand-in for the libusb Java wrapper's device descriptor: the ids and version of one board of
 * stub.usb.devices.
 */
package ch.ntb.usb;

public class Usb_Device_Descriptor {
	private final short idVendor;
	private final short idProduct;
	private final short bcdDevice;
	private final byte iSerialNumber;

	Usb_Device_Descriptor(short idVendor, short idProduct, short bcdDevice, byte iSerialNumber) {
		this.idVendor = idVendor;
		this.idProduct = idProduct;
		this.bcdDevice = bcdDevice;
		this.iSerialNumber = iSerialNumber;
	}

	public short getIdVendor() {
		return idVendor;
	}

	public short getIdProduct() {
		return idProduct;
	}

	public short getBcdDevice() {
		return bcdDevice;
	}

	public byte getISerialNumber() {
		return iSerialNumber;
	}
}
