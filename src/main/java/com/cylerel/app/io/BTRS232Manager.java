/*
 * Connects to a Bluetooth device over an RFCOMM socket and exposes its streams through write,
 * read, reset and Destroy, the same calls USBRS232Manager offers for a USB adapter. The
 * constructor blocks on connect, and it either succeeds or throws IOException. A built object
 * therefore always holds an open socket and both streams until Destroy closes them.
 */
package com.cylerel.app.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial-port (SPP) RFCOMM link to a bonded Bluetooth download cable.
 */
public class BTRS232Manager
{
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice mDevice;
	private final BluetoothSocket mSocket;
	private final InputStream mInput;
	private final OutputStream mOutput;

	public BTRS232Manager(BluetoothDevice device) throws IOException
	{
		mDevice = device;
		mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		mSocket.connect();
		mInput = mSocket.getInputStream();
		mOutput = mSocket.getOutputStream();
	}

	public String getDeviceFriendlyName()
	{
		return mDevice.getName();
	}

	public int write(byte[] buffer, int size, int timeout) throws IOException
	{
		// Blocks until the stream takes all size bytes, flushes them out at once, and then reports
		// size as written.
		mOutput.write(buffer, 0, size);
		mOutput.flush();
		return size;
	}

	/**
	 * @return the bytes read, 0 when nothing is waiting.
	 */
	public int read(byte[] buffer, int size) throws IOException
	{
		// Polling available() keeps read from blocking. When nothing is waiting it sleeps 5 ms so
		// a caller's read loop does not spin, and an interrupt only ends that sleep early.
		int available = mInput.available();
		if (available <= 0)
		{
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
			}
			return 0;
		}
		// The count is capped by size, the buffer length and what is waiting. For example, size
		// 64, a 32-byte buffer and 10 waiting bytes reads at most 10.
		return mInput.read(buffer, 0, Math.min(Math.min(size, buffer.length), available));
	}

	/**
	 * Drops what is waiting to be read.
	 */
	public void reset() throws IOException
	{
		// Skips only what has already arrived; bytes still on the way are read later.
		mInput.skip(mInput.available());
	}

	public void Destroy()
	{
		try
		{
			mSocket.close();
		}
		catch (IOException e)
		{
		}
	}
}
