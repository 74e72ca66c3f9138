/*
 * Adds card-file handling to ESMVerifier. Init reads the card certificate and CA certificate
 * records, both of generation 1 data type, and passes their raw bytes to the base Init that takes
 * byte arrays. Checking a record pairs its generation 1 data with the generation 1 hash record of
 * the same FID and hands both to CheckOneFile(byte[], byte[]). GetVerifyInformation turns that
 * check into one HTML line and never throws; GetVerifyInformationNoHash only reports whether the
 * data record exists. Every lookup goes through ESMProber.GetFIDDataFromFile, which reopens and
 * walks the file each time.
 */
package com.cylerel.app.esm.verfiers;

import android.content.res.AssetManager;

import com.cylerel.app.commodities.HtmlColors;
import com.cylerel.app.esm.ESMProber;
import com.cylerel.app.esm.ESMStructures;
import com.cylerel.lib.tachocore.R;

import java.io.File;

public class ESMCardVerfier extends ESMVerifier {
    @Override
    public void Init(File esmCardFile, AssetManager assetManager, String cryptedext, CipherDesc desc, ESMCertificateProfile certificateIssuerProfile) throws Exception {
        super.Init(esmCardFile, assetManager, cryptedext, desc, certificateIssuerProfile);
        // A certificate record that is missing arrives as null from GetFIDDataFromFile.
        byte[] cardCertificate = GetFIDDataFromFile(esmCardFile, ESMStructures.EF_Card_Certificate, ESMStructures.FIDTYPE_DATA_GEN1);
        byte[] caCertificate = GetFIDDataFromFile(esmCardFile, ESMStructures.EF_CA_Certificate, ESMStructures.FIDTYPE_DATA_GEN1);
        Init(assetManager, cardCertificate, caCertificate, certificateIssuerProfile);
    }

    public boolean CompareCardExpireDateWithCertyficateDateSince(ESMStructures.TimeReal ExpiryDateCardFromEFIdentificationBuffer) {
        // ESMCardDriverVerfierUtil treats a true result as a wrong expiry date.
        return ExpiryDateCardFromEFIdentificationBuffer.isValid && CertificateDateSince.isValid && ExpiryDateCardFromEFIdentificationBuffer.value.getTime() > CertificateDateSince.value.getTime();
    }

    public void CheckOneFile(File esmCardFile, int fileID) throws Exception {
        // Each call rereads the file from the start.
        byte[] data = GetFIDDataFromFile(esmCardFile, fileID, ESMStructures.FIDTYPE_DATA_GEN1);
        // The hash-type record of the same FID holds the signature for the data record.
        byte[] signature = GetFIDDataFromFile(esmCardFile, fileID, ESMStructures.FIDTYPE_HASH_GEN1);
        CheckOneFile(data, signature);
    }

    /**
     * Any failure of the check, including one from reading the file, becomes an error line with
     * the exception message.
     */
    protected String GetVerifyInformation(File ESMFile, int fileID) {
        String infoString = "";
        try {
            infoString += HtmlColors.primaryColorTag + ESMStructures.GetEFFileName(fileID) + ": " + HtmlColors.defaultColorEnd;
            CheckOneFile(ESMFile, fileID);
            infoString += HtmlColors.okColorTag + str(R.string.marker_digets_ok) + HtmlColors.secondaryLineEnd;
        } catch (Exception e) {
            infoString += HtmlColors.errorColorTag + e.getMessage() + HtmlColors.secondaryLineEnd;
        }
        return infoString;
    }

    /**
     * Checks only that the data record is present: it computes no digest and throws only if the
     * file lookup throws.
     */
    protected String GetVerifyInformationNoHash(File ESMFile, int fileID) throws Exception {
        String infoString = "";
        infoString += HtmlColors.primaryColorTag + ESMStructures.GetEFFileName(fileID) + ": " + HtmlColors.defaultColorEnd;
        byte[] readfile = GetFIDDataFromFile(ESMFile, fileID, ESMStructures.FIDTYPE_DATA_GEN1);
        if (readfile == null) {
            infoString += HtmlColors.errorColorTag + str(R.string.marker_digets_none) + HtmlColors.secondaryLineEnd;
        } else {
            infoString += HtmlColors.secondaryColorTag + str(R.string.marker_digets_ok) + HtmlColors.secondaryLineEnd;
        }
        return infoString;
    }

    protected byte[] GetFIDDataFromFile(File esmCardFile, int FID, int RecordType) throws Exception {
        // A decrypting cipher is built from cipherDesc for every lookup.
        return ESMProber.GetFIDDataFromFile(esmCardFile, FID, RecordType, cryptedext, ESMVerifier.GetCipherDecryptMode(this.cipherDesc));
    }
}
