/*
 * Writes byte arrays to temporary files and checks how Image reads them. It checks whether Image
 * finds an image bootable, and which version and description it reports for the newer and the
 * older header layout.
 */
package sytemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A bootable image in the newer layout, linked at 0x00400000, version 1.2, described as
	 * "test app", with compressible contents.
	 */
	static byte[] newImage(int size) {
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < size; i++) {
			// Each value repeats for seven bytes, so the contents compress.
			b.put(i, (byte) (i / 7));
		}
		b.position(64);
		// These are the header words from offset 64: magic, then the version with major 1 in the
		// high half and minor 2 in the low half, the total size, then three addresses.
		b.putInt(0xcafebabe).putInt(0x00010002).putInt(size).putInt(0x00400000).putInt(0x00400020)
				.putInt(0x00400080);
		b.position(0x80);
		b.put("test app\0".getBytes());
		// The last four bytes carry the end marker that the broken-image test overwrites.
		b.putInt(size - 4, 0xdeadc0de);
		return b.array();
	}

	private Image read(byte[] data) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), data);
		try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
			// Starting at offset 5 and asserting the pointer afterwards checks that the
			// constructor finds the header at its absolute offset and leaves the pointer where it
			// was.
			input.seek(5);
			Image img = new Image(input);
			assertEquals(5, input.getFilePointer());
			return img;
		}
	}

	@Test
	public void readsNewHeaderWithVersionAndDescription() throws Exception {
		Image img = read(newImage(1000));
		assertTrue(img.isBootable());
		assertEquals(1, img.getVersion().getMajor());
		assertEquals(2, img.getVersion().getMinor());
		assertEquals("test app", img.getDescription());
	}

	@Test
	public void readsOldHeaderWithoutVersion() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(300).order(ByteOrder.LITTLE_ENDIAN);
		// In the older layout the magic sits at 96, the size 296 right after it, and the end
		// marker at size minus 4, with no version or description.
		b.putInt(96, 0xcafebabe).putInt(100, 296).putInt(296, 0xdeadc0de);
		Image img = read(b.array());
		assertTrue(img.isBootable());
		assertFalse(img.hasVersion());
		assertFalse(img.hasDescription());
	}

	@Test
	public void refusesBrokenOrShortImages() throws Exception {
		byte[] wrongEnd = newImage(1000);
		wrongEnd[999] = 0;
		assertFalse(read(wrongEnd).isBootable());
		assertFalse(read(new byte[1000]).isBootable());
		assertFalse(read(new byte[100]).isBootable());
		// Four extra bytes make the file longer than the size its header states, and that alone
		// makes it unbootable.
		byte[] longer = Arrays.copyOf(newImage(1000), 1004);
		assertFalse(read(longer).isBootable());
	}
}
