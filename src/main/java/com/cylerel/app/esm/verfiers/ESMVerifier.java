/*
 * Checks an RSA certificate chain and then file signatures against it. Init(AssetManager, byte[],
 * byte[], cp) reads a root RSA key from an asset and uses it to open the CA certificate by raw RSA
 * recovery and a SHA-1 check. It then builds the CA's RSA key from that certificate, opens the
 * card certificate with it, and keeps the card key in PK. CheckOneFile uses PK to confirm a
 * 128-byte signature over a byte range. The modulus and exponent buffers are shared scratch space
 * that Init and GetPublicKeyFromCertificate overwrite, and CheckOneFile needs a successful Init
 * first.
 */
package com.cylerel.app.esm.verfiers;

import android.content.res.AssetManager;
import android.util.Log;

import com.cylerel.app.commodities.HexDump;
import com.cylerel.app.esm.ESMStructures;
import com.cylerel.lib.tachocore.LibInit;
import com.cylerel.lib.tachocore.R;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ESMVerifier {
    /**
     * 164 is the 106 bytes recovered from the RSA block plus the 58 plain bytes that follow it in
     * the input, as assembled in GetCertificate.
     */
    public static final int CERTIFICATE_SIZE = 164;

    public static String str(int s){
        return LibInit.str(s);
    }
    /**
     * Each call returns a new AES cipher in decrypt mode, built from the descriptor's mode string
     * with seed as the key bytes and iv as the IV.
     */
    public static Cipher GetCipherDecryptMode(CipherDesc cipherDesc) throws Exception {
        Cipher c = Cipher.getInstance(cipherDesc.CipherMode);
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cipherDesc.seed, "AES"), new IvParameterSpec(cipherDesc.iv));
        return c;
    }
        /**
         * OLD is the only profile for which Init takes a branch.
         */
        public enum ESMCertificateProfile{
        OLD, //główny
        VER1
    }
    protected CipherDesc cipherDesc=null;
    /**
     * Holds 128 modulus bytes, first from the asset file and later from each certificate at offset
     * 28.
     */
    private byte[] modulus = new byte [128];
    private byte[] exponent= new byte [8];
    /**
     * Holds the card certificate key once the whole chain passes; it stays null on failure or for
     * any profile other than OLD.
     */
    protected PublicKey PK = null;
    String cryptedext="";
    public String CA_Certificate_Desc="";
    public String Certificate_Desc="";
    /**
     * Stays at zero until Init reads the time at offset 16 of the recovered certificate.
     */
    protected ESMStructures.TimeReal CertificateDateSince = new ESMStructures.TimeReal (0);
    protected ESMStructures.TimeReal CertificateCADateSince = new ESMStructures.TimeReal (0);
    /**
     * Only stores the extension and cipher descriptor; PK and the certificate fields are untouched
     * here.
     */
    public void Init(File esmFile, AssetManager assetManager, String _cryptedext, CipherDesc _cipherDesc, ESMCertificateProfile cp) throws Exception {
        cryptedext =_cryptedext;
        cipherDesc = _cipherDesc;
    }
    public void Init(AssetManager assetManager, byte[] rawCertificate, byte[] rawCA_Certificate, ESMCertificateProfile cp) throws Exception {
        // PK is cleared first, so a throwing call never leaves a key from an earlier chain in
        // place.
        PK=null;
        if (rawCertificate == null || rawCA_Certificate == null) throw new ESMVerifierException(str(R.string.nocertyficate));

        StringBuilder sb = new StringBuilder();

        byte [] C;

          switch(cp){
            case OLD:
                Log.d("TachoCore", "Odczyt klucza publicznego EC");

                // The asset layout is 8 skipped bytes, then 128 modulus bytes and 8 exponent
                // bytes; read results are not checked.
                InputStream ris = assetManager.open("EC_PK.bin");
                ris.skip(8);
                ris.read(modulus);
                ris.read(exponent);
                ris.close();

                PublicKey pub =GetPublicKey(Base64.encode(modulus), Base64.encode(exponent));
                byte[]CA = GetCertificate(pub, rawCA_Certificate, sb);
                CA_Certificate_Desc = sb.toString();
                // Offset 16 is the same position GetCertificate uses for the validity text.
                CertificateCADateSince = ESMStructures.GetTimeReal(CA, 16);
                // The field PK is set only once the card certificate has also been verified.
                PublicKey CA_PK = GetPublicKeyFromCertificate(CA);

                sb = new StringBuilder();
                C = GetCertificate(CA_PK, rawCertificate, sb);
                Certificate_Desc=sb.toString();
                CertificateDateSince = ESMStructures.GetTimeReal(C, 16);

                this.PK =GetPublicKeyFromCertificate(C);
                break;

        }




    }


    /**
     * Walks a fixed layout by a running index: j starts at 14 for 8 serial bytes, skips 3 to reach
     * 7 CAR bytes at 25..31, then skips 3 so the X length byte is at 35. X, Y and S are each read
     * as a length byte followed by that many bytes. Lengths are signed bytes, so a length above
     * 127 gives a negative array size.
     */
    private byte[] GetNewCertificate(byte[] CrCbis, StringBuilder sb) throws Exception {


        byte CHA = CrCbis[11];
        byte[] CertSN = new byte [8];

        int j = 14;
        for (int i = 0; i != 8; i ++){
            CertSN[i] = CrCbis[j];
            j++;
        }

        j+=3;

        byte[] CAR = new byte [7];

        for (int i = 0; i != 7; i ++){
            CAR[i] = CrCbis[j];
            j++;
        }
        j+=3;
        byte ml = CrCbis[j++];
        byte [] _X = new byte[ml];
        for (int i = 0; i != ml; i ++){
            _X[i] = CrCbis[j];
           j++;
        }
        j++;
        ml = CrCbis[j++];
        byte [] _Y = new byte[ml];
        for (int i = 0; i != ml; i ++) {
            _Y[i] = CrCbis[j];
            j++;
        }
        j+=3;

        byte[] AID= new byte[8];
        for (int i = 0; i != 8; i ++) {
            AID[i] = CrCbis[j];
            j++;
        }
        j+=3;
        ESMStructures.TimeReal CPI = ESMStructures.GetTimeReal(CrCbis, j);
        j+=4+3;
        ESMStructures.TimeReal CXD = ESMStructures.GetTimeReal(CrCbis, j);
        j+=4+2;
        ml = CrCbis[j++];
        byte [] S = new byte[ml];
        for (int i = 0; i != ml; i ++){
            S[i] = CrCbis[j];
            j++;
        }

        byte[] Cert=null;
        ECPublicKey PK;

        // Passes _Y first; getPublicKey reads both coordinates from its first argument only.
        PK=getPublicKey(_Y,_X);

        // Checks the SHA256withECDSA signature over every slice that drops i leading and l
        // trailing bytes and logs only on a match. The array returned is the last slice built
        // (i=63, l=127), which is CrCbis.length - 190 bytes long.
        for(int i = 0; i < 64; i++ ){

            for(int l = 0; l < 128; l ++){
                Cert = new byte [CrCbis.length - i - l];
                int k=0;
                for (int h = i; k != Cert.length; h++) {
                    Cert[k] = CrCbis[h];

                    k++;

                }
                Log.d("TachoCore", "Sprawdzenie i=" + i + ", j=" + l);
                Signature ecdsaVerify = Signature.getInstance("SHA256withECDSA");
                ecdsaVerify.initVerify(PK);
                ecdsaVerify.update(Cert);
                if(ecdsaVerify.verify(S)) Log.d("TachoCore", "Podpis certyfikatu zweryfikowany. Certyfikat prawdziwy.");
            }
        }

        return Cert;
    }


    /**
     * Builds a brainpoolP256r1 key from a point of at least 65 bytes and returns null if any of
     * the three caught exceptions occurs.
     */
    public static ECPublicKey getPublicKey(byte[] X, byte[] Y) {

        byte[] x = new byte[32];
        byte[] y = new byte[32];

        // both coordinates are taken from the first array (uncompressed point: 0x04 || x || y)
        System.arraycopy(X, 1, x, 0, 32);
        System.arraycopy(X, 33, y, 0, 32);

        ECPublicKey PK = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("brainpoolP256r1"));
            ECParameterSpec ecParameters = params.getParameterSpec(ECParameterSpec.class);
            PK = (ECPublicKey) keyFactory.generatePublic(new ECPublicKeySpec(new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), ecParameters));
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException | InvalidKeySpecException e) {
            Log.e("TachoCore", e.getClass().getSimpleName() + " occurred when trying to get public key from raw bytes", e);
        }
        return PK;
    }


    /**
     * The first 128 input bytes must recover to a block that starts with 0x6A and ends with 0xBC.
     * Bytes 1..106 of that block plus input bytes 128..185 form the certificate, so the input
     * needs at least 186 bytes. Bytes 107..126 must equal the certificate's SHA-1.
     */
    private byte[] GetCertificate(PublicKey PK, byte[] CrCbis, StringBuilder sb) throws Exception {

        Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, PK);
        byte[] Sr = c.doFinal(CrCbis, 0, 128);
        Log.d("TachoCore", "Sr = " + HexDump.toHexString(Sr));
        if((Sr[0]&0xFF) != 0x6A || (Sr[Sr.length-1]&0xFF) != 0xBC)throw new ESMVerifierException(str(R.string.badcertyficate));
        byte[] Cert = new byte [CERTIFICATE_SIZE];

        for(int j = 0; j != 106; j++){
            Cert[j] = Sr[j+1];
        }
        for(int j = 0; j != 58; j++){
            Cert[j+106] = CrCbis[j+128];
        }

        byte[] Hash_Certyfikat =new byte[20];

        for(int j = 0; j != 20; j++){
            Hash_Certyfikat[j] = Sr[j+107];
        }
        Log.d("TachoCore", "Hash_Certyficate1 = " + HexDump.toHexString(Hash_Certyfikat));

        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.reset();
        byte[]res = md.digest(Cert);

        Log.d("TachoCore", "Hash_Certyficate2 = " + HexDump.toHexString(res));
        for(int j = 0; j != 20; j++){
            // A single differing byte rejects the certificate as forged.
            if(Hash_Certyfikat[j] != res[j]) throw new ESMVerifierException(str(R.string.fakecertyficate));
        }
        Log.d("TachoCore", "Podpis certyfikatu zweryfikowany. Certyfikat prawdziwy.");

        // Control_Reference and CAR are extracted but not used; only Valid_to reaches the
        // description.
        byte[]Control_Reference= new byte[8];
        byte[]CAR = new byte[7];
        byte[]Valid_to = new byte[8];
        int j = 1;
        for(int k = 0; k != 8; k++){
            Control_Reference[k] = Cert[j++];
        }
        j = 9;
        for(int k = 0; k != 7; k++){
            CAR[k] = Cert[j++];
        }
        j = 20;
        for(int k = 0; k != 8; k++){
            Valid_to[k] = Cert[j++];
        }
        // Writes the hex of bytes 20..27, then the label, then the time read from offset 16.
        sb.append(String.format("%s %s %s", HexDump.toHexString(Valid_to), str(R.string.valid_until), ESMStructures.GetTimeReal(Cert, 16).toLongString()));
        return Cert;
    }

    /**
     * The modulus is at 28..155 and the exponent at 156..163, which together end exactly at
     * CERTIFICATE_SIZE (28+128+8=164). Both go into the shared buffers.
     */
    PublicKey GetPublicKeyFromCertificate(byte[] CA) throws Exception {
        for(int i = 0; i != 128; i++){
            modulus[i] = CA[i+28];
        }
        for (int i = 0; i != 8; i++) {
            exponent[i] = CA[i+28+modulus.length];
        }


        return GetPublicKey(Base64.encode(modulus), Base64.encode(exponent));


    }

    /**
     * The Base64 decoder takes an Element, so each string is set as text on an element of a new
     * empty document.
     */
    PublicKey GetPublicKey(String ModulusBase64, String ExponentBase64) throws Exception {

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element modulus = document .createElement("a");
        Element exponent =  document .createElement("b");

        modulus.setTextContent(ModulusBase64);
        exponent.setTextContent(ExponentBase64);

        BigInteger modulusBI = Base64.decodeBigIntegerFromElement(modulus);
        BigInteger exponentBI = Base64.decodeBigIntegerFromElement(exponent);
        KeyFactory factory =  KeyFactory.getInstance("RSA");
        return factory.generatePublic(new RSAPublicKeySpec(modulusBI,exponentBI));

    }
    /**
     * Nulls are rejected before length is read, and the whole of both arrays is then checked.
     */
    public void CheckOneFile(byte[] data, byte[] sSig) throws Exception {

        if(data == null )
            throw new ESMVerifierException(str(R.string.nodata));
        if( sSig == null)
            throw new ESMVerifierException(str(R.string.nodigest));
        CheckOneFile(data, 0, data.length, sSig, 0, sSig.length);
    }
    public void CheckOneFile(byte[] data, int offset, int count, byte[] sSig, int offsSig, int countSig) throws Exception {

        if(data == null )
            throw new ESMVerifierException(str(R.string.nodata));
        if( sSig == null)
            throw new ESMVerifierException(str(R.string.nodigest));

        // The 139 test must come first, because 139 would otherwise be reported by the general
        // length check as corrupted.
        if( countSig == 139)
            throw new ESMVerifierException(str(R.string.digest_crypted));
        if( countSig != 128)
            throw new ESMVerifierException(str(R.string.digest_corrupted));

        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.reset();
        byte[] data2;
        // Copies only when a sub-range is requested, so digesting the full array needs no copy.
        if(offset != 0 || count != data.length){
            data2 =new byte[count];
            for(int k = 0; k != data2.length; k++){
                data2[k] = data[k+offset];
            }
       }else
            data2 =data;
        byte[] Hash_computed =md.digest(data2);

        Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, PK);
        byte[] decrypted_hash = c.doFinal(sSig, offsSig, countSig);

        Log.d("TachoCore", "Hash_computed:\n"+HexDump.toHexString(Hash_computed));
        Log.d("TachoCore", "decrypted_hash:\n"+HexDump.toHexString(decrypted_hash));

        // DER DigestInfo prefix for SHA-1
        final byte[] sha1DigestInfo = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
        // the leading zero byte of the encoded block may or may not be present
        int p = decrypted_hash.length - 127;
        // A 128-byte result gives p=1 and needs a zero first byte, while a 127-byte result gives
        // p=0; any other length is rejected.
        if(p < 0 || p > 1 || (p == 1 && decrypted_hash[0] != 0))
            throw new ESMVerifierException(str(R.string.digest_bad));
        // The layout from p is 01, then 90 bytes of FF, then 00, then the 15-byte prefix, then the
        // 20-byte hash: 1+90+1+15+20 = 127 bytes.
        if(decrypted_hash[p] != 1 || decrypted_hash[p+91] != 0)
            throw new ESMVerifierException(str(R.string.digest_bad));
        for(int k= p+1; k != p+91; k++)
            if(decrypted_hash[k] != (byte)0xFF)
                throw new ESMVerifierException(str(R.string.digest_bad));
        for(int k= 0; k != sha1DigestInfo.length; k++)
            if(sha1DigestInfo[k] != decrypted_hash[p+92+k])
                throw new ESMVerifierException(str(R.string.digest_bad));

        // With 128 bytes the hash starts at 108, which is p+107, so it lines up with the layout
        // above. The method returns normally only when every check passes.
        for(int k= 0; k != Hash_computed.length; k++)
            if(Hash_computed[k] != decrypted_hash[decrypted_hash.length - 20 + k])
                throw new ESMVerifierException(str(R.string.digest_bad));

    }
}
