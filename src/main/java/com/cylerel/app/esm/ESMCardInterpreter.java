/*
 * Reads a card data file, given as a File or a stream, as a sequence of blocks, each with a
 * five-byte header (two-byte FID, one-byte record type, two-byte payload size), and stores what it
 * finds in the public fields and lists of one ESMCardInterpreter. Interpret picks a branch by FID
 * together with record type. Identification, control, licence and download blocks are read field
 * by field. The places, vehicles, company-activity and driver-activity blocks are read whole into
 * a buffer and walked as ring buffers from the oldest record to the newest, and any other block is
 * skipped by its size. Fields keep their defaults and lists stay null when their block is absent,
 * and a block that appears twice overwrites the earlier result.
 */
package com.cylerel.app.esm;

import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class ESMCardInterpreter {
	/**
	 * Filled from the EF_Identification block. Until that block is read, these fields keep their
	 * empty-string or TimeReal(0) defaults.
	 */
	public String CardNumber = "";	
	public String HolderSurname = "";	
	public String HolderFirstNames = "";	
	public ESMStructures.TimeReal LastDownloadCard = new ESMStructures.TimeReal(0);

	/**
	 * Each of these identity, control and licence fields is set only by its own fixed-layout
	 * block. If the block is absent, the field keeps its default.
	 */
	public String OrganWydajacyKarte  = "";
	public ESMStructures.TimeReal DataWydaniaKarty = new ESMStructures.TimeReal(0);
	public ESMStructures.TimeReal DataWaznosciKarty = new ESMStructures.TimeReal(0);
	public String preferedLanguage = "";
	public ESMStructures.TimeReal DataKontroli = new ESMStructures.TimeReal(0);
	public ESMStructures.TimeReal DataKontroli_oddnia = new ESMStructures.TimeReal(0);
	public ESMStructures.TimeReal DataKontroli_dodnia = new ESMStructures.TimeReal(0);
	public String Nrrejpojazdukontrolowanego = "";
	public String PrawojazdyNr = "";
	public String PrawojazdyOrganWydajacy = "";
    /**
     * Set to the first payload byte of an Application Identification block. If both the generation
     * 1 and generation 2 variants are present, the one that comes later in the stream wins.
     */
    public int CardTypeID = 0;
    public boolean cardHasDataGeneration1 = false;
    public boolean cardHasDataGeneration2 = false;

    /**
     * Each list is null until its block is seen. A block that is present but yields no valid
     * records leaves an empty list, so null and empty mean different things to callers.
     */
    public List<ESMStructures.CardActivityDailyRecord> cardActivityDailyRecords = null;
    public List<ESMStructures.CompanyActivityRecord> companyActivityRecords = null;
    public List<ESMStructures.CardVehicleRecord> cardVehicleRecords = null;
    public List<ESMStructures.CardPlaceRecord> cardPlaceRecords = null;
    public List<ESMStructures.VuSpecificConditionData> SpecificConditionData = null;
    /**
     * Holds only begin/end pairs that were closed by a type 2 specific-condition entry, built
     * while EF_Specific_Conditions is parsed.
     */
    public List<ESMStructures.ConvertedOutTab> convertedOutTab = null;

    public ESMCardInterpreter() {
    }

    /**
     * The boolean passed on is true only when the file name ends with cryptedext; the stream
     * itself comes from ESMProber.GetInputStream.
     */
    public void Interpret(File f, String cryptedext, Cipher cipher) throws Exception {
        // The try/finally on the next line closes the stream even when parsing throws part-way
        // through a block.
        InputStream is = ESMProber.GetInputStream(f, cryptedext, cipher);
        try { Interpret(is, ESMProber.IsCryptedFile(f, cryptedext)); } finally { is.close(); }
    }
	
	/**
	 * Reads blocks until the stream ends exactly at a block boundary. Every branch must consume
	 * exactly its payload, either field by field, by reading it into a buffer, or through skip, so
	 * that the next five bytes are the next header.
	 */
	public void Interpret(InputStream fis, boolean filenameIsCrypted) throws Exception {

		blocks:
		while(true) {
            // Only the first header byte is checked for end of stream. If a later header byte is
            // missing, read returns -1, and the & 255 mask turns it into 255.
            int FID = fis.read();
            if (FID == -1) break;
            // The header is big-endian. For example, the bytes 12 34 00 01 00 give FID 0x1234,
            // rekord 0 and rozmiar 256.
            FID = ((FID & 255) << 8) + (fis.read() & 255);
            byte rekord = (byte) (fis.read()&255);
            // Built from two masked bytes, so rozmiar is always between 0 and 65535.
            int rozmiar = ((fis.read()&255) << 8) + (fis.read()&255);
            Log.d("TD","FID " + Integer.toHexString(FID)+"/" + rekord + ", size=" + rozmiar + "");

            // A zero-size block has no payload, so the next byte is already the next header.
            if(rozmiar == 0) continue;
            if(rozmiar < 0) break;

            // Every branch matches both FID and record type. A generation 2 block with a known FID
            // is skipped whole, except for Application Identification.
            if(FID == ESMStructures.EF_Application_Identification && rekord == ESMStructures.FIDTYPE_DATA_GEN1) {
                cardHasDataGeneration1 = true;
                CardTypeID = fis.read();
                --rozmiar;
                // Skips the rest of the payload after the card type byte. For example, rozmiar 10
                // means 1 byte is read and 9 are skipped.
                skip(fis, rozmiar);
                continue;
            }

            if(FID == ESMStructures.EF_Application_Identification && rekord == ESMStructures.FIDTYPE_DATA_GEN2) {
                cardHasDataGeneration2 = true;
                CardTypeID = fis.read();
                --rozmiar;
                skip(fis, rozmiar);
                continue;
            }

            if(FID == ESMStructures.EF_Specific_Conditions && rekord == ESMStructures.FIDTYPE_DATA_GEN1) {
				// Reads a fixed 0x38 = 56 entries, each a TimeReal followed by one type byte,
				// without consulting rozmiar. Entries whose time is invalid still consume their
				// bytes but are not kept.
				SpecificConditionData = new ArrayList<>();
                convertedOutTab = new ArrayList<>();
                ESMStructures.ConvertedOutTab convertedOutTab_current = new ESMStructures.ConvertedOutTab();
				for (int d = 0; d != 0x38; ++d) {
                    ESMStructures.VuSpecificConditionData ddd = new ESMStructures.VuSpecificConditionData();
                    ddd.EntryTime = ESMStructures.GetTimeReal(fis);
                    ddd.specificConditionType = (byte) fis.read();
                    if(ddd.EntryTime.isValid) {
                        SpecificConditionData.add(ddd);

                        // Type 1 opens a period and type 2 closes it and stores it. A type 1 with
                        // no later type 2 is never added. A second type 1 before a type 2 replaces
                        // the earlier Begin.
                        if(ddd.specificConditionType == 1) {
                            convertedOutTab_current.Begin = ESMStructures.TimeReal.toNearestWholeMinute(ddd.EntryTime.value).getTime();
                        }
                        if(ddd.specificConditionType == 2) {
                            convertedOutTab_current.End = ESMStructures.TimeReal.toNearestWholeMinute(ddd.EntryTime.value).getTime();
                            convertedOutTab.add(convertedOutTab_current);
                            convertedOutTab_current = new ESMStructures.ConvertedOutTab();
                        }
                    }
					Log.d("DDD", ddd.toString () + "\n");
				}
				continue;
			}

			// This branch and the ones up to EF_Card_Download read a fixed field order without consulting
			// rozmiar. The reads must stay in this order and add up to the payload length, or the
			// stream loses alignment.
			if(FID == ESMStructures.EF_Identification && rekord == ESMStructures.FIDTYPE_DATA_GEN1) {
                ESMStructures.GetDummy(fis, 1); // skipped byte
				CardNumber = ESMStructures.GetString(fis, 16, false);
				OrganWydajacyKarte = ESMStructures.GetString(fis,  36, true);
				DataWydaniaKarty = ESMStructures.GetTimeReal(fis);
                ESMStructures.GetTimeReal(fis); // skipped date
				DataWaznosciKarty = ESMStructures.GetTimeReal(fis);
				HolderSurname = ESMStructures.GetString(fis, 36, true);
				HolderFirstNames = ESMStructures.GetString(fis, 36, true);
                ESMStructures.GetDatef(fis); // skipped date
				preferedLanguage = ESMStructures.GetString(fis,  2, false);
				continue;
			}
			
			if(FID == ESMStructures.EF_Control_Activity_Data && rekord == ESMStructures.FIDTYPE_DATA_GEN1) {
                ESMStructures.GetDummy(fis, 1); // skipped byte
				DataKontroli = ESMStructures.GetTimeReal(fis);
                ESMStructures.GetDummy(fis, 1); // skipped byte
                ESMStructures.GetDummy(fis, 1); // skipped byte
                ESMStructures.GetString(fis, 16, false); // skipped card number
                ESMStructures.GetDummy(fis, 1); // skipped byte
                Nrrejpojazdukontrolowanego = ESMStructures.GetString(fis,  14, true);
				DataKontroli_oddnia = ESMStructures.GetTimeReal(fis);
				DataKontroli_dodnia = ESMStructures.GetTimeReal(fis);
				continue;
			}
			
			if(FID == ESMStructures.EF_Driving_License_Info && rekord == ESMStructures.FIDTYPE_DATA_GEN1) {
				PrawojazdyOrganWydajacy = ESMStructures.GetString(fis, 36, true);
                ESMStructures.GetDummy(fis, 1); // skipped byte
				PrawojazdyNr = ESMStructures.GetString(fis, 16, false);
				continue;
			}
			
			if(FID == ESMStructures.EF_Card_Download && rekord == ESMStructures.FIDTYPE_DATA_GEN1) {
				LastDownloadCard = ESMStructures.GetTimeReal(fis);
				continue;
			}

            if(FID == ESMStructures.EF_Places && rekord == ESMStructures.FIDTYPE_DATA_GEN1) {
                // The list is created before the size check. Below 10 bytes, this branch reads
                // nothing and has no continue, so control falls through to the skip at the end of
                // the loop, which consumes the payload and leaves an empty list.
                cardPlaceRecords = new ArrayList<ESMStructures.CardPlaceRecord>();
                if (rozmiar >= 10) {
                    byte[] ebuff = new byte[rozmiar];
                    readbuf(fis, ebuff);
                    // The first payload byte points to the newest 10-byte record in the ring that
                    // starts at offset 1. The (byte) cast makes values above 127 negative, and a
                    // negative start then fails the bounds check below before any record is read.
                    int newest_record_index = (byte)(ebuff[0]&255);
                    // The oldest record sits just after the newest one. For example, rozmiar 51
                    // (five records) with newest 1 gives a start of 1 + 10 + 10 = 21. With newest
                    // 4, the start is 51, which wraps to 51 % 51 + 1 = 1.
                    int first_record_index_in_ring = 1 + 10*newest_record_index + 10;
                    if(first_record_index_in_ring >= rozmiar) first_record_index_in_ring = first_record_index_in_ring % rozmiar + 1;
                    int first_record_index_in_ring_phase_2 = 0;
                    int records_read = 0;
                    while(true) {
                        // Every exit leaves through continue blocks, which is safe because the
                        // whole payload is already in ebuff. The guards cap the reads at the
                        // record count and stop any record that would run past the buffer.
                        if (records_read++ >= (rozmiar - 1) / 10 || first_record_index_in_ring < 1 || first_record_index_in_ring + 10 > rozmiar) continue blocks;
                        ESMStructures.CardPlaceRecord epi = new ESMStructures.CardPlaceRecord();
                        // The entry time is a big-endian 32-bit value. It is followed by the entry
                        // type, country and region bytes and a 3-byte odometer, which makes up the
                        // 10-byte record.
                        epi.entryTime = new ESMStructures.TimeReal(((ebuff[first_record_index_in_ring++]&255)<<24)+((ebuff[first_record_index_in_ring++]&255)<<16)+((ebuff[first_record_index_in_ring++]&255)<<8)+(ebuff[first_record_index_in_ring++]&255));
                        epi.entryTypeDailyWorkPeriod = (byte)(ebuff[first_record_index_in_ring++]&255);
                        epi.dailyWorkPeriodCountry = (byte)(ebuff[first_record_index_in_ring++]&255);
                        epi.dailyWorkPeriodRegion = (byte)(ebuff[first_record_index_in_ring++]&255);
                        epi.vehicleOdometerValue = ESMStructures.GetOdometer(ebuff, first_record_index_in_ring);
                        first_record_index_in_ring += 3;
                        // Wraps back to offset 1 once the index reaches the end of the ring.
                        if(first_record_index_in_ring >= rozmiar)
                            first_record_index_in_ring = first_record_index_in_ring % rozmiar + 1;
                        // Records with an invalid entry time are dropped, but the index has
                        // already moved past them.
                        if(epi.entryTime.isValid) cardPlaceRecords.add(epi);

                        // Once the index lands on the newest record's start, the flag is set. That
                        // record is read on the next pass and the loop then ends. Tracing rozmiar
                        // 51 with newest 1 reads offsets 21, 31, 41, 1 and 11, in order from
                        // oldest to newest.
                        if(first_record_index_in_ring_phase_2 != 0) continue blocks;
                        if(first_record_index_in_ring == 1 + 10*newest_record_index) first_record_index_in_ring_phase_2 = 1;
                    }
                }
            }

			if(FID == ESMStructures.EF_Vehicles_Used && rekord == ESMStructures.FIDTYPE_DATA_GEN1) {
                cardVehicleRecords = new ArrayList<ESMStructures.CardVehicleRecord>();
                // The payload is consumed before the size check, so a block shorter than 2 bytes
                // still leaves the stream aligned, with an empty list.
                byte[] ebuff = new byte[rozmiar];
                readbuf(fis, ebuff);
                if (rozmiar < 2) continue;

				// The two-byte pointer is read as a signed short and multiplied by the 31-byte
				// record size, giving the newest record's offset from the ring start at byte 2.
				int newest_record_index = 31*(short)(((ebuff[0]&255)<<8)+(ebuff[1]&255));
                // The walk starts one record after the newest. For example, rozmiar 95 (three
                // records) with pointer 2 gives a newest offset of 62 and a start of 95, which
                // wraps to 2. Records are then read at 2, 33 and 64.
                int first_record_index_in_ring = 2 + 31 + newest_record_index;
                if (first_record_index_in_ring >= rozmiar) first_record_index_in_ring = first_record_index_in_ring % rozmiar + 2;

                int first_record_index_in_ring_phase_2 = 0;
                int records_read = 0;
				while(true) {
                    // Stops after (rozmiar - 2) / 31 records, or as soon as a record would start
                    // before byte 2 or end past the buffer.
                    if (records_read++ >= (rozmiar - 2) / 31 || first_record_index_in_ring < 2 || first_record_index_in_ring + 31 > rozmiar) break;
                    ESMStructures.CardVehicleRecord epi = new ESMStructures.CardVehicleRecord();
                    // A record is 3 + 3 bytes of odometer, 4 + 4 bytes of time, 1 nation byte, 1
                    // code page byte, a 13-byte registration and a 2-byte counter, 31 bytes in
                    // all. The reads must stay in this order.
                    epi.vehicleOdometerBegin = ESMStructures.GetOdometer(ebuff, first_record_index_in_ring);
                    first_record_index_in_ring += 3;
                    epi.vehicleOdometerEnd = ESMStructures.GetOdometer(ebuff, first_record_index_in_ring);
                    first_record_index_in_ring += 3;
                    epi.vehicleFirstUse = new ESMStructures.TimeReal(((ebuff[first_record_index_in_ring++]&255)<<24)+((ebuff[first_record_index_in_ring++]&255)<<16)+((ebuff[first_record_index_in_ring++]&255)<<8)+(ebuff[first_record_index_in_ring++]&255));
                    epi.vehicleLastUse = new ESMStructures.TimeReal(((ebuff[first_record_index_in_ring++]&255)<<24)+((ebuff[first_record_index_in_ring++]&255)<<16)+((ebuff[first_record_index_in_ring++]&255)<<8)+(ebuff[first_record_index_in_ring++]&255));
                    epi.vehicleRegistration = new ESMStructures.VehicleRegistrationIdentification();
                    epi.vehicleRegistration.VehicleRegistrationNumber = new ESMStructures.VehicleRegistrationNumber();
                    epi.vehicleRegistration.VehicleRegistrationNation = (byte)(ebuff[first_record_index_in_ring++]&255);
                    epi.vehicleRegistration.VehicleRegistrationNumber.CodePage = (byte)(ebuff[first_record_index_in_ring++]&255);
                    epi.vehicleRegistration.VehicleRegistrationNumber.VehicleRegNumber = ESMStructures.GetString(ebuff, first_record_index_in_ring, 13, false).trim();
                    first_record_index_in_ring += 13;
                    epi.vuDataBlockCounter = new ESMStructures.BCD_short((short)(((ebuff[first_record_index_in_ring++]&255)<<8)+(ebuff[first_record_index_in_ring++]&255)));
                    // Wraps to byte 2 after the last record in the buffer.
                    if (first_record_index_in_ring >= rozmiar) first_record_index_in_ring = first_record_index_in_ring % rozmiar + 2;

                    if(epi.vehicleFirstUse.isValid) cardVehicleRecords.add(epi);
                    if (first_record_index_in_ring_phase_2 != 0) break;
                    // Matches when the next record to read is the newest one. The flag makes the
                    // loop stop right after that record is read.
                    if (first_record_index_in_ring == 2 + newest_record_index) first_record_index_in_ring_phase_2 = 1;
				}
				continue;
			}
			
			if(FID == ESMStructures.EF_Driver_Activity_Data && rekord == ESMStructures.FIDTYPE_DATA_GEN1) {
                cardActivityDailyRecords = new ArrayList<ESMStructures.CardActivityDailyRecord>();
                byte[] ebuff = new byte[rozmiar];
                readbuf(fis, ebuff);
                // A payload of 4 bytes or fewer holds only the pointers or less, so it produces an
                // empty list.
                if (rozmiar <= 4) continue;


                // Both values are byte offsets into the ring that starts at byte 4 of the payload.
                // Records have variable length, so the ring is walked byte by byte rather than by
                // record index.
                short offset_oldest_activities = (short)(((ebuff[0]&255)<<8)+(ebuff[1]&255));
                short offset_newest_activities = (short)(((ebuff[2]&255)<<8)+(ebuff[3]&255));
                // Either offset being negative or beyond the ring makes the whole block yield an
                // empty list.
                if (offset_oldest_activities < 0 || offset_oldest_activities >= rozmiar - 4
                        || offset_newest_activities < 0 || offset_newest_activities >= rozmiar - 4) continue;

				int first_record_index_in_ring_phase_1 = 4;
                first_record_index_in_ring_phase_1 += offset_oldest_activities;
                int first_record_index_in_ring_phase_2 = 0;
                int ring_bytes_read = 0;
				while(true) {
                    ESMStructures.CardActivityDailyRecord epi = new ESMStructures.CardActivityDailyRecord();

					// Each single-byte read is preceded by a wrap check because a record may
					// straddle the end of the buffer and continue at byte 4.
					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
                    // The record header is 12 bytes: previous length, record length, a 4-byte
                    // date, a 2-byte BCD presence counter and a 2-byte day distance.
                    epi.ActivityPreviousRecordLength = (short)((ebuff[first_record_index_in_ring_phase_1++]&255) << 8);
					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
                    epi.ActivityPreviousRecordLength += (short)(ebuff[first_record_index_in_ring_phase_1++]&255);

					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
                    epi.ActivityRecordLength = (short)((ebuff[first_record_index_in_ring_phase_1++]&255) << 8);
					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
                    epi.ActivityRecordLength += (short)(ebuff[first_record_index_in_ring_phase_1++]&255);

					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
					int rd_tim = ((ebuff[first_record_index_in_ring_phase_1++]&255) << 24);
					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
					rd_tim += ((ebuff[first_record_index_in_ring_phase_1++]&255) << 16);
					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
					rd_tim += ((ebuff[first_record_index_in_ring_phase_1++]&255) << 8);
					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
					rd_tim += (ebuff[first_record_index_in_ring_phase_1++]&255);
                    epi.ActivityRecordDate = new ESMStructures.TimeReal(rd_tim);

					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
					short dpc_tmp = (short)(ebuff[first_record_index_in_ring_phase_1++]&255);
					dpc_tmp <<= 8;
					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
					dpc_tmp += ebuff[first_record_index_in_ring_phase_1++]&255;
                    epi.ActivityDailyPresenceCounter = new ESMStructures.BCD_short(dpc_tmp);

					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
                    epi.ActivityDayDistance = (short)(ebuff[first_record_index_in_ring_phase_1++]&255);
                    epi.ActivityDayDistance <<= 8;
					if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
                    epi.ActivityDayDistance += (short)(ebuff[first_record_index_in_ring_phase_1++]&255);

                    // A record length below 1 ends this block. Records already added are kept, and
                    // the payload is already consumed.
                    if(epi.ActivityRecordLength < 1) continue blocks;

                    // The entries after the 12-byte header are 2 bytes each. For example, length
                    // 20 gives 4 entries. Length 5 gives (5 - 12) / 2 = -3, which is clamped to 0.
                    epi.ActivityChangeInfo = new ESMStructures.ActivityChangeInfo[Math.max(0, (epi.ActivityRecordLength - 12)/2)];

                    int previous_godzina = 0;
                    int ActivityChangeInfo_index = 0;
					int previous_stan = 0;
					while (ActivityChangeInfo_index != epi.ActivityChangeInfo.length) {
						if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
                        byte zz1 = ebuff[first_record_index_in_ring_phase_1++];
                        if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
                        byte zz2 = ebuff[first_record_index_in_ring_phase_1++];
                        epi.ActivityChangeInfo[ActivityChangeInfo_index] = new ESMStructures.ActivityChangeInfo(zz1, zz2);



                        // The minutes between the previous change and this one are credited to the
                        // previous state. Because previous_stan starts at 0, the span from minute
                        // 0 up to the first change goes to Stat_Sleep.
                        int current_godzina = epi.ActivityChangeInfo[ActivityChangeInfo_index].godzina;
						if(previous_stan == 3) epi.Stat_Drive   += current_godzina - previous_godzina;
						if(previous_stan == 2) epi.Stat_Work    += current_godzina - previous_godzina;
						if(previous_stan == 1) epi.Stat_Ready   += current_godzina - previous_godzina;
						if(previous_stan == 0) epi.Stat_Sleep   += current_godzina - previous_godzina;
						if(previous_stan == 4) epi.Stat_XX     += current_godzina - previous_godzina;
						previous_stan = epi.ActivityChangeInfo[ActivityChangeInfo_index].StanKierowcy;

                        // If none of karta, kierowca_wprowadzony_recznie, wspolkierowca or zaloga
                        // is set on this entry, the interval that follows is counted in Stat_XX
                        // instead of the entry's StanKierowcy.
                        if(!epi.ActivityChangeInfo[ActivityChangeInfo_index].karta && !epi.ActivityChangeInfo[ActivityChangeInfo_index].kierowca_wprowadzony_recznie && !epi.ActivityChangeInfo[ActivityChangeInfo_index].wspolkierowca && !epi.ActivityChangeInfo[ActivityChangeInfo_index].zaloga) {
							previous_stan = 0x04;
						}
						previous_godzina = current_godzina;
						++ActivityChangeInfo_index;
					}
					// The last state runs to minute 1440. For example, entries at godzina 0 with
					// state 3 and at 480 with state 0, with one of the four flags set on each,
					// give Stat_Drive 480 and Stat_Sleep 960.
					if(previous_stan == 3) epi.Stat_Drive   += 1440 - previous_godzina;
					if(previous_stan == 2) epi.Stat_Work    += 1440 - previous_godzina;
					if(previous_stan == 1) epi.Stat_Ready   += 1440 - previous_godzina;
					if(previous_stan == 0) epi.Stat_Sleep   += 1440 - previous_godzina;
					if(previous_stan == 4) epi.Stat_XX     += 1440 - previous_godzina;

                    cardActivityDailyRecords.add(epi);

                    // Counts bytes actually walked rather than ActivityRecordLength. Once the
                    // whole ring (rozmiar - 4 bytes) has been covered, the loop stops even if the
                    // newest offset was never reached.
                    ring_bytes_read += 12 + 2 * epi.ActivityChangeInfo.length;
                    if (first_record_index_in_ring_phase_2 != 0 || ring_bytes_read >= rozmiar - 4) break;
                    // The wrap is applied before comparing, so a newest offset of 0 still matches
                    // when the walk has just reached the end of the buffer.
                    if(first_record_index_in_ring_phase_1 == rozmiar) first_record_index_in_ring_phase_1 = 4;
                    if (first_record_index_in_ring_phase_1 == 4 + offset_newest_activities)
						first_record_index_in_ring_phase_2 = 1;
				}
				continue;
			}
			
			if(FID == ESMStructures.EF_Company_Activity_Data && rekord == ESMStructures.FIDTYPE_DATA_GEN1) {
                companyActivityRecords = new ArrayList<ESMStructures.CompanyActivityRecord>();
                byte[] ebuff = new byte[rozmiar];
                readbuf(fis, ebuff);
                if (rozmiar < 2) continue;

				// The pointer is a signed short scaled by the 46-byte record size, with the ring
				// starting at byte 2. Walking from the record after the newest follows the same
				// wrap and stop rules as the vehicles block.
				int newest_record_index = 46 * (short)(((ebuff[0]&255)<<8)+(ebuff[1]&255));
                int first_record_index_in_ring = 2 + newest_record_index + 46;
                if (first_record_index_in_ring >= rozmiar) first_record_index_in_ring = first_record_index_in_ring % rozmiar + 2;

                int first_record_index_in_ring_phase_2 = 0;
                int records_read = 0;
				while (true) {
                    if (records_read++ >= (rozmiar - 2) / 46 || first_record_index_in_ring < 2 || first_record_index_in_ring + 46 > rozmiar) break;
                    ESMStructures.CompanyActivityRecord cie = new ESMStructures.CompanyActivityRecord();

                    // A record is 1 type byte, 4 bytes of time, the card type and member state
                    // bytes, a 16-byte card number, 1 nation byte, a 14-byte registration and two
                    // 4-byte period bounds, 46 bytes in all.
                    cie.ActivityType = (byte)(ebuff[first_record_index_in_ring++]&255);
                    int rd_tim = ((ebuff[first_record_index_in_ring++]&255) << 24);
                    rd_tim += ((ebuff[first_record_index_in_ring++]&255) << 16);
                    rd_tim += ((ebuff[first_record_index_in_ring++]&255) << 8);
                    rd_tim += (ebuff[first_record_index_in_ring++]&255);
                    cie.ActivityTime = new ESMStructures.TimeReal(rd_tim);
                    cie.cardType = (byte)(ebuff[first_record_index_in_ring++]&255);
                    cie.cardIssuingMemberState = (byte)(ebuff[first_record_index_in_ring++]&255);
                    cie.cardNumber = ESMStructures.GetString(ebuff, first_record_index_in_ring, 16, false);
                    first_record_index_in_ring += 16;
                    cie.vehicleRegistrationNation = (byte)(ebuff[first_record_index_in_ring++]&255);
                    cie.vehicleRegistrationNumber = ESMStructures.GetString(ebuff, first_record_index_in_ring, 14, true);
                    first_record_index_in_ring += 14;
                    rd_tim = ((ebuff[first_record_index_in_ring++]&255) << 24);
                    rd_tim += ((ebuff[first_record_index_in_ring++]&255) << 16);
                    rd_tim += ((ebuff[first_record_index_in_ring++]&255) << 8);
                    rd_tim += (ebuff[first_record_index_in_ring++]&255);
                    cie.downloadPeriodBegin = new ESMStructures.TimeReal(rd_tim);
                    rd_tim = ((ebuff[first_record_index_in_ring++]&255) << 24);
                    rd_tim += ((ebuff[first_record_index_in_ring++]&255) << 16);
                    rd_tim += ((ebuff[first_record_index_in_ring++]&255) << 8);
                    rd_tim += (ebuff[first_record_index_in_ring++]&255);
                    cie.downloadPeriodEnd = new ESMStructures.TimeReal(rd_tim);
                    if (first_record_index_in_ring >= rozmiar)
                        first_record_index_in_ring = first_record_index_in_ring % rozmiar + 2;

                    // The card number is kept only for card type 0x01 and is blanked for any other
                    // type.
                    if(cie.cardType != 0x01) cie.cardNumber = "";
                    if(cie.ActivityTime.isValid) companyActivityRecords.add(cie);
                    if (first_record_index_in_ring_phase_2 != 0) break;
                    if (first_record_index_in_ring == 2 + newest_record_index)
                        first_record_index_in_ring_phase_2 = 1;
				}
				continue;
			}
			// Covers unrecognised blocks, generation 2 variants and Places blocks under 10 bytes.
			// If the stream ends early, readbuf throws EOFException.
			skip(fis, rozmiar);
		}
		// Runs only when the loop ends at a block boundary. On a thrown exception, closing is left
		// to the caller, as the File overload does in its finally block.
		fis.close();
	}
	
	/**
	 * Reads and discards exactly amount bytes, so it fails the same way readbuf does on a short
	 * stream.
	 */
	private void skip(InputStream fis, int amount) throws IOException { readbuf(fis, new byte[amount]);	}

	/**
	 * Fills the buffer one byte per read call; a stream that ends first throws EOFException.
	 */
	private void readbuf(InputStream in, byte[] buf) throws  IOException {
		// An empty buffer returns at once without reading, so a skip of 0 bytes leaves the stream
		// untouched.
		for(int count = 0; count != buf.length; ++count) {
			if (in.read(buf,count, 1) != 1) throw new EOFException();
		}
	}
}
