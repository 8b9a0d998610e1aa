package com.sap.conn.rfc.engine;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Character conversions of the engine.
 */
public final class RfcImp
{
    /** the charset of logon passwords */
    public static final Charset PW_CHARSET = Charset.forName("UTF-8");

    private RfcImp()
    {
    }

    /**
     * @return the characters of the bytes, without a String that could not be cleared
     */
    public static char[] convertToCharArray(Charset charset, byte[] bytes, int off, int len)
    {
        CharBuffer chars = charset.decode(ByteBuffer.wrap(bytes, off, len));
        char[] result = new char[chars.remaining()];
        chars.get(result);
        if (chars.hasArray()) {
            java.util.Arrays.fill(chars.array(), '\0');
        }
        return result;
    }
}
