/*
 * Builds an HTML report on the signatures of a company card file. Init loads and checks the
 * certificates. After that come the certificate descriptions, a digest check for the application
 * identification and company activity data records, and presence-only lines for EF_ICC and EF_IC.
 */
package com.cylerel.app.esm.verfiers;

import android.content.res.AssetManager;

import com.cylerel.app.commodities.HtmlColors;
import com.cylerel.app.esm.ESMStructures;
import com.cylerel.lib.tachocore.R;

import java.io.File;

public class ESMCardCompanyVerfier extends ESMCardVerfier{

    public static String GetVerifyInfo(File ESMFile, AssetManager assetManager, String cryptedext, CipherDesc desc, ESMCertificateProfile driversCardCertificateIssuerProfile) {
        ESMCardCompanyVerfier vc = new ESMCardCompanyVerfier();
        String infoString = "";
        try {
            // The "authentic" line is written only when Init returns without throwing.
            vc.Init(ESMFile, assetManager, cryptedext, desc, driversCardCertificateIssuerProfile);
            infoString += HtmlColors.primaryColorTag + str(R.string.certyficates_card)+": " + HtmlColors.defaultColorEnd + HtmlColors.okColorTag + str(R.string.authentic) + HtmlColors.secondaryLineEnd;
            infoString += str(R.string.certyficateCA)+": " + vc.CA_Certificate_Desc + HtmlColors.lineBreak;
            infoString += str(R.string.certyficate_card)+": " + vc.Certificate_Desc + HtmlColors.lineBreak;
            infoString += "<u>"+str(R.string.veryfication_digests)+"</u><BR/>";
            infoString += vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Application_Identification);
            infoString += vc.GetVerifyInformation(ESMFile, ESMStructures.EF_Company_Activity_Data);
            // These lines only report whether the record exists, and a lookup failure throws out
            // of this try.
            infoString += vc.GetVerifyInformationNoHash(ESMFile, ESMStructures.EF_ICC);
            infoString += vc.GetVerifyInformationNoHash(ESMFile, ESMStructures.EF_IC);
        } catch (Exception e) {
            // Replaces the whole report, dropping any lines already built, with one error line.
            infoString = HtmlColors.errorColorTag + e.getMessage() + HtmlColors.secondaryLineEnd;
        }
        return infoString;
    }
}
