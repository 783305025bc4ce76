/*
 * Exposes a RemoteService over Java RMI once libusb is initialised. The service is exported on an
 * anonymous port and bound under SERVICE in a registry created on PORT, and start returns right
 * after. On a RemoteException or AlreadyBoundException it prints the error, then tries to unbind
 * and unexport, ignoring any failure in that cleanup.
 */
package sytemex;

import ch.ntb.usb.USB;

import sytemex.service.RemoteService;

import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class Server implements Role {
	public static final int PORT = 1099;
	public static final String SERVICE = "sytemex";
	// Held here, so that neither the service nor its registry is garbage collected once start
	// returns.
	private static RemoteService srv = null;
	private static Registry registry = null;
	
	public void start(Configuration config) {
		USB.init();
		
		try {
			srv = new RemoteService();
			// Port 0 lets RMI choose any free port for the service object; only the registry
			// listens on PORT.
			Remote stub = UnicastRemoteObject.exportObject(srv, 0);

			registry = LocateRegistry.createRegistry(PORT);
			registry.bind(SERVICE, stub);
			
			System.out.println("Created Registry and Service");
		} catch (RemoteException e) {
			System.err.print("RemoteException occurred while " +
						     "exporting service: " + e.toString() + "\n");
			try { registry.unbind(SERVICE); } catch (Exception ign) {};
			try { UnicastRemoteObject.unexportObject(srv, true); } catch (Exception ign) {};
		} catch (AlreadyBoundException e) {
			System.err.print("Service is already bound: " + e.toString());
			try { registry.unbind(SERVICE); } catch (Exception ign) {};
			try { UnicastRemoteObject.unexportObject(srv, true); } catch (Exception ign) {};
		}
	
	}
}
