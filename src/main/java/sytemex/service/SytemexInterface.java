package sytemex.service;

import ch.ntb.usb.USBException;

import sytemex.SytemexSerial;
import sytemex.communication.SytemexException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Extends Remote so RemoteService can export an implementation over RMI, so every method declares
 * RemoteException.
 */
public interface SytemexInterface extends Remote{
	
    /**
     * Reset the Sytemex
     */
    public void reset() throws SytemexException, USBException,RemoteException;
    
    /**
     * Set a new Address
     * @param newAddress
     * @param length
     */
    public void address(long newAddress, long length) throws SytemexException, USBException,RemoteException;
    
    /**
     * Erase the set sections in the Flash
     */
    public void erase() throws SytemexException, USBException,RemoteException;
    
    /**
     * Fill the Flash with data
     * @param data
     * @param offset
     * @param length
     * @param compressed
     */
    public int upload(byte[] data, int offset, int length, boolean compressed) throws SytemexException, USBException,RemoteException;
    
    /**
     * Sends the upload-finish command after the last upload.
     */
    public int uploadFinish() throws SytemexException, USBException,RemoteException;
    
    /**
     * Reboot the Sytemex
     */
    public void reboot() throws SytemexException, USBException,RemoteException;
    
	/**
	 * Gets the Serial of the connected Sytemex 
	 */
	public SytemexSerial getSerial() throws RemoteException;

	/**
	 * Gets the Device version of the connected Sytemex
	 */
	public String getDeviceVersion() throws RemoteException;

	/**
	 * Same device version as a binary-coded decimal short.
	 */
	public short getBcdDeviceVersion() throws RemoteException;
	
	/**
	 * Closes the Connection to the Sytemex
	 */
	public void close() throws RemoteException;
	
	/**
	 * Sends the execute-RAM command to the connected Sytemex.
	 */
	public int executeRam() throws SytemexException, USBException,RemoteException;
}
