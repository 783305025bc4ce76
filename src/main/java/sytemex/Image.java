/*
 * Checks whether an image file is bootable and, for the newer layout, extracts its version and
 * description. The constructor tries the new header at offset 64, then the old one at offset 96.
 * Each check requires the header magic, a recorded size that fits the file length, and the end
 * magic at the end of the image. Header words are little-endian 32-bit values widened to unsigned
 * longs, and the file pointer is restored afterwards.
 */
package sytemex;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Image {
	private static final long HEADER_MAGIC = 0xcafebabeL;
	private static final long END_MAGIC = 0xdeadc0deL;

	/**
	 * Six consecutive words at offset 64: magic, version, size, vma, entry and description. Files
	 * shorter than 128 bytes throw, which tryReadNewImage treats as "not this layout".
	 */
	private static class NewHeader {
		private static final long HEADER_OFFSET = 64;
		private static final int HEADER_SIZE = 32;

		private long magic;
		private long version;
		private long size;
		private long vma;
		private long entry;
		private long description;

		public NewHeader(RandomAccessFile input) throws IOException, Exception {
			if (input.length() < HEADER_OFFSET * 2) {
				throw new Exception("Image too short, cannot read header");
			}

			byte[] hdr = new byte[HEADER_SIZE];
			input.seek(HEADER_OFFSET);
			input.read(hdr);

			ByteBuffer b = ByteBuffer.wrap(hdr);
			b.order(ByteOrder.LITTLE_ENDIAN);

			this.magic = intToULong(b.getInt());
			this.version = intToULong(b.getInt());
			this.size = intToULong(b.getInt());
			this.vma = intToULong(b.getInt());
			this.entry = intToULong(b.getInt());
			this.description = intToULong(b.getInt());
		}
	}

	/**
	 * Two words at offset 96, magic and size; files shorter than 192 bytes are rejected.
	 */
	private static class OldHeader {
		private static final long HEADER_OFFSET = 96;
		private static final int HEADER_SIZE = 8;

		private long magic;
		private long size;

		public OldHeader(RandomAccessFile input) throws IOException, Exception {
			if (input.length() < HEADER_OFFSET * 2) {
				throw new Exception("Image too short, cannot read header");
			}

			byte[] hdr = new byte[HEADER_SIZE];
			input.seek(HEADER_OFFSET);
			input.read(hdr);

			ByteBuffer b = ByteBuffer.wrap(hdr);
			b.order(ByteOrder.LITTLE_ENDIAN);

			this.magic = intToULong(b.getInt());
			this.size = intToULong(b.getInt());
		}
	}

	public enum VersionFlag {
		VERSION_OLD, VERSION_NEW
	}

	public static class Version {
		private VersionFlag versionFlag;
		private int major;
		private int minor;

		public int getMajor() {
			return major;
		}

		public int getMinor() {
			return minor;
		}

		/**
		 * Splits the version word so the high 16 bits are major and the low 16 bits minor, e.g.
		 * 0x00020005 gives 2.5.
		 */
		private void setVersion(long version) {
			major = (int) (version >> 16);
			minor = (int) (version & 0xffff);
		}
	}

	private long vma = 0;
	private long entry = 0;
	private long size = 0;
	private Version version = new Version();
	private String description = "";
	private boolean bootable = false;

	/**
	 * A file matching neither layout still yields an Image with bootable false and no version
	 * flag, so hasVersion and hasDescription return false.
	 */
	public Image(RandomAccessFile input) throws IOException, Exception {
		long fp = input.getFilePointer();

		try {
			if (tryReadNewImage(input)) {
				bootable = true;
				version.versionFlag = VersionFlag.VERSION_NEW;
			} else if (tryReadOldImage(input)) {
				bootable = true;

				version.versionFlag = VersionFlag.VERSION_OLD;
			}
		} finally {
			input.seek(fp);
		}
	}

	private boolean tryReadNewImage(RandomAccessFile input) throws IOException,
			Exception {
		NewHeader hdr;

		try {
			hdr = new NewHeader(input);
		} catch (Exception e) {
			return false;
		}

		if (hdr.magic != HEADER_MAGIC) {
			return false;
		}

		// In this layout size counts the whole file, so a 4096-byte file needs size 4096 and its
		// end magic at offset 4092.
		if (hdr.size != input.length()) {
			return false;
		}

		input.seek(hdr.size - 4);

		byte[] buf = new byte[4];
		input.read(buf);

		ByteBuffer b = ByteBuffer.wrap(buf);
		b.order(ByteOrder.LITTLE_ENDIAN);

		long endmagic = intToULong(b.getInt());

		if (endmagic != END_MAGIC) {
			return false;
		}

		// entry and description are addresses relative to vma; relocate turns them into file
		// offsets, e.g. vma 0x1000 and description 0x1200 read the string at offset 0x200.
		size = hdr.size;
		vma = hdr.vma;
		entry = relocate(hdr.entry);
		version.setVersion(hdr.version);
		long desc = relocate(hdr.description);
		description = readDescription(input, desc);

		return true;
	}

	private boolean tryReadOldImage(RandomAccessFile input) throws IOException,
			Exception {
		OldHeader hdr;

		try {
			hdr = new OldHeader(input);
		} catch (Exception e) {
			return false;
		}

		if (hdr.magic != HEADER_MAGIC) {
			return false;
		}

		// Here size excludes the four-byte end marker, so the marker sits at offset size and the
		// file is size + 4 bytes long.
		if ((hdr.size + 4) != input.length()) {
			return false;
		}

		input.seek(hdr.size);

		byte[] buf = new byte[4];
		input.read(buf);

		ByteBuffer b = ByteBuffer.wrap(buf);
		b.order(ByteOrder.LITTLE_ENDIAN);

		long endmagic = intToULong(b.getInt());

		if (endmagic != END_MAGIC) {
			return false;
		}

		size = hdr.size + 4;
		entry = 32;

		return true;
	}

	/**
	 * Reinterprets the int as unsigned 32 bits, e.g. -1 becomes 4294967295, so it compares
	 * correctly with the long magic constants.
	 */
	private static long intToULong(int i) {
		long l = i;
		if (l < 0)
			l += (1L << 32);

		return l;
	}

	private long relocate(long addr) {
		return addr - vma;
	}

	/**
	 * Reads bytes from the offset, casting each to one char, until a zero byte; reaching end of
	 * file first throws.
	 */
	private static String readDescription(RandomAccessFile input, long addr)
			throws IOException, Exception {
		StringBuilder str = new StringBuilder(30);
		input.seek(addr);

		while (true) {
			char c;

			try {
				c = (char) input.readByte();
			} catch (EOFException e) {
				throw new Exception("Image too short, cannot read description");
			}

			if (c == 0) {
				return str.toString();
			} else {
				str.append(c);
			}
		}
	}

	public boolean isBootable() {
		return bootable;
	}

	/**
	 * Old images never have a description, and a new image with an empty one also reports none.
	 */
	public boolean hasDescription() {
		return (version.versionFlag == VersionFlag.VERSION_NEW)
				&& !description.isEmpty();
	}

	public String getDescription() throws Exception {
		if (!hasDescription()) {
			throw new Exception("There is not such description");
		}

		return description;
	}

	public boolean hasVersion() {
		return version.versionFlag == VersionFlag.VERSION_NEW;
	}

	public Version getVersion() throws Exception {
		if (!hasVersion()) {
			throw new Exception("There is not such version");
		}

		return version;
	}
}
