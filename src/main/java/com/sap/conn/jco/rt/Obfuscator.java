package com.sap.conn.jco.rt;

import com.sap.conn.jco.util.Utf8ByteToCharConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Obfuscates passwords for property files. A value is a random salt, the length and the UTF-8 bytes
 * of the text and random padding, all but the salt masked with a stream derived from the salt, and
 * written with two letters 'd' to 's' per byte. Values are at least 48 characters long and a
 * multiple of 24, as PropertyFileDataProvider.isObfuscated expects.
 */
public final class Obfuscator
{
    private static final int SALT = 4;
    private static final int BLOCK = 12;
    private static final SecureRandom random = new SecureRandom();

    private Obfuscator()
    {
    }

    static byte[] encode(String clearText)
    {
        byte[] text = clearText.getBytes(Utf8ByteToCharConverter.UTF_8);
        int length = Math.max(2 * BLOCK, (SALT + 2 + text.length + BLOCK - 1) / BLOCK * BLOCK);
        byte[] data = new byte[length];
        random.nextBytes(data);
        data[SALT] = (byte)(text.length >> 8);
        data[SALT + 1] = (byte)text.length;
        System.arraycopy(text, 0, data, SALT + 2, text.length);
        mask(data);
        byte[] encoded = new byte[2 * length];
        for (int i = 0; i < length; i++) {
            encoded[2 * i] = (byte)('d' + ((data[i] >> 4) & 0xf));
            encoded[2 * i + 1] = (byte)('d' + (data[i] & 0xf));
        }
        return encoded;
    }

    public static String decode(byte[] obfuscated)
    {
        byte[] data = new byte[obfuscated.length / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(((obfuscated[2 * i] - 'd') << 4) | ((obfuscated[2 * i + 1] - 'd') & 0xf));
        }
        mask(data);
        int length = ((data[SALT] & 0xff) << 8) | (data[SALT + 1] & 0xff);
        return new String(data, SALT + 2, length, Utf8ByteToCharConverter.UTF_8);
    }

    /* XORs everything after the salt with SHA-256 blocks of the salt and a counter */
    private static void mask(byte[] data)
    {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] stream = null;
            for (int i = SALT; i < data.length; i++) {
                int pos = (i - SALT) % 32;
                if (pos == 0) {
                    sha.update(data, 0, SALT);
                    sha.update((byte)((i - SALT) / 32));
                    stream = sha.digest();
                }
                data[i] ^= stream[pos];
            }
        }
        catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }
}
