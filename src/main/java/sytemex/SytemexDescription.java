/*
 * Holds a SytemexSerial and a version string in final fields set by the constructor and returned
 * by getters; it implements Serializable for Java object serialization.
 */
package sytemex;

import java.io.Serializable;

public class SytemexDescription implements Serializable {
	private final SytemexSerial serial;
	private final String version;
	
	public SytemexDescription(SytemexSerial serial, String version) {
		this.serial = serial;
		this.version = version;
	}
	
	public SytemexSerial getSerial() {
		return serial;
	}
	
	public String getVersion() {
		return version;
	}
}
