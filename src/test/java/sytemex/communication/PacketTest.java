/*
 * Checks the raw bytes that packets build, read through reflection from their private rawData
 * field.
 */
package sytemex.communication;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import sytemex.communication.tx.Address;
import sytemex.communication.tx.Upload;

public class PacketTest {
	private static byte[] raw(Packet packet) throws Exception {
		Field rawData = Packet.class.getDeclaredField("rawData");
		rawData.setAccessible(true);
		return (byte[]) rawData.get(packet);
	}

	@Test
	public void laysOutHeaderAndLittleEndianData() throws Exception {
		// The bytes are the little-endian total length 12, command 1, flag 0, then both values as
		// little-endian 32-bit words.
		assertArrayEquals(new byte[] { 12, 0, 1, 0, 0, 0, 0x40, 0, (byte) 0xff, (byte) 0xff, 1, 0 },
				raw(new Address(0x00400000L, 0x1ffffL)));
		// Upload copies two bytes from offset 1 and sets the flag byte to 1 for true.
		assertArrayEquals(new byte[] { 6, 0, 3, 1, 7, 8 },
				raw(new Upload(new byte[] { 6, 7, 8, 9 }, 1, 2, true)));
	}
}
