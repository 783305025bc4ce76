/*
 * Stand-in for the libusb Java wrapper's USBException (no board and no matching library here).
 */
package ch.ntb.usb;

import java.io.IOException;

public class USBException extends IOException {
	public USBException(String message) {
		super(message);
	}
}
