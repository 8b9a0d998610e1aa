package com.sap.conn.rfc.engine;

/**
 * Byte order helpers of the drivers, and the scrambling of passwords.
 */
public final class RfcUtilities
{
    private RfcUtilities()
    {
    }

    /**
     * @return the long of the first 8 bytes of b
     */
    public static long byteArrayToLong(byte[] b, boolean bigEndian)
    {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (b[bigEndian ? i : 7 - i] & 0xFF);
        }
        return value;
    }

    /**
     * @return 0 to 65535, from the first 2 bytes of b, big-endian
     */
    public static int byteArrayToUnsignedShort(byte[] b)
    {
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    /**
     * @throws IllegalArgumentException when the value is not an int
     */
    public static int safeLongToInt(long value)
    {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(value + " does not fit an int");
        }
        return (int) value;
    }

    /**
     * @return 8 bytes, big-endian
     */
    public static byte[] longAsByteArray(long value)
    {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) value;
            value >>>= 8;
        }
        return b;
    }

    /**
     * @return the low 2 bytes of the value, big-endian
     */
    public static byte[] shortAsByteArray(int value)
    {
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }

    /**
     * Scrambles a password for the wire: a 2-byte length in the given byte order, then the bytes
     * XORed with a fixed key stream. ab_unScramblePwd reverses it.
     */
    public static byte[] ab_scramblePwd(byte[] pwd, boolean bigEndian)
    {
        byte[] scrambled = new byte[pwd.length + 2];
        scrambled[bigEndian ? 0 : 1] = (byte) (pwd.length >>> 8);
        scrambled[bigEndian ? 1 : 0] = (byte) pwd.length;
        for (int i = 0; i < pwd.length; i++) {
            scrambled[i + 2] = (byte) (pwd[i] ^ scrambleKey(i));
        }
        return scrambled;
    }

    /**
     * @return the password of ab_scramblePwd, null when the length does not match
     */
    public static byte[] ab_unScramblePwd(byte[] scrambled, boolean bigEndian)
    {
        if (scrambled.length < 2) {
            return null;
        }
        int len = ((scrambled[bigEndian ? 0 : 1] & 0xFF) << 8) | (scrambled[bigEndian ? 1 : 0] & 0xFF);
        if (len != scrambled.length - 2) {
            return null;
        }
        byte[] pwd = new byte[len];
        for (int i = 0; i < len; i++) {
            pwd[i] = (byte) (scrambled[i + 2] ^ scrambleKey(i));
        }
        return pwd;
    }

    private static int scrambleKey(int i)
    {
        return (i * 0x9D + 0x5B) & 0xFF;
    }
}
