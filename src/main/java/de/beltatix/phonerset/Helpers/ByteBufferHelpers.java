/*
 * Formats a ByteBuffer's bytes as uppercase hex pairs joined by single spaces. It reads by
 * absolute index from position plus offset, stops at the limit, and leaves the position unchanged.
 */
package de.beltatix.phonerset.Helpers;

import java.nio.ByteBuffer;

public class ByteBufferHelpers {
	public static String asHexString(ByteBuffer b, int offset, int len)
	{
		StringBuilder hex = new StringBuilder();
		int limit = Math.min(b.limit(), b.position() + offset + len);
		for(int i = b.position() + offset; i < limit; i++)
			hex.append(((i + 1) == limit) ? String.format("%02X", b.get(i)) : String.format("%02X ", b.get(i)));
		return hex.toString();
	}
	public static String asHexString(ByteBuffer b)
	{
		return asHexString(b, 0, b.limit());
	}
}
