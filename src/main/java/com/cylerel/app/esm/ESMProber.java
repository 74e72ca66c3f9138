/*
 * Classifies a data file, which may be encrypted and may begin with a DEMO header, by walking its
 * records and skipping their contents. probeESM first tries the card layout: a run of records,
 * each with a 2-byte FID, a type byte and a 2-byte length, where the first data byte of the
 * application identification record gives the card type. If that finds nothing it tries the tacho
 * layout: blocks that each begin with byte 0x76 and a TRTP byte, and each TRTP selects its own
 * pattern of bytes to skip. Every probe and lookup opens a fresh stream through GetInputStream, so
 * decryption and DEMO handling are shared. GetFIDDataFromFile reuses the card record walk to
 * return the bytes of one record, and the Get...FromEFIdentificationBuffer helpers read fields at
 * fixed offsets of such a buffer.
 */
package com.cylerel.app.esm;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class ESMProber {


    /**
     * Kinds of file the probes can report; UNKNOWN is what a file gets when neither layout
     * matches.
     */
    public enum ESMType {
        UNKNOWN,
        TACHO,
        TACHO2,
        CARD_DRIVER,
        CARD_COMPANY,
        CARD_WORKSHOP,
        CARD_CONTROLLER
    }

    /**
     * Mutable result filled in by the probes; the two flags record which generation of record type
     * was seen, independently of esmType.
     */
    public static class extendedProbeESMResult{
        public ESMType esmType = ESMType.UNKNOWN;
        public boolean hasDateGen1 = false;
        public boolean hasDateGen2 = false;
    }

    /**
     * The stream is closed in finally, so it is released even when the probe throws.
     */
    public static extendedProbeESMResult probeESMCard(File esm, String cryptedext, Cipher cipher) throws Exception {
        InputStream rs = GetInputStream(esm, cryptedext, cipher);
        try { return probeESMCard(rs); } finally { rs.close(); }
    }

    /**
     * Each record header is 5 bytes: FID big-endian (bytes 12 34 give 0x1234), one type byte, then
     * a big-endian length; the walk continues until a read at a record boundary returns -1.
     */
    public static extendedProbeESMResult probeESMCard(InputStream esm) throws Exception {
        extendedProbeESMResult result = new extendedProbeESMResult();
        result.esmType = ESMType.UNKNOWN;

        boolean hasBeenCard = false;
        while(true)
        {
            //FID	2 bytes
            int data1 = esm.read();
            if (data1 == -1)
                break;
            int FID1 = ((data1 & 0xff) << 8) + (esm.read() & 0xff);
            //Record type	1 byte
            byte Record_type=(byte)(esm.read()&0xff);
            //Length 2 bytes
            byte[] length = new byte[2];
            esm.read(length, 0, 2);
                // Big-endian length, for example bytes 01 02 give 258.
                short NumberOfData = (short)(((length[0] & 0xff) << 8) + (length[1]&0xff));
            //Data Length bytes
            if (FID1 == ESMStructures.EF_Application_Identification && (Record_type==ESMStructures.FIDTYPE_DATA_GEN1 || Record_type==ESMStructures.FIDTYPE_DATA_GEN2))
            {
                // Marks that the file has the card layout; only this record can set it.
                hasBeenCard = true;
                // The first data byte is the card type code; a code matching no case leaves
                // esmType unchanged.
                int cardTypeCode = esm.read();
                switch (cardTypeCode){
                    case ESMStructures.CARD_TYPE_DRIVER:
                        result.esmType = ESMType.CARD_DRIVER;
                        break;
                    case ESMStructures.CARD_TYPE_WORKSHOP:
                        result.esmType = ESMType.CARD_WORKSHOP;
                        break;
                    case ESMStructures.CARD_TYPE_CONTROLLER:
                        result.esmType = ESMType.CARD_CONTROLLER;
                        break;
                    case ESMStructures.CARD_TYPE_COMPANY:
                        result.esmType = ESMType.CARD_COMPANY;
                        break;
                }

                if (Record_type==ESMStructures.FIDTYPE_DATA_GEN1) result.hasDateGen1 = true;
                if (Record_type==ESMStructures.FIDTYPE_DATA_GEN2) result.hasDateGen2 = true;

                // The type byte has already been read, so one fewer byte remains: a length of 10
                // skips 9.
                NumberOfData--;
                skip(esm, NumberOfData);
            }
            else {
                skip(esm, NumberOfData);
            }
        }

        esm.close();

        // Files without an application identification record are reported as UNKNOWN, whatever
        // else they contained.
        if (!hasBeenCard) result.esmType = ESMType.UNKNOWN;


        return result;
    }

    // Czynności kierowcy
    public static void Skip_Czynnosci(InputStream k, int AdditionalData) throws IOException {
        // Skips one activities block: 7 fixed bytes, then four counted arrays of 129-, 2-, 28- and
        // 5-byte items, then AdditionalData trailing bytes.
        skip(k,7);
        // Czynności
        int NumberOfData = ESMStructures.GetShort(k);
        skip(k,NumberOfData*129);
        NumberOfData = ESMStructures.GetShort(k);
        skip(k,NumberOfData*2);
        // This count is a single unsigned byte, so at most 255 items of 28 bytes.
        NumberOfData = k.read()&0xFF;
        skip(k,NumberOfData*28);
        NumberOfData = ESMStructures.GetShort(k);
        skip(k,NumberOfData*5);
        // Pominij dodatkowe dane
        skip(k,AdditionalData);
    }

    // Prędkość
    public static void Skip_Predkosc(InputStream k, int AdditionalData) throws IOException {
        // Skips a speed block: a count read by GetShort times 64-byte items, then AdditionalData.
        int NumberOfData = ESMStructures.GetShort(k);
        skip(k,NumberOfData*64);
        // Pominij dodatkowe dane
        skip(k,AdditionalData);
    }


    /**
     * The file name decides whether the trailing byte count in each block is the encrypted or the
     * plain one.
     */
    public static extendedProbeESMResult probeESMTacho(File esm, String cryptedext, Cipher cipher) throws Exception{
        InputStream rs = GetInputStream(esm, cryptedext, cipher);
        boolean filenameIsCrypted = IsCryptedFile(esm, cryptedext);
        try { return probeESMTacho(rs, filenameIsCrypted); } finally { rs.close(); }
    }
    /**
     * Reads one type byte and returns false if it differs from TRTP; that byte stays consumed. On
     * a match it skips NoOfRecords records of RecordSize bytes each: size 10 and count 3 skip 30
     * bytes.
     */
    public static boolean skipRecordArray(InputStream ct, int TRTP)  throws  IOException{
        int k = ct.read()&0xFF;
        if (TRTP!=k) return false;
        int RecordSize = ESMStructures.GetShort(ct);
        int NoOfRecords = ESMStructures.GetShort(ct);
        for(int i=0; i<NoOfRecords; i++)
            skip(ct,RecordSize);
        return true;
    }
    /**
     * Checks the types in order and stops at the first mismatch, leaving the stream just after the
     * mismatched type byte.
     */
    private static boolean skipRecordArray(InputStream ct, int[] TRTPS)  throws  IOException{
        for (int i : TRTPS) {
            if (!skipRecordArray(ct, i)) return false;
        }
        return true;
    }

    /**
     * Each TRTP from 0x21 to 0x25 expects a fixed sequence of record arrays; any other TRTP skips
     * nothing and returns true.
     */
    public static boolean skipRecordArrayTRTP(InputStream ct, int TRTP)  throws  IOException{
        switch (TRTP){
            case 0x21:
                return skipRecordArray(ct, new int[]{0x04, 0x0F, 0x0A, 0x0B, 0x03, 0x13, 0x02, 0x14, 0x10, 0x11, 0x08});
            case 0x22:
                return skipRecordArray(ct, new int[]{0x06, 0x05, 0x0D, 0x01, 0x1C, 0x16, 0x09, 0x08});
            case 0x23:
                return skipRecordArray(ct, new int[]{0x18, 0x15, 0x1A, 0x1B, 0x1E, 0x08});
            case 0x24:
                return skipRecordArray(ct, new int[]{0x12, 0x08});
            case 0x25:
                return skipRecordArray(ct, new int[]{0x19, 0x20, 0x21, 0x0C, 0x0E, 0x17, 0x1F, 0x08});
        }
        return true;
    }

    /**
     * Each block is a 0x76 byte, a TRTP byte and a body whose size depends on TRTP. A bad SID or
     * an unknown TRTP ends the walk without throwing, and the result keeps whatever was found. A
     * block with TRTP 0x01 sets TACHO, and a fully matched 0x21 block sets TACHO2; when both
     * occur, the later block decides esmType and both flags stay set.
     */
    public static extendedProbeESMResult probeESMTacho(InputStream rs, boolean filenameIsCrypted) throws Exception {
        extendedProbeESMResult result = new extendedProbeESMResult();
        result.esmType = ESMType.UNKNOWN;

        // Bytes after each fixed-layout block: 139 when the file name marks it encrypted,
        // otherwise 128.
        int ExtraBytes = (filenameIsCrypted) ? 139 : 128;
        int NoOfItems;
        while(true)
        {
            //SID	1 bytes
            int data1 = rs.read();
            if (data1 == -1)
                break;
            int SID = data1&0xFF;
            //TRTP	1 byte
            int TRTP = rs.read()&0xFF;


            // The stream is misaligned or the file is not in this layout, so the walk stops.
            if (SID != 0x76) {
                Log.d("TachoCore", "probeESMTacho, nieprawidlowy SID=" + SID);
                break; // blad
            }


            int rekUnknownExit =0;

            switch (TRTP){
                // 491 fixed bytes, a 1-byte count of 98-byte items, a 1-byte count of 31-byte
                // items, then ExtraBytes. With counts 2 and 1 in a plain file: 491+1+196+1+31+128
                // bytes.
                case 0x01:
                    skip(rs,491);
                    NoOfItems = rs.read() &0xFF;
                    skip(rs,NoOfItems*98);
                    NoOfItems = rs.read() &0xFF;
                    skip(rs,NoOfItems*31);
                    skip(rs, ExtraBytes);
                    result.esmType = ESMType.TACHO;
                    result.hasDateGen1 = true;
                    break;
                case 0x02:
                    Skip_Czynnosci(rs,ExtraBytes);
                    break;
                case 0x03:
                    NoOfItems = rs.read() &0xFF;
                    skip(rs,NoOfItems*82);
                    NoOfItems = rs.read() &0xFF;
                    skip(rs,NoOfItems*83);

                    // Three fixed 3-byte fields, 9 bytes, between the second and third counted
                    // arrays.
                    skip(rs,3*3);

                    NoOfItems = rs.read() &0xFF;
                    skip(rs,NoOfItems*31);
                    NoOfItems = rs.read() &0xFF;
                    skip(rs,NoOfItems*98);
                    skip(rs, ExtraBytes);
                    break;
                case 0x04:
                    Skip_Predkosc(rs,ExtraBytes);
                    break;
                case 0x05:
                    // 17 and 119 fixed bytes, then a 1-byte count of 167-byte items.
                    skip(rs,17);
                    skip(rs,119);
                    NoOfItems = rs.read() &0xFF;
                    skip(rs,NoOfItems*167);
                    skip(rs, ExtraBytes);
                    break;
                case 0x21:
                case 0x22:
                case 0x23:
                case 0x24:
                case 0x25: {
                    // Only a 0x21 block marks the file as TACHO2, and only when all of its record
                    // array types match in order. A mismatch in 0x22 to 0x25 is ignored and the
                    // walk goes on from the current stream position.
                    if (skipRecordArrayTRTP(rs, TRTP) && TRTP == 0x21) {
                        result.esmType = ESMType.TACHO2;
                        result.hasDateGen2 = true;
                    }
                    break;
                }
                default:
                    Log.d("TachoCore", "probeESMTacho, nieprawidlowy TRTP=" + TRTP);
                    rekUnknownExit = 1;
                    break;
            }
            // An unknown TRTP leaves the body size unknown, so no further block can be located.
            if (rekUnknownExit == 1) break;
        }

        rs.close();

        return result;

    }

    // tutaj mamy rozpoznanie rodzaju karty
    public static extendedProbeESMResult probeESM(File esm, String cryptedext, Cipher cipher) {

        // Each probe reopens the file. An exception from either probe is logged and treated as no
        // match, so this method never throws.
        extendedProbeESMResult result;

        try {
            result = probeESMCard(esm, cryptedext, cipher);
            // A card result is kept only when its type is known; a recognised record with an
            // unmatched card code falls through to the tacho probe.
            if (result.esmType != ESMType.UNKNOWN) {
                Log.d("TachoCore", "Rozpoznano jako plik karty");
                return result;
            }
        } catch (Exception e) {
            Log.d("TachoCore", "probeESMCard, trow = " + e.getMessage());
        }

        // tutaj mamy rozpoznanie samego pliku
        try {
            result = probeESMTacho(esm, cryptedext, cipher);
            if (result.esmType != ESMType.UNKNOWN) {
                Log.d("TachoCore", "Rozpoznano jako plik TACHO");
                return result;
            }
        } catch (Exception e) {
            Log.d("TachoCore", "probeESMTacho, trow = " + e.getMessage());
        }

        Log.d("TachoCore", "Rozpoznano jako plik UNKNOWN");

        // A fresh result is returned so that flags set by a partial match are not passed on.
        return new extendedProbeESMResult();
    }


    public static ESMStructures.TimeReal GetExpiryDateCardFromEFIdentificationBuffer(byte[] b1){
        // The expiry date is parsed by GetTimeReal from offset 61 of the identification buffer.
        return ESMStructures.GetTimeReal(b1, 61);
    }

    public static String GetDriverPreferedLanguageFromEFIdentificationBuffer(byte[] b1){
        // Two bytes at offset 141, not trimmed.
        return ESMStructures.GetString(b1,141,2, false);
    }



    public static String GetDriverCardIDFromEFIdentificationBuffer(byte[] b1){
        // 16 bytes starting at offset 1, not trimmed.
        return ESMStructures.GetString(b1, 1, 16, false);
    }

    public static String GetDriverSecondNameFromEFIdentificationBuffer(byte[] b1){
        return ESMStructures.GetString(b1, 101, 35, false).trim();
    }

    public static String GetDrivernameFromEFIdentificationBuffer(byte[] b1){
        // Uses a single space as the separator.
        return GetDrivernameFromEFIdentificationBuffer(b1, " " );
    }

    /**
     * Two 35-byte fields at offsets 66 and 102, so b1 needs at least 137 bytes. Each byte becomes
     * the char of the same value, without decoding. When both fields are blank the result is just
     * the separator.
     */
    public static String GetDrivernameFromEFIdentificationBuffer(byte[] b1, String separator){
        String drivernameSecond="";
        String DriverName="";
        for(int i=0;i!=35;i++)
            DriverName+=(char)(b1[i+66]&0xFF);
        DriverName=DriverName.trim();
        for(int i=0;i!=35;i++)
            drivernameSecond+=(char)(b1[i+102]&0xFF);
        drivernameSecond=drivernameSecond.trim();
        // For example, fields that trim to "X" and "Y" give "X Y".
        DriverName=DriverName+ separator +drivernameSecond;
        return DriverName;
    }


    /**
     * The 4-byte header read happens inside the 20-byte mark, so reset returns to byte 0. For a
     * DEMO file, 16 more bytes are skipped and the caller starts 20 bytes in.
     */
    public static InputStream GetInputStream(File esm, String cryptedext, Cipher cipher) throws Exception {
        BufferedInputStream rs = GetStreamFromFile(esm, cryptedext, cipher);
        rs.mark(20);
        if (IsDemoFile(rs)) {
            rs.skip(16);
        } else {
            rs.reset();
        }
        return rs;
    }

    /**
     * Opens its own stream and closes it, so it does not disturb any stream from GetInputStream.
     */
    public static Boolean IsDemoFile(File esm, String cryptedext, Cipher cipher) throws Exception {
        BufferedInputStream rs = GetStreamFromFile(esm, cryptedext, cipher);
        rs.mark(20);
        Boolean result = IsDemoFile(rs);
        rs.close();
        return result;
    }

    /**
     * Reads the first 4 bytes and compares them with "DEMO". The stream is left 4 bytes in. With
     * fewer than 4 bytes available, the unread slots stay zero and the result is false.
     */
    private static Boolean IsDemoFile(BufferedInputStream rs) throws Exception {
        Boolean result = false;
        // Wczytaj naglowek
        byte[] b = "DEMO".getBytes();
        byte[] b1 = new byte[4];
        rs.read(b1,0,4);
        if ( Arrays.equals(b, b1) )
            result = true;
        return result;
    }

    /**
     * A file is encrypted only when cryptedext is non-empty and ends its name.
     */
    public static boolean IsCryptedFile(File esm, String cryptedext) {
        return !TextUtils.isEmpty(cryptedext) && esm.getName().endsWith(cryptedext);
    }

    /**
     * Decrypts only when IsCryptedFile holds. The cipher must already be initialised for
     * decryption.
     */
    private static BufferedInputStream GetStreamFromFile(File esm, String cryptedext, Cipher cipher) throws Exception {
        if (IsCryptedFile(esm, cryptedext)){
            return new BufferedInputStream(new CipherInputStream(new FileInputStream(esm), cipher));
        }else{
            return new BufferedInputStream(new FileInputStream(esm));
        }
    }

    // szuka
    public static byte[] GetFIDDataFromFile(File esm, int FID, int RecordType, String cryptedext, Cipher cipher) throws Exception {
        // Walks the same 5-byte record headers as probeESMCard. Returns the data of the first
        // record whose FID and type both match, or null if the end is reached first.
        byte[] result=null;
        InputStream rs = GetInputStream(esm, cryptedext, cipher);
        while(true)
        {
            //FID	2 bytes
            int data1 = rs.read();
            if (data1 == -1) {
                result = null;
                break;
            }
            int FID1 = ((data1 & 0xff) << 8) + (rs.read() & 0xff);
            //Record type	1 byte
            byte Record_type=(byte)(rs.read()&0xff);
            //Length 2 bytes
                int NumberOfData = ((rs.read() & 0xff) << 8) + (rs.read() & 0xff);
            // A zero-length record has no data, so the walk goes to the next header; a matching
            // record with length 0 is therefore never returned.
            if (NumberOfData == 0) continue;
            if (NumberOfData < 0) {
                result = null;
                break;
            }
            //Data Length bytes
            if (FID1 == FID && Record_type==RecordType){
                // The buffer is sized to the record length and filled in order by readbuf.
                result = new byte[NumberOfData];
                readbuf(rs, result);
                break;
            }else
            {
                skip(rs,NumberOfData);
            }
        }
        rs.close();
        return result;
    }

    /**
     * Reads and discards through a buffer of at most 1024 bytes instead of calling
     * InputStream.skip. For 2500 bytes it reads 1024, 1024, then 452. It returns the number
     * actually consumed, which is less when the stream ends early and 0 for a count of zero or
     * less.
     */
    public static long skip(InputStream rs, long NumberOfData) throws IOException {
        if (NumberOfData <= 0) return 0;
        int MAX_SKIP_BUFFER_SIZE = 1024;
        int size = (int) Math.min(MAX_SKIP_BUFFER_SIZE, NumberOfData);
        byte[] skipBuffer = new byte[size];
        long toSkip = NumberOfData;
        while (toSkip > 0) {
            int r = rs.read(skipBuffer, 0,
                    (int) Math.min(size, toSkip));
            if (r < 0) {
                break;
            }
            toSkip -= r;
        }
        return NumberOfData - toSkip;
    }



    /**
     * Fills b1 one byte per read call, from index 0 to the end.
     */
    public static void readbuf(InputStream rs, byte[] b1) throws IOException {
       for (int i=0;i!=b1.length;i++) rs.read(b1,i,1);
    }



}
