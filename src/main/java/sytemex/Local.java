/*
 * Runs the loader in-process: initialises libusb, then hands the configuration and a LocalService
 * to Client.processConfig.
 */
package sytemex;

import ch.ntb.usb.USB;

import sytemex.service.LocalService;
import sytemex.service.ServiceInterface;

public class Local implements Role {
	public void start(Configuration config) {
		USB.init();
		ServiceInterface iface = new LocalService();
		Client.processConfig(config, iface);
	}
}
