/*
 * Derives upload buffer sizes from the bootloader generation, the compression wish and whether
 * code runs from RAM or flash. All sizes are fixed once by calculate in the constructor, and the
 * getters only read them.
 */
package sytemex;

class UploadParameters {
	private static final float READ_SIZE_MULT = 1.3f;
	
	private static final int MAX_DATA_SIZE_20 = 8187;
	private static final int MAX_DATA_SIZE_10 = 2048;
	
	private int packetSize;
	private int chunkSize;
	private int blockSize;
	private boolean compress;
	private boolean newerBootloader;
	private boolean execRam;
	
	UploadParameters(boolean shouldCompress, boolean newerBootloader, boolean execRam) {
		// never compress when older bootloader is detected
		this.compress = shouldCompress && newerBootloader;
		this.newerBootloader = newerBootloader;
		this.execRam = execRam;
		calculate();
	}
	
	private void calculate() {
		if (newerBootloader) {
				packetSize = MAX_DATA_SIZE_20;
				chunkSize = MAX_DATA_SIZE_20;

			// With compression, a larger raw block is read per step: 8187 * 1.3 = 10643.1,
			// truncated to 10643.
			if (compress)
				blockSize = (int)(MAX_DATA_SIZE_20 * READ_SIZE_MULT);
			else
				blockSize = MAX_DATA_SIZE_20;

			// Round down to multiple of 4/64 for RAM/FLASH
			if (execRam) { 
				// Clearing the low two bits rounds down to a multiple of 4: 10643 becomes 10640,
				// and 8187 becomes 8184.
				blockSize = blockSize & 0xfffffffc; 
				chunkSize = chunkSize & 0xfffffffc; 
			} else { 
				// Clearing the low six bits rounds down to a multiple of 64: 10643 becomes 10624,
				// and 8187 becomes 8128.
				blockSize = blockSize & 0xffffffc0;
				chunkSize = chunkSize & 0xffffffc0;
			}
		} else {
			blockSize = MAX_DATA_SIZE_10;
			packetSize = MAX_DATA_SIZE_10;
			// Older bootloaders get a chunk size of 0.
			chunkSize = 0;
		}
	}
	
	byte[] getBuffer() {
		return new byte[blockSize];
	}
	
	byte[] getCompressBuffer() {
		// Sized at twice the block size; null when compression is off.
		return compress?new byte[2 * blockSize]:null;
	}
	
	int getBlockSize() {
		return blockSize;
	}
	
	int getChunkSize() {
		return chunkSize;
	}
	
	boolean getCompress() {
		return compress;
	}
	
	int getMaxPacketSize() {
		return packetSize;
	}
}
