package sytemex.service;

import ch.ntb.usb.USBException;

import sytemex.SytemexDescription;
import sytemex.communication.Sytemex;

import java.rmi.RemoteException;
import java.util.List;

public class LocalService implements ServiceInterface {
	private SytemexInterface sytemex = null;

	public SytemexInterface getSytemex(int vendorId, int productId,
			String serialNumber, Long nodeId) throws RemoteException, USBException {
		// The first Sytemex is cached; later calls return it even for different IDs.
		if (sytemex != null) {
			return sytemex;
		}
		sytemex = Sytemex.getSytemex(vendorId, productId, serialNumber, nodeId);
		return sytemex;
	}

	public void closeSytemex() throws RemoteException {
		if (sytemex != null) {
			sytemex.close();
			// Clearing the field lets the next getSytemex open a new connection.
			sytemex = null;
		}
	}
	
	public List<SytemexDescription> getConnectedImotes(int vendorId, int productId) throws RemoteException, USBException {
		return Sytemex.getConnectedImotes(vendorId, productId);
	}

}
