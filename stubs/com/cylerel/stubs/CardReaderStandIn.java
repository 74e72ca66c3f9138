/*
 * Answers the app's CCID bulk messages with the card's ATR, APDU answers or slot status, and
 * signals card changes on the interrupt endpoint.
 */
package com.cylerel.stubs;

import android.hardware.usb.UsbConstants;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a USB smart-card reader of the CCID class (a reader can't be had here): one slot,
 * a bulk OUT, a bulk IN and an interrupt endpoint. It answers PC_to_RDR_IccPowerOn (the card's
 * ATR), PC_to_RDR_IccPowerOff, PC_to_RDR_SetParameters and PC_to_RDR_XfrBlock (the card's APDU
 * answer, or the echo of a PPS request, which the card takes), and tells of a card pulled out through RDR_to_PC_NotifySlotChange.
 */
public class CardReaderStandIn extends UsbStandIn
{
	private volatile TachographCard card;
	private volatile int pullOutAtFid = -1;

	public CardReaderStandIn(TachographCard card)
	{
		super("/dev/bus/usb/001/002", 0x076B, 0x3021, "Stand-in CCID reader",
				usbInterface(0, UsbConstants.USB_CLASS_CSCID, bulkOut(1), bulkIn(2), interruptIn(3)));
		this.card = card;
	}

	/**
	 * The card is pulled out when the app selects this file.
	 */
	public void pullOutWhenSelected(int fid)
	{
		pullOutAtFid = fid;
	}

	/**
	 * Puts another card into the slot.
	 */
	public void insert(TachographCard card)
	{
		this.card = card;
		interrupt(new byte[] { 0x50, 0x03 });
	}

	public void pullOut()
	{
		card = null;
		interrupt(new byte[] { 0x50, 0x02 });
	}

	@Override
	protected void fromHost(byte[] m)
	{
		if (m.length < 10)
			return;
		int type = m[0] & 0xFF;
		byte seq = m[6];
		// The header's dwLength is not checked: the data is everything after the 10-byte header.
		byte[] data = Arrays.copyOfRange(m, 10, m.length);
		TachographCard c = card;
		switch (type)
		{
			case 0x62:
				if (c == null)
					reply(0x80, seq, 0x42, 0xFE, null);
				else
				{
					c.reset();
					reply(0x80, seq, 0x00, 0x00, c.atr);
				}
				break;
			case 0x63:
				reply(0x81, seq, c == null ? 0x02 : 0x01, 0x00, null);
				break;
			case 0x61:
				reply(0x82, seq, c == null ? 0x42 : 0x00, 0x00, data);
				break;
			case 0x6F:
				if (c != null && data.length >= 7 && (data[1] & 0xFF) == 0xA4 && data[2] == 0x02
						&& (((data[5] & 0xFF) << 8) | (data[6] & 0xFF)) == pullOutAtFid)
				{
					pullOut();
					c = null;
				}
				if (c == null)
					reply(0x80, seq, 0x42, 0xFE, null);
				else
					reply(0x80, seq, 0x00, 0x00, data.length > 0 && data[0] == (byte) 0xFF ? data : c.apdu(data));
				break;
			default:
				reply(0x81, seq, 0x40, 0x00, null);
		}
	}

	private void reply(int type, byte seq, int status, int error, byte[] data)
	{
		int length = data == null ? 0 : data.length;
		byte[] r = new byte[10 + length];
		r[0] = (byte) type;
		r[1] = (byte) length;
		r[2] = (byte) (length >> 8);
		r[6] = seq;
		r[7] = (byte) status;
		r[8] = (byte) error;
		if (data != null)
			System.arraycopy(data, 0, r, 10, length);
		toHost(r);
	}

	/**
	 * Device, configuration, interface and CCID class descriptors: default clock 4 MHz, maximum
	 * data rate 344086 bps.
	 */
	@Override
	protected byte[] rawDescriptors()
	{
		byte[] device = { 18, 1, 0x10, 0x01, 0, 0, 0, 64, 0x6B, 0x07, 0x21, 0x30, 0, 1, 1, 2, 0, 1 };
		byte[] configuration = { 9, 2, 93, 0, 1, 1, 0, (byte) 0x80, 50 };
		byte[] iface = { 9, 4, 0, 0, 3, 0x0B, 0, 0, 0 };
		byte[] ccid = new byte[54];
		ccid[0] = 54;
		ccid[1] = 0x21;
		ccid[6] = 0x03;
		put32(ccid, 10, 4000);
		put32(ccid, 14, 12000);
		put32(ccid, 19, 10752);
		put32(ccid, 23, 344086);
		return TachographCard.concat(device, configuration, iface, ccid);
	}

	private static void put32(byte[] b, int offset, int v)
	{
		for (int i = 0; i < 4; i++)
			b[offset + i] = (byte) (v >> (8 * i));
	}

	/**
	 * GET_DESCRIPTOR of the manufacturer (1) and product (2) strings.
	 */
	@Override
	protected int control(int requestType, int request, int value, int index, byte[] buffer, int length)
	{
		if (request != 0x06 || (value >> 8) != 0x03)
			return -1;
		// Every string index but 1, index 0 included, gives the product text, while a USB device
		// answers index 0 with its language IDs.
		String text = (value & 0xFF) == 1 ? "Stand-in" : "CCID reader";
		byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
		int n = Math.min(length, chars.length + 2);
		byte[] d = TachographCard.concat(new byte[] { (byte) (chars.length + 2), 0x03 }, chars);
		System.arraycopy(d, 0, buffer, 0, n);
		return n;
	}
}
