package com.sap.conn.jco.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class Codecs
{
	public static final class Hex
	{
		private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

		/* two upper case hex digits per byte */
		public static String encode(byte[] bytes)
		{
			char[] chars = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
				chars[2 * i + 1] = DIGITS[bytes[i] & 0xf];
			}
			return new String(chars);
		}
	}

	public static final class Base64
	{
		/* standard alphabet with padding (RFC 4648) */
		public static String encode(byte[] bytes)
		{
			return java.util.Base64.getEncoder().encodeToString(bytes);
		}
	}

	public static final class AES
	{
		private static final int IV_LENGTH = 12;

		/**
		 * Encrypts the UTF-8 bytes of the text with AES/GCM under a random IV, in the layout that
		 * decryptAsString reads.
		 */
		public static byte[] encrypt(String text, SecretKey key) throws GeneralSecurityException
		{
			byte[] iv = new byte[IV_LENGTH];
			new java.security.SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] enc = cipher.doFinal(text.getBytes(Utf8ByteToCharConverter.UTF_8));
			byte[] result = new byte[IV_LENGTH + enc.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(enc, 0, result, IV_LENGTH, enc.length);
			return result;
		}

		/**
		 * Decrypts AES/GCM data laid out as a 12 byte IV followed by the cipher text with its
		 * 128 bit tag, and decodes the plain bytes as UTF-8.
		 */
		public static String decryptAsString(byte[] enc, SecretKey key) throws GeneralSecurityException
		{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, enc, 0, IV_LENGTH));
			return new String(cipher.doFinal(enc, IV_LENGTH, enc.length - IV_LENGTH), Utf8ByteToCharConverter.UTF_8);
		}
	}
}
