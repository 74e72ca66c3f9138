/*
 * Drives a CDC-ACM serial adapter through Android's USB host API. probeDevice picks devices that
 * have a data interface. The constructor finds the bulk IN and OUT endpoints and the communication
 * interface's id, then opens the device and claims the interface; goodInitialized turns true only
 * when every step succeeds. setParameters, write and read use mConnection and the endpoints
 * directly, so callers check goodInitialized first. Destroy releases the interface and closes the
 * connection.
 */
package com.cylerel.app.io;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * A USB serial adapter of the CDC-ACM family (USB class 02 communication interface with a class
 * 0A data interface): line coding through the communication interface, data through the bulk
 * endpoints of the data interface.
 */
public class USBRS232Manager
{
	/**
	 * Request type of a class request addressed to an interface (recipient bits 0x01), sent host
	 * to device.
	 */
	private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
	/**
	 * CDC class request codes. Set line coding carries a 7-byte block of rate, stop bits, parity
	 * and data bits; set control line state carries the line bits in wValue.
	 */
	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_CONTROL_LINE_STATE = 0x22;
	private static final int DEFAULT_TIMEOUT = 1000;
	/**
	 * Only 20 ms, so read acts like a poll and returns 0 soon when nothing arrives.
	 */
	private static final int READ_TIMEOUT = 20;

	public boolean goodInitialized = false;

	private final UsbDevice mDevice;
	private final UsbInterface mInterface;
	private UsbDeviceConnection mConnection;
	private UsbEndpoint mReadEndpoint, mWriteEndpoint;
	/**
	 * wIndex of the control requests: the id of the communication interface, or 0 when the device
	 * has none.
	 */
	private int mControlIndex = 0;

	/**
	 * @return non-zero when the device has a CDC data interface.
	 */
	public static int probeDevice(UsbDevice device)
	{
		for (int i = 0; i < device.getInterfaceCount(); i++)
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
				return 1;
		return 0;
	}

	/**
	 * Opens the device on the given interface; goodInitialized stays false unless it is the data
	 * interface with a bulk endpoint each way.
	 */
	public USBRS232Manager(UsbManager manager, UsbDevice device, UsbInterface iface)
	{
		mDevice = device;
		mInterface = iface;
		// Any other interface returns with no connection opened, so goodInitialized stays false
		// and Destroy does nothing.
		if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA)
			return;
		for (int i = 0; i < iface.getEndpointCount(); i++)
		{
			UsbEndpoint ep = iface.getEndpoint(i);
			if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
				continue;
			// When several bulk endpoints share a direction, the last one found is used.
			if (ep.getDirection() == UsbConstants.USB_DIR_IN)
				mReadEndpoint = ep;
			else
				mWriteEndpoint = ep;
		}
		// Line settings go to the communication interface and not to the data one, so its id is
		// looked up across the whole device; the last match wins.
		for (int i = 0; i < device.getInterfaceCount(); i++)
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
				mControlIndex = device.getInterface(i).getId();
		if (mReadEndpoint == null || mWriteEndpoint == null)
			return;
		mConnection = manager.openDevice(device);
		if (mConnection == null)
			return;
		// With force true, claimInterface detaches a kernel driver bound to the interface; its
		// result alone decides goodInitialized.
		goodInitialized = mConnection.claimInterface(iface, true);
	}

	public String getDeviceFriendlyName()
	{
		String name = mDevice.getProductName();
		return name == null ? mDevice.getDeviceName() : name;
	}

	/**
	 * @param parity
	 *            0 none, 1 odd, 2 even
	 */
	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException
	{
		// A little-endian rate followed by char format, parity and data bits. For example, 9600
		// baud with 8 data bits, no parity and 1 stop bit gives 80 25 00 00 00 00 08. A stopBits
		// of 2 maps to code 2; any other value maps to 0 (one stop bit).
		byte[] lineCoding = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
				(byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
		// Line coding is sent first, then DTR and RTS are raised (wValue 0x03). A negative result
		// from either request throws, and the second request is skipped if the first fails.
		if (mConnection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, mControlIndex, lineCoding, lineCoding.length, DEFAULT_TIMEOUT) < 0
				|| mConnection.controlTransfer(USB_RT_ACM, SET_CONTROL_LINE_STATE, 0x03, mControlIndex, null, 0, DEFAULT_TIMEOUT) < 0)
			throw new IOException("setParameters");
	}

	/**
	 * @return the bytes written; a timeout of 0 or less waits the default time.
	 */
	public int write(byte[] buffer, int size, int timeout) throws IOException
	{
		// A short transfer returns fewer than size bytes without error; only a failed transfer
		// throws.
		int n = mConnection.bulkTransfer(mWriteEndpoint, buffer, size, timeout > 0 ? timeout : DEFAULT_TIMEOUT);
		if (n < 0)
			throw new IOException("write");
		return n;
	}

	/**
	 * @return the bytes read, 0 when nothing came.
	 */
	public int read(byte[] buffer, int size) throws IOException
	{
		int n = mConnection.bulkTransfer(mReadEndpoint, buffer, Math.min(size, buffer.length), READ_TIMEOUT);
		// A timeout and a failed transfer both come back as 0, the same as silence on the line.
		return n < 0 ? 0 : n;
	}

	/**
	 * Drops what is waiting to be read.
	 */
	public void reset() throws IOException
	{
		byte[] buffer = new byte[64];
		// Loops until one 20 ms read brings nothing, so data that keeps arriving keeps the loop
		// going.
		while (read(buffer, buffer.length) > 0)
			;
	}

	public void Destroy()
	{
		if (mConnection == null)
			return;
		mConnection.releaseInterface(mInterface);
		mConnection.close();
		// Clearing the connection makes a second Destroy return at once.
		mConnection = null;
	}
}
