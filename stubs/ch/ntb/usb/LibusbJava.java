/*
 * Stand-in for the libusb Java wrapper's LibusbJava: a handle is the board's position in
 * stub.usb.devices, and its serial string is the SERIAL part of that entry.
 */
package ch.ntb.usb;

public class LibusbJava {
	public static long usb_open(Usb_Device dev) {
		return Long.parseLong(dev.getFilename());
	}

	public static int usb_close(long handle) {
		return 0;
	}

	public static String usb_get_string_simple(long handle, int index) {
		for (Usb_Device dev = USB.getBus().getDevices(); dev != null; dev = dev.getNext()) {
			if (usb_open(dev) == handle) {
				return dev.serial;
			}
		}
		return null;
	}
}
