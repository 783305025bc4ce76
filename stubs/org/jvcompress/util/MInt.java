/*
 * Stand-in for the MiniLZO port's mutable int (not served by any registry here): the compressor
 * returns the output length in v.
 */
package org.jvcompress.util;

public class MInt {
	public int v;
}
