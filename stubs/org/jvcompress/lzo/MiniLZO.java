/*
 * Stand-in for the MiniLZO port (not served by any registry here): LZO1X-1 compression, handed on
 * to lzo-core's LzoCompressor1x_1. The dictionary is lzo-core's own, so dict is not used.
 */
package org.jvcompress.lzo;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.lzo_uintp;
import org.jvcompress.util.MInt;

public class MiniLZO {
	/**
	 * Returns 0 on success, with the compressed length in outLen.v.
	 */
	public static int lzo1x_1_compress(byte[] in, int inLen, byte[] out, MInt outLen, int[] dict) {
		lzo_uintp len = new lzo_uintp(out.length);
		int ret = new LzoCompressor1x_1().compress(in, 0, inLen, out, 0, len);
		outLen.v = len.value;
		return ret;
	}
}
