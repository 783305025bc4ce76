/*
 * Identifies a USB device by a serial string and an optional node id, read from its serial-number
 * string descriptor. It also checks whether one identity satisfies a requested one.
 */
package sytemex;

import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.Usb_Device;
import ch.ntb.usb.Usb_Device_Descriptor;

import java.io.Serializable;

public class SytemexSerial implements Serializable {
	final String serialNumber;
	final Long nodeId;
	
	public SytemexSerial(String serialNumber, Long nodeId) {
		// A null serial is stored as an empty string, which fulfilsRequest treats as matching any
		// serial.
		this.serialNumber = serialNumber == null ? "" : serialNumber;
		this.nodeId = nodeId;
	}
	
	public static SytemexSerial read(Usb_Device device, Usb_Device_Descriptor desc) {
		long handle = LibusbJava.usb_open(device);
		if (handle != 0) {
			byte serIdx = desc.getISerialNumber();
			if (serIdx != 0) {
				String serial = LibusbJava.usb_get_string_simple(handle, serIdx);
				LibusbJava.usb_close(handle);
				int sep = serial.indexOf(':');
				// "ABC:12" splits into serial "ABC" and node id 12; a string without a colon is
				// all serial.
				if (sep == -1) {
					return new SytemexSerial(serial, null);
				} else {
					long nodeId = Long.parseLong(serial.substring(sep + 1));
					return new SytemexSerial(serial.substring(0, sep), nodeId);
				}
			}
			LibusbJava.usb_close(handle);
		}
		// Used when the device can't be opened or reports no serial-number string index.
		return new SytemexSerial("", null);
	}
	
	/**
	 * An empty requested serial or a null requested node id matches anything.
	 */
	public boolean fulfilsRequest(SytemexSerial req) {
		return (req.serialNumber.equals("") || req.serialNumber.equals(serialNumber)) &&
		       (req.nodeId == null || req.nodeId.equals(nodeId));
	}
}
