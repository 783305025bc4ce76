/*
 * Stand-in for the libusb Java wrapper's USB class, as no board is attached here. The boards are
 * read from the system property stub.usb.devices whenever the bus is enumerated: a comma-separated
 * list of VID/PID/BCD[/SERIAL] in hex, e.g. 042b/1337/0210/ABC:12,042b/1337/0104, all on one bus.
 */
package ch.ntb.usb;

public class USB {
	public static void init() {
	}

	public static Usb_Bus getBus() {
		Usb_Device first = null, last = null;
		int position = 0;

		for (String entry : System.getProperty("stub.usb.devices", "").split(",")) {
			if (entry.isEmpty()) {
				continue;
			}
			String[] field = entry.split("/", 4);
			String serial = field.length > 3 ? field[3] : null;
			Usb_Device dev = new Usb_Device(Integer.toString(++position),
					new Usb_Device_Descriptor(hex(field[0]), hex(field[1]), hex(field[2]),
							(byte) (serial == null ? 0 : 3)), serial);

			if (first == null) {
				first = dev;
			} else {
				last.next = dev;
			}
			last = dev;
		}
		return new Usb_Bus(first);
	}

	private static short hex(String field) {
		return (short) Integer.parseInt(field, 16);
	}

	public static Device getDevice(short idVendor, short idProduct) {
		return new Device(idVendor, idProduct, null);
	}

	public static Device getDevice(short idVendor, short idProduct, String busName, String filename) {
		return new Device(idVendor, idProduct, filename);
	}
}
