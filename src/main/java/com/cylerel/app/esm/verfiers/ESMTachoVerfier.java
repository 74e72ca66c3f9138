/*
 * Verifies the digital signatures of a first-generation tachograph download file that is made of
 * tagged records. Init reads the tag 0x76 0x01 record and hands the two wrapped certificates at
 * its head to the base verifier, and this must happen before any record is checked.
 * GetTRTPDataFromFile scans the tags from the start of the file, skipping records until it reaches
 * the wanted type and occurrence. It returns that record's body together with the signature bytes
 * that follow it. CheckOneFile passes that pair to the base class check, and GetVerifyInfo runs
 * Init and one check per record type, turning each outcome into HTML-tagged text.
 */
package com.cylerel.app.esm.verfiers;

import android.content.res.AssetManager;

import com.cylerel.app.commodities.HtmlColors;
import com.cylerel.app.esm.ESMProber;
import com.cylerel.app.esm.ESMStructures;
import com.cylerel.lib.tachocore.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ESMTachoVerfier extends ESMVerifier {

    /**
     * Let W be WrappedCertificateSizeGen1. Bytes 0..W-1 of the first type-1 record are the member
     * state certificate and bytes W..2W-1 are the device certificate, and the overloaded Init
     * takes the device certificate first. If the file has no type-1 record, overview is null and
     * the copy loop throws NullPointerException.
     */
    @Override
    public void Init(File tacho, AssetManager assetManager, String cryptedext, CipherDesc desc,ESMCertificateProfile profile) throws Exception{
        super.Init(tacho, assetManager, cryptedext, desc, profile);
        RAWTachoFile overview = GetTRTPDataFromFile(tacho, 1,0);
        byte [] memberStateCertificate = new byte[ESMStructures.WrappedCertificateSizeGen1];
        byte [] vuCertificate = new byte[ESMStructures.WrappedCertificateSizeGen1];
        for(int i=0;i!=ESMStructures.WrappedCertificateSizeGen1;i++){
            memberStateCertificate[i] = overview.data[i];
            vuCertificate[i] = overview.data[ESMStructures.WrappedCertificateSizeGen1+i];
        }
        Init(assetManager, vuCertificate,memberStateCertificate, profile);

    }
    
    /**
     * The check covers data[dataOffset..end] against the whole hash. occurence selects among
     * type-2 records only, because the other types always yield their first record.
     */
    public void CheckOneFile(File tacho, int fileType, int dataOffset, int occurence) throws Exception{
        RAWTachoFile record = GetTRTPDataFromFile(tacho,fileType,occurence);
        if (record == null)
            throw new IOException(str(R.string.nodata));
        // A 139-byte hash comes only from a file that IsCryptedFile reports as crypted, so such
        // digests are rejected with the digest_crypted message and are not checked.
        if (record.hash.length == 139)
            throw new IOException(str(R.string.digest_crypted));
        CheckOneFile(record.data, dataOffset, record.data.length-dataOffset, record.hash, 0, record.hash.length);
    }

    /**
     * Holds one record. data is the body as read, including its count fields, and hash holds the
     * signature bytes stored right after it.
     */
    private class RAWTachoFile{
        byte data[];
        byte hash[];
    }


    /**
     * Each call opens a new stream and parses from the first tag, so repeated calls rescan the
     * file. The result is null if the stream ends before the wanted record appears.
     */
    private RAWTachoFile GetTRTPDataFromFile(File tacho, int fileType, int occurence) throws Exception{
        InputStream is = ESMProber.GetInputStream(tacho, cryptedext, GetCipherDecryptMode(cipherDesc));
        RAWTachoFile ret = null;
        // The signature following every record is 139 bytes in crypted files and 128 otherwise,
        // and every skip branch relies on this to stay aligned.
        int hashsize = ESMProber.IsCryptedFile(tacho, cryptedext) ? 139 : 128;
        // The buffer holds 102400 bytes, so a record body that grows larger raises
        // BufferOverflowException from put.
        ByteBuffer buf = ByteBuffer.allocate(1024*100);
        int int1,int2,i,t,s;
        int occ = 0;
        do{
            int1 = is.read() & 0xFF;
            int2 = is.read() & 0xFF;
            // At end of stream read returns -1, which masks to 0xFF rather than 0x76, so the scan
            // stops here and ret stays null.
            if (int1 != 0x76) break;
            switch(int2){
                case 1: {
                    if (fileType == 1) {
                        buf.clear();
                        // The type-1 layout is 491 fixed bytes, a count byte followed by count*98
                        // bytes, then a count byte followed by count*31 bytes. For example, counts
                        // 2 and 3 give 491+1+196+1+93 = 782 body bytes.
                        for (i = 0;i != 511-20;i++){ //511
                            buf.put((byte)is.read());
                        }
                        s = is.read() & 0xFF;
                        buf.put((byte)s);
                        for (t = 0;t != s*(30+68);t++){
                            buf.put((byte)is.read());
                        }
                        s = is.read() & 0xFF;
                        buf.put((byte)s);
                        for (t = 0;t != s*31;t++){
                            buf.put((byte)is.read());
                        }
                        // The write position equals the body length. Resetting it to 0 lets the
                        // bytes be copied out in order into an array of exactly that size.
                        int fs = buf.position();
                        buf.position(0);
                        ret = new RAWTachoFile();
                        ret.data = new byte[fs];
                        for (t = 0;t != fs; t++)
                            ret.data[t] = buf.get();
                        ret.hash = new byte[hashsize];
                        is.read(ret.hash);
                    }
                    else{
                        // This branch skips exactly the bytes the capture branch would read, hash
                        // included, so the next tag is read at its true start.
                        ESMProber.skip(is, 511-20);
                        s = is.read() & 0xFF;
                        ESMProber.skip(is, s*(30+68));
                        s = is.read() & 0xFF;
                        ESMProber.skip(is, s*31);
                        ESMProber.skip(is, hashsize);
                    }
                    break;
                }
                case 2: {
                    // Type 2 is the only type with several instances. occ counts the type-2
                    // records seen so far, so occurence 0 is the first one.
                    if ((fileType == 2)&&(occurence == occ)){
                        buf.clear();
                        for (i = 0;i != 7;i++){ //7
                            buf.put((byte)is.read());
                        }
                        // Two-byte counts are read through GetShort and written back high byte
                        // first, so the body stays byte-for-byte as it was read. The layout is 7
                        // fixed bytes, then short*129, short*2, byte*28 and short*5.
                        s = ESMStructures.GetShort(is);
                        buf.put((byte)((s>>8)&0xFF));
                        buf.put((byte)(s&0xFF));
                        for (i = 0;i != s*129;i++) {
                            buf.put((byte) is.read());
                        }
                        s = ESMStructures.GetShort(is);
                        buf.put((byte)((s>>8)&0xFF));
                        buf.put((byte)(s&0xFF));
                        for (i = 0;i != s*2;i++) {
                            buf.put((byte) is.read());
                        }
                        s = is.read() & 0xFF;
                        buf.put((byte)s);
                        for (i = 0;i != s*28;i++) {
                            buf.put((byte) is.read());
                        }
                        s = ESMStructures.GetShort(is);
                        buf.put((byte)((s>>8)&0xFF));
                        buf.put((byte)(s&0xFF));
                        for (i = 0;i != s*5;i++) {
                            buf.put((byte) is.read());
                        }
                        int fs = buf.position();
                        buf.position(0);
                        ret = new RAWTachoFile();
                        ret.data = new byte[fs];
                        for (t = 0;t != fs; t++)
                            ret.data[t] = buf.get();
                        ret.hash = new byte[hashsize];
                        is.read(ret.hash);
                    }
                    else{
                        // Skipping a non-matching type-2 record is left to
                        // ESMProber.Skip_Czynnosci, which gets the signature size.
                        ESMProber.Skip_Czynnosci(is, hashsize);
                    }
                    occ++;
                    break;
                }
                case 3: {
                    if (fileType == 3){
                        buf.clear();
                        // The type-3 layout is a count byte with count*82 bytes, a count byte with
                        // count*83 bytes, 9 fixed bytes, then count*31 and count*98 blocks, each
                        // led by its own count byte.
                        s = is.read() & 0xFF;
                        buf.put((byte)s);
                        for (i = 0;i != s*82;i++) {
                            buf.put((byte) is.read());
                        }
                        s = is.read() & 0xFF;
                        buf.put((byte)s);
                        for (i = 0;i != s*83;i++) {
                            buf.put((byte) is.read());
                        }
                        for (i = 0;i != 9;i++) {
                            buf.put((byte) is.read());
                        }
                        s = is.read() & 0xFF;
                        buf.put((byte)s);
                        for (i = 0;i != s*31;i++) {
                            buf.put((byte) is.read());
                        }
                        s = is.read() & 0xFF;
                        buf.put((byte)s);
                        for (i = 0;i != s*98;i++) {
                            buf.put((byte) is.read());
                        }
                        int fs = buf.position();
                        buf.position(0);
                        ret = new RAWTachoFile();
                        ret.data = new byte[fs];
                        for (t = 0;t != fs; t++)
                            ret.data[t] = buf.get();
                        ret.hash = new byte[hashsize];
                        is.read(ret.hash);
                    }
                    else {
                        s = is.read() & 0xFF;
                        ESMProber.skip(is, s*82);
                        s = is.read() & 0xFF;
                        ESMProber.skip(is, s*83);
                        ESMProber.skip(is, 9);
                        s = is.read() & 0xFF;
                        ESMProber.skip(is, s*31);
                        s = is.read() & 0xFF;
                        ESMProber.skip(is, s*98);
                        ESMProber.skip(is, hashsize);
                    }
                    break;
                }
                case 4: {
                    if (fileType == 4){
                        buf.clear();
                        // The type-4 record is a two-byte count followed by count*64 bytes. For
                        // example, a count of 3 gives a body of 2+192 = 194 bytes.
                        s = ESMStructures.GetShort(is);
                        buf.put((byte)((s>>8)&0xFF));
                        buf.put((byte)(s&0xFF));
                        for (i = 0;i != s*64;i++){
                            buf.put((byte)is.read());
                        }
                        int fs = buf.position();
                        buf.position(0);
                        ret = new RAWTachoFile();
                        ret.data = new byte[fs];
                        for (t = 0;t != fs; t++)
                            ret.data[t] = buf.get();
                        ret.hash = new byte[hashsize];
                        is.read(ret.hash);
                    }
                    else{
                        ESMProber.Skip_Predkosc(is, hashsize);
                    }
                    break;
                }
                case 5: {
                    if (fileType == 5){
                        buf.clear();
                        // The type-5 layout is 136 fixed bytes, then a count byte followed by
                        // count*167 bytes.
                        for (i = 0;i != 771-635;i++){
                            buf.put((byte)is.read());
                        }
                        s = is.read() & 0xFF;
                        buf.put((byte)s);
                        for (i = 0;i != s*167;i++){
                            buf.put((byte)is.read());
                        }
                        int fs = buf.position();
                        buf.position(0);
                        ret = new RAWTachoFile();
                        ret.data = new byte[fs];
                        for (t = 0;t != fs; t++)
                            ret.data[t] = buf.get();
                        ret.hash = new byte[hashsize];
                        is.read(ret.hash);
                    }
                    else{
                        ESMProber.skip(is, 771-635);
                        s = is.read() & 0xFF;
                        ESMProber.skip(is, s*167);
                        ESMProber.skip(is, hashsize);
                    }
                    break;
                }
                // A tag byte of 0x76 followed by a type outside 1..5 means the record layout is
                // unknown, so the stream is closed and the file is reported as corrupted.
                default: is.close(); throw new Exception(str(R.string.error_file_corrupted));
            }
            // The scan stops at the first captured record, and records after it are never read.
            if (ret != null) break;
        }while (true);
        is.close();
        return ret;
    }
    
    
    /**
     * Only generation 1 produces text, and any other value returns an empty string. A failure in
     * Init, including a failed certificate check, replaces everything with that error message.
     */
    public static String GetVerifyInfo(File fileTacho, AssetManager assetManager, String cryptedext, CipherDesc desc, int generation){
        String ret = "";
        if (generation == 1){
            ESMTachoVerfier verfier = new ESMTachoVerfier();
            try {
                // Inside this branch generation is always 1, so the profile is always OLD.
                verfier.Init(fileTacho, assetManager, cryptedext, desc,(generation == 1)?ESMCertificateProfile.OLD:ESMCertificateProfile.VER1);
                ret = HtmlColors.primaryColorTag+ str(R.string.certyficates_tacho) + ": "+HtmlColors.defaultColorEnd + HtmlColors.okColorTag+str(R.string.authentic) + HtmlColors.secondaryLineEnd;
                ret = ret+str(R.string.certyficateCA)+": " + verfier.CA_Certificate_Desc + HtmlColors.lineBreak;
                ret = ret+str(R.string.certyficate_device)+": " + verfier.Certificate_Desc + HtmlColors.lineBreak;
                ret = ret + "<u>"+str(R.string.veryfication_digests)+"</u><BR/>";
                // The type-1 check starts after both wrapped certificates (2*W bytes), so only the
                // rest of that record is compared against its signature.
                ret = ret + verfier.GetVerifyInformation(fileTacho, 1, ESMStructures.WrappedCertificateSizeGen1*2);
                ret = ret + verfier.GetVerifyInformation(fileTacho, 3, 0);
                ret = ret + verfier.GetVerifyInformation(fileTacho, 4, 0);
                ret = ret + verfier.GetVerifyInformation(fileTacho, 5, 0);
                // Activity records come last because every occurrence is checked and counted, not
                // only the first.
                ret = ret + verfier.GetVerifyInformationActivity(fileTacho, 2);
            } catch (Exception e) {
                ret = HtmlColors.errorColorTag + e.getMessage() + HtmlColors.secondaryLineEnd;
            }

        }
        return ret;
    }

    /**
     * Occurrences are tried from 0 upward until a call reports nodata. For example, with three
     * records where the second fails, the line reads ok x 2, bad x 1. Every attempt rescans the
     * file from its start.
     */
    private String GetVerifyInformationActivity(File tacho, int file) {
        String ret = HtmlColors.primaryColorTag + ESMStructures.GetTachoFileName(file) + ": "+ HtmlColors.defaultColorEnd;
        try {
            int occurence = 0;
            int ok_count = 0;
            int bad_count = 0;
            do {
                try {
                    CheckOneFile(tacho, file, 0, occurence);
                    ok_count++;
                }catch (IOException je){
                    // Only the missing next record ends the walk; any other read error is reported.
                    if (!str(R.string.nodata).equals(je.getMessage())) throw je;
                    break;
                } catch (ESMVerifierException e){
                    // A signature mismatch is counted without stopping the walk, so the later
                    // occurrences are still checked.
                    bad_count++;
                }
                occurence++;
            }while(true);
            ret =ret+HtmlColors.okColorTag+ str(R.string.marker_digets_ok)+ " x "+ok_count + HtmlColors.defaultColorEnd;
            if (bad_count > 0)
                ret = ret + HtmlColors.errorColorTag+ ", " + str(R.string.marker_digets_bad) + " x " + bad_count + HtmlColors.defaultColorEnd;
            ret = ret + HtmlColors.lineBreak;
        } catch (Exception e) {
            e.printStackTrace();
            ret = ret + HtmlColors.errorColorTag + e.getMessage() + HtmlColors.secondaryLineEnd;
        }
        return ret;
    }

    /**
     * Checks only occurrence 0 of the given type. Any failure, including nodata, becomes an error
     * line, so a single record never stops the report.
     */
    private String GetVerifyInformation(File tacho, int file, int offset){
        String ret = HtmlColors.primaryColorTag + ESMStructures.GetTachoFileName(file) + ": "+  HtmlColors.defaultColorEnd;
        try {
            CheckOneFile(tacho, file, offset, 0);
            ret =ret+ HtmlColors.okColorTag+ str(R.string.marker_digets_ok)+ HtmlColors.secondaryLineEnd;
        } catch (Exception e) {
            ret = ret + HtmlColors.errorColorTag+ e.getMessage()+ HtmlColors.secondaryLineEnd;
        }
        return ret;
    }
}
