package com.sap.conn.rfc.engine;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Globally unique ids of connections, units and transactions, and the key of this process.
 */
public final class GUID
{
    private static final SecureRandom random = new SecureRandom();

    private static final SecretKey processKey = new SecretKeySpec(createGUID(), "AES");

    private GUID()
    {
    }

    /**
     * @return 16 random bytes, a version 4 UUID
     */
    public static byte[] createGUID()
    {
        byte[] uuid = new byte[16];
        random.nextBytes(uuid);
        uuid[6] = (byte)((uuid[6] & 0x0f) | 0x40);
        uuid[8] = (byte)((uuid[8] & 0x3f) | 0x80);
        return uuid;
    }

    /**
     * @return the 32 upper case hex digits of the id
     */
    public static String toString(byte[] uuid)
    {
        return com.sap.conn.jco.util.Codecs.Hex.encode(uuid);
    }

    /**
     * @return the AES key of this process, which keeps passwords encrypted in memory
     */
    public static Object getProcessID()
    {
        return processKey;
    }
}
