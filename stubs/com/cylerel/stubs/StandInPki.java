/*
 * Builds 194-byte generation-1 certificates by raw RSA with message recovery: the first 106 bytes
 * of the 164-byte body go inside the signed block with its SHA-1, the last 58 follow in clear.
 */
package com.cylerel.stubs;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

/**
 * Stand-in for the tachograph public-key chain (the European root key and the member states' and
 * manufacturers' keys can't be had here). The stand-in root's public half is the app's asset
 * EC_PK.bin; its private half is here. Issues generation-1 certificates and signatures in the
 * layouts the app's ESMVerifier reads: a 194-byte certificate (128-byte signature with message
 * recovery, 58 bytes of the rest of the certificate, 8-byte signer reference) and 128-byte
 * PKCS#1 SHA-1 signatures of data.
 */
public class StandInPki
{
	public static final byte[] ROOT_REFERENCE = { (byte) 0xFD, 0x45, 0x43, 0x20, 0x00, (byte) 0xFF, 0x00, 0x01 };
	public static final Key ROOT = new Key(new BigInteger("86395bab44912cbdd34138ec4c5c584a2c7a15bf90c0ac38289ec1a31a05be168157a2e46f89c1eb46acf673cf82530a746b2db8f0cb901a02fe09de03569960923f70da9b6dec053ca4058791f9abbf4db24a089fd44df0703aeca48b778480c1449b37de5da7ffb4655909467d7f747f74b4222aec8605bc22e4e2730cedcd", 16),
			new BigInteger("61a6d94a81581d74fd7d362cb4617ada7c01565148bee48cf7008960604e4d3d925c6fe6423fb715b515a13820807069eac90f3abdf55ba1910bc1a2044bbcc9b4c2f31d453f0d2b87120ff3ea660e6291793a9d731bc9ee7e09c27d006ae58be24bc19a9b8f2d69dbc9f653a1679679b6658cb28efa76c37bfa43c9a625f1", 16), ROOT_REFERENCE);

	private static final byte[] SHA1_DIGEST_INFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14 };

	/**
	 * A 1024-bit RSA key with public exponent 65537 and its 8-byte key reference.
	 */
	public static class Key
	{
		public final BigInteger modulus, privateExponent;
		public final byte[] reference;

		Key(BigInteger modulus, BigInteger privateExponent, byte[] reference)
		{
			this.modulus = modulus;
			this.privateExponent = privateExponent;
			this.reference = reference;
		}

		public static Key generate(byte[] reference)
		{
			try
			{
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
				while (true)
				{
					java.security.KeyPair kp = g.generateKeyPair();
					BigInteger n = ((RSAPublicKey) kp.getPublic()).getModulus();
					// Retries until the modulus is exactly 1024 bits, the size sign() and
					// certificate() assume.
					if (n.bitLength() == 1024)
						return new Key(n, ((RSAPrivateKey) kp.getPrivate()).getPrivateExponent(), reference);
				}
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Raw RSA with the private key: a 128-byte block in, 128 bytes out.
		 */
		byte[] sign(byte[] block)
		{
			return fixed(new BigInteger(1, block).modPow(privateExponent, modulus).toByteArray(), 128);
		}

		/**
		 * PKCS#1 v1.5 signature of the SHA-1 hash of data.
		 */
		public byte[] signData(byte[] data)
		{
			return signHash(sha1(data));
		}

		public byte[] signHash(byte[] hash)
		{
			byte[] block = new byte[128];
			block[1] = 0x01;
			Arrays.fill(block, 2, 128 - 36, (byte) 0xFF);
			System.arraycopy(SHA1_DIGEST_INFO, 0, block, 128 - 35, 15);
			System.arraycopy(hash, 0, block, 128 - 20, 20);
			return sign(block);
		}
	}

	/**
	 * The certificate of holder's key, signed by signer: 194 bytes.
	 */
	public static byte[] certificate(Key signer, Key holder, Date endOfValidity)
	{
		byte[] c = new byte[164];
		c[0] = 0x01;
		System.arraycopy(signer.reference, 0, c, 1, 8);
		c[9] = (byte) 0xFF;
		System.arraycopy(u32(endOfValidity.getTime() / 1000), 0, c, 16, 4);
		System.arraycopy(holder.reference, 0, c, 20, 8);
		System.arraycopy(fixed(holder.modulus.toByteArray(), 128), 0, c, 28, 128);
		System.arraycopy(fixed(BigInteger.valueOf(65537).toByteArray(), 8), 0, c, 156, 8);

		byte[] block = new byte[128];
		block[0] = 0x6A;
		System.arraycopy(c, 0, block, 1, 106);
		System.arraycopy(sha1(c), 0, block, 107, 20);
		block[127] = (byte) 0xBC;

		byte[] wrapped = new byte[194];
		System.arraycopy(signer.sign(block), 0, wrapped, 0, 128);
		System.arraycopy(c, 106, wrapped, 128, 58);
		System.arraycopy(signer.reference, 0, wrapped, 186, 8);
		return wrapped;
	}

	public static byte[] sha1(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-1").digest(data);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static byte[] u32(long value)
	{
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	static byte[] fixed(byte[] big, int length)
	{
		byte[] r = new byte[length];
		int skip = Math.max(0, big.length - length);
		// Keeps the last length bytes and left-pads with zeros: a 129-byte toByteArray with a sign
		// byte loses it, and the 3-byte 65537 becomes 8 bytes.
		System.arraycopy(big, skip, r, length - (big.length - skip), big.length - skip);
		return r;
	}
}
