/*
 * Stand-in for the libusb Java wrapper's Usb_Bus: the one bus that all boards of stub.usb.devices
 * sit on.
 */
package ch.ntb.usb;

public class Usb_Bus {
	private final Usb_Device devices;

	Usb_Bus(Usb_Device devices) {
		this.devices = devices;
	}

	public Usb_Bus getNext() {
		return null;
	}

	public String getDirname() {
		return "001";
	}

	public Usb_Device getDevices() {
		return devices;
	}
}
