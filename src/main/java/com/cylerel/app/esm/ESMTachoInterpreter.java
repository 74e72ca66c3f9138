/*
 * Parses a binary download stream section by section and fills three public result objects:
 * general overview, faults and events, and technical data. Interpret reads a two-byte section
 * header and hands the rest of the section to a fixed-layout Gen1 parser or to a Gen2 parser. The
 * Gen2 parsers find tagged record arrays through gotoArrayTRTP_Gen2 and then read their records.
 * Shared per-record readers take a generation argument that only adds the Gen2-only bytes, so one
 * reader serves both layouts. The stream is read strictly in order, so every parser must consume
 * exactly its section's bytes or every later section is misread.
 */
package com.cylerel.app.esm;

import com.cylerel.lib.tachocore.LibInit;
import com.cylerel.lib.tachocore.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * Holds the results of one Interpret run in its three fields; the static parse methods can also
 * fill structures the caller supplies.
 */
public class ESMTachoInterpreter {
	/**
	 * Stays null until a Gen1 or Gen2 overview section is parsed; each such section replaces it
	 * with a new object.
	 */
	public ESMStructures.DataOverview					informacjeOgolne = null;
	/**
	 * Stays null until a faults and events section is parsed; a later section of the same kind
	 * replaces the earlier result.
	 */
	public ESMStructures.ZdarzeniaUsterki				zdarzeniaUsterki = null;
	/**
	 * Stays null until a technical data section is parsed; getVuGeneration uses that null to
	 * report 0.
	 */
	public ESMStructures.DaneTechniczne					daneTechniczne	 = null;

	/**
	 * Reads forward through Gen2 record array headers (one type byte, then record length and
	 * record count) until one with type TRTP appears, and returns its count with the stream at the
	 * first record. Non-matching arrays are skipped whole: a header of length 20 and count 3 makes
	 * three skips of 20 bytes. The search only moves forward, so a type already passed is never
	 * found again.
	 */
	private static int     gotoArrayTRTP_Gen2(InputStream stream, int TRTP, int recordSize) throws IOException {

		for(;;) {
			// A read of -1 at end of stream also masks to 255, so a truncated stream ends in the
			// data-corrupted IOException rather than an endless loop.
			final int record_type = stream.read() & 0xFF;
			if(record_type==255) throw new IOException(ESMTachoInterpreter.str(R.string.data_corrupted));
			final int record_length = ESMStructures.GetShort(stream);
			final int record_count = ESMStructures.GetShort(stream);

			if(record_type==TRTP) {
				// Every caller in this class passes 0, so this branch never runs here and the
				// stream is left at the first record of the matched array.
				if(recordSize > 0 && record_count>recordSize) {
					for (int n = 0; n < recordSize; n += 1)
						ESMProber.skip(stream, record_length);
				}
				return record_count;
			} else {
				for(int n=0;n<record_count;n+=1)
					ESMProber.skip(stream,record_length);
			}
		}

	}

	/**
	 * Uses the same forward search as gotoArrayTRTP_Gen2, but on a match it reads exactly one
	 * record of record_length bytes into a new array and returns it. Any further records in that
	 * array stay unread in the stream.
	 */
	private static byte[]  gotoArrayTRTPAndReadToBuffer_Gen2(InputStream stream, int TRTP, int recordSize) throws IOException {

        for(;;) {
            final int record_type = stream.read() & 0xFF;
            if(record_type==255) throw new IOException(ESMTachoInterpreter.str(R.string.data_corrupted));
            final int record_length = ESMStructures.GetShort(stream);
            final int record_count = ESMStructures.GetShort(stream);

            if(record_type==TRTP) {
                if(recordSize > 0 && record_count>recordSize) {
                    for (int n = 0; n < recordSize; n += 1)
                        ESMProber.skip(stream, record_length);
                }
                // The buffer is sized from the header, so a zero record length gives an empty
                // array.
                byte [] buf = new byte[record_length];
                ESMProber.readbuf(stream,buf);
                return buf;
            } else {
                for(int n=0;n<record_count;n+=1)
                    ESMProber.skip(stream,record_length);
            }
        }

    }

	// ------- ----- --- -- -
	// Overview - Informacje Ogolne
	// ------- ----- --- -- -

	public static void parseInformacjeOgolne(InputStream stream, ESMStructures.DataOverview informacjeOgolne, int Generation) throws IOException {
		// Generation 1 selects the fixed Gen1 layout; any other value, including 0, goes to the
		// Gen2 parser.
		if(Generation==1)
			parseInformacjeOgolne_Gen1(stream, informacjeOgolne);
		else
			parseInformacjeOgolne_Gen2(stream, informacjeOgolne);
	}

	/**
	 * Replaces the overview field with a fresh object before parsing, so fields from an earlier
	 * section never mix into the new result.
	 */
	private void parseInformacjeOgolne_Gen2(InputStream stream) throws IOException {
		informacjeOgolne = new ESMStructures.DataOverview();
		parseInformacjeOgolne_Gen2(stream, informacjeOgolne);
	}
	/**
	 * Reads the overview arrays in a fixed order of record types. The order must follow the stream
	 * because the array search never goes back: asking for type 3 after type 11 only works if
	 * array 3 comes later in the stream.
	 */
	public static void parseInformacjeOgolne_Gen2(InputStream stream, ESMStructures.DataOverview informacjeOgolne) throws IOException {

		// Both certificates are kept as raw bytes, each one record long, with sizes taken from
		// their array headers.
		informacjeOgolne.MemberStateCertyfikate = gotoArrayTRTPAndReadToBuffer_Gen2(stream, 4, 0);
		informacjeOgolne.VUCertyfikate = 		  gotoArrayTRTPAndReadToBuffer_Gen2(stream, 15,0);

		gotoArrayTRTP_Gen2(stream, 10,0);
		informacjeOgolne.VIN 			= GetString(stream,17, false);
		gotoArrayTRTP_Gen2(stream,11,0);
		informacjeOgolne.RegistrationNumber = GetString(stream,14, true);


		gotoArrayTRTP_Gen2(stream,3,0);
		informacjeOgolne.CurrentDateTime = GetTimeReal(stream);

		gotoArrayTRTP_Gen2(stream,19,0);
		informacjeOgolne.minDownloadableTime = GetTimeReal(stream);
		informacjeOgolne.maxDownloadableTime = GetTimeReal(stream);

		gotoArrayTRTP_Gen2(stream,2,0);
		// Only the first byte of the card slot array is read here; the next search continues from
		// that position and skips any remaining bytes through the header loop.
		informacjeOgolne.CardSlotStatus = (byte)(stream.read()&255);

		gotoArrayTRTP_Gen2(stream,20,0);
		informacjeOgolne.PrevDownloadingTime 	   = GetTimeReal(stream);
		informacjeOgolne.PrevFullCardNumberType    = (byte)(stream.read()&255);
		informacjeOgolne.PrevFullCardNumberNation  = (byte)(stream.read()&255);
		informacjeOgolne.PrevFullCardNumber        = GetString(stream,16, false);
		informacjeOgolne.Generation 			   = (byte)(stream.read()&255);
		informacjeOgolne.PrevCompanyName		   = GetString(stream,36, true);


		// The lock count comes from the array header and is narrowed to short before it sizes the
		// array.
		informacjeOgolne.noOfLocks = (short)gotoArrayTRTP_Gen2(stream,16,0);
		informacjeOgolne.Locks = new ESMStructures.InformacjeOgolne_Lock[informacjeOgolne.noOfLocks];

		// The loop reads exactly noOfLocks records back to back, so each record must be read in
		// full by parseOneLock.
		for(int n=0;n!=informacjeOgolne.noOfLocks;n+=1) {
			informacjeOgolne.Locks[n] = new ESMStructures.InformacjeOgolne_Lock();
			parseOneLock( stream, informacjeOgolne.Locks[n], 2 );
		}

       // Controls follow the locks; the search for type 17 starts right after the last lock
       // record.
       informacjeOgolne.noOfControls = (short)gotoArrayTRTP_Gen2(stream,17,0);
       informacjeOgolne.Controls = new ESMStructures.InformacjeOgolne_Controls[informacjeOgolne.noOfControls];

       for(int n=0;n!=informacjeOgolne.noOfControls;n+=1) {
           informacjeOgolne.Controls[n] = new ESMStructures.InformacjeOgolne_Controls();
           parseOneControl( stream, informacjeOgolne.Controls[n], 2 );
       }


	}

	/**
	 * Reads one lock record in the shared layout: two times, two 36-character texts, a card type
	 * byte, a nation byte and a 16-character card number. Generation 2 or higher adds one trailing
	 * generation byte, so a wrong generation shifts every later field.
	 */
	private static void parseOneLock(InputStream stream, ESMStructures.InformacjeOgolne_Lock lock, int generation) throws IOException {
		/* -- */lock.lockInTime          = GetTimeReal(stream);
		/* -- */lock.lockOutTime         = GetTimeReal(stream);
		/* -- */lock.CompanyName         = GetString(stream,36, true);
		/* -- */lock.CompanyAdres        = GetString(stream,36, true);
		/* -- */lock.CompanyCardNumberType  = (byte)(stream.read()&255);
		/* -- */lock.CompanyCardNumberNation= (byte)(stream.read()&255);
		/* -- */lock.CompanyCardNumber      = GetString(stream,16, false);
		/* -- */if(generation>=2) lock.Generation			  = (byte)(stream.read()&255);
	}

    /**
     * Reads one control record; in Gen2 the extra generation byte sits between the card number and
     * the download period times, so the two period times move by one byte compared with Gen1.
     */
    private static void parseOneControl(InputStream stream, ESMStructures.InformacjeOgolne_Controls control, int generation) throws IOException {
        /* -- */control.controlType  = (byte)(stream.read()&255);
        /* -- */control.controlTime = GetTimeReal(stream);
        /* -- */control.ControlCardNumberType		= (byte)(stream.read()&255);
        /* -- */control.ControlCardNumberNation	= (byte)(stream.read()&255);
        /* -- */control.ControlCardNumber       	= GetString(stream,16, false);
        /* -- */if(generation>=2) control.Generation            = (byte)(stream.read()&255);
        /* -- */control.downloadPeriodBeginTime = GetTimeReal(stream);
        /* -- */control.downloadPeriodEndTime   = GetTimeReal(stream);
    }



    /**
     * Replaces the overview field with a new object and fills it from the fixed Gen1 layout.
     */
    private void parseInformacjeOgolne_Gen1(InputStream stream) throws IOException {
		informacjeOgolne = new ESMStructures.DataOverview();
		parseInformacjeOgolne_Gen1(stream, informacjeOgolne);
	}
	/**
	 * Reads the Gen1 overview with no array headers: every field is at a fixed place in order, and
	 * lock and control counts are single bytes, so each list has at most 255 entries.
	 */
	private static void parseInformacjeOgolne_Gen1(InputStream stream, ESMStructures.DataOverview informacjeOgolne) throws IOException {

		// Gen1 certificates have a fixed size from ESMStructures instead of a size read from a
		// header.
		informacjeOgolne.MemberStateCertyfikate = new byte[ESMStructures.WrappedCertificateSizeGen1];
		informacjeOgolne.VUCertyfikate = new byte[ESMStructures.WrappedCertificateSizeGen1];

		ESMProber.readbuf(stream, informacjeOgolne.MemberStateCertyfikate );
		ESMProber.readbuf(stream, informacjeOgolne.VUCertyfikate );

		informacjeOgolne.VIN 			= GetString(stream,17, false);
		// Gen1 reads a registration nation byte here; the Gen2 parser reads no such byte between
		// the VIN and the registration number.
		informacjeOgolne.RegistrationNation = (byte)(stream.read()&255);
		informacjeOgolne.RegistrationNumber = GetString(stream,14, true);

		informacjeOgolne.CurrentDateTime = GetTimeReal(stream);
		informacjeOgolne.minDownloadableTime = GetTimeReal(stream);
		informacjeOgolne.maxDownloadableTime = GetTimeReal(stream);

		informacjeOgolne.CardSlotStatus = (byte)(stream.read()&255);

		informacjeOgolne.PrevDownloadingTime 	   = GetTimeReal(stream);
		informacjeOgolne.PrevFullCardNumberType    = (byte)(stream.read()&255);
		informacjeOgolne.PrevFullCardNumberNation  = (byte)(stream.read()&255);
		informacjeOgolne.PrevFullCardNumber        = GetString(stream,16, false);
		informacjeOgolne.PrevCompanyName		   = GetString(stream,36, true);

		// The lock count is the next raw byte, and exactly that many lock records follow it.
		informacjeOgolne.noOfLocks = (short)stream.read();
		informacjeOgolne.Locks = new ESMStructures.InformacjeOgolne_Lock[informacjeOgolne.noOfLocks];

		for(int n=0;n!=informacjeOgolne.noOfLocks;n+=1) {
			informacjeOgolne.Locks[n] = new ESMStructures.InformacjeOgolne_Lock();
			parseOneLock( stream, informacjeOgolne.Locks[n], 1 );
		}

		// The control count byte comes directly after the last lock record.
		informacjeOgolne.noOfControls = (short)stream.read();
		informacjeOgolne.Controls = new ESMStructures.InformacjeOgolne_Controls[informacjeOgolne.noOfControls];

		for(int n=0;n!=informacjeOgolne.noOfControls;n+=1) {
			informacjeOgolne.Controls[n] = new ESMStructures.InformacjeOgolne_Controls();
			parseOneControl( stream, informacjeOgolne.Controls[n], 1 );
		}


	}


	// ------- ----- --- -- -
	// Events and Faults - Zdarzenia Usterki
	// ------- ----- --- -- -

	private void parseZdarzeniaUsterki_Gen2(InputStream stream) throws IOException {

		// Replaces the faults and events field before parsing so a later section never adds to
		// older records.
		zdarzeniaUsterki = new ESMStructures.ZdarzeniaUsterki();
		parseZdarzeniaUsterki_Gen2(stream, zdarzeniaUsterki);
	}

	/**
	 * Reads four Gen2 arrays in stream order: faults (24), events (21), overspeed control data
	 * (26), overspeeding events (27) and time adjustments (30). Each count comes from its array
	 * header, and the records that follow are read by the shared record readers with generation 2.
	 */
	private void parseZdarzeniaUsterki_Gen2(InputStream stream, ESMStructures.ZdarzeniaUsterki zdarzeniaUsterki) throws IOException  {


		zdarzeniaUsterki.noOfVuFaults = (short)gotoArrayTRTP_Gen2(stream,24,0);
		zdarzeniaUsterki.FaultRecords = new ESMStructures.ZdarzeniaUsterki_FaultRecord[zdarzeniaUsterki.noOfVuFaults];

		// Each pass reads one complete fault record; the next array header is only searched for
		// after the last one.
		for(int n=0;n!=zdarzeniaUsterki.noOfVuFaults;n+=1) {
			zdarzeniaUsterki.FaultRecords[n] = new ESMStructures.ZdarzeniaUsterki_FaultRecord();
			parseOneFault(stream, zdarzeniaUsterki.FaultRecords[n], 2);
		}


		zdarzeniaUsterki.noOfVuEvents = (short)gotoArrayTRTP_Gen2(stream,21,0);
		zdarzeniaUsterki.EventRecords = new ESMStructures.ZdarzeniaUsterki_EventRecord[zdarzeniaUsterki.noOfVuEvents];

		for(int n=0;n!=zdarzeniaUsterki.noOfVuEvents;n+=1) {
			zdarzeniaUsterki.EventRecords[n] = new ESMStructures.ZdarzeniaUsterki_EventRecord();
			parseOneEvent(stream, zdarzeniaUsterki.EventRecords[n], 2);
		}


		// Array 26 has no stored count; only the first record is read as two times and one count
		// byte.
		gotoArrayTRTP_Gen2(stream,26,0);
		/* -- */zdarzeniaUsterki.LastOverspeedControlTime = GetTimeReal(stream);
		/* -- */zdarzeniaUsterki.FirstOverspeedsince     = GetTimeReal(stream);
		/* -- */zdarzeniaUsterki.NumberOfOverspeedsince  = (short)((byte)(stream.read() & 0xFF));

		// The overspeeding event count comes from the array header, narrowed to short.
		zdarzeniaUsterki.NoOfVuOverSpeedingEvents = (short)gotoArrayTRTP_Gen2(stream, 27,0);
		zdarzeniaUsterki.OverSpeedingEventRecord = new ESMStructures.VuOverSpeedingEventRecord[zdarzeniaUsterki.NoOfVuOverSpeedingEvents ];
		for(int n=0;n!=zdarzeniaUsterki.NoOfVuOverSpeedingEvents;n+=1) {
			zdarzeniaUsterki.OverSpeedingEventRecord[n] = new ESMStructures.VuOverSpeedingEventRecord();
			parseOneOverSpeeding(stream, zdarzeniaUsterki.OverSpeedingEventRecord[n], 2);
		}

		// The time adjustment array comes last in this section and is sized from its header count.
		zdarzeniaUsterki.NoOfVuTimeAdjRecords = (short)gotoArrayTRTP_Gen2(stream, 30,0);
		zdarzeniaUsterki.TimeAdjustmentRecord = new ESMStructures.VuTimeAdjustmentRecord[zdarzeniaUsterki.NoOfVuTimeAdjRecords];

		for(int n=0;n!=zdarzeniaUsterki.NoOfVuTimeAdjRecords;n+=1) {
			zdarzeniaUsterki.TimeAdjustmentRecord[n] = new ESMStructures.VuTimeAdjustmentRecord();
			parseOneTimeAdjustment(stream, zdarzeniaUsterki.TimeAdjustmentRecord[n], 2);
		}
	}

	/**
	 * Reads one fault: type and purpose bytes, begin and end times, then four card slots (driver
	 * and co-driver at begin, then at end), each a type byte, a nation byte and a 16-character
	 * number. Gen2 adds a generation byte to each slot and a manufacturer code with a 3-character
	 * specific code at the end.
	 */
	private static void parseOneFault(InputStream stream, ESMStructures.ZdarzeniaUsterki_FaultRecord fault, int generation) throws IOException {
		/* -- */fault.FaultType   				= (byte)(stream.read()&255);
		/* -- */fault.FaultRecordPurpose 			= (byte)(stream.read()&255);
		/* -- */fault.FaultBeginTime       			= GetTimeReal(stream);
		/* -- */fault.FaultEndTime       			= GetTimeReal(stream);

		/* -- */fault.CardNumberDriverSlotBeginType	= (byte)(stream.read()&255);
		/* -- */fault.CardNumberDriverSlotBeginNation = (byte)(stream.read()&255);
		/* -- */fault.CardNumberDriverSlotBegin        = GetString(stream,16, false);
		/* -- */if(generation>=2) fault.CardNumberDriverSlotBeginGeneration = (byte)(stream.read()&255);

		/* -- */fault.CardNumberCoDriverSlotBeginType	= (byte)(stream.read()&255);
		/* -- */fault.CardNumberCoDriverSlotBeginNation = (byte)(stream.read()&255);
		/* -- */fault.CardNumberCoDriverSlotBegin        = GetString(stream,16, false);
		/* -- */if(generation>=2) fault.CardNumberCoDriverSlotBeginGeneration = (byte)(stream.read()&255);

		/* -- */fault.CardNumberDriverSlotEndType	= (byte)(stream.read()&255);
		/* -- */fault.CardNumberDriverSlotEndNation= (byte)(stream.read()&255);
		/* -- */fault.CardNumberDriverSlotEnd      = GetString(stream,16, false);
		/* -- */if(generation>=2) fault.CardNumberDriverSlotEndGeneration = (byte)(stream.read()&255);

		/* -- */fault.CardNumberCoDriverSlotEndType	= (byte)(stream.read()&255);
		/* -- */fault.CardNumberCoDriverSlotEndNation= (byte)(stream.read()&255);
		/* -- */fault.CardNumberCoDriverSlotEnd      = GetString(stream,16, false);
		/* -- */if(generation>=2) fault.CardNumberCoDriverSlotEndGeneration = (byte)(stream.read()&255);

		// The manufacturer fields are read only for Gen2, so Gen1 fault records end right after
		// the fourth card slot.
		if(generation>=2) {
			/* -- */fault.ManufacturerCode = (byte)stream.read();
			/* -- */fault.ManufacturerSpecificErrorCode = GetString(stream,3, false);
		}
	}

	/**
	 * Uses the same layout as parseOneFault, but a similar-events count byte follows the four card
	 * slots, ahead of the Gen2-only manufacturer trailer.
	 */
	private static void parseOneEvent(InputStream stream, ESMStructures.ZdarzeniaUsterki_EventRecord event, int generation) throws IOException {
		/* -- */event.EventType   					= (byte)(stream.read()&255);
		/* -- */event.EventRecordPurpose 			= (byte)(stream.read()&255);
		/* -- */event.EventBeginTime       			= GetTimeReal(stream);
		/* -- */event.EventEndTime       			= GetTimeReal(stream);

		/* -- */event.CardNumberDriverSlotBeginType	= (byte)(stream.read()&255);
		/* -- */event.CardNumberDriverSlotBeginNation = (byte)(stream.read()&255);
		/* -- */event.CardNumberDriverSlotBegin        = GetString(stream,16, false);
		/* -- */if(generation>=2) event.CardNumberDriverSlotBeginGeneration = (byte)(stream.read()&255);

		/* -- */event.CardNumberCoDriverSlotBeginType	= (byte)(stream.read()&255);
		/* -- */event.CardNumberCoDriverSlotBeginNation = (byte)(stream.read()&255);
		/* -- */event.CardNumberCoDriverSlotBegin        = GetString(stream,16, false);
		/* -- */if(generation>=2) event.CardNumberCoDriverSlotBeginGeneration = (byte)(stream.read()&255);

		/* -- */event.CardNumberDriverSlotEndType	= (byte)(stream.read()&255);
		/* -- */event.CardNumberDriverSlotEndNation= (byte)(stream.read()&255);
		/* -- */event.CardNumberDriverSlotEnd      = GetString(stream,16, false);
		/* -- */if(generation>=2) event.CardNumberDriverSlotEndGeneration = (byte)(stream.read()&255);

		/* -- */event.CardNumberCoDriverSlotEndType	= (byte)(stream.read()&255);
		/* -- */event.CardNumberCoDriverSlotEndNation= (byte)(stream.read()&255);
		/* -- */event.CardNumberCoDriverSlotEnd      = GetString(stream,16, false);
		/* -- */if(generation>=2) event.CardNumberCoDriverSlotEndGeneration = (byte)(stream.read()&255);

		/* -- */event.SimilarEventsNumber            = (byte)(stream.read()&255);

		// For Gen2 the trailer comes after the similar-events byte, so the two must stay in this
		// order.
		if(generation>=2) {
			/* -- */event.ManufacturerCode = (byte)stream.read();
			/* -- */event.ManufacturerSpecificErrorCode = GetString(stream,3, false);
		}
	}

	/**
	 * Reads one overspeeding event: type, purpose, two times, maximum and average speed bytes, a
	 * single driver slot card and a similar-events byte. Gen2 adds a generation byte after the
	 * card number.
	 */
	private static void parseOneOverSpeeding(InputStream stream, ESMStructures.VuOverSpeedingEventRecord o, int generation) throws IOException {
		/* -- */o.EventType   				= (byte)(stream.read()&255);
		/* -- */o.EventRecordPurpose 		= (byte)(stream.read()&255);
		/* -- */o.EventBeginTime       		= GetTimeReal(stream);
		/* -- */o.EventEndTime       			= GetTimeReal(stream);

		/* -- */o.MaxSpeedValue				= (byte)(stream.read()&255);
		/* -- */o.AverageSpeedValue			= (byte)(stream.read()&255);


		/* -- */o.CardNumberDriverSlotBeginType	= (byte)(stream.read()&255);
		/* -- */o.CardNumberDriverSlotBeginNation = (byte)(stream.read()&255);
		/* -- */o.CardNumberDriverSlotBegin        = GetString(stream,16, true);
		/* -- */if(generation>=2) o.CardNumberDriverSlotBeginGeneration = (byte)(stream.read()&255);


		/* -- */o.SimilarEventsNumber            = (byte)(stream.read()&255);

	}

	/**
	 * Reads one time adjustment: old and new time, workshop name and address, and the workshop
	 * card as type, nation and number, with a generation byte added for Gen2.
	 */
	private static void parseOneTimeAdjustment(InputStream stream, ESMStructures.VuTimeAdjustmentRecord o, int generation) throws IOException {

		/* -- */o.OldTimeValue   	       = GetTimeReal(stream);
		/* -- */o.NewTimeValue			   = GetTimeReal(stream);

		/* -- */o.WorkshopName            = GetString(stream,36, true);
		/* -- */o.WorkshopAddress         = GetString(stream,36, true);
		/* -- */o.WorkshopCardNumberType     = (byte)(stream.read()&255);
		/* -- */o.WorkshopCardNumberNation   = (byte)(stream.read()&255);
		/* -- */o.WorkshopCardNumber         = GetString(stream,16, true);
		/* -- */if(generation>=2) o.WorkshopCardNumberGeneration  = (byte)(stream.read()&255);
	}


	/**
	 * Reads the Gen1 faults and events section in a fixed order. Each list is prefixed by a single
	 * count byte, and the overspeed control data sits between the event list and the overspeeding
	 * list.
	 */
	private void parseZdarzeniaUsterki_Gen1(InputStream stream)  throws IOException {

		zdarzeniaUsterki = new ESMStructures.ZdarzeniaUsterki();

		// Masking keeps the count in 0..255, so up to 255 fault records can follow.
		zdarzeniaUsterki.noOfVuFaults = (short)(stream.read() & 0xFF);
		zdarzeniaUsterki.FaultRecords = new ESMStructures.ZdarzeniaUsterki_FaultRecord[zdarzeniaUsterki.noOfVuFaults];

		// Each record is read with generation 1, so no per-slot generation bytes or manufacturer
		// trailer are consumed.
		for(int n=0;n!=zdarzeniaUsterki.noOfVuFaults;n+=1) {
			zdarzeniaUsterki.FaultRecords[n] = new ESMStructures.ZdarzeniaUsterki_FaultRecord();
			parseOneFault(stream, zdarzeniaUsterki.FaultRecords[n], 1);
		}


		zdarzeniaUsterki.noOfVuEvents = (short)(stream.read() & 0xFF);
		zdarzeniaUsterki.EventRecords = new ESMStructures.ZdarzeniaUsterki_EventRecord[zdarzeniaUsterki.noOfVuEvents];

		for(int n=0;n!=zdarzeniaUsterki.noOfVuEvents;n+=1) {
			zdarzeniaUsterki.EventRecords[n] = new ESMStructures.ZdarzeniaUsterki_EventRecord();
			parseOneEvent(stream, zdarzeniaUsterki.EventRecords[n], 1);
		}

		/* -- */zdarzeniaUsterki.LastOverspeedControlTime = GetTimeReal(stream);
		/* -- */zdarzeniaUsterki.FirstOverspeedsince     = GetTimeReal(stream);
		/* -- */zdarzeniaUsterki.NumberOfOverspeedsince  = (short)((byte)(stream.read() & 0xFF));

		// The count byte goes through a signed byte before widening, so this count and the time
		// adjustment count keep the byte's signed value.
		zdarzeniaUsterki.NoOfVuOverSpeedingEvents = (short)(byte)(stream.read() & 0xFF);
		zdarzeniaUsterki.OverSpeedingEventRecord = new ESMStructures.VuOverSpeedingEventRecord[zdarzeniaUsterki.NoOfVuOverSpeedingEvents ];
		for(int n=0;n!=zdarzeniaUsterki.NoOfVuOverSpeedingEvents;n+=1) {
			zdarzeniaUsterki.OverSpeedingEventRecord[n] = new ESMStructures.VuOverSpeedingEventRecord();
			parseOneOverSpeeding(stream, zdarzeniaUsterki.OverSpeedingEventRecord[n], 1);
		}

		// The time adjustment records are the last data in the Gen1 section; Interpret then skips
		// the signature.
		zdarzeniaUsterki.NoOfVuTimeAdjRecords = (short)(byte)(stream.read() & 0xFF);
		zdarzeniaUsterki.TimeAdjustmentRecord = new ESMStructures.VuTimeAdjustmentRecord[zdarzeniaUsterki.NoOfVuTimeAdjRecords];

		for(int n=0;n!=zdarzeniaUsterki.NoOfVuTimeAdjRecords;n+=1) {
			zdarzeniaUsterki.TimeAdjustmentRecord[n] = new ESMStructures.VuTimeAdjustmentRecord();
			parseOneTimeAdjustment(stream, zdarzeniaUsterki.TimeAdjustmentRecord[n], 1);
		}

	}


	// ------- ----- --- -- -
	// Technical Data
	// ------- ----- --- -- -

	private void parseDaneTechniczne_Gen2(InputStream stream) throws IOException {

		// Replaces the technical data field before parsing, so getVuGeneration reflects only the
		// latest section.
		daneTechniczne = new ESMStructures.DaneTechniczne();
		parseDaneTechniczne_Gen2(stream, daneTechniczne);
	}

	/**
	 * Reads Gen2 technical data in stream order: identification (25), sensor pairings (32),
	 * calibrations (12). Arrays 33, 14, 23 and 31 are consumed without storing anything, so that
	 * the stream ends at the section boundary.
	 */
	private void parseDaneTechniczne_Gen2(InputStream stream, ESMStructures.DaneTechniczne daneTechniczne) throws IOException  {

		/* -- */gotoArrayTRTP_Gen2(stream,25,0);
		/* -- */parseVuIndentification( stream, daneTechniczne,2 );

		// The sensor pairing array is sized directly by the header count, so a count of 0 leaves
		// an empty array and reads no records.
		daneTechniczne.SensorPairingArray = new ESMStructures.SensorPairing[ gotoArrayTRTP_Gen2(stream, 32, 0) ];
			for(int n=0;n!=daneTechniczne.SensorPairingArray.length;n+=1) {
				daneTechniczne.SensorPairingArray[n] = parseSensorPaired(stream, 2);
			}

		// Array 33 lies between pairings and calibrations and must be consumed before the search
		// for type 12 starts.
		ESMProber.skipRecordArray(stream,33);

			daneTechniczne.noOfVuCalibrationRecords = (short)gotoArrayTRTP_Gen2(stream,12,0);
			daneTechniczne.CalibrationData = new ESMStructures.VuCalibrationData[daneTechniczne.noOfVuCalibrationRecords];

			for(int n=0;n!=daneTechniczne.noOfVuCalibrationRecords;n+=1) {
				daneTechniczne.CalibrationData[n] = new ESMStructures.VuCalibrationData();
				parseOneCalibrationData(stream, daneTechniczne.CalibrationData[n], 2);
			}

		// These arrays trail the calibrations; they are consumed so that the next section header
		// lines up.
		ESMProber.skipRecordArray(stream,14);
		ESMProber.skipRecordArray(stream,23);
		ESMProber.skipRecordArray(stream,31);
	}

	/**
	 * Reads one calibration record: purpose, workshop and its card, VIN, registration, three
	 * 2-byte constants, tyre size, authorised speed, two odometer values and three times. Gen2
	 * adds five seal entries.
	 */
	private static void parseOneCalibrationData(InputStream stream, ESMStructures.VuCalibrationData o, int generation) throws IOException  {
		/* -- */ o.CalibrationPurpose             = (byte)(stream.read()&255);
		/* -- */ o.WorkshopName                   = GetString(stream,36, true);
		/* -- */ o.WorkshopAdres                  = GetString(stream,36, true);
		/* -- */ o.WorkshopCardNumberType         = (byte)(stream.read()&255);
		/* -- */ o.WorkshopCardNumberNation       = (byte)(stream.read()&255);
		/* -- */ o.WorkshopCardNumber             = GetString(stream,16, false);
		/* -- */ o.WorkshopCardExpirityDate       = GetTimeReal(stream);
		/* -- */ o.VIN                            = GetString(stream,17, false);
		/* -- */ o.VehicleRegistrationNation      = (byte)(stream.read()&255);
		/* -- */ o.VehicleRegistrationNumber      = GetString(stream,14, true);
		/* -- */ o.VehicleCharacteristicConstant = (short)GetShort(stream);
		/* -- */ o.ConstantOfRecordingEquipment   = (short)GetShort(stream);
		/* -- */ o.TyreCircumference              = (short)GetShort(stream);
		/* -- */ o.TyreSize                       = GetString(stream,15, false);
		/* -- */ o.AuthorisedSpeed                = (byte)(stream.read()&255);
		/* -- */ o.oldOdometerValue 	 	    	= GetOdometer(stream);
		/* -- */ o.newOdometerValue 	 	    	= GetOdometer(stream);
		/* -- */ o.oldTimeValue               	= GetTimeReal(stream);
		/* -- */ o.newTimeValue               	= GetTimeReal(stream);
		/* -- */ o.nextCalibrationDate 	    	= GetTimeReal(stream);

		// Each of the five Gen2 seal entries has the same size: one part byte, two skipped bytes,
		// then eight bytes that are either read as identifier and UID (2 and 6 characters) or
		// skipped whole.
		if(generation>=2) {

			for(int n=0;n<5;n+=1) {

				final byte SealDataVehiclePart = (byte)(stream.read()&255);
				ESMProber.skip(stream, 2);	// 2B H Seal Manufacturer ID.
				// Entries whose part byte is 0x10 are skipped and not added, so seals can hold
				// fewer than five entries.
				if(SealDataVehiclePart != 0x10) {
					final String SealIdentifier = GetString(stream,2, false);
					final String SealUID	    = GetString(stream,6, false);

					o.seals.add( new ESMStructures.Seal(SealDataVehiclePart, SealIdentifier, SealUID) );
				} else
					ESMProber.skip(stream, 8);
			}
		}

	}



	/**
	 * Reads the identification block shared by both generations. The approval number is 8
	 * characters in Gen1 and 16 in Gen2, and the serial number is kept as 8 raw bytes.
	 */
	private void parseVuIndentification(InputStream stream, ESMStructures.DaneTechniczne daneTechniczne, int generation) throws IOException {
		/* -- */daneTechniczne.vuManufacturerName           = GetString(stream,36, true);
		/* -- */daneTechniczne.vuManufacturerAddress        = GetString(stream,36, true);
		/* -- */daneTechniczne.vuPartNumber                 = GetString(stream,16, false);
		/* -- */daneTechniczne.vuSerialNumber               = new byte[8];
		/* -- */ESMProber.readbuf(stream, daneTechniczne.vuSerialNumber);
		/* -- */daneTechniczne.vuSoftwareVersion            = GetString(stream,4,  false);
		/* -- */daneTechniczne.vuSoftInstallationDate       = GetTimeReal(stream);
		/* -- */daneTechniczne.vuManufacturingDate          = GetTimeReal(stream);
		/* -- */daneTechniczne.vuApprovalNumber             = GetString(stream,generation<2?8:16,false);

		// Only this Gen2 branch assigns VuGeneration, which getVuGeneration returns.
		if(generation>=2) {
			/* -- */daneTechniczne.VuGeneration				 = (byte)(stream.read()&255);
			/* -- */daneTechniczne.VuAbility                   = (byte)(stream.read()&255);
		}

	}

	/**
	 * Builds one sensor pairing from 8 raw serial bytes, an approval number (8 characters for
	 * Gen1, 16 for Gen2) and a pairing time.
	 */
	private ESMStructures.SensorPairing parseSensorPaired(InputStream stream, int generation) throws IOException {
		final ESMStructures.SensorPairing pairing = new ESMStructures.SensorPairing();

		pairing.sensorSerialNumber     = new byte[8];
		ESMProber.readbuf( stream, pairing.sensorSerialNumber );
		/* -- */pairing.sensorApprovalNumber  = GetString(stream,generation>=2?16:8, false);
		/* -- */pairing.sensorPairingDate    = GetTimeReal(stream);

		return pairing;
	}

	/**
	 * Reads the Gen1 technical section: identification, exactly one sensor pairing, then
	 * calibrations prefixed by a single count byte.
	 */
	private void parseDaneTechniczne_Gen1(InputStream stream) throws IOException {

		daneTechniczne = new ESMStructures.DaneTechniczne();
		parseVuIndentification( stream, daneTechniczne, 1 );

		// Gen1 has no pairing count, so the array is always length 1.
		daneTechniczne.SensorPairingArray = new ESMStructures.SensorPairing[1];
		daneTechniczne.SensorPairingArray[0] = parseSensorPaired( stream, 1 );


		daneTechniczne.noOfVuCalibrationRecords = (short)(stream.read() & 0xFF);
		daneTechniczne.CalibrationData = new ESMStructures.VuCalibrationData[daneTechniczne.noOfVuCalibrationRecords];

		for(int n=0;n!=daneTechniczne.noOfVuCalibrationRecords;n+=1) {
			daneTechniczne.CalibrationData[n] = new ESMStructures.VuCalibrationData();
			parseOneCalibrationData(stream, daneTechniczne.CalibrationData[n], 1);
		}


	}


	// ------- ----- --- -- -
	// More public Methods
	// ------- ----- --- -- -

	public byte  getVuGeneration() {
		// Returns 0 when no technical section has been parsed yet.
		return daneTechniczne==null ? 0 : daneTechniczne.VuGeneration;
	}


	/**
	 * Opens the file through ESMProber with the decryption arguments, checks whether the file
	 * counts as encrypted by its extension, and closes the stream in finally even when parsing
	 * throws.
	 */
	public int Interpret(File file, String cryptedext, Cipher deCipher) throws Exception {
		InputStream stream = ESMProber.GetInputStream(file, cryptedext, deCipher);

		try { return Interpret(stream,ESMProber.IsCryptedFile(file, cryptedext)); } finally { stream.close(); }
	}

	/**
	 * Reads sections until end of stream or an unknown service byte. The first byte of each header
	 * must be 0x76, and the second selects the section. Returns 2 if a Gen2 overview section was
	 * seen, otherwise 1.
	 */
	public int Interpret(InputStream stream, boolean filenameIsCrypted) throws Exception {

		// Every Gen1 section ends in a signature that is skipped as one block: 128 bytes, or 139
		// when the file counts as encrypted.
		int signatureSize = filenameIsCrypted ? (11+128) : 128;
		int generation = 1;

		for(boolean loop = true;loop;) {
			final int SID = stream.read();

			// End of stream before a header is the normal way out of the loop.
			if (SID == -1) break;

			final int TRTP = stream.read() & 0xFF;

			// Any first header byte other than 0x76 stops parsing; the sections read so far keep
			// their results.
			switch (SID & 0xFF) {
				case 0x76:
					switch (TRTP) {
						case 0x05: parseDaneTechniczne_Gen1(stream); ESMProber.skip(stream, signatureSize);break;
						// Activity and speed sections are not parsed; ESMProber skips them,
						// including their signature.
						case 0x02: ESMProber.Skip_Czynnosci(stream, signatureSize);break;
						case 0x01: parseInformacjeOgolne_Gen1(stream); ESMProber.skip(stream, signatureSize);break;
						case 0x03: parseZdarzeniaUsterki_Gen1(stream); ESMProber.skip(stream, signatureSize);break;
						case 0x04: ESMProber.Skip_Predkosc(stream, signatureSize);break;

						// Only the Gen2 overview changes the returned generation; other Gen2
						// sections do not change it.
						case 0x21:
							parseInformacjeOgolne_Gen2(stream);
							// After each parsed Gen2 section a record array of type 0x08 is
							// consumed, so that the next header starts at the right byte.
							ESMProber.skipRecordArray( stream, 0x08 );
							generation = 2;
							break;

						// These two Gen2 section types are skipped by their own type number
						// without reading any data.
						case 0x24:
						case 0x22:
							ESMProber.skipRecordArrayTRTP(stream, TRTP);
							break;

						case 0x23: parseZdarzeniaUsterki_Gen2(stream); ESMProber.skipRecordArray(stream, 0x08); break;
						case 0x25: parseDaneTechniczne_Gen2(stream);   ESMProber.skipRecordArray(stream, 0x08); break;
					}

					// A TRTP with no case here consumes nothing more, so the next loop pass reads
					// the following bytes as a new header.
					break;
				default:
					loop = false;
					break;
			}
		}

		stream.close();
		return generation;
	}

	/**
	 * Forwards to ESMStructures with the same length and skip flag; the shorter name keeps the
	 * record readers compact.
	 */
	private static String 					GetString(InputStream stream, int length, boolean skip1Byte) throws IOException {
		return ESMStructures.GetString(stream, length, skip1Byte);
	}

	private static ESMStructures.TimeReal   GetTimeReal(InputStream stream) throws IOException {
		return ESMStructures.GetTimeReal(stream);
	}

	private static int						GetShort(InputStream str) throws IOException {
		return ESMStructures.GetShort(str);
	}

	private static ESMStructures.OdometerShort   		    GetOdometer(InputStream str) throws IOException {
		return ESMStructures.GetOdometer(str);
	}


	/**
	 * Resolves a string resource id through LibInit; used here for the data-corrupted exception
	 * message.
	 */
	public static String str(int id) {
		return LibInit.str(id);
	}

}
