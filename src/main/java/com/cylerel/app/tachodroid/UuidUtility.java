/*
 * Converts between a UUID and its 16 big-endian bytes, so that asUuid(asBytes(u)) equals u.
 */
package com.cylerel.app.tachodroid;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A UUID as its 16 bytes, most significant half first, and back.
 */
public class UuidUtility
{
	public static UUID asUuid(byte[] bytes)
	{
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// Java evaluates arguments left to right, so the first eight bytes are the high half.
		// Fewer than 16 bytes throws BufferUnderflowException, and any bytes after the 16th are
		// ignored.
		return new UUID(bb.getLong(), bb.getLong());
	}

	public static byte[] asBytes(UUID uuid)
	{
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return bb.array();
	}
}
