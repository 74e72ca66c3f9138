/*
 * Drives a USB smart-card reader that speaks the CCID bulk protocol, and reads and writes files on
 * the inserted card with ISO 7816 APDUs. The constructor claims the interface, finds the bulk-in,
 * bulk-out and interrupt endpoints, and then InitCCID power-cycles the card and starts a thread
 * that turns interrupt notices into listener calls and ICCPresent updates. StartReadCard powers
 * the card, decodes the ATR and may negotiate a faster rate with PPS. That negotiation uses clock
 * figures that getReaderFriendlyName must have loaded first. The SC_ methods then wrap APDUs in
 * CCID XfrBlock messages through TransferAPDUToCCID, which stores the card's status word in LastSW
 * for the caller to check straight after. BreakReadCard and card removal abort a transfer from
 * another thread, and Destroy stops the thread and closes the connection.
 */
package com.cylerel.app.io;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.cylerel.app.esm.ESMStructures;
import com.cylerel.lib.tachocore.LibInit;
import com.cylerel.lib.tachocore.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PCSCManager
{
	
	/**
	 * Result of one elementary-file read: the FID, the bytes read, and the bytes returned by the
	 * hash APDU when one was requested (otherwise null).
	 */
	public class SC_FileEF_Data
	{
		public int FID;
		public byte[] data = null;
		public byte[] hash = null;
	}
	
	/**
	 * Timeout of each single bulk read inside TransferAPDUToCCID; the transfer only gives up after
	 * READ_FAIL_WAIT_TIMEOUT passes with no data.
	 */
	public static int READ_WAIT_TIMEOUT = 400;//ms
	
	/**
	 * USB CCID message types: 0x5x arrive on the interrupt endpoint, 0x6x and 0x7x are host
	 * commands placed in byte 0 of the bulk-out header.
	 */
	public final byte RDR_to_PC_NotifySlotChange = 0x50;
	public final byte RDR_to_PC_HardwareError = 0x51;
	
	public final byte PC_to_RDR_SetParameters = 0x61;
	public final byte PC_to_RDR_IccPowerOn = 0x62;
	public final byte PC_to_RDR_IccPowerOff = 0x63;
	public final byte PC_to_RDR_GetSlotStatus = 0x65;
	public final byte PC_to_RDR_Secure = 0x69;
	public final byte PC_to_RDR_T0APDU = 0x6A;
	public final byte PC_to_RDR_Escape = 0x6B;
	public final byte PC_to_RDR_GetParameters = 0x6C;
	public final byte PC_to_RDR_ResetParameters = 0x6D;
	public final byte PC_to_RDR_IccClock = 0x6E;
	public final byte PC_to_RDR_XfrBlock = 0x6F;
	public final byte PC_to_RDR_Mechanical = 0x71;
	public final byte PC_to_RDR_Abort = 0x72;
	public final byte PC_to_RDR_SetDataRateAndClockFrequency = 0x73;
	
	/**
	 * Reader-to-host reply types carried in byte 0 of a bulk-in reply.
	 */
	public final byte RDR_to_PC_DataBlock = (byte) 0x80;
	public final byte RDR_to_PC_SlotStatus = (byte) 0x81;
	public final byte RDR_to_PC_Parameters = (byte) 0x82;
	public final byte RDR_to_PC_Escape = (byte) 0x83;
	public final byte RDR_to_PC_DataRate = (byte) 0x84;
	
	/**
	 * The string type goes in the high byte of wValue for GET_DESCRIPTOR, 0x21 marks the CCID
	 * class descriptor in the raw descriptor walk, and 10 is the size of every CCID message
	 * header.
	 */
	protected static final int LIBUSB_DT_STRING = 0x03;
	protected static final int STD_USB_REQUEST_GET_DESCRIPTOR = 0x06;
	private static final int CCID_DESCRIPTOR_TYPE = 0x21;
	protected static final int MIN_USBCCID_PACKET_SIZE = 10;
	
	/**
	 * Bit masks ORed into availableProtocols by ATRDecodeAtr.
	 */
	public final int SCARD_PROTOCOL_UNDEFINED = 0x0000;
	public final int SCARD_PROTOCOL_T0 = 0x0001; /**< T=0 active protocol. */
	public final int SCARD_PROTOCOL_T1 = 0x0002; /** < T=1 active protocol. */
	public final int SCARD_PROTOCOL_RAW = 0x0004;
	public final int SCARD_PROTOCOL_T15 = 0x0008;
	
	/**
	 * currentProtocol is assigned only inside ATRDecodeAtr and only while still undefined, so the
	 * first decoded card fixes it for the life of this object.
	 */
	private int preferedProtocol = SCARD_PROTOCOL_T1;
	private int currentProtocol = SCARD_PROTOCOL_UNDEFINED;
	private int availableProtocols = SCARD_PROTOCOL_UNDEFINED;
	/**
	 * Interface bytes TA1..TD1 of the last ATR; an absent byte is stored as -1.
	 */
	private short TAi,TBi,TCi,TDi;
	
	/**
	 * Filled by the constructor from the claimed interface and set to null by Destroy, after which
	 * no transfer can run.
	 */
	private UsbEndpoint mReadEndpoint;
	private UsbEndpoint mWriteEndpoint;
	private UsbEndpoint mControlEndpoint;
	private UsbDeviceConnection mConnection;
	private CCIDListener mListener;
	
	UsbInterface iface;
	
	/**
	 * True only when the interface was claimed and all three endpoint kinds were found.
	 */
	public boolean goodInitialized = false;
	
	/**
	 * Cleared by BreakReadCard from another thread; TransferAPDUToCCID checks it on each loop pass
	 * and throws, and StartReadCard sets it back.
	 */
	private volatile boolean allowReadCard = true;
	
	private int deviceVendorID=0;
	private int deviceProductID=0;
	
	/**
	 * Written by the interrupt thread on slot-change notices and by GetSlotStatusFromReply after
	 * every parsed reply; TransferAPDUToCCID throws TachoExceptionICCPresent while it is false.
	 */
	public boolean ICCPresent = false;
	
	
	/**
	 * Destroy clears the flag and cancels the pending request so that requestWait in the interrupt
	 * thread returns.
	 */
	volatile boolean activeControlEndpointThread = false;
	volatile UsbRequest controlEndpointRequest = null;
	
	
	/**
	 * Static, so it is shared by every instance; written as bSeq into each request and incremented
	 * once per parsed reply.
	 */
	static byte sequenceCodeForICCRequests = 0;
	
	/**
	 * Opens the device and claims the interface with force set, then sorts endpoints: bulk IN
	 * reads, bulk OUT writes, and the last interrupt endpoint seen carries notices. When the claim
	 * fails or an endpoint kind is missing, goodInitialized stays false and InitCCID is not run.
	 */
	public PCSCManager(UsbManager manager, UsbDevice device, UsbInterface iface, CCIDListener cli)
	{
		super();
		boolean ok = false;
		this.iface = iface;
		mConnection = manager.openDevice(device);
		mListener = cli;
		deviceVendorID = device.getVendorId();
		deviceProductID = device.getProductId();
		Log.d("TachoCore","VendroID="+Integer.toHexString(deviceVendorID)+", ProductID="+Integer.toHexString(deviceProductID));
		if(mConnection.claimInterface(this.iface, true))
		{
			for(int i=0;i<this.iface.getEndpointCount();i++)
			{
				UsbEndpoint ep = this.iface.getEndpoint(i);
				switch(ep.getType())
				{
					case UsbConstants.USB_ENDPOINT_XFER_BULK:
						if(ep.getDirection() == UsbConstants.USB_DIR_IN)
							mReadEndpoint = ep;
						else
							mWriteEndpoint = ep;
						
						break;
					case UsbConstants.USB_ENDPOINT_XFER_INT:
						mControlEndpoint = ep;				
						break;
				}
				
			}
			if(mReadEndpoint!=null && mWriteEndpoint!=null && mControlEndpoint!=null)
				ok = true;
			goodInitialized = ok;
			if(ok)
				InitCCID();
		}
			
		
	}
	
	/**
	 * @example Interface 0
		Interface Descriptor:
		  bLength                 9
		  bDescriptorType         4
		  bInterfaceNumber        0
		  bAlternateSetting       0
		  bNumEndpoints           3
		  bInterfaceClass         11 Chip/SmartCard
		  bInterfaceSubClass      0
		  bInterfaceProtocol      0
		  iInterface              0
		
		2B 21 10 01 
		00 
		00 00 00 00 
		FF E9 0F 00 
		02 00 00 
		FF 00 00 00 
		00 00 00 00 
		BD 13 00 00 
		00 
		00 
		40 
		00 
		08 
		03 00 
		FF FF 
		00 00 00 00 00 00 00 00 
		01 
		00 
		00 
		00 00 00 00 
	 */
	private int GetInt(byte[] data, int offset)
	{
		// Little-endian 32-bit read of four bytes: 10 27 00 00 gives 0x2710 = 10000.
		return (data[offset]&0xFF)+((data[offset+1]&0xFF)<<8)+((data[offset+2]&0xFF)<<16)+((data[offset+3]&0xFF)<<24);
	}
	
	/**
	 * First walks the raw descriptors by their bLength until it finds the CCID class descriptor,
	 * and keeps its clock and rate fields for the PPS step in StartReadCard. It then fetches the
	 * manufacturer and product strings whose indexes sit at bytes 14 and 15 of the device
	 * descriptor, which begins the raw descriptor block.
	 */
	public String getReaderFriendlyName()
	{
		String s1 = "";
		String s2 = "";
		byte rawDescriptor1[] = mConnection.getRawDescriptors();
		if(rawDescriptor1!=null)
		{
			//check default and max clock and datarate
			for(int i=0;i<rawDescriptor1.length;)
			{
				// The descriptor's first byte is its length, so adding it to i moves to the next
				// descriptor.
				int size = (rawDescriptor1[i]&0xFF);
				if ((rawDescriptor1[i+1]&0xFF) == CCID_DESCRIPTOR_TYPE)
				{
					// The offsets from the start of the descriptor are 10, 14, 19 and 23, which
					// are the positions of dwDefaultClock, dwMaximumClock, dwDataRate and
					// dwMaxDataRate in the CCID class descriptor.
					dwDefaultClock =  GetInt(rawDescriptor1,i+2+8);
					Log.d("TachoCore","CCID dwDefaultClock: "+dwDefaultClock);
					dwMaximumClock =  GetInt(rawDescriptor1,i+2+12);
					Log.d("TachoCore","CCID dwMaximumClock: "+dwMaximumClock);
					dwMaxDataRate =  GetInt(rawDescriptor1,i+2+21);
					dwDataRate =  GetInt(rawDescriptor1,i+2+17);
					Log.d("TachoCore","CCID dwDataRate: "+dwDataRate);
					Log.d("TachoCore","CCID dwMaxDataRate: "+dwMaxDataRate);
					
					break;
				}
				i += size;
			}
		}
	
		try {
			byte[] buff = new byte[255];
			byte vendorIndex = rawDescriptor1[14];
			byte productIndex = rawDescriptor1[15];
			// wValue packs the descriptor type in the high byte and the string index in the low
			// byte; a string descriptor starts with two header bytes, so the text is the UTF-16LE
			// bytes from offset 2 onward.
			int rd1 = mConnection.controlTransfer(UsbConstants.USB_DIR_IN, STD_USB_REQUEST_GET_DESCRIPTOR, (LIBUSB_DT_STRING<<8)|vendorIndex, 0, buff, 255, 2000);
			if(rd1 > 0)
			{
				s1 = new String(buff,2,rd1-2,"UTF-16LE");
			}
			rd1 = mConnection.controlTransfer(UsbConstants.USB_DIR_IN, STD_USB_REQUEST_GET_DESCRIPTOR, (LIBUSB_DT_STRING<<8)|productIndex, 0, buff, 255, 2000);
			if(rd1 > 0)
			{
				s2 = new String(buff,2,rd1-2,"UTF-16LE");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// A blank manufacturer replaces the product name: s1 "" gives " PCSC generic", which is
		// trimmed to "PCSC generic"; s1 "Maker" with s2 "Reader" gives "Maker Reader".
		return (s1+" "+(s1.trim().isEmpty() ? "PCSC generic" : s2)).trim();
	}
	
	public void BreakReadCard()
	{
		// Only sets the abort flag; the running transfer sees it on its next loop pass and throws
		// connection_break_card.
		Log.d("TachoCore","");
		allowReadCard = false;
	}
	
	/**
	 * Sends IccPowerOff, ignoring any failure, then waits RESET_WAIT_TIMEOUT so the card is off
	 * before the next power-on.
	 */
	private void PowerOff()
	{
		try
		{
			TransferRAWToCCID(PC_to_RDR_IccPowerOff, null);
		} catch (IOException e1)
		{
		}
		try
		{
			Thread.sleep(RESET_WAIT_TIMEOUT);
		} catch (InterruptedException e)
		{
		}
	}
	
	public boolean StartReadCard(boolean skip_pts) throws IOException, TachoException
	{
		// Power-cycles the card and takes the data of the IccPowerOn reply as the ATR; returns
		// false when no card is present or the ATR does not decode. Unless skip_pts is set, it
		// compares the card's rate with the reader's default rate and sends a PPS when the card is
		// faster.
		allowReadCard = true;
		
		//Power off
		PowerOff();
		//Power on
		byte[] atr = TransferRAWToCCID(PC_to_RDR_IccPowerOn,null);
		//decode ATR
		if(!ICCPresent || atr==null || atr.length == 0 || !ATRDecodeAtr(atr))
			return false;
		
		//Negotiate a specific tranmission protocol and a data rate using PPS
		if (!skip_pts) 
		{
			// PPS frame: PPSS 0xFF, PPS0, PPS1 and a check byte that sendPTS fills; bit 0x10 of
			// PPS0 announces that PPS1 follows.
			byte[] pts1 = new byte[] {(byte) 0xff, 0, 0, 0};
			boolean proceed_pts = true;

			Log.d("TachoCore","");
			// TA1's high nibble indexes F and its low nibble indexes D; an absent TA1 (-1) gives
			// index 15 for both, so F is 0 and PPS is skipped.
			int F = atr_f_table[(TAi & 0xF0) >> 4];
			int D = atr_d_table[TAi & 0x0F];
			int card_baudrate=-1,ctrl_baudrate=-1;
			
			if (dwDefaultClock != 0 && F!= 0)
			{
				// Example: TA1 0x96 gives F 512 and D 32; with a 4000 kHz default clock the card
				// rate is 32*4000*1000/512 = 250000 and the default rate is 4000000/372 = 10752.
				card_baudrate = D * dwDefaultClock * 1000 / F;
				ctrl_baudrate = ATR_DEFAULT_D * dwDefaultClock * 1000 / ATR_DEFAULT_F;
				Log.d("TachoCore","card baudrate="+card_baudrate+", default baudrate="+ctrl_baudrate);
			}
			else
				proceed_pts = false;

			// A card at the default rate needs no PPS
			if (proceed_pts && card_baudrate > ctrl_baudrate) 
			{
				// A card faster than the reader takes the lower rate found below
				if (card_baudrate <= dwMaxDataRate + 2 || TAi <= 0x97)
				{
					// Set PTSS
					pts1[1] |= 0x10;
					// Set PTS0 = TA1 if present
					pts1[2] = (byte) TAi;
					
					// No baudrate change if difference is too small
					if ((card_baudrate > dwMaxDataRate + 2) && (TAi <= 0x97))
					{
						// Steps TA1 down one value at a time, as far as 0x93, and keeps the first
						// candidate the reader can handle. Example: with TA1 0x96, dwMaxDataRate
						// 200000 and a 4000 kHz clock, 0x95 gives 16*4000000/512 = 125000, so PPS1
						// becomes 0x95; if no candidate fits, PPS1 keeps TA1.
						int d_candidate = 0;
						int i = TAi;
						
						while (i >= 0x94)
						{
							i--;
							F = atr_f_table[(i & 0xf0) >> 4];
							d_candidate = atr_d_table[i & 0x0f];
							if (dwDefaultClock * 1000 * d_candidate / F <= dwMaxDataRate)
							{
								// Set PTSS
								pts1[1] |= 0x10;
								// Set PTS0 = TA1 if present
								pts1[2] = (byte) i;
								break;
							}
						}
					}
				}
				else
				{
					// Reached when the card is faster than the reader's maximum and TA1 is above
					// 0x97, so there is no lower candidate to try.
					throw new TachoException("Czytnik jest niekompatybilny");
				}

				//Send pts
				sendPTS(pts1);
			}
		}
		
		// Reflects the slot status of the last reply, including the PPS and power-on exchanges;
		// the result of sendPTS is not used.
		return ICCPresent;
	}
	
	private boolean sendPTS(byte[] pts) throws IOException
	{
		boolean proceed_pts = true;
        
        // Puts T=1 in the low nibble of PPS0 only when T=1 is preferred and the ATR offered it.
        if (preferedProtocol == SCARD_PROTOCOL_T1 && 0 != (availableProtocols & SCARD_PROTOCOL_T1))
        	pts[1] |= 0x01;

        //last byte carries the XOR checksum of the frame
        for(int i=0;i!=(pts.length-1);i++)
        	pts[pts.length-1]^=pts[i];
        
        //send pts frame in an XfrBlock; a card that takes it echoes it
        boolean ptsAccepted = Arrays.equals(TransferRAWToCCID(PC_to_RDR_XfrBlock, pts), pts);
        
        // set params
        byte[] params = new byte[] {0x11, 0x00, 0x00, 0x0A, 0x00};
        // Carries the Fi/Di byte actually proposed in the frame, which may be the lowered
        // candidate, into the first byte of the CCID parameter block, whose five-byte layout
        // matches the zero protocol byte that CCIDMessage_Request writes into the header.
        params[0] = pts[2];
        
        // The check byte is the XOR of all earlier bytes, written into the last byte, which starts
        // at 0: FF 11 96 00 becomes FF 11 96 78. Bit 1 of the second parameter byte marks inverse
        // convention.
        if (ATR_CONVENTION_INVERSE)
    		params[1] |= 0x02;
        
        // An absent TC1 is -1, so the guard-time byte stays 0.
        if (TCi > 0)
        	params[2] = (byte) TCi;
        
       	try
       	{
       		// A frame that is not echoed takes the same recovery path as a failed SetParameters:
       		// the card is power-cycled back to its default parameters and false is returned. An
       		// IOException from that power-on propagates.
       		if (!ptsAccepted)
       			throw new IOException(str(R.string.error_reading));
       		TransferAPDUToCCID(PC_to_RDR_SetParameters,params,true);
       	}
       	catch (Exception e)
       	{
       		PowerOff();
       		TransferRAWToCCID(PC_to_RDR_IccPowerOn,null);
       		proceed_pts = false;
       	}
        
        return proceed_pts;		
	}
	
	/**
	 * Powers the card off and ignores any failure; unlike PowerOff, it does not wait afterwards.
	 */
	public void FinishReadCard()
	{
		//stop read/write
		try
		{
			TransferRAWToCCID(PC_to_RDR_IccPowerOff,null);
		} catch (Exception e)
		{
		}
	
	}
	
	/**
	 * WRITE_WAIT_TIMEOUT also bounds each read in TransferRAWToCCID, and READ_FAIL_WAIT_TIMEOUT is
	 * the longest silence TransferAPDUToCCID tolerates.
	 */
	final int RESET_WAIT_TIMEOUT = 200;//ms
	final int WRITE_WAIT_TIMEOUT = 500;//ms
	final int READ_FAIL_WAIT_TIMEOUT = 8000;//ms
	final int RAW_WAIT_TIMEOUT = 2000;//ms
	
	/**
	 * Power-cycles the card, reports the initial presence to the listener as slot 0 with the
	 * changed flag false, and then starts the interrupt-endpoint thread.
	 */
	private void InitCCID()
	{
		
		//Power off
		try
		{
			TransferRAWToCCID(PC_to_RDR_IccPowerOff,null);
		} catch (IOException e1)
		{
		}
		try
		{
			Thread.sleep(RESET_WAIT_TIMEOUT);
		} catch (InterruptedException e)
		{
		}
		
		try
		{
			TransferRAWToCCID(PC_to_RDR_IccPowerOn,null);
		} catch (IOException e1)
		{
		}
		if(mListener!=null)
			mListener.onCCIDMessage((byte)0, ICCPresent, false);
		
		activeControlEndpointThread = true;
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
			
				try
				{
					// requestWait returns whichever request on the connection completes, so
					// responses from other endpoints are ignored and the same request is queued
					// again.
					controlEndpointRequest = new UsbRequest();
					controlEndpointRequest.initialize(mConnection, mControlEndpoint);
					int packetSize = mControlEndpoint.getMaxPacketSize();
					ByteBuffer buffer = ByteBuffer.allocate(packetSize);
					while(activeControlEndpointThread)
					{
						controlEndpointRequest.queue(buffer, packetSize);
						UsbRequest response =  mConnection.requestWait();
						if (activeControlEndpointThread && response!=null && response.getEndpoint() == mControlEndpoint)
						{
							if(mListener!=null)
							{
								switch(buffer.get(0) & 0xFF)
								{
								case RDR_to_PC_NotifySlotChange:
									// bmSlotICCState of slot 0: bit 0 means a card is present and
									// bit 1 means the state changed, so 0x03 reports a present
									// card that was just inserted.
									int data = (buffer.get(1) & 0xFF);
									ICCPresent = (data & 0x01)!=0;
									mListener.onCCIDMessage((byte)0,ICCPresent,(data & 0x02)!=0);
									break;
								case RDR_to_PC_HardwareError:
									// Passes byte 1 (slot) and byte 3 (hardware error code) of the
									// notice.
									mListener.onCCIDHardwareError((byte)(buffer.get(1) & 0xFF),(byte)(buffer.get(3) & 0xFF));
									break;
								}
							}
							// Resets the buffer position before the next queue.
							buffer.clear();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Keeps the flag false once the thread has stopped, including after an
					// exception.
					activeControlEndpointThread = false;
				}
			}
		});
		th.start();
		
	}
	
	public void Destroy()
	{
		// The connection is released under the same monitor that TransferAPDUToCCID and
		// TransferRAWToCCID hold, so it is not closed during a transfer; the object cannot be used
		// again afterwards.
		activeControlEndpointThread = false;
		if(controlEndpointRequest!=null)
			controlEndpointRequest.cancel();
		controlEndpointRequest = null;
		synchronized(this)
		{
			if(mConnection!=null)
			{
				if(iface!=null)
				mConnection.releaseInterface(iface);
				mConnection.close();
			}
			mConnection = null;
			mWriteEndpoint = null;
			mReadEndpoint = null;
			mControlEndpoint = null;
		}
	}

	public void SC_SelectFile(int FID) throws TachoException
	{
		// SELECT of an EF under the current DF (P1 02), with no response data (P2 0C), and the FID
		// in big-endian order: FID 0x0501 gives the bytes 05 01.
		byte[] selectFile = new byte[] {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, (byte) (FID >> 8), (byte) FID};
		Log.d("TachoCore",""+Integer.toHexString(FID));
		TransferAPDUToCCID(selectFile);
		
		if((LastSW & 0xFFFF)!=0x9000)
			throw new TachoException(str(R.string.error_reading));
	}
	
	public SC_FileEF_Data SC_ReadFileEF(int FID, int size,boolean include_signature_hash)throws TachoException, IOException
	{
		// chunkOffset only affects the file name shown in progress messages.
		return SC_ReadFileEF(FID,size,include_signature_hash,0);
	}
	
	
	/**
	 * Selects the file, optionally asks the card to hash it before reading, and then reads it with
	 * READ BINARY in chunks of at most readBufferSize-12 = 243 bytes. It optionally fetches 0x80
	 * bytes with the 00 2A 9E 9A command afterwards. SW 6100 is accepted as success, and 6982 maps
	 * to the access error. Example: a size of 500 reads 243, then 243, then 14 bytes.
	 */
	public SC_FileEF_Data SC_ReadFileEF(int FID, int size,boolean include_signature_hash,int chunkOffset)throws TachoException, IOException
	{
		SC_FileEF_Data fd = new SC_FileEF_Data();
		fd.data = new byte[size];
		fd.FID = FID;
		
		String fn = ESMStructures.GetEFFileName(FID,chunkOffset);
		
		int buf_len = size;
		int data_len = 0;
		int currentoffset = 0;
		
		
		if(mListener!=null)
			mListener.ProgressBarSet(fn+" - "+str(R.string.data_smallcaps));

		SC_SelectFile(FID);
       
		if(include_signature_hash)
		{
			Log.d("TachoCore","APDU Compute hash file");

			TransferAPDUToCCID(new byte[] {(byte) 0x80, 0x2A, (byte) 0x90, 0x00});
			if((LastSW & 0xFFFF)!=0x9000)
				throw new TachoException(str(R.string.error_reading));
		}
		
		data_len = Math.min(readBufferSize-12, buf_len);
		
		while (buf_len > 0 ) 
		{
			byte[] resp;
			
			Log.d("TachoCore","APDU Read binary file from pos="+currentoffset+", len="+data_len);
			// P1 and P2 hold the offset, high byte first, and Le is the chunk length.
			resp = TransferAPDUToCCID(new byte[] {0x00, (byte) 0xB0, (byte) (currentoffset >> 8), (byte) currentoffset, (byte) data_len});
			
			if((LastSW & 0xFFFF)!=0x9000 && (LastSW & 0xFFFF)!=0x6100)
			{
				Log.d("TachoCore",""+Integer.toHexString(LastSW));
				if((LastSW & 0xFFFF)==0x6982)
					throw new TachoException(str(R.string.error_bad_authority_to_read));
	
				throw new TachoException(str(R.string.error_reading));
			}
			// A reply longer than the space left is rejected rather than copied past the end of
			// fd.data.
			if(resp.length > fd.data.length - currentoffset)
				throw new TachoException(str(R.string.error_reading));
			System.arraycopy(resp, 0, fd.data, currentoffset, resp.length);
			int length = resp.length;
			currentoffset += length;
			buf_len -= length;
			
			// A short reply ends the loop only once the offset has reached the remaining count.
			// Example: size 500 with a first reply of 200 bytes gives offset 200 and 300
			// remaining, so reading goes on.
			if(length < data_len && currentoffset >= buf_len)
				break;
			
			if(buf_len < data_len)
				data_len = buf_len;
	
			if(mListener!=null)
				mListener.ProgressBarSet(fn+" - "+str(R.string.data_smallcaps) +" ("+currentoffset+")");
			if(mListener!=null)
				mListener.ProgressBarSubSet(currentoffset+data_len);			
		}
 
		if(include_signature_hash) 
		{
			Log.d("TachoCore","APDU Get hash file");
			
			if(mListener!=null)
				mListener.ProgressBarSet(fn+" - "+str(R.string.digest_smallcaps));
			fd.hash =  TransferAPDUToCCID(new byte[] {0x00, 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80});
			if((LastSW & 0xFFFF)!=0x9000)
				throw new TachoException(str(R.string.error_reading));
		}
       
		return fd;
	}
	
	/**
	 * @param SFID - short File identifier
	 */
	public SC_FileEF_Data SC_ReadFileShortFileIDEF(int FID, byte SFID, int chunkOffset,int buf_len)throws TachoException
	{
		// Reads without a SELECT: the first READ BINARY puts 0x80|SFID in P1 so the card selects
		// the file by short identifier and reads from 0, and the later chunks use the plain offset
		// on the file now current. Offsets must stay below 0x8000, because a P1 with bit 7 set is
		// read as a short identifier again. The chunking and status checks are the same as in
		// SC_ReadFileEF.
		SC_FileEF_Data fd = new SC_FileEF_Data();
		fd.data = new byte[buf_len];
		fd.FID = FID;
		
		String fn = ESMStructures.GetEFFileName(FID,chunkOffset);
		
		int data_len = 0;
		int currentoffset = 0;
		
		
		if(mListener!=null)
			mListener.ProgressBarSet(fn+" - "+str(R.string.data_smallcaps));
		
		data_len = Math.min(readBufferSize-12, buf_len);
		
		while (buf_len > 0 ) 
		{
			byte[] resp;
			
			Log.d("TachoCore","APDU Read binary file from pos="+currentoffset+", len="+data_len);
			resp = TransferAPDUToCCID(currentoffset == 0
					? new byte[] {0x00, (byte) 0xB0, (byte) (0x80 | SFID), 0x00, (byte) data_len}
					: new byte[] {0x00, (byte) 0xB0, (byte) (currentoffset >> 8), (byte) currentoffset, (byte) data_len});
			
			if((LastSW & 0xFFFF)!=0x9000 && (LastSW & 0xFFFF)!=0x6100)
			{
				Log.d("TachoCore",""+Integer.toHexString(LastSW));
				if((LastSW & 0xFFFF)==0x6982)
					throw new TachoException(str(R.string.error_bad_authority_to_read));
	
				throw new TachoException(str(R.string.error_reading));
			}
			if(resp.length > fd.data.length - currentoffset)
				throw new TachoException(str(R.string.error_reading));
			System.arraycopy(resp, 0, fd.data, currentoffset, resp.length);
			int length = resp.length;
			currentoffset += length;
			buf_len -= length;
			
			if(length < data_len && currentoffset >= buf_len)
				break;
			
			if(buf_len < data_len)
				data_len = buf_len;
	
			if(mListener!=null)
				mListener.ProgressBarSet(fn+" - "+str(R.string.data_smallcaps) +" ("+currentoffset+")");
			if(mListener!=null)
				mListener.ProgressBarSubSet(currentoffset+data_len);			
		}
       
		return fd;
	}
	
	/**
	 * @param applicationID - tacho application ID
	 * @return status word of the select command
	 */
	public int SC_SelectTachoApplicationDF(int applicationID) throws TachoException
	{
		Log.d("TachoCore","APDU Select TachoApplication DF file");
		
		// SELECT by application identifier (P1 04, no response data); applicationID 2 picks the
		// second 6-byte identifier and every other value picks the first. The status word is
		// returned instead of checked, so the caller decides.
		if(applicationID!=2)
			TransferAPDUToCCID(new byte[] {0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F});
		else
			TransferAPDUToCCID(new byte[] {0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xFF, 0x53, 0x4D, 0x52, 0x44, 0x54});
		
		return LastSW & 0xFFFF;
	}
	
	/**
	 * 
	 * @param data - next block to write
	 */
	public void SC_UpdateCurrentFileEF(byte[] data)throws TachoException, IOException
	{
		// UPDATE BINARY at offset 0 of the current file; Lc is one byte, so data must be at most
		// 255 bytes.
		final byte[] prefix = new byte[] {0x00, (byte) 0xD6, 0x00, 0x00, (byte) data.length};
		
		ByteBuffer bb = ByteBuffer.allocate(5+data.length);
	    bb.put(prefix);
	    bb.put(data);
	    
		TransferAPDUToCCID(bb.array());
	
		if((LastSW & 0xFFFF)!=0x9000 && (LastSW & 0xFFFF)!=0x6100)
			throw new TachoException(str(R.string.error_reading));
	}
	
	/**
	 * Reads with a 5 ms timeout until a read returns nothing, discarding stale bytes so they are
	 * not taken for the header of the next raw reply.
	 */
	private void FlushReadEndPoint()
	{
		byte[] buff = new byte[readBufferSize+12];
		int count = 1;
		while(count > 0)
			count = mConnection.bulkTransfer(mReadEndpoint, buff , buff.length, 5);
	}
	
	private byte[] TransferAPDUToCCID(byte[] request) throws TachoException
	{
		return TransferAPDUToCCID(PC_to_RDR_XfrBlock,request,true);
	}
	
	
	//Transfer APDU to CCID reader
	private synchronized byte[] TransferAPDUToCCID(byte messageType,byte[] request,boolean checkStatusWord) throws TachoException
	{
		// Holds the object's monitor, like TransferRAWToCCID and Destroy. Writes header plus APDU,
		// then accumulates reads until 10 + dwLength bytes are in, measuring the timeout from the
		// last data received. A TachoException inside the loop clears the buffer, so the count
		// check below throws a generic error unless an abort or removal exception takes priority.
		// Example: 10 header bytes + 5 data + 90 00 give dwLength 7 and correctLen 17, 5 data
		// bytes are returned and LastSW is 0x9000.
		ByteBuffer abData = ByteBuffer.allocate(255);
		long currTime = 0;
		int correctLen  = MIN_USBCCID_PACKET_SIZE;
		int currentBlockLen = 0;
		boolean CCIDHead = false;
		
		// The header carries the current shared sequence number.
		final byte[] buffer = CCIDMessage_Request.getInstance(messageType,request);
		byte status = 0; 
		byte[] data = new byte[readBufferSize];
		
		try
		{
			int res = mConnection.bulkTransfer(mWriteEndpoint, buffer, buffer.length, WRITE_WAIT_TIMEOUT);
			if(res!=buffer.length)
				throw new TachoException(str(R.string.device_not_responsible));
			
			currTime = System.currentTimeMillis();
			int read = res;
			while(true)
			{
				
				if((System.currentTimeMillis() > (currTime+READ_FAIL_WAIT_TIMEOUT)))
					throw new TachoException(str(R.string.device_stoped_sending_data));
				
				if(!allowReadCard)
					throw new TachoException(str(R.string.connection_break_card));
				
				
				if(!ICCPresent)
				{
					throw new TachoExceptionICCPresent(str(R.string.icc_pullout));
				}
				
				try 
				{
					read = mConnection.bulkTransfer(mReadEndpoint, data, data.length ,READ_WAIT_TIMEOUT);
					Log.d("","count="+read);
				} catch (Exception e)
				{
					new IOException(str(R.string.error_reading));
				}
				
				if(read > 0)
				{
					abData.put(data, 0, read);
					currTime = System.currentTimeMillis();
				}
				// The header is parsed once, as soon as 10 bytes have arrived, to learn the full
				// length of the reply.
				if(abData.position() >= MIN_USBCCID_PACKET_SIZE && !CCIDHead)
				{
					int i = 1;
					currentBlockLen = (abData.get(i++) & 0xFF);
					currentBlockLen += ((abData.get(i++) & 0xFF) << 8);
					currentBlockLen += ((abData.get(i++) & 0xFF) << 16);
					currentBlockLen += ((abData.get(i++) & 0xFF) << 24);
					correctLen += currentBlockLen;
					// Byte 8 is the header field that CCIDMessage_Reply stores as bError.
					status = abData.get(8);
					CCIDHead = true;
				}
				//reply carries an error code: drop it and wait for the next one
				if(status != 0)
				{
					status = 0;
					abData.clear();
					CCIDHead = false;
					correctLen = MIN_USBCCID_PACKET_SIZE;
				}
				
				if(abData.position() >= correctLen && status == 0)
					break;
		
			}
		} catch (TachoException e) 
		{
			abData.clear();
			Log.d("TachoCore", "CCID error: "+e.getMessage());
			if(!allowReadCard)
				throw new TachoException(str(R.string.connection_break_card));
					
			if(!ICCPresent)
				throw new TachoExceptionICCPresent(str(R.string.icc_pullout));
			
		}
		
		int count = abData.position();
		
		boolean swCheck = false;
		if(checkStatusWord)
		{
			// The 10-byte header plus two status-word bytes is the minimum for reading a status
			// word.
			if(count >= MIN_USBCCID_PACKET_SIZE+2)
				swCheck = true;
		}
		
		// Also catches the cleared buffer left by a timeout, where count is 0.
		if(status!=0 || count < correctLen)
			throw new TachoException(str(R.string.error_reading));
		
		int pos = abData.position();
		// An offset of 2 removes SW1 SW2 from dwLength, so rep.data holds only the response body.
		CCIDMessage_Reply rep = CCIDMessage_Reply.getInstanceFromReply(abData.array(), swCheck?2:0);
		GetSlotStatusFromReply(rep);

		if(swCheck)
		{
			abData.position(0);
			// SW1 and SW2 are the last two bytes received; 69 82 gives LastSW 0x6982.
			LastSW =(short) (0xFFFF & (short)(((abData.get(pos-2) & 0xFF) << 8)+(abData.get(pos-1) & 0xFF)));
		}
		else
			LastSW = 0;
		
		return rep.data;
	}
	
	private byte[] TransferRAWToCCID(byte messageType,byte[] request) throws IOException
	{
		// Single exchange used for power commands and the PPS frame: flushes stale input, writes,
		// then reads chunks the size of the write endpoint's max packet for as long as each read
		// comes back full. With 64-byte packets, a 30-byte reply stops after one read, while a
		// 64-byte reply needs a second read that returns nothing. No status word is parsed, but
		// the slot status still updates ICCPresent.
		byte[] res;
		synchronized(this)
		{
			int maxPacketSize = mWriteEndpoint.getMaxPacketSize();
			
			final byte[] buffer = CCIDMessage_Request.getInstance(messageType,request);
			byte[] abData=new byte[maxPacketSize];
			
			int count = 0;
			ByteBuffer buff = ByteBuffer.allocate(readBufferSize);
			synchronized(this)
			{
				FlushReadEndPoint();
				int transfer = mConnection.bulkTransfer(mWriteEndpoint, buffer, buffer.length, WRITE_WAIT_TIMEOUT);
				if(transfer!=buffer.length)
					throw new IOException(str(R.string.error_reading));
				int partial = 0;
				do  
				{
					partial = mConnection.bulkTransfer(mReadEndpoint, abData, abData.length, WRITE_WAIT_TIMEOUT);
					if(partial > 0)
					{
						buff.put(abData, 0, partial);
					}
				}while (partial == abData.length);
			}
			
			count = buff.position();
			// Anything shorter than a CCID header cannot be parsed.
			if((count < 0) || (count < MIN_USBCCID_PACKET_SIZE))
				throw new IOException(str(R.string.error_reading));
			
			CCIDMessage_Reply rep = CCIDMessage_Reply.getInstanceFromReply(buff.array(), 0);
			GetSlotStatusFromReply(rep);
			res = rep.data;
		}
		return res;
	}
	
	/**
	 * bmICCStatus is bits 0-1 of bStatus, and only the value 0 sets ICCPresent true: bStatus 0x41
	 * has bits 01 and sets it false.
	 */
	private void GetSlotStatusFromReply(CCIDMessage_Reply rep)
	{
		int status = rep.bStatus;
		int bmIccStatus = status & 0x03;
		int ICCPresentRAW = 0x00;
		
		switch(bmIccStatus)
		{
			case 0x00:
				ICCPresentRAW = 0x00;
				break;
			case 0x01:
			case 0x02:
				ICCPresentRAW = 0x01;
				break;
			case 0x03:
				ICCPresentRAW = 0x02;
				break;
		}
		ICCPresent =  ICCPresentRAW == 0;
	}
	
	/**
	 * ISO 7816-3 default F and D, used as the reader's baseline rate in StartReadCard.
	 */
	private int ATR_DEFAULT_F = 372;
	private int ATR_DEFAULT_D = 1;
	
	private boolean ATR_CONVENTION_INVERSE = false;
	
	/**
	 * TS must be 3B or 3F, and 3F sets inverse convention. The high nibble of T0 says which of
	 * TA1, TB1, TC1 and TD1 follow, in that order, and the low nibble of TD1 gives the protocol.
	 * Example: 3B D6 18 00 81 has nibble 1101, so TA1 0x18, no TB1, TC1 0x00 and TD1 0x81, which
	 * gives T=1.
	 */
	private boolean ATRDecodeAtr(byte[] atr)
	{
		int convention = 0;
		byte T = 0;
		
		int i = 0;
		
		if(atr[i] != 0x3F && atr[i] !=0x3B)
			return false;
		
		ATR_CONVENTION_INVERSE = atr[i] == 0x3F;
		
		i++;

		convention = (atr[i]&0xFF)>>4;
		
		i++;
		
		int TA1 = -1, TB1= -1, TC1= -1, TD1= -1;
		
		if((convention & 0x01)!=0)
			TA1 = atr[i++] & 0xFF;
		if((convention & 0x02)!=0)
			TB1 = atr[i++] & 0xFF;
		if((convention & 0x04)!=0)
			TC1 = atr[i++] & 0xFF;
		if((convention & 0x08)!=0)
			TD1 = atr[i++] & 0xFF;

	    TAi = (short)TA1;
	    TBi = (short)TB1;
	    TCi = (short)TC1;
	    TDi = (short)TD1;
	    
	    if(TD1 >= 0)
	    {
	    	T = (byte) (TD1 & 0x0F);
	    	
		    // T values other than 0 and 1 fail decoding only while no protocol has been chosen
		    // yet.
		    if (currentProtocol == SCARD_PROTOCOL_UNDEFINED)
		    {
		        switch (T)
		        {
			        case 0:
			            currentProtocol = SCARD_PROTOCOL_T0;
			            break;
			        case 1:
			            currentProtocol = SCARD_PROTOCOL_T1;
			            break;
			        default:
			            return false;
		        }
		    }

		    switch(T)
		    {
		    case 0: availableProtocols|= SCARD_PROTOCOL_T0;
		    	break;
		    case 1: availableProtocols|= SCARD_PROTOCOL_T1;
			break;
		    case 15: availableProtocols|= SCARD_PROTOCOL_T15;
			break;
		    }
	    }
	    
	    if (i > atr.length)
	    	return false;
	    
	    // An ATR without TD1 implies T=0.
	    if (currentProtocol == SCARD_PROTOCOL_UNDEFINED)
	    {
	        currentProtocol = SCARD_PROTOCOL_T0;
	        availableProtocols |= SCARD_PROTOCOL_T0;
	    }
		
		return true;
	}

	/**
	 * Descriptor values stay 0 until getReaderFriendlyName runs; readBufferSize sizes the buffers
	 * and sets the 243-byte read chunk.
	 */
	int dwMaximumClock=0, dwMaxDataRate=0, dwDefaultClock=0, dwDataRate=0;
	private short LastSW = 0;
	int readBufferSize = 255;

	/**
	 * ISO 7816-3 Fi and Di tables indexed by TA1's nibbles; a zero F skips PPS, and a zero D gives
	 * a card rate of 0, which never exceeds the default rate.
	 */
	static int atr_f_table[] = {372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0};
	
	static int atr_d_table[] = {0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0};
	
	//return string from id
	public static String str(int id)
	{
		// Looks up localized text by resource id through LibInit.
		return LibInit.str(id);
	}
	
	/**
	 * Builds the 10-byte header: type, little-endian dwLength, slot 0, bSeq, then three zero
	 * bytes, followed by the data. For IccPowerOn the zero in byte 7 asks for automatic voltage,
	 * and for SetParameters it names protocol T=0.
	 */
	static class CCIDMessage_Request
	{
		public static byte[] getInstance(byte bMessageType)
		{
			return getInstance(bMessageType, null);
		}
		
		public static byte[] getInstance(byte bMessageType,byte[] data)
		{
			
			int dwLength = 0;
			if(data!=null) dwLength = data.length;
			ByteBuffer bb = ByteBuffer.allocate(10+dwLength);
			bb.put(bMessageType);
			bb.put((byte) (dwLength & 0xFF));
			bb.put((byte) (((dwLength >> 8) & 0xFF)));
			bb.put((byte) (((dwLength >> 16) & 0xFF)));
			bb.put((byte) (((dwLength >> 24) & 0xFF)));
			bb.put((byte) 0x00);//slot
			bb.put((byte)(sequenceCodeForICCRequests & 0xFF));//sequence
			bb.put((byte) 0x00);//RFU
			bb.put((byte) 0x00);//RFU
			bb.put((byte) 0x00);//RFU
			if(data!=null)
				bb.put(data);
			
			return bb.array();
		}
	}
	
	static class CCIDMessage_Reply
	{
		byte bMessageType;
		int dwLength;
		byte bSlot;
		byte bSeq;
		byte bStatus;
		byte bError;
		byte bChainParameter;
		
		byte[] data;
		
		/**
		 * Parses the header, subtracts offset from dwLength, and clamps the length to the bytes
		 * left in the array (the whole 255-byte buffer in the APDU path). A length of zero or less
		 * yields null data. Example: dwLength 7 with offset 2 copies 5 bytes.
		 */
		public static CCIDMessage_Reply getInstanceFromReply(byte[] data,int offset)
		{
			int pos = 0;
			CCIDMessage_Reply r = new CCIDMessage_Reply();
			r.bMessageType = data[pos++];
			r.dwLength = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
			r.dwLength -= offset;
			
			r.bSlot = data[pos++];
			r.bSeq = data[pos++];
			r.bStatus = data[pos++];
			r.bError = data[pos++];
			r.bChainParameter = data[pos++];
			
			if(r.dwLength > data.length - pos)
				r.dwLength = data.length - pos;
			
			if(r.dwLength > 0)
			{
				r.data = new byte[r.dwLength];
				try
				{
					System.arraycopy(data, pos, r.data, 0, r.dwLength);
				}catch(Exception e)
				{}
			}
			else
				r.data = null;
			
			// Each parsed reply advances the number used by the next request.
			sequenceCodeForICCRequests++;
			
			return r;
		}
		
	}
}
