package sytemex.service;

import ch.ntb.usb.USBException;

import sytemex.SytemexDescription;
import sytemex.communication.Sytemex;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

public class RemoteService implements ServiceInterface {
	private SytemexInterface sytemex = null;

	public SytemexInterface getSytemex(int vendorId, int productId,
			String serialNumber, Long nodeId) throws RemoteException, USBException {
		System.out.println("Sytemex Service Requested");
		// Only one Sytemex is exported at a time; a new request closes the previous one.
		if (sytemex != null) {
			closeSytemex();
		}
		sytemex = Sytemex.getSytemex(vendorId, productId, serialNumber, nodeId);
		// Nothing is exported when no Sytemex matches; the caller receives null.
		if(sytemex==null)
			return null;
		System.out.println("Sytemex connected, exporting");
		// Port 0 lets RMI choose the port; the exported stub is returned.
		return (SytemexInterface) UnicastRemoteObject.exportObject(sytemex, 0);
	}

	public void closeSytemex() throws RemoteException {
		if (sytemex != null) {
			System.out.println("Closing Sytemex, unexporting Object");
			try {
				sytemex.close();
				UnicastRemoteObject.unexportObject(sytemex, true);
			} finally {
				// Cleared even if close or unexport throws.
				sytemex = null;
			}
		}
	}
	
	public List<SytemexDescription> getConnectedImotes(int vendorId, int productId) throws RemoteException, USBException {
		return Sytemex.getConnectedImotes(vendorId, productId);
	}
}
