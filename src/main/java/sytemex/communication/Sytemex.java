/*
 * Drives a bootloader device over USB bulk transfers. Static methods find and open one matching
 * device or describe all matching ones. Instances send command packets on endpoint 1 and read a
 * status reply on endpoint 130. Every command method except executeRam sends one packet and then
 * waits for a status packet. A reply of the wrong length becomes ERR_COMMUNICATION_FAILURE, and a
 * non-OK status becomes a SytemexException. The order of address, erase, upload and uploadFinish
 * calls is left to the caller. The version comes from the bcdDevice descriptor field, read once in
 * the constructor.
 */
package sytemex.communication;

import ch.ntb.usb.Device;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;
import ch.ntb.usb.Usb_Bus;
import ch.ntb.usb.Usb_Device;
import ch.ntb.usb.Usb_Device_Descriptor;

import sytemex.SytemexDescription;
import sytemex.SytemexSerial;
import sytemex.communication.rx.Status;
import sytemex.communication.rx.StatusPacket;
import sytemex.communication.tx.Address;
import sytemex.communication.tx.Erase;
import sytemex.communication.tx.ExecuteRam;
import sytemex.communication.tx.Reboot;
import sytemex.communication.tx.Reset;
import sytemex.communication.tx.Upload;
import sytemex.communication.tx.UploadFinish;
import sytemex.service.SytemexInterface;

import java.util.LinkedList;
import java.util.List;

public class Sytemex implements SytemexInterface {

	private static final int USB_CONFIGURATION = 1;
	private static final int USB_INTERFACE = 0;
	private static final int USB_ALT_SETTING = -1;

	private static final int ENDPOINT_TX = 1;
	/**
	 * 130 is 0x82, the USB IN direction bit plus endpoint number 2.
	 */
	private static final int ENDPOINT_RX = 130;


	private Device device;
	private short deviceVersion;
	
	private Sytemex(Device device) {
		this.device = device;
		this.deviceVersion = this.device.getDeviceDescriptor().getBcdDevice();
	}

	/**
	 * Scans every bus and device with the given ids and reads each candidate's serial. It opens
	 * the first one whose identity fulfils the request, looking it up again by bus directory and
	 * file name, and returns null when none matches.
	 */
	private static Device openDevice(int vendorId, int productId, SytemexSerial serial) throws USBException {
		for (Usb_Bus bus = USB.getBus(); bus != null; bus = bus.getNext()) {
			String busDirname = bus.getDirname();
			for (Usb_Device device = bus.getDevices(); device != null; device = device.getNext()) {
				Usb_Device_Descriptor desc = device.getDescriptor();
				if (desc.getIdVendor() == vendorId && desc.getIdProduct() == productId) {
					String devFilename = device.getFilename();
					SytemexSerial ser = SytemexSerial.read(device, desc);
					if (ser.fulfilsRequest(serial))
						return USB.getDevice((short)vendorId, (short)productId, busDirname, devFilename);
				}
			}
		}
		return null;
	}
	
	public static Sytemex getSytemex(int vendorId, int productId, String serialNumber, Long nodeId) throws USBException {
		Device dev;
		// Without a serial or node id, no serials are read and the device is looked up by vendor
		// and product id alone.
		if (serialNumber == null && nodeId == null)
			dev = USB.getDevice((short)vendorId, (short)productId);
		else
			dev = openDevice(vendorId, productId, new SytemexSerial(serialNumber, nodeId));
		if (dev == null)
			return null;
		
		try {
			// Asks the library to reset the device the first time it is opened, passing 100 as the
			// delay argument.
			dev.setResetOnFirstOpen(true, 100);
			dev.open(USB_CONFIGURATION, USB_INTERFACE, USB_ALT_SETTING);
			return new Sytemex(dev);
		} catch (USBException e) {
			// a missing device is reported as "not found"
			if (e.toString().contains("USB device with idVendor"))
				return null;
			else
				throw e;
		}


	}
	
	/**
	 * Reads serial and version of every matching device without opening it as an Sytemex.
	 */
	public static List<SytemexDescription> getConnectedImotes(int vendorId, int productId) throws USBException {
		LinkedList<SytemexDescription> l = new LinkedList<SytemexDescription>();
		for (Usb_Bus bus = USB.getBus(); bus != null; bus = bus.getNext())
			for (Usb_Device device = bus.getDevices(); device != null; device = device.getNext()) {
				Usb_Device_Descriptor desc = device.getDescriptor();
				// Devices that can't be opened are still listed, with an empty serial and no node
				// id.
				if (desc.getIdVendor() == vendorId && desc.getIdProduct() == productId) {
					SytemexSerial ser = SytemexSerial.read(device, desc);
					l.add(new SytemexDescription(ser, bcdDeviceToString(desc.getBcdDevice())));
				}
			}
		return l;
	}


	public void close() {
		try {
			// A USBException on close is swallowed, so callers see no failure here.
			device.close();
		} catch (USBException e) { }
	}
	
	public SytemexSerial getSerial() {
		// Opens the device and reads the serial again on each call; nothing is cached.
		return SytemexSerial.read(device.getDevice(), device.getDeviceDescriptor());
		
	}

	public short getBcdDeviceVersion() { return deviceVersion; }
	
	private static int bcdDecode(int i) {
		// Treats one byte as two BCD digits: 0x12, which is 18 in decimal, gives 1 * 10 + 2 = 12.
		return (i / 16) * 10 + (i % 16); // into decimal
	}
	
	private static String bcdDeviceToString(short bcdVersion) {
		    // bcdDevice 0x0210 becomes "2.10": the high byte 0x02 decodes to 2 and the low byte
		    // 0x10 to 10.
		    return new Integer(bcdDecode(bcdVersion >> 8)).toString() + "." +
		           new Integer(bcdDecode(bcdVersion & 0xFF)).toString();
	}
	
	public String getDeviceVersion() {
		return bcdDeviceToString(deviceVersion);
	}

	private int sendPacket(Packet pkt) throws USBException {
		// Every outgoing packet uses a 100000 ms write timeout.
		return pkt.send(device, ENDPOINT_TX, 100000);
	}

	private StatusPacket getStatus() throws SytemexException, USBException {
		StatusPacket status = new StatusPacket();
		int recvLength = status.recv(device, ENDPOINT_RX, 128000);
		// A status reply is exactly the header; any other received length counts as a
		// communication failure.
		if(recvLength != Packet.HEADER_SIZE)
			throw new SytemexException(Status.ERR_COMMUNICATION_FAILURE);

		if(!status.statusIsOk())
			throw new SytemexException(status.getStatus());

		return status;
	}

	public void reset() throws SytemexException, USBException {
		sendPacket(new Reset());
		getStatus();
	}

	public void reboot() throws SytemexException, USBException {
		sendPacket(new Reboot());
		try {
			getStatus();
		} catch (SytemexException e) {
			// a communication failure is accepted after a reboot
			if (e.getStatus() != Status.ERR_COMMUNICATION_FAILURE)
				throw e;
		} catch (USBException u) {
		}
	}

	public void address(long address, long length) throws SytemexException, USBException {
		sendPacket(new Address(address, length));
		getStatus();
	}

	public void erase() throws SytemexException, USBException {
		sendPacket(new Erase());
		getStatus();
	}

	public int upload(byte[] data, int offset, int length, boolean compressed) throws SytemexException, USBException {
		// Returns the byte count the bulk write reported, header included.
		int ret = sendPacket(new Upload(data, offset, length, compressed));
		getStatus();
		return ret;
	}
	
	public int uploadFinish() throws SytemexException, USBException {
		int ret = sendPacket(new UploadFinish());
		getStatus();
		return ret;
	}
	
	public int executeRam() throws SytemexException, USBException {
		// no status is read after executing from RAM
		return sendPacket(new ExecuteRam());
	}


}
