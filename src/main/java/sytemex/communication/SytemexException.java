/*
 * Carries the failing Status taken from a bootloader reply, and also names it in the message.
 */
package sytemex.communication;

import sytemex.communication.rx.Status;

public class SytemexException extends Exception {
	Status status;
	
	SytemexException(Status status) { 
		super("Error " + status.toString() + " occured");
		this.status = status;
	}
	
	public Status getStatus() {
		return status;
	}
}
