package com.cylerel.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a device plugged into the phone's USB host port (the phone and the device can't be
 * had here). A subclass is the device: it gets what the app writes to its bulk OUT endpoint and
 * queues what the app reads from its bulk IN endpoint and its interrupt endpoint. The two
 * Robolectric shadows below (registered in robolectric.properties) carry the app's
 * UsbDeviceConnection and UsbRequest calls to the attached stand-in.
 */
public abstract class UsbStandIn
{
	/** By identity: a connection left open by an earlier run keeps its own, detached device. */
	private static final Map<UsbDevice, UsbStandIn> ATTACHED = Collections.synchronizedMap(new IdentityHashMap<UsbDevice, UsbStandIn>());

	public final UsbDevice device;
	private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<byte[]>();
	private final LinkedBlockingQueue<byte[]> interrupts = new LinkedBlockingQueue<byte[]>();
	private byte[] current;
	private int currentPos;

	protected UsbStandIn(String name, int vendorId, int productId, String product, UsbInterface... interfaces)
	{
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
		configuration.setInterfaces(interfaces);
		device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", product, "1.0",
				new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub()
				{
					@Override
					public String getSerial(String packageName)
					{
						return "0001";
					}
				});
	}

	protected static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints)
	{
		UsbInterface iface = new UsbInterface(id, 0, "", usbClass, 0, 0);
		iface.setEndpoints(endpoints);
		return iface;
	}

	protected static UsbEndpoint bulkIn(int number)
	{
		return new UsbEndpoint(UsbConstants.USB_DIR_IN | number, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
	}

	protected static UsbEndpoint bulkOut(int number)
	{
		return new UsbEndpoint(number, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
	}

	protected static UsbEndpoint interruptIn(int number)
	{
		return new UsbEndpoint(UsbConstants.USB_DIR_IN | number, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
	}

	/**
	 * Plugs the device in, with the user's permission already given, and tells the app as the
	 * phone does.
	 */
	public void attach()
	{
		ATTACHED.put(device, this);
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	}

	public void detach()
	{
		shadowOf(usbManager()).removeUsbDevice(device);
		ATTACHED.remove(device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
	}

	private void broadcast(String action)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper();
	}

	private static UsbManager usbManager()
	{
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/**
	 * One transfer the app wrote to the bulk OUT endpoint.
	 */
	protected abstract void fromHost(byte[] data);

	/**
	 * A control transfer; returns the bytes moved or -1 to stall.
	 */
	protected int control(int requestType, int request, int value, int index, byte[] buffer, int length)
	{
		return -1;
	}

	protected byte[] rawDescriptors()
	{
		return null;
	}

	/**
	 * Queues one message for the bulk IN endpoint.
	 */
	protected void toHost(byte[] message)
	{
		toHost.add(message);
	}

	/**
	 * Queues one message for the interrupt endpoint.
	 */
	protected void interrupt(byte[] message)
	{
		interrupts.add(message);
	}

	protected void dropPendingReplies()
	{
		toHost.clear();
		current = null;
	}

	private synchronized int readToHost(byte[] buffer, int offset, int length, int timeout)
	{
		try
		{
			if (current == null || currentPos == current.length)
			{
				// A timeout of 0, which UsbDeviceConnection treats as infinite, waits only 1 ms
				// here.
				current = toHost.poll(Math.max(timeout, 1), TimeUnit.MILLISECONDS);
				currentPos = 0;
				if (current == null)
					return -1;
			}
		}
		catch (InterruptedException e)
		{
			return -1;
		}
		int n = Math.min(length, current.length - currentPos);
		System.arraycopy(current, currentPos, buffer, offset, n);
		currentPos += n;
		return n;
	}

	@Implements(UsbDeviceConnection.class)
	public static class Connection
	{
		@RealObject
		UsbDeviceConnection real;
		volatile Request queued;

		private UsbStandIn standIn()
		{
			UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
			return ATTACHED.get(device);
		}

		@Implementation
		protected boolean claimInterface(UsbInterface iface, boolean force)
		{
			return standIn() != null;
		}

		/**
		 * Interfaces are never really claimed or released, and close() releases nothing: the
		 * connection keeps working while the device stays attached.
		 */
		@Implementation
		protected boolean releaseInterface(UsbInterface iface)
		{
			return true;
		}

		@Implementation
		protected void close()
		{
		}

		@Implementation
		protected byte[] getRawDescriptors()
		{
			UsbStandIn s = standIn();
			return s == null ? null : s.rawDescriptors();
		}

		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
		{
			UsbStandIn s = standIn();
			return s == null ? -1 : s.control(requestType, request, value, index, buffer, length);
		}

		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout)
		{
			byte[] part = buffer == null ? null : Arrays.copyOfRange(buffer, offset, offset + length);
			int n = controlTransfer(requestType, request, value, index, part, length, timeout);
			if (part != null && n > 0)
				System.arraycopy(part, 0, buffer, offset, n);
			return n;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
		{
			return bulkTransfer(endpoint, buffer, 0, length, timeout);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
		{
			UsbStandIn s = standIn();
			if (s == null)
				return -1;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
			{
				s.fromHost(Arrays.copyOfRange(buffer, offset, offset + length));
				// The timeout is ignored and the whole length is reported as sent in one transfer.
				return length;
			}
			return s.readToHost(buffer, offset, length, timeout);
		}

		@Implementation
		protected UsbRequest requestWait()
		{
			UsbStandIn s = standIn();
			Request request = queued;
			byte[] message;
			try
			{
				if (s == null || request == null)
				{
					// Returns null after about 100 ms when no request is queued or no interrupt
					// message arrives, where the platform's requestWait blocks until a request
					// completes.
					Thread.sleep(100);
					return null;
				}
				message = s.interrupts.poll(100, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				return null;
			}
			if (message == null)
				return null;
			request.buffer.clear();
			request.buffer.put(message);
			queued = null;
			return request.real;
		}

		@Implementation
		protected UsbRequest requestWait(long timeout) throws TimeoutException
		{
			// The timeout is ignored and TimeoutException is never thrown.
			return requestWait();
		}
	}

	@Implements(UsbRequest.class)
	public static class Request
	{
		@RealObject
		UsbRequest real;
		private Connection connection;
		private ByteBuffer buffer;

		@Implementation
		protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint)
		{
			ReflectionHelpers.setField(real, "mEndpoint", endpoint);
			this.connection = Shadow.extract(connection);
			return true;
		}

		@Implementation
		protected boolean queue(ByteBuffer buffer, int length)
		{
			// The length is ignored: the whole interrupt message is later put into the buffer.
			this.buffer = buffer;
			connection.queued = this;
			return true;
		}

		@Implementation
		protected boolean queue(ByteBuffer buffer)
		{
			return queue(buffer, buffer.remaining());
		}

		@Implementation
		protected boolean cancel()
		{
			connection.queued = null;
			return true;
		}

		@Implementation
		protected void close()
		{
		}
	}
}
