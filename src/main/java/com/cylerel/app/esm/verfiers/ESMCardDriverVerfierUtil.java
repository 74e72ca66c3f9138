/*
 * Builds an HTML report on the signatures of a driver card file. It initialises an ESMCardVerfier,
 * which loads and checks the certificates, then lists both certificate descriptions and flags a
 * card expiry date that falls after the certificate's start date. It then appends one digest
 * result per driver card record and presence-only lines for EF_ICC and EF_IC. Each digest line
 * catches its own failure, so one bad record does not stop the rest. Any exception from Init, from
 * the date comparison or from a presence lookup ends the report at that point.
 */
package com.cylerel.app.esm.verfiers;

import android.content.res.AssetManager;

import com.cylerel.app.commodities.HtmlColors;
import com.cylerel.app.esm.ESMStructures;
import com.cylerel.lib.tachocore.LibInit;
import com.cylerel.lib.tachocore.R;

import java.io.File;

public class ESMCardDriverVerfierUtil {



    /**
     * Resource strings come from LibInit rather than from a Context.
     */
    private static String str(int id){
        return LibInit.str(id);
    }

    public static String GetVerifyInfo(File ESMFile, AssetManager assetManager, String cryptedext, CipherDesc desc, ESMStructures.TimeReal expiryDateCardFromEFIdentificationBuffer, ESMVerifier.ESMCertificateProfile driversCardCertificateIssuerProfile) {
        StringBuilder infoString = new StringBuilder();
        ESMCardVerfier vc = new ESMCardVerfier();
        try {
            vc.Init(ESMFile, assetManager, cryptedext, desc, driversCardCertificateIssuerProfile);

            // True only when both dates are valid and the card's expiry is strictly later than the
            // certificate's start date; false in all other cases, including invalid dates.
            boolean isWrongDate = vc.CompareCardExpireDateWithCertyficateDateSince(expiryDateCardFromEFIdentificationBuffer);
            infoString.append(HtmlColors.primaryColorTag + str(R.string.certyficates_card)+": " + HtmlColors.defaultColorEnd + HtmlColors.okColorTag + str(R.string.authentic) + HtmlColors.secondaryLineEnd);
            infoString.append(str(R.string.certyficateCA)+": " + vc.CA_Certificate_Desc + HtmlColors.lineBreak);
            // The warning line is appended only when isWrongDate holds.
            infoString.append(str(R.string.certyficate_card)+": " + vc.Certificate_Desc + HtmlColors.lineBreak).append((isWrongDate ? HtmlColors.errorColorTag+"<B>"+str(R.string.cardwrongexpirydate)+"</B>"+HtmlColors.lineBreak+ HtmlColors.errorColorEnd : ""));
            infoString.append("<u>"+str(R.string.veryfication_digests)+"</u><BR/>");
            infoString.append(vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Application_Identification));
            infoString.append(vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Identification));
            infoString.append(vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Driving_License_Info));
            infoString.append(vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Events_Data));
            infoString.append(vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Faults_Data));
            infoString.append(vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Driver_Activity_Data));
            infoString.append(vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Vehicles_Used));
            infoString.append(vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Places));
            infoString.append(vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Control_Activity_Data));
            infoString.append(vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Specific_Conditions));
            infoString.append(vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Card_Download));
            infoString.append(vc.GetVerifyInformationNoHash(ESMFile, ESMStructures.EF_ICC));
            infoString.append(vc.GetVerifyInformationNoHash(ESMFile, ESMStructures.EF_IC));
        } catch (Exception e) {
            // The error is appended after any lines already written, so a partial report is kept.
            infoString.append(HtmlColors.errorColorTag + e.getMessage()+ HtmlColors.errorColorEnd);
        }
        return infoString.toString();
    }
}
