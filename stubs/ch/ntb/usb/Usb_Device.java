/*
 * Stand-in for the libusb Java wrapper's Usb_Device: one board of stub.usb.devices, named by its
 * position in that list, counted from 1.
 */
package ch.ntb.usb;

public class Usb_Device {
	private final String filename;
	private final Usb_Device_Descriptor descriptor;
	final String serial;
	Usb_Device next;

	Usb_Device(String filename, Usb_Device_Descriptor descriptor, String serial) {
		this.filename = filename;
		this.descriptor = descriptor;
		this.serial = serial;
	}

	public Usb_Device_Descriptor getDescriptor() {
		return descriptor;
	}

	public Usb_Device getNext() {
		return next;
	}

	public String getFilename() {
		return filename;
	}
}
