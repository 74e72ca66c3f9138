/*
 * Answers APDUs from three file maps, the MF, the generation-1 application and the generation-2
 * application. The selected DF and file are cleared by reset() or an application SELECT. The last
 * file hash is cleared only by reset(). driverCard, companyCard and otherCard fill the maps from
 * the given data.
 */
package com.cylerel.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a tachograph smart card (a card can't be had here): its files, built from the
 * run's own input in the generation-1 layouts of the tachograph regulation, and the card's answers
 * to the APDUs the app sends (SELECT, READ BINARY, PERFORM HASH OF FILE, PSO COMPUTE DIGITAL
 * SIGNATURE, UPDATE BINARY). Its key is certified by a CA key that the stand-in root certifies.
 */
public class TachographCard
{
	static final byte[] AID_GEN1 = { (byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F };
	static final byte[] AID_GEN2 = { (byte) 0xFF, 0x53, 0x4D, 0x52, 0x44, 0x54 };

	public static class ActivityDay
	{
		final Date date;
		final int[][] changes;

		/**
		 * @param changes
		 *            {minute of the day, activity 0 rest 1 availability 2 work 3 driving}
		 */
		public ActivityDay(Date date, int[]... changes)
		{
			this.date = date;
			this.changes = changes;
		}
	}

	public static class Vehicle
	{
		final String registration;
		final int odometerBegin, odometerEnd;
		final Date firstUse, lastUse;

		public Vehicle(String registration, int odometerBegin, int odometerEnd, Date firstUse, Date lastUse)
		{
			this.registration = registration;
			this.odometerBegin = odometerBegin;
			this.odometerEnd = odometerEnd;
			this.firstUse = firstUse;
			this.lastUse = lastUse;
		}
	}

	private final Map<Integer, byte[]> mf = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> gen1 = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> gen2 = new HashMap<Integer, byte[]>();
	private final StandInPki.Key key;
	private Map<Integer, byte[]> df = mf;
	private byte[] currentFile;
	private byte[] hash;
	public final byte[] atr = { 0x3B, (byte) 0x90, 0x13, 0x01, (byte) 0x82 };

	private TachographCard(String cardNumber, Date expiry)
	{
		key = StandInPki.Key.generate(Arrays.copyOf(cardNumber.getBytes(StandardCharsets.ISO_8859_1), 8));
		StandInPki.Key ca = StandInPki.Key.generate(new byte[] { (byte) 0xFD, 0x43, 0x41, 0x20, 0x00, (byte) 0xFF, 0x00, 0x02 });
		mf.put(0x0002, concat(new byte[] { 0x00 }, fill(cardNumber.getBytes(StandardCharsets.ISO_8859_1), 8), new byte[16]));
		mf.put(0x0005, new byte[] { 0x12, 0x34, 0x56, 0x78, 0x01, 0x02, 0x03, 0x04 });
		gen1.put(0xC100, StandInPki.certificate(ca, key, new Date(expiry.getTime() + 86400000L)));
		gen1.put(0xC108, StandInPki.certificate(StandInPki.ROOT, ca, new Date(expiry.getTime() + 365 * 86400000L)));
	}

	/**
	 * A generation-1 driver card, with the generation-2 application beside it when gen2 is set.
	 */
	public static TachographCard driverCard(String surname, String firstNames, String cardNumber, Date issue, Date expiry,
			List<ActivityDay> days, List<Vehicle> vehicles, boolean gen2)
	{
		TachographCard card = new TachographCard(cardNumber, expiry);
		int nationPL = 0x28;
		byte[] identification = concat(new byte[] { (byte) nationPL }, fill(cardNumber.getBytes(StandardCharsets.ISO_8859_1), 16),
				name("Stand-in issuing authority"), time(issue), time(issue), time(expiry), name(surname), name(firstNames),
				new byte[] { 0x19, (byte) 0x80, 0x01, 0x01 }, "en".getBytes(StandardCharsets.ISO_8859_1));

		ByteArrayOutputStream ring = new ByteArrayOutputStream();
		int previous = 0, newest = 0;
		for (ActivityDay day : days)
		{
			int length = 12 + 2 * day.changes.length;
			newest = ring.size();
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			write(record, u16(previous), u16(length), time(day.date), u16(0x0001), u16(100 + 10 * days.indexOf(day)));
			for (int[] change : day.changes)
				write(record, u16((change[1] << 11) | change[0]));
			write(ring, record.toByteArray());
			previous = length;
		}
		int activityLength = ring.size() + 100;
		byte[] activity = concat(u16(0), u16(newest), Arrays.copyOf(ring.toByteArray(), activityLength));

		int vehicleRecords = vehicles.size() + 2;
		ByteArrayOutputStream vehicleData = new ByteArrayOutputStream();
		write(vehicleData, u16(Math.max(vehicles.size() - 1, 0)));
		for (Vehicle v : vehicles)
			write(vehicleData, u24(v.odometerBegin), u24(v.odometerEnd), time(v.firstUse), time(v.lastUse), new byte[] { (byte) nationPL, 0x01 },
					fill(v.registration.getBytes(StandardCharsets.ISO_8859_1), 13), u16(0));
		byte[] vehiclesUsed = Arrays.copyOf(vehicleData.toByteArray(), 2 + 31 * vehicleRecords);

		int events = 6, faults = 12, places = 8;
		card.gen1.put(0x0501, concat(new byte[] { 0x01, 0x00, 0x00, (byte) events, (byte) faults }, u16(activityLength), u16(vehicleRecords), new byte[] { (byte) places }));
		card.gen1.put(0x0520, identification);
		card.gen1.put(0x050E, time(new Date(issue.getTime())));
		card.gen1.put(0x0521, concat(name("Stand-in licence authority"), new byte[] { (byte) nationPL }, fill("DL-0001".getBytes(StandardCharsets.ISO_8859_1), 16)));
		card.gen1.put(0x0502, new byte[events * 24 * 6]);
		card.gen1.put(0x0503, new byte[faults * 24 * 2]);
		card.gen1.put(0x0504, activity);
		card.gen1.put(0x0505, vehiclesUsed);
		card.gen1.put(0x0506, new byte[places * 10 + 1]);
		card.gen1.put(0x0507, new byte[19]);
		card.gen1.put(0x0508, new byte[46]);
		card.gen1.put(0x0522, new byte[280]);
		if (gen2)
		{
			for (int fid : new int[] { 0xC100, 0xC101, 0xC108, 0xC109 })
				card.gen2.put(fid, Arrays.copyOf(card.gen1.get(0xC100 | (fid & 0x0008)), 204));
			card.gen2.put(0x0501, concat(Arrays.copyOf(card.gen1.get(0x0501), 9), u16(places), u16(0), u16(0), u16(0)));
			card.gen2.put(0x0520, identification);
			card.gen2.put(0x050E, card.gen1.get(0x050E));
			card.gen2.put(0x0521, card.gen1.get(0x0521));
			card.gen2.put(0x0502, new byte[events * 24 * 11]);
			card.gen2.put(0x0503, new byte[faults * 24 * 2]);
			card.gen2.put(0x0504, activity);
			card.gen2.put(0x0505, new byte[vehicleRecords * 48 + 2]);
			card.gen2.put(0x0506, new byte[places * 21 + 2]);
			card.gen2.put(0x0507, new byte[19]);
			card.gen2.put(0x0508, new byte[46]);
			card.gen2.put(0x0522, new byte[2]);
			card.gen2.put(0x0523, new byte[2]);
			card.gen2.put(0x0524, new byte[2]);
		}
		return card;
	}

	/**
	 * A company card with one activity record for each of the given vehicles.
	 */
	public static TachographCard companyCard(String cardNumber, Date expiry, List<Vehicle> downloads)
	{
		TachographCard card = new TachographCard(cardNumber, expiry);
		int records = downloads.size() + 2;
		card.gen1.put(0x0501, concat(new byte[] { 0x04, 0x00, 0x00 }, u16(records)));
		ByteArrayOutputStream activity = new ByteArrayOutputStream();
		write(activity, u16(Math.max(downloads.size() - 1, 0)));
		for (Vehicle v : downloads)
			write(activity, new byte[] { 0x03 }, time(v.lastUse), new byte[] { 0x01, 0x28 }, fill("DRIVER0000000001".getBytes(StandardCharsets.ISO_8859_1), 16),
					new byte[] { 0x28, 0x01 }, fill(v.registration.getBytes(StandardCharsets.ISO_8859_1), 13), time(v.firstUse), time(v.lastUse));
		card.gen1.put(0x050D, Arrays.copyOf(activity.toByteArray(), 2 + 46 * records));
		return card;
	}

	/**
	 * A smart card without the tachograph application.
	 */
	public static TachographCard otherCard()
	{
		TachographCard card = new TachographCard("0000000000000000", new Date());
		// With the generation-1 map empty, the application SELECT is refused with 6A82.
		card.gen1.clear();
		return card;
	}

	/**
	 * The card's files as a vehicle unit hands them on when it downloads the card in its slot:
	 * records of file id, type (0 data, 1 signature), length and content.
	 */
	byte[] downloadImage()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int fid : new int[] { 0x0002, 0x0005, 0xC100, 0xC108, 0x0520, 0x0501, 0x050E, 0x0521, 0x0502, 0x0503, 0x0504, 0x0505, 0x0506, 0x0507, 0x0508, 0x0522 })
		{
			byte[] data = mf.containsKey(fid) ? mf.get(fid) : gen1.get(fid);
			write(out, u16(fid), new byte[] { 0 }, u16(data.length), data);
			if (fid < 0xC000 && fid > 0x0005)
				write(out, u16(fid), new byte[] { 1 }, u16(128), key.signData(data));
		}
		return out.toByteArray();
	}

	void reset()
	{
		df = mf;
		currentFile = null;
		hash = null;
	}

	/**
	 * The card's answer to one APDU: response data followed by the status word.
	 */
	byte[] apdu(byte[] c)
	{
		if (c.length < 4)
			return sw(0x6700);
		int ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
		int lc = c.length > 5 ? c[4] & 0xFF : 0;
		// The class byte is never checked, so any CLA is accepted, where ISO 7816-4 cards answer a
		// wrong class with 6E00.
		switch (ins)
		{
			case 0xA4:
				if (p1 == 0x04)
				{
					byte[] aid = Arrays.copyOfRange(c, 5, 5 + lc);
					Map<Integer, byte[]> app = Arrays.equals(aid, AID_GEN1) ? gen1 : Arrays.equals(aid, AID_GEN2) ? gen2 : null;
					if (app == null || app.isEmpty())
						return sw(0x6A82);
					df = app;
					currentFile = null;
					return sw(0x9000);
				}
				// Any P1 other than 04 selects by file ID from the data bytes without checking Lc,
				// and MF files are found from within any application.
				int fid = ((c[5] & 0xFF) << 8) | (c[6] & 0xFF);
				byte[] file = mf.containsKey(fid) ? mf.get(fid) : df.get(fid);
				if (file == null)
					return sw(0x6A82);
				currentFile = file;
				return sw(0x9000);
			case 0xB0:
			{
				int offset = (p1 << 8) | p2;
				if ((p1 & 0x80) != 0)
				{
					currentFile = df.get(new int[] { 0, 0, 0xC100, 0xC101, 0xC108, 0xC109 }[Math.min(p1 & 0x1F, 5)]);
					offset = p2;
				}
				if (currentFile == null)
					return sw(0x6986);
				int le = c.length > 4 ? (c[4] & 0xFF) : 0;
				if (le == 0)
					le = 256;
				// An offset equal to the file length passes and gives empty data with 9000.
				if (offset > currentFile.length)
					return sw(0x6B00);
				return concat(Arrays.copyOfRange(currentFile, offset, Math.min(currentFile.length, offset + le)), sw(0x9000));
			}
			case 0x2A:
				if (currentFile == null)
					return sw(0x6985);
				if (p1 == 0x90 && p2 == 0x00)
				{
					hash = StandInPki.sha1(currentFile);
					return sw(0x9000);
				}
				// Signing needs no prior authentication or verification, only an earlier hash,
				// which survives selecting other files.
				if (p1 == 0x9E && p2 == 0x9A && hash != null)
					return concat(key.signHash(hash), sw(0x9000));
				return sw(0x6985);
			case 0xD6:
				if (currentFile == null)
					return sw(0x6986);
				// UPDATE BINARY writes into the live file with no access condition or bounds
				// check; a write past the end throws instead of returning a status word.
				System.arraycopy(c, 5, currentFile, (p1 << 8) | p2, lc);
				return sw(0x9000);
			default:
				return sw(0x6D00);
		}
	}

	static byte[] sw(int sw)
	{
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	static byte[] name(String text)
	{
		return concat(new byte[] { 0x01 }, fill(text.getBytes(StandardCharsets.ISO_8859_1), 35));
	}

	static byte[] fill(byte[] text, int length)
	{
		byte[] r = new byte[length];
		Arrays.fill(r, (byte) ' ');
		System.arraycopy(text, 0, r, 0, Math.min(text.length, length));
		return r;
	}

	static byte[] time(Date date)
	{
		return StandInPki.u32(date.getTime() / 1000);
	}

	static byte[] u16(int v)
	{
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	static byte[] u24(int v)
	{
		return new byte[] { (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, parts);
		return out.toByteArray();
	}

	static void write(ByteArrayOutputStream out, byte[]... parts)
	{
		for (byte[] p : parts)
			out.write(p, 0, p.length);
	}
}
