/*
 * Feeds the app's bytes framewise to the vehicle unit, queuing its answers; host-to-device class
 * requests all succeed, only SET_LINE_CODING is read.
 */
package com.cylerel.stubs;

import android.hardware.usb.UsbConstants;

/**
 * Stand-in for the USB download cable, a serial adapter of the CDC-ACM class (communication
 * interface 0, data interface 1 with bulk endpoints), with a vehicle unit on its far end. It keeps
 * the line's baud rate from SET_LINE_CODING, so the unit hears only at the rate both ends use.
 */
public class UsbSerialCableStandIn extends UsbStandIn
{
	private final VehicleUnit unit;
	private final VehicleUnit.FrameReader frames = new VehicleUnit.FrameReader();
	private volatile int baud;

	public UsbSerialCableStandIn(VehicleUnit unit)
	{
		super("/dev/bus/usb/001/003", 0x1A86, 0x5523, "Stand-in download cable",
				usbInterface(0, UsbConstants.USB_CLASS_COMM, interruptIn(3)),
				usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, bulkIn(2), bulkOut(1)));
		this.unit = unit;
	}

	@Override
	protected synchronized void fromHost(byte[] data)
	{
		for (byte[] frame : frames.add(data))
			for (byte[] answer : unit.handle(frame, baud))
				toHost(answer);
	}

	@Override
	protected int control(int requestType, int request, int value, int index, byte[] buffer, int length)
	{
		if (requestType != (UsbConstants.USB_TYPE_CLASS | 0x01))
			return -1;
		if (request == 0x20 && length == 7)
			baud = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
		return length;
	}
}
