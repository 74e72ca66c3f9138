/*
 * Checked exception whose message text gives the reason ESMVerifier rejected a certificate, a
 * signature or its input.
 */
package com.cylerel.app.esm.verfiers;

public class ESMVerifierException extends Exception {
    private static final long serialVersionUID = -2219673784555311764L;

    public ESMVerifierException(String detailMessage) {
        super(detailMessage);
    }
}
