/*
 * Constant tables for the device protocol: three MIN/MAX limit pairs and fixed request frames,
 * each kept as a ready byte array.
 */
package com.cylerel.lib.tachocore;

public class TachoProtocol
{
	/**
	 * Limits come in pairs with a shared prefix: P2 spans 20 to 1000, P3 10 to 5000, and P5 10 to
	 * 1200000.
	 */
	public static final int P2MIN = 20;
	public static final int P2MAX = 1000;
	public static final int P3MIN = 10;
	public static final int P3MAX = 5000;
	public static final int P5MIN = 10;
	public static final int P5MAX = 1200000;
	/**
	 * Values above 0x7F need the (byte) cast and are stored as negative Java bytes, so mask with &
	 * 0xFF when comparing them as numbers. final fixes only the array reference: every user shares
	 * one array, and writing into it changes it for every later send.
	 */
	public static final byte TC_WAKEUP[] =
	{ (byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0 };
	public static final byte TC_START_DIAG[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x02, (byte) 0x10, (byte) 0x81, (byte) 0xF1 };
	public static final byte TC_VERIFY_9600[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x04, (byte) 0x87, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0xEC };
	public static final byte TC_VERIFY_115200[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x04, (byte) 0x87, (byte) 0x01, (byte) 0x01, (byte) 0x05, (byte) 0xF0 };
	public static final byte TC_CHANGE_CONNECTION_SPEED[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x03, (byte) 0x87, (byte) 0x02, (byte) 0x03, (byte) 0xED };
	public static final byte TC_START_READ[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x0A, (byte) 0x35, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x99 };
	public static final byte TC_END_READ[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x01, (byte) 0x37, (byte) 0x96 };
	public static final byte TC_END[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x01, (byte) 0x82, (byte) 0xE1 };
	public static final byte TC_READ_1[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x02, (byte) 0x36, (byte) 0x01, (byte) 0x97 };
	public static final byte TC_READ_2[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x06, (byte) 0x36, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	public static final byte TC_READ_3[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x02, (byte) 0x36, (byte) 0x03, (byte) 0x99 };
	public static final byte TC_READ_4[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x02, (byte) 0x36, (byte) 0x04, (byte) 0x9A };
	public static final byte TC_READ_5[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x02, (byte) 0x36, (byte) 0x05, (byte) 0x9B };
	public static final byte TC_READ_CARD[] =
	{ (byte) 0x80, (byte) 0xEE, (byte) 0xF0, (byte) 0x02, (byte) 0x36, (byte) 0x06, (byte) 0x9C };
}
