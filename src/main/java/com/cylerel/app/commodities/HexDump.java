/*
 * Formats a byte array as text, two upper-case hex digits per byte, with null mapped to the word
 * "null".
 */
package com.cylerel.app.commodities;

public class HexDump
{
	/**
	 * Upper-case hex, two digits a byte, no separators; null gives "null".
	 */
	public static String toHexString(byte[] array)
	{
		if (array == null)
			return "null";
		StringBuilder sb = new StringBuilder(array.length * 2);
		for (byte b : array)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
