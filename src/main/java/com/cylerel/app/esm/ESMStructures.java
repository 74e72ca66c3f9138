/*
 * Holds the constants and decoders for tachograph card and vehicle unit data. It has file
 * identifiers, card type codes, and big-endian readers for 16-bit shorts, 24-bit odometers, 32-bit
 * second counts and byte strings, taken from arrays or streams. It also holds public-field record
 * classes that callers fill from the decoded values and later turn into display text. Display
 * names and the invalid-date marker come from Android string resources through LibInit.
 * LibInit.ctx must therefore be ready before any name lookup, and before TimeReal is first loaded,
 * since its static NO_VALID_DATA calls str.
 */
package com.cylerel.app.esm;

import com.cylerel.lib.tachocore.LibInit;
import com.cylerel.lib.tachocore.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ESMStructures
{
	/**
	 * Activity codes 0..3 match the two-bit state decoded in ActivityChangeInfo, and 4 matches the
	 * value that class forces for its unknown variant.
	 */
	public static final int ACI_Przerwa=0;
	public static final int ACI_Gotowosc=1;
	public static final int ACI_Praca=2;
	public static final int ACI_Jazda=3;
	public static final int ACI_XX=4;
	
	final static public int MF = 0x3F00;
	final static public int DF_Tachograph = 0x0500;
	final static public int EF_ICC = 0x0002;
	final static public int EF_IC = 0x0005;

	/**
	 * Short file identifiers, one per certificate file, paired by name with the 0xC1xx identifiers
	 * below.
	 */
	public static final byte EF_CardSignCertificate_SFID = (byte)0x03;
	public static final byte EF_Card_Certificate_SFID = (byte)0x02;
	public static final byte EF_CA_Certificate_SFID = (byte)0x04;
	public static final byte EF_Link_Certificate_SFID = (byte)0x05;
	
	/**
	 * The 0x05xx identifiers share the high byte of DF_Tachograph. EF_CardSignCertificate and
	 * EF_Link_Certificate have no case in GetEFFileName and get the unknown name there.
	 */
	public static final int EF_CardSignCertificate = 0xC101;
	public static final int EF_Card_Certificate = 0xC100;
	public static final int EF_CA_Certificate = 0xC108;
	public static final int EF_Link_Certificate = 0xC109;
	public static final int EF_Application_Identification = 0x0501;
	public static final int EF_Events_Data = 0x0502;
	public static final int EF_Faults_Data = 0x0503;
	public static final int EF_Driver_Activity_Data = 0x0504;
	public static final int EF_Vehicles_Used = 0x0505;
	public static final int EF_Places = 0x0506;
	public static final int EF_Current_Usage = 0x0507;
	public static final int EF_Control_Activity_Data = 0x0508;
	public static final int EF_Company_Activity_Data = 0x050D;
	public static final int EF_Card_Download = 0x050E;
	public static final int EF_Identification = 0x0520;
	public static final int EF_Driving_License_Info = 0x0521;
	public static final int EF_Specific_Conditions = 0x0522;
	public static final int EF_VehicleUnits_Used = 0x0523;
	public static final int EF_GNSS_Places = 0x0524;
	
		
	/**
	 * Inputs for getShortCardTypeName; any value outside 0..4 maps to the unknown name.
	 */
	final static public int CARD_TYPE_NOCARD = 0;
	final static public int CARD_TYPE_DRIVER = 1;
	final static public int CARD_TYPE_WORKSHOP = 2;
	final static public int CARD_TYPE_CONTROLLER = 3;
	final static public int CARD_TYPE_COMPANY = 4;
	
	
	/**
	 * Bit 0 marks a hash entry and bit 1 marks generation 2, so 3 is a generation 2 hash.
	 */
	final static public int FIDTYPE_DATA_GEN1 = 0;
	final static public int FIDTYPE_DATA_GEN2 = 2;
	final static public int FIDTYPE_HASH_GEN1 = 1;
	final static public int FIDTYPE_HASH_GEN2 = 3;
	

	/**
	 * Wrapped certificate lengths per generation; unlike the constants around them these fields
	 * are not final.
	 */
	static public int WrappedCertificateSizeGen1 = 194;
	static public int WrappedCertificateSizeGen2 = 204;

	/**
	 * Picks a resource id by card type, then resolves it through str, so the text follows the
	 * app's current resources.
	 */
	static public String getShortCardTypeName(int cardType)
	{
		int id=-1;
		switch(cardType)
		{
			case ESMStructures.CARD_TYPE_COMPANY:
				id=R.string.short_cardtype_name_company;
				break;
			
			case ESMStructures.CARD_TYPE_CONTROLLER:
				id=R.string.short_cardtype_name_controller;
				break;
				
			case ESMStructures.CARD_TYPE_DRIVER:
				id=R.string.short_cardtype_name_driver;
				break;
								
			case ESMStructures.CARD_TYPE_WORKSHOP:
				id=R.string.short_cardtype_name_workshop;
				break;
				
			case ESMStructures.CARD_TYPE_NOCARD:
				id=R.string.short_cardtype_name_nocard;
				break;
			
			default:
				id=R.string.short_cardtype_name_unknown;
				break;
		}
		return str(id);
	}
	
	/**
	 * Ids 1..6 are their own numbering and are not the EF identifiers above; any other id gives
	 * the unknown file name.
	 */
	static public String GetTachoFileName(int tachoFileId)
	{
		int id = -1;
		switch(tachoFileId)
		{
			case 6:
				id=R.string.tachofilename_drivercard;
				break;
				
			case 1:
				id=R.string.tachofilename_general;
				break;
				
			case 2:
				id=R.string.tachofilename_activity;
				break;
				
			case 3:
				id=R.string.tachofilename_eventfaults;
				break;
				
			case 4:
				id=R.string.tachofilename_speeddetails;
				break;
				
			case 5:
				id=R.string.tachofilename_techdetails;
				break;
				
			default:
				id=R.string.filename_unknown;
				break;
		}		
		return str(id);
	}
	
	
	/**
	 * Passes generation 0, so the name never gets a suffix.
	 */
	static public String GetEFFileName(int EF_FID)
	{ 
		return GetEFFileName(EF_FID,0);
	}
	
	/**
	 * The suffix is added only for gen above zero, e.g. EF_Events_Data with gen 2 gives the events
	 * name followed by " GEN 2". Identifiers without a case get the unknown name, and it can still
	 * carry the suffix.
	 */
	static public String GetEFFileName(int EF_FID,int gen)
	{
		String ret;
		
		switch(EF_FID)
		{
			case EF_IC:
				ret = str(R.string.cardfilename_idchip);
				break;
			case EF_ICC:
				ret = str(R.string.cardfilename_idcard);
				break;
			case EF_Card_Certificate:
				ret = str(R.string.cardfilename_certcard);
				break;
			case EF_CA_Certificate:
				ret = str(R.string.cardfilename_certCA);
				break;
			
			case EF_Events_Data:
				ret = str(R.string.cardfilename_events);
				break;
				
			case EF_Faults_Data:
				ret = str(R.string.cardfilename_faults);
				break;
				
			case EF_Driver_Activity_Data:
				ret = str(R.string.cardfilename_activity_driver);
				break;
				
			case EF_Company_Activity_Data:
				ret = str(R.string.cardfilename_activity_company);
				break;
				
			case EF_Card_Download:
				ret = str(R.string.cardfilename_lastdownload);
				break;
				
			case EF_Application_Identification:
				ret = str(R.string.cardfilename_cardparams);
				break;
				
			case EF_Vehicles_Used:
				ret = str(R.string.cardfilename_vehicles);
				break;
				
			case EF_Places:
				ret = str(R.string.cardfilename_places);
				break;
			case EF_Control_Activity_Data:
				ret = str(R.string.cardfilename_controlls);
				break;
				
			case EF_Current_Usage:
				ret = str(R.string.cardfilename_current);
				break;
				
			case EF_Identification:
				ret = str(R.string.cardfilename_ident);
				break;
				
			case EF_Driving_License_Info:
				ret = str(R.string.cardfilename_drivelic);
				break;
				
			case EF_Specific_Conditions:
				ret = str(R.string.cardfilename_specyfic);
				break;
			
			case EF_VehicleUnits_Used:
				ret = str(R.string.cardfilename_vehiclesunits);
				break;
				
			case EF_GNSS_Places:
				ret = str(R.string.cardfilename_gnss_places);
				break;
				
			default:
				ret =  str(R.string.filename_unknown);
				break;
		}
		
		if(gen>0)
		{
			ret=ret+" GEN "+gen;
		}
		
		return ret;
	}
	
	

	/**
	 * Advances past a field that is not decoded, keeping the stream aligned for the reads that
	 * follow.
	 */
	public static void GetDummy(InputStream in,int nbytes) throws IOException
	{ 	
		in.skip(nbytes);
	}
	
	/**
	 * Consumes the four bytes of a date field without decoding it.
	 */
	public static void GetDatef(InputStream in) throws IOException
	{
		GetDummy(in,4);
	}
		
	/**
	 * Example: bytes 0x12 0x34 give 0x1234 = 4660. At end of stream read returns -1, which the
	 * mask turns into 0xFF, so a short read yields 0xFFFF and no exception.
	 */
	public static int GetShort(InputStream in) throws IOException 	
	{
		// big-endian: high byte first
		int v = ( (in.read() & 0xFF)<<8)
		+ (in.read() & 0xFF);
		v &= 0xFFFF;
		return v;
	}
	
	/**
	 * Reads offs..offs+2 as a big-endian 24-bit number, e.g. 0x01 0x02 0x03 gives 66051; the array
	 * must hold three bytes from offs.
	 */
	public static OdometerShort GetOdometer(byte[] dbuf,int offs)
	{
		int b1 = dbuf[offs] & 0xFF;
		int b2 = dbuf[offs+1] & 0xFF;
		int b3 = dbuf[offs+2] & 0xFF;
		
		return new OdometerShort((byte)b1,(byte)b2,(byte)b3) ;
	}
	
	
	/**
	 * A missing byte reads as 0xFF, so a stream with all three bytes missing gives 0xFFFFFF, which
	 * isValid reports as invalid.
	 */
	public static OdometerShort GetOdometer(InputStream in) throws IOException
	{
		int b1 = in.read() & 0xFF;
		int b2 = in.read() & 0xFF;
		int b3 = in.read() & 0xFF;
		
		return new OdometerShort((byte)b1,(byte)b2,(byte)b3) ;
	}
	
	/**
	 * With skip1Byte the leading byte is dropped and len shrinks by one, e.g. 0x01 'A' 'B' with
	 * len 3 gives "AB". len 0 gives an empty string; with skip1Byte, len must be at least 1, or
	 * the loop never meets len and runs off the array. Unlike the stream version, 0xFF bytes are
	 * kept here.
	 */
	public static String GetString(byte[] dbuf, int offs, int len, boolean skip1Byte)
	{
		String str = "";
		if (skip1Byte)
		{
			offs+=1;
			len-=1;
		}
		
		for (int c =0; c!=len; c++)
		{
			byte b = dbuf[offs+c];
			// Each byte becomes the char of the same value (0..255), with no code-page decoding.
			str+=(char) (b & 0xFF);				
		}
		return str;
	}
	
	
	/**
	 * Every byte counts toward len, but 0xFF bytes are left out of the text, so padded fields are
	 * fully consumed. For example 'A' 'B' 0xFF 0xFF with len 4 gives "AB".
	 */
	public static String GetString(InputStream str, int len, boolean skip1Byte) throws IOException
	{
		String ret = "";
		if (skip1Byte)
		{
			str.skip(1);
			len-=1;
		}
			
		for (int c =0; c!=len; c++)
		{
			// End of stream (-1) also masks to 0xFF, so missing bytes are dropped rather than
			// added.
			byte b = (byte)(str.read() & 0xFF);
			if(b!=(byte)255) ret+=(char) (b & 0xFF);				
		}
		return ret;
	}
	
	
	/**
	 * Big-endian seconds since 1970 UTC, e.g. 0x00 0x00 0x0E 0x10 = 3600 is one hour past the
	 * epoch. Values with the top bit set overflow to a negative int, which TimeReal marks invalid,
	 * as it does 0.
	 */
	public static TimeReal GetTimeReal(byte[] dbuf, int offs)
	{
		int b1 = dbuf[offs] & 0xFF;
		int b2 = dbuf[offs+1] & 0xFF;
		int b3 = dbuf[offs+2] & 0xFF;
		int b4 = dbuf[offs+3] & 0xFF;
		
		b1=(b1&0xFF)<<24;
		b2=(b2&0xFF)<<16;
		b3=(b3&0xFF)<<8;
		b4&=0xFF;
		
		int s = b1+b2+b3+b4;
		return new TimeReal(s);
	}
	
	
	/**
	 * Same decoding as the array version; a stream at its end yields all 0xFF bytes, i.e. -1, an
	 * invalid time.
	 */
	public static TimeReal GetTimeReal(InputStream dbuf) throws IOException
	{
		int b1 = dbuf.read() & 0xFF;
		int b2 = dbuf.read() & 0xFF;
		int b3 = dbuf.read() & 0xFF;
		int b4 = dbuf.read() & 0xFF;
		
		b1=(b1&0xFF)<<24;
		b2=(b2&0xFF)<<16;
		b3=(b3&0xFF)<<8;
		b4&=0xFF;
		
		int s = b1+b2+b3+b4;
		return new TimeReal(s);
	}
		
	/**
	 * The byte is signed, so codes 0x80..0xFF arrive negative and give "???", as do codes past the
	 * end of the resource array.
	 */
	public static String getEventString(byte eventid)
	{
		String[] array = LibInit.ctx.getResources().getStringArray(R.array.evantsfaults_codes);
		if(eventid>=array.length || eventid<0) return "???"; 
		return array[eventid];
	}
	
	public static String str(int i)
	{
		return LibInit.str(i);
	}
	
	
	/**
	 * Unsigned 24-bit reading in the range 0..16777215; 0xFFFFFF is the only value isValid
	 * rejects.
	 */
	public static class OdometerShort 
	{
		public int value;
		public OdometerShort(byte b1,byte b2,byte b3)
		{
			int b1I=b1&0xFF;
			int b2I=b2&0xFF;
			int b3I=b3&0xFF;
			value= (b1I<<16) + (b2I<<8) + b3I;
		}
		
		public String toString() 		{ return Integer.toString(value); }
		public boolean isValid()	{ return value!=0x00FFFFFF;	}
		
	}
	
	
	
	/**
	 * A point in time held as seconds after 1970 UTC. NO_VALID_DATA is resolved once, when the
	 * class loads, so it keeps the language current at that moment.
	 */
	public static class TimeReal 
	{
		public final static String NO_VALID_DATA = str(R.string.datetime_novalid);	
		public Date value = null;
		public boolean isValid =false;
		
		public TimeReal(int s)
		{

			// clear() zeroes every field, including milliseconds, and the UTC zone keeps the
			// device offset out of the result.
			Calendar a0 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			a0.clear();
			a0.set(1970, 0, 1, 0, 0, 0);
			a0.add(Calendar.SECOND, s); 
			
			// Zero and negative counts are marked invalid, but value is still set to the computed
			// Date, so callers must check isValid before using it.
			isValid=(s>0);	
			value=a0.getTime();
		}
		
		/**
		 * Works in the default time zone; seconds 30..59 round up, e.g. 10:15:45 becomes 10:16:00,
		 * and 10:15:29 becomes 10:15:00. The millisecond field is left as it was.
		 */
		public static Date toNearestWholeMinute(Date d)
		{
		    Calendar c = new GregorianCalendar();
		    c.setTime(d);
		    if (c.get(Calendar.SECOND) >= 30)
		        c.add(Calendar.MINUTE, 1);
		    c.set(Calendar.SECOND, 0);
		    return c.getTime();
		}
		
		/**
		 * 10:30:00 becomes 11:00:00 and 10:29:59 becomes 10:00:00; the minutes and seconds are
		 * zeroed after the optional add.
		 */
		public static Date toNearestWholeHour(Date d)
		{
		    Calendar c = new GregorianCalendar();
		    c.setTime(d);
		    if (c.get(Calendar.MINUTE) >= 30)
		        c.add(Calendar.HOUR, 1);
		    c.set(Calendar.MINUTE, 0);
		    c.set(Calendar.SECOND, 0);
		    return c.getTime();
		}
		
		
		
		/**
		 * Date only, shown in UTC with month names in the device locale; invalid times return the
		 * resource marker.
		 */
		public String toString()
		{
			if(!isValid) return NO_VALID_DATA;
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()); 
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); 
			return dateFormat.format(value.getTime());
		}
		
		public String toLongString()
		{
			return toLongString(true);
		}
		
		/**
		 * With utc false the formatter keeps the device time zone, so the same value can print a
		 * different hour and even a different day.
		 */
		public String toLongString(boolean utc)
		{
			if(!isValid) return NO_VALID_DATA;
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.getDefault()); 
			if(utc) dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); 
			return dateFormat.format(value.getTime());
		}
		
		/**
		 * Lets the caller choose between an empty string and the marker for invalid times.
		 */
		public String toDateString(boolean showEmptyIfNotValid) 
		{
			if(!isValid) return (showEmptyIfNotValid ? "" : NO_VALID_DATA);
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()); 
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); 
			return dateFormat.format(value.getTime());
		}
		
		/**
		 * Numeric day.month.year in UTC; invalid times give an empty cell rather than the marker.
		 */
		public String toCSVDateString()
		{
			if(!isValid) return "";
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()); 
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); 
			return dateFormat.format(value.getTime());
		}
		
		/**
		 * Compares only the Date values and ignores isValid. A non-TimeReal argument throws
		 * ClassCastException, and a null one throws NullPointerException.
		 */
		@Override 
		public boolean equals(Object obj ) 
		{
			TimeReal t0=(TimeReal)obj;
			return value.equals(t0.value);	
		} 
	
	}
	
	
	
	
	/**
	 * Every field stays null or zero until a caller sets it, except seals, which starts as an
	 * empty list.
	 */
	static public class VuCalibrationData
	{
		public List<Seal> seals  = new ArrayList<Seal>();
		
		public short VehicleCharacteristicConstant; // hex
		public short ConstantOfRecordingEquipment; // hex
		public String TyreSize; // string
		public short TyreCircumference; // hex
		public byte AuthorisedSpeed; // hex
		public byte VehicleRegistrationNation; // hex
		public String VehicleRegistrationNumber; // string
		public String VIN; // string
		
		
		
		public byte CalibrationPurpose; // hex
		public OdometerShort oldOdometerValue;
		public OdometerShort newOdometerValue;
		public TimeReal oldTimeValue;
		public TimeReal newTimeValue;
		public TimeReal nextCalibrationDate;
		
		
		public byte WorkshopCardNumberType; // hex
		public byte WorkshopCardNumberNation; // hex
		public String WorkshopCardNumber;
		public TimeReal WorkshopCardExpirityDate;
		public String WorkshopName;
		public String WorkshopAdres;
	}
	
	
	static public class Seal
	{
		public byte equipmentType;
		public String manufacturerCode;
		public String sealIdentifier;
		
		public Seal(byte equipmentType, String manufacturerCode, String sealIdentifier)
		{
			this.equipmentType = equipmentType;
			this.manufacturerCode = manufacturerCode;
			this.sealIdentifier = sealIdentifier;
		}
	}
	
	
	/**
	 * The serial number is kept as raw bytes, not decoded into text.
	 */
	static public class SensorPairing
	{
		public String sensorApprovalNumber; // string
		public byte[] sensorSerialNumber;
		public TimeReal sensorPairingDate;
	}
	
	/**
	 * Defaults: VuGeneration 1, VuAbility 0. noOfVuCalibrationRecords is stored apart from
	 * CalibrationData, and nothing here keeps the two in step.
	 */
	static public class DaneTechniczne
	{
		public byte VuAbility = 0;
		public byte VuGeneration = 1;
		
		public String vuApprovalNumber; 
		public String vuPartNumber; 
		public String vuSoftwareVersion;
		public TimeReal vuSoftInstallationDate; // 4-byte value
		public TimeReal vuManufacturingDate; // 4-byte value
		public byte[] vuSerialNumber;
		public String vuManufacturerName;
		public String vuManufacturerAddress;
	
		public short noOfVuCalibrationRecords;
		public VuCalibrationData[] CalibrationData;
		public SensorPairing[] SensorPairingArray;
		
		
	}
	
	static public class VuTimeAdjustmentRecord
	{
		public byte WorkshopCardNumberGeneration;
		public String WorkshopCardNumber;
		public byte WorkshopCardNumberNation;
		public byte WorkshopCardNumberType;
		public String WorkshopName;
		public String WorkshopAddress;
		public TimeReal OldTimeValue;
		public TimeReal NewTimeValue;
		
	}
	
	
	static public class VuOverSpeedingEventRecord
	{	
		public byte EventType;
		public byte EventRecordPurpose;
		public String CardNumberDriverSlotBegin;
		public byte CardNumberDriverSlotBeginGeneration;
		public byte CardNumberDriverSlotBeginType;
		public byte CardNumberDriverSlotBeginNation;
		public TimeReal EventBeginTime;
		public TimeReal EventEndTime;
		public byte MaxSpeedValue;
		public byte AverageSpeedValue;
		public byte SimilarEventsNumber;
	}
	
	
	/**
	 * Holds a card number, generation, type and nation for each of four slots: driver and
	 * co-driver, at the begin and at the end of the event.
	 */
	static public class ZdarzeniaUsterki_EventRecord
	{
			public byte EventType; // hex
			public byte EventRecordPurpose; // hex
			public String CardNumberDriverSlotBegin; // string
			public byte CardNumberDriverSlotBeginGeneration; // hex
			public byte CardNumberDriverSlotBeginType; // hex
			public byte CardNumberDriverSlotBeginNation; // hex
			public String CardNumberDriverSlotEnd; // string
			public byte CardNumberDriverSlotEndGeneration; // hex
			public byte CardNumberDriverSlotEndType; // hex
			public byte CardNumberDriverSlotEndNation; // hex
			public String CardNumberCoDriverSlotBegin; // string
			public byte CardNumberCoDriverSlotBeginGeneration; // hex
			public byte CardNumberCoDriverSlotBeginType; // hex
			public byte CardNumberCoDriverSlotBeginNation; // hex
			public String CardNumberCoDriverSlotEnd; // string
			public byte CardNumberCoDriverSlotEndGeneration; // hex
			public byte CardNumberCoDriverSlotEndType; // hex
			public byte CardNumberCoDriverSlotEndNation; // hex
			public TimeReal EventBeginTime;
			public TimeReal EventEndTime;
			public byte SimilarEventsNumber; // hex
			public byte ManufacturerCode;
			public String ManufacturerSpecificErrorCode;
	}
	
	
	/**
	 * The explicit 0 generations match the Java default for byte fields.
	 */
	static public class ZdarzeniaUsterki_FaultRecord
	{
			public byte FaultType; 
			public byte FaultRecordPurpose;
			public String CardNumberDriverSlotBegin; // string
			public byte CardNumberDriverSlotBeginGeneration = 0; // hex
			public byte CardNumberDriverSlotBeginType; // hex
			public byte CardNumberDriverSlotBeginNation; // hex
			public String CardNumberDriverSlotEnd; // string
			public byte CardNumberDriverSlotEndGeneration = 0; // hex
			public byte CardNumberDriverSlotEndType; // hex
			public byte CardNumberDriverSlotEndNation; // hex
			public String CardNumberCoDriverSlotBegin; // string
			public byte CardNumberCoDriverSlotBeginGeneration = 0; // hex
			public byte CardNumberCoDriverSlotBeginType; // hex
			public byte CardNumberCoDriverSlotBeginNation; // hex
			public String CardNumberCoDriverSlotEnd; // string
			public byte CardNumberCoDriverSlotEndGeneration = 0; // hex
			public byte CardNumberCoDriverSlotEndType; // hex
			public byte CardNumberCoDriverSlotEndNation; // hex
			public TimeReal FaultBeginTime;
			public TimeReal FaultEndTime;

			public byte ManufacturerCode;
			public String ManufacturerSpecificErrorCode;
	}
	
	
	/**
	 * The counts sit beside the arrays they describe; nothing here checks them against the array
	 * lengths.
	 */
	static public class ZdarzeniaUsterki
	{
		public short noOfVuEvents;
		public short noOfVuFaults;		
		public ZdarzeniaUsterki_EventRecord[] EventRecords;
		public ZdarzeniaUsterki_FaultRecord[] FaultRecords;			
		public short NoOfVuOverSpeedingEvents;
		public short NoOfVuTimeAdjRecords;
		
		public short NumberOfOverspeedsince;
		public TimeReal FirstOverspeedsince;
		public TimeReal LastOverspeedControlTime;
		
		public VuOverSpeedingEventRecord[] OverSpeedingEventRecord;
		public VuTimeAdjustmentRecord[] TimeAdjustmentRecord;
	}
	
	
	
	
	/**
	 * toString maps types 1..3 to fixed labels and leaves the label empty for any other value.
	 * EntryTime must be set, and it prints in UTC.
	 */
	public static class VuSpecificConditionData
	{
		public TimeReal EntryTime;
		public final static int SPECIAL_CONDITION_DATA_OUTBEGIN = 1; 
		public final static int SPECIAL_CONDITION_DATA_OUTEND = 2;
		public final static int SPECIAL_CONDITION_DATA_TRAIN = 3;
		
		public byte specificConditionType; 
		
		public String toString()
		{
			String cond = "";
			switch(specificConditionType)
			{
				case 1: cond="poza zakresem - pocz\u0105tek"; break;
				case 2: cond="poza zakresem - zako\u0144czenie"; break;
				case 3: cond="PRZEPRAWA PROMOWA/PRZEJAZD KOLEJOWY"; break;
			}

			
			return EntryTime.toLongString()+" - "+cond;
		}
		
	}
	
	
	
	public static class ConvertedOutTab
	{
		public long Begin;
		public long End;
	}
	
	
	

	/**
	 * toString needs controlTime and both download period times to be non-null, and it prints only
	 * their dates.
	 */
	public static class InformacjeOgolne_Controls
	{
		public byte ControlCardNumberType;//: 1 B
		public byte ControlCardNumberNation;//: 1 B
		public String ControlCardNumber;
		public TimeReal controlTime;//: 4B
		public TimeReal downloadPeriodBeginTime;//: 4B
		public TimeReal downloadPeriodEndTime;//: 4B
		public byte controlType;
		public byte Generation = 0;
		
		public String toString()
		{
			return controlTime.toString()+" -> "+ControlCardNumber+", "+downloadPeriodBeginTime.toString()+" - "+downloadPeriodEndTime.toString();
		}
	}
	
	
	/**
	 * All three times and names must be non-null for toString; name and address are trimmed of
	 * padding.
	 */
	public static class InformacjeOgolne_Lock
	{
		public TimeReal lockInTime;//: 4B
		public TimeReal lockOutTime;//: 4B
		public byte CompanyCardNumberType;
		public byte CompanyCardNumberNation;
		public String CompanyCardNumber;
		public String CompanyName;
		public String CompanyAdres;
		public byte Generation = 0;
		
		public String toString()
		{
			return lockInTime.toString()+" - "+lockOutTime.toString()+" -> "+CompanyCardNumber+", "+CompanyName.trim()+", "+CompanyAdres.trim();
		}
	}
	
	
		
	
	/**
	 * noOfLocks and noOfControls are stored apart from the Locks and Controls arrays, and both
	 * certificates are kept as raw bytes.
	 */
	public static class DataOverview
	{
		public byte CardSlotStatus;
		public TimeReal CurrentDateTime;
		public short noOfLocks;
		public short noOfControls;
		public byte Generation  = 0;
		

		public byte PrevFullCardNumberType; // poprzednia wlozona karta
		public byte PrevFullCardNumberNation; // kod panstwa
		public String PrevFullCardNumber; // nr karty
		public String PrevCompanyName; // nazwa firmy
		public TimeReal PrevDownloadingTime ;
		
		public String VIN;
		
		public byte RegistrationNation;
		
		public String RegistrationNumber;
		
		
		
		public InformacjeOgolne_Lock[] Locks;
		public InformacjeOgolne_Controls[] Controls;
		
		public byte[] VUCertyfikate;
		public byte[] MemberStateCertyfikate;
		
		public TimeReal minDownloadableTime;
		public TimeReal maxDownloadableTime;
		
	}
	
	

	/**
	 * The constructor turns v0 into decimal text and parses it back, so value always ends equal to
	 * v0; no nibble decoding takes place here.
	 */
	public static class BCD_short
	{	
		public short value=0;			
		public BCD_short(short v0)
		{
			String s = String.valueOf(v0);
			value = Short.parseShort(s);
		}		
	}
	
	
	public static class VehicleRegistrationNumber
	{
		public byte CodePage;
		public String VehicleRegNumber;
	}
	
	public static class VehicleRegistrationIdentification
	{
		public byte VehicleRegistrationNation;
		public VehicleRegistrationNumber VehicleRegistrationNumber;
		
	}

	
	
	public static class CardVehicleRecord
	{
		public BCD_short vuDataBlockCounter;
		public VehicleRegistrationIdentification vehicleRegistration;
		public ESMStructures.TimeReal vehicleFirstUse;
		public ESMStructures.TimeReal vehicleLastUse;
		public OdometerShort vehicleOdometerBegin;
		public OdometerShort vehicleOdometerEnd;		
	}
	
	public static class CardPlaceRecord
	{		
		public TimeReal entryTime;
		public byte entryTypeDailyWorkPeriod;
		public byte dailyWorkPeriodCountry;
		public byte dailyWorkPeriodRegion;
		public OdometerShort vehicleOdometerValue;
	}
	
	/**
	 * The Stat_ totals start at zero and are meant to hold minutes per activity state.
	 */
	public static class CardActivityDailyRecord
	{
		//struktury kart:
		public short ActivityPreviousRecordLength;
		public short ActivityRecordLength; 
		public TimeReal ActivityRecordDate;  
		public BCD_short ActivityDailyPresenceCounter; 
		public short ActivityDayDistance; 
		public ActivityChangeInfo[] ActivityChangeInfo ;
		
		//Podsumowanie stanów:
		public int Stat_Drive = 0;
		public int Stat_Work =0;
		public int Stat_Ready =0;
		public int Stat_Sleep=0;
		public int Stat_XX =0;
		
		
		/**
		 * Formats minutes as HH:mm, e.g. 150 gives "02:30". The Calendar and the formatter both
		 * use the default zone, so the offsets cancel. 0 gives an empty string, and 1440 is
		 * special-cased because HH would wrap to "00:00". Larger values wrap past midnight, e.g.
		 * 1500 gives "01:00".
		 */
		public String getStatString(int stat_minutes)
		{
			Calendar a0 = Calendar.getInstance();
			a0.clear();
			a0.set(1970, 0, 1, 0, 0, 0);
			a0.add(Calendar.MINUTE, stat_minutes); 	
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault()); 
			
			if(stat_minutes == 0) return "";
			if(stat_minutes == 1440) return "24:00";

			return dateFormat.format(a0.getTime());
		}						
	}
	
	public static class CompanyActivityRecord
	{
		public TimeReal downloadPeriodBegin;
		public TimeReal downloadPeriodEnd;
		public byte cardType;
		public byte cardIssuingMemberState;
		public String cardNumber;
		public byte vehicleRegistrationNation;
		public String vehicleRegistrationNumber;
		
		public TimeReal ActivityTime ; 
		public byte ActivityType; 
		
	}
	
	
	
	/**
	 * Decodes one 16-bit activity change word. Bit 15 is the co-driver slot, bit 14 crew, bit 13
	 * set means no card, bits 12..11 the activity, and bits 10..0 the minutes since midnight.
	 */
	public static class ActivityChangeInfo
	{
		
			
		public boolean wspolkierowca = false;
		public boolean zaloga =false;
		public boolean kierowca_wprowadzony_recznie= false;
		public boolean karta =false;	
		public int StanKierowcy =0; 
		public int godzina = 0; //minuty od 00:00
		
		public ActivityChangeInfo(byte b1,byte b2)
		{
			
			
			int bb1 = b1 & 0xFF;
			int bb2 = b2 & 0xFF;
									
			// The short is negative when bit 15 is set, but every later use masks out single bits,
			// so the sign does not matter.
			short change= (short)( (bb1<<8)+bb2 );
			
			wspolkierowca = ((change & 0x8000) != 0);			
			zaloga = ((change & 0x4000) != 0);			
			// Bit 13 is inverted: karta is true only when that bit is clear.
			karta = !((change & 0x2000) != 0);
			
			// Gives 0..3, matching the ACI_ activity constants.
			StanKierowcy = (change & 0x1800)>>11;
			
			// Bits 15 and 14 clear with bit 13 set (no card) force state 4, ACI_XX, whatever bits
			// 12..11 held.
			if((!wspolkierowca) && !zaloga && !karta) //ten wariant to po prostu xx
			{
				StanKierowcy =  4;	
			}
						
			// The 11-bit field can reach 2047, beyond the 1439 minutes in a day.
			godzina = (change & 0x07FF);
			
			//uwaga na odwrotnosc bitu 13!!!
			kierowca_wprowadzony_recznie = (!karta) & zaloga;
			// Bit 14 together with "no card" is read as a manual entry instead of crew. For
			// example word 0x6000 gives manual entry true, crew false, activity 0 and minute 0,
			// and it avoids the forced XX state because crew was still set at that check.
			zaloga = (!kierowca_wprowadzony_recznie) & zaloga;
						
		}
		
		/**
		 * Uses the default zone for both Calendar and formatter, so the offsets cancel; 1440 or
		 * more wraps, e.g. 1440 prints "00:00".
		 */
		public String getHourString()
		{			
			
			Calendar a0 = Calendar.getInstance();
			a0.clear();
			a0.set(1970, 0, 1, 0, 0, 0);
			a0.add(Calendar.MINUTE, godzina); 
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			
			return dateFormat.format(a0.getTime());
		}
		
		
	}
	
	
	/**
	 * Looks up a nation code in the "countries" string array on every call, a linear scan that
	 * keeps nothing between calls.
	 */
	public static class Country
	{
		public int 		nr;
		public String 	Kod;
		public String 	Nazwa;

		/**
		 * Package-private, so code outside this package gets instances only through get.
		 */
		Country(int _nr,String _Kod,String _Nazwa)
		{
			nr = _nr;
			Kod = _Kod;
			Nazwa = _Nazwa;
		}
		
		
		public static Country get(int nr)
		{
			// entries: "hexcode,code,name"
			String[] countriesList = LibInit.ctx.getResources().getStringArray(R.array.countries);
			
			for(int n=0; n!=countriesList.length; n++)
			{
				String[] it = countriesList[n].split(",");
				// Each entry's first field is parsed as hex and compared with the low byte of nr,
				// so a sign-extended byte such as -1 still matches 0xFF. A malformed entry throws
				// instead of being skipped.
				int value = Integer.parseInt(it[0], 16);
				
				if(value==(nr&0xFF))
				{
					return new Country(value,it[1],it[2]);
				}
			}
			
			// With no match the name is the hex of the raw nr, so a negative int prints as eight
			// digits, e.g. -1 gives "ffffffff".
			return new Country(0,"??",Integer.toHexString(nr));	
		}
	}

}
