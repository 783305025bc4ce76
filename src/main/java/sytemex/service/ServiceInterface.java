/*
 * Declares the remote operations a client calls to list connected devices by vendor and product
 * ID, obtain one device for further calls, and close it.
 */
package sytemex.service;

import ch.ntb.usb.USBException;

import sytemex.SytemexDescription;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface ServiceInterface extends Remote {
		
	public SytemexInterface getSytemex(int vendorId, int productId, String serialNumber, Long nodeId) throws RemoteException, USBException;
	
	public void closeSytemex() throws RemoteException;
	
	public List<SytemexDescription> getConnectedImotes(int vendorId, int productId) throws RemoteException, USBException;
	
	
}
