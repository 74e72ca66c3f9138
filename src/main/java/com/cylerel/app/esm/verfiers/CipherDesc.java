/*
 * Plain holder for a cipher mode name, an IV and a seed.
 */
package com.cylerel.app.esm.verfiers;

public class CipherDesc {
    public String CipherMode;
    public byte[] iv;
    public byte[] seed;
}
