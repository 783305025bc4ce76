/*
 * Checks the sizes UploadParameters derives from its three boolean arguments.
 */
package sytemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UploadParametersTest {
	@Test
	public void sizesFollowBootloaderCompressionAndTarget() {
		UploadParameters flash = new UploadParameters(true, true, false);
		assertTrue(flash.getCompress());
		// With the first two arguments true, compression is on, blocks are 10624 bytes and the
		// compress buffer is twice that. A true third argument raises block and chunk to 10640 and
		// 8184.
		assertEquals(10624, flash.getBlockSize());
		assertEquals(8128, flash.getChunkSize());
		assertEquals(8187, flash.getMaxPacketSize());
		assertEquals(2 * 10624, flash.getCompressBuffer().length);

		UploadParameters ram = new UploadParameters(true, true, true);
		assertEquals(10640, ram.getBlockSize());
		assertEquals(8184, ram.getChunkSize());

		assertEquals(8128, new UploadParameters(false, true, false).getBlockSize());

		// A false second argument turns compression off, leaves no buffer and shrinks blocks and
		// packets to 2048 bytes.
		UploadParameters old = new UploadParameters(true, false, false);
		assertFalse(old.getCompress());
		assertNull(old.getCompressBuffer());
		assertEquals(2048, old.getBlockSize());
		assertEquals(2048, old.getMaxPacketSize());
	}
}
