/*
 * Imitates a vehicle unit's download link. FrameReader cuts the incoming bytes into frames, handle
 * drops frames at the wrong baud or with a bad checksum and dispatches by service byte, and
 * transferData builds and signs the requested block. A long block is sent in 251-byte packets
 * numbered from 1, and each later 0x83 request with the next number fetches one more. Tests steer
 * it through the public fields silent, stallOnActivity and cardInSlot, the event lists, and the
 * activityRequested latch.
 */
package com.cylerel.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.cylerel.stubs.TachographCard.concat;
import static com.cylerel.stubs.TachographCard.fill;
import static com.cylerel.stubs.TachographCard.name;
import static com.cylerel.stubs.TachographCard.time;
import static com.cylerel.stubs.TachographCard.u16;
import static com.cylerel.stubs.TachographCard.u24;
import static com.cylerel.stubs.TachographCard.write;

/**
 * Stand-in for a generation-1 tachograph vehicle unit behind its front download connector (a
 * vehicle unit can't be had here). It answers the download protocol's frames (format byte 0x80,
 * target, source, length, payload, byte-sum checksum): start communication, diagnostic session,
 * baud-rate verify and change, request upload, transfer data of the overview, activities of a
 * day, events and faults, detailed speed, technical data and the driver card in its slot, split
 * into packets as the protocol does, with negative responses (0x78 pending, 0xFA no data, 0x31
 * out of range). Its data are built from the run's input in the layouts of the tachograph
 * regulation and signed with a unit key certified, through a member-state key, by the stand-in
 * root.
 */
public class VehicleUnit
{
	public static class Event
	{
		final int type;
		final Date begin, end;

		public Event(int type, Date begin, Date end)
		{
			this.type = type;
			this.begin = begin;
			this.end = end;
		}
	}

	private final String registration, vin;
	private final List<TachographCard.ActivityDay> days;
	private final Date minDownloadable, maxDownloadable;
	public final List<Event> events = new ArrayList<Event>(), faults = new ArrayList<Event>(), overspeeds = new ArrayList<Event>();
	public volatile TachographCard cardInSlot;
	public volatile boolean silent, stallOnActivity;
	/** The days (seconds since 1970) the app asked activities for. */
	public final List<Integer> requestedDays = new ArrayList<Integer>();
	public final CountDownLatch activityRequested = new CountDownLatch(1);
	private final StandInPki.Key key;
	private final byte[] memberStateCertificate, unitCertificate;
	private int baud = 9600, verifiedBaud = 9600;
	private byte[] pending;
	private int pendingTrep, nextPacket;

	public VehicleUnit(String registration, String vin, List<TachographCard.ActivityDay> days, Date minDownloadable, Date maxDownloadable)
	{
		this.registration = registration;
		this.vin = vin;
		this.days = days;
		this.minDownloadable = minDownloadable;
		this.maxDownloadable = maxDownloadable;
		StandInPki.Key memberState = StandInPki.Key.generate(new byte[] { (byte) 0xFD, 0x4D, 0x53, 0x20, 0x00, (byte) 0xFF, 0x00, 0x03 });
		key = StandInPki.Key.generate(Arrays.copyOf(vin.getBytes(StandardCharsets.ISO_8859_1), 8));
		Date validity = new Date(maxDownloadable.getTime() + 3650L * 86400000L);
		memberStateCertificate = StandInPki.certificate(StandInPki.ROOT, memberState, validity);
		unitCertificate = StandInPki.certificate(memberState, key, validity);
	}

	/**
	 * The answer frames to one request frame, for a link at the given baud rate.
	 */
	synchronized List<byte[]> handle(byte[] frame, int hostBaud)
	{
		List<byte[]> out = new ArrayList<byte[]>();
		if (silent || hostBaud != baud || frame.length < 5 || !checksumOk(frame))
			return out;
		byte[] p = Arrays.copyOfRange(frame, (frame[0] & 0x3F) != 0 ? 3 : 4, frame.length - 1);
		int sid = p[0] & 0xFF;
		switch (sid)
		{
			case 0x81:
				out.add(frame(0xC1, 0xEA, 0x8F));
				break;
			case 0x10:
				out.add(frame(0x50, p[1] & 0xFF));
				break;
			case 0x87:
				if ((p[1] & 0xFF) == 0x01)
				{
					verifiedBaud = (p[3] & 0xFF) == 0x05 ? 115200 : 9600;
					out.add(frame(0xC7, 0x01));
				}
				else
					baud = verifiedBaud;
				break;
			case 0x35:
				out.add(frame(0x75, 0xFF, 0xFF));
				break;
			case 0x36:
				transferData(p, out);
				break;
			case 0x83:
				if (pending != null && (p[1] & 0xFF) == 0x76 && (((p[2] & 0xFF) << 8) | (p[3] & 0xFF)) == nextPacket)
					out.add(packet());
				break;
			case 0x37:
				out.add(frame(0x77));
				break;
			case 0x82:
				baud = verifiedBaud = 9600;
				out.add(frame(0xC2));
				break;
			default:
				out.add(frame(0x7F, sid, 0x11));
		}
		return out;
	}

	private void transferData(byte[] p, List<byte[]> out)
	{
		int trep = p[1] & 0xFF;
		byte[] data;
		switch (trep)
		{
			case 0x01:
				data = overview();
				break;
			case 0x02:
			{
				int seconds = ((p[2] & 0xFF) << 24) | ((p[3] & 0xFF) << 16) | ((p[4] & 0xFF) << 8) | (p[5] & 0xFF);
				requestedDays.add(seconds);
				activityRequested.countDown();
				if (stallOnActivity)
				{
					out.add(frame(0x7F, 0x36, 0x78));
					return;
				}
				long day = seconds * 1000L;
				if (day < dayOf(minDownloadable) || day > maxDownloadable.getTime())
				{
					out.add(frame(0x7F, 0x36, 0x31));
					return;
				}
				data = activities(day);
				if (data == null)
				{
					out.add(frame(0x7F, 0x36, 0xFA));
					return;
				}
				break;
			}
			case 0x03:
				data = eventsAndFaults();
				break;
			case 0x04:
				data = speed();
				break;
			case 0x05:
				data = technical();
				break;
			case 0x06:
				if (cardInSlot == null)
				{
					out.add(frame(0x7F, 0x36, 0xFA));
					return;
				}
				out.add(frame(0x7F, 0x36, 0x78));
				data = cardInSlot.downloadImage();
				break;
			default:
				out.add(frame(0x7F, 0x36, 0x12));
				return;
		}
		if (trep != 0x06)
			data = concat(data, key.signData(trep == 0x01 ? Arrays.copyOfRange(data, 388, data.length) : data));
		if (data.length + 2 < 0xFF)
		{
			out.add(frame(concat(new byte[] { 0x76, (byte) trep }, data)));
			return;
		}
		pending = data;
		pendingTrep = trep;
		nextPacket = 1;
		out.add(packet());
	}

	/**
	 * The next packet of a long answer: 251 data bytes a full packet, a shorter one last.
	 */
	private byte[] packet()
	{
		int from = (nextPacket - 1) * 251;
		int n = Math.min(251, pending.length - from);
		boolean last = pending.length - from < 251;
		byte[] f = frame(concat(new byte[] { 0x76, (byte) pendingTrep, (byte) (nextPacket >> 8), (byte) nextPacket }, Arrays.copyOfRange(pending, from, from + n)));
		if (last)
			pending = null;
		nextPacket++;
		return f;
	}

	private static long dayOf(Date d)
	{
		return d.getTime() / 86400000L * 86400000L;
	}

	private byte[] overview()
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		write(o, memberStateCertificate, unitCertificate, fill(vin.getBytes(StandardCharsets.ISO_8859_1), 17), new byte[] { 0x28, 0x01 },
				fill(registration.getBytes(StandardCharsets.ISO_8859_1), 13), time(maxDownloadable), time(minDownloadable), time(maxDownloadable),
				new byte[] { (byte) (cardInSlot == null ? 0x00 : 0x01) }, time(new Date(dayOf(minDownloadable) - 86400000L)),
				card(0x04, "COMPANY000000001"), name("Stand-in transport company"));
		write(o, new byte[] { 1 }, time(minDownloadable), new byte[4], name("Stand-in transport company"), name("Stand-in street 1"), card(0x04, "COMPANY000000001"));
		write(o, new byte[] { 0 });
		return o.toByteArray();
	}

	private byte[] activities(long day)
	{
		for (TachographCard.ActivityDay d : days)
			if (dayOf(d.date) == day)
			{
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				// The odometer values are invented from the day's place in the list (100000 plus
				// 300 for each day), whereas a real unit reports the distances it recorded.
				write(o, time(d.date), u24(100000 + days.indexOf(d) * 300), u16(0), u16(d.changes.length));
				for (int[] change : d.changes)
					write(o, u16((change[1] << 11) | change[0]));
				write(o, new byte[] { 0 }, u16(0));
				return o.toByteArray();
			}
		return null;
	}

	private byte[] eventsAndFaults()
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		write(o, new byte[] { (byte) faults.size() });
		for (Event f : faults)
			write(o, new byte[] { (byte) f.type, 0x01 }, time(f.begin), time(f.end), new byte[72]);
		write(o, new byte[] { (byte) events.size() });
		for (Event e : events)
			write(o, new byte[] { (byte) e.type, 0x01 }, time(e.begin), time(e.end), new byte[72], new byte[] { 0 });
		write(o, time(minDownloadable), time(minDownloadable), new byte[] { (byte) overspeeds.size() });
		write(o, new byte[] { (byte) overspeeds.size() });
		for (Event s : overspeeds)
			write(o, new byte[] { 0x07, 0x01 }, time(s.begin), time(s.end), new byte[] { (byte) 98, (byte) 92 }, new byte[18], new byte[] { 0 });
		write(o, new byte[] { 0 });
		return o.toByteArray();
	}

	private byte[] speed()
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A real unit reports the speeds it recorded, but this stub always sends one fixed block
		// of 60 samples at 80, timed at maxDownloadable, whatever the input.
		write(o, u16(1), time(maxDownloadable));
		byte[] speeds = new byte[60];
		Arrays.fill(speeds, (byte) 80);
		write(o, speeds);
		return o.toByteArray();
	}

	private byte[] technical()
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		write(o, name("Stand-in VU maker"), name("Stand-in VU street 2"), fill("VU-PART-0001".getBytes(StandardCharsets.ISO_8859_1), 16), new byte[8],
				"0101".getBytes(StandardCharsets.ISO_8859_1), time(minDownloadable), time(minDownloadable), fill("e1-0001".getBytes(StandardCharsets.ISO_8859_1), 8));
		write(o, new byte[8], fill("e1-0002".getBytes(StandardCharsets.ISO_8859_1), 8), time(minDownloadable));
		write(o, new byte[] { 1, 0x02 }, name("Stand-in workshop"), name("Stand-in workshop street 3"), card(0x02, "WORKSHOP00000001"), time(maxDownloadable),
				fill(vin.getBytes(StandardCharsets.ISO_8859_1), 17), new byte[] { 0x28, 0x01 }, fill(registration.getBytes(StandardCharsets.ISO_8859_1), 13),
				u16(8000), u16(8000), u16(3200), fill("315/80 R22.5".getBytes(StandardCharsets.ISO_8859_1), 15), new byte[] { 90 }, u24(1000), u24(1000),
				time(new Date(0)), time(minDownloadable), time(new Date(maxDownloadable.getTime() + 730L * 86400000L)));
		return o.toByteArray();
	}

	private static byte[] card(int type, String number)
	{
		return concat(new byte[] { (byte) type, 0x28 }, fill(number.getBytes(StandardCharsets.ISO_8859_1), 16));
	}

	static boolean checksumOk(byte[] f)
	{
		byte sum = 0;
		for (int i = 0; i < f.length - 1; i++)
			sum += f[i];
		return sum == f[f.length - 1];
	}

	static byte[] frame(int... payload)
	{
		byte[] p = new byte[payload.length];
		for (int i = 0; i < p.length; i++)
			p[i] = (byte) payload[i];
		return frame(p);
	}

	static byte[] frame(byte[] payload)
	{
		byte[] f = concat(new byte[] { (byte) 0x80, (byte) 0xF0, (byte) 0xEE, (byte) payload.length }, payload, new byte[1]);
		for (int i = 0; i < f.length - 1; i++)
			f[f.length - 1] += f[i];
		return f;
	}

	/**
	 * Splits the bytes a cable carries into request frames: format byte, target, source, a length
	 * byte unless the format byte holds the length, the payload and one checksum byte.
	 */
	static class FrameReader
	{
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		List<byte[]> add(byte[] data)
		{
			buffer.write(data, 0, data.length);
			List<byte[]> frames = new ArrayList<byte[]>();
			byte[] b = buffer.toByteArray();
			int pos = 0;
			while (b.length - pos >= 4)
			{
				int inFormat = b[pos] & 0x3F;
				int len = inFormat != 0 ? inFormat + 4 : (b[pos + 3] & 0xFF) + 5;
				if (b.length - pos < len)
					break;
				frames.add(Arrays.copyOfRange(b, pos, pos + len));
				pos += len;
			}
			buffer.reset();
			buffer.write(b, pos, b.length - pos);
			return frames;
		}
	}
}
