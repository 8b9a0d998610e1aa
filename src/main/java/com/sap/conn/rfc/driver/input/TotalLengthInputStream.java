package com.sap.conn.rfc.driver.input;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A stream whose reads of a given length always deliver that many bytes, as the frames of the
 * drivers need.
 */
public abstract class TotalLengthInputStream
{
    /**
     * @return the next byte, 0 to 255, or -1 at the end of the stream
     */
    public abstract int read() throws IOException;

    /**
     * Reads what is there, at least one byte and at most len; -1 at the end of the stream.
     */
    abstract int readAvailable(byte[] b, int off, int len) throws IOException;

    /**
     * Reads exactly len bytes into b at off.
     *
     * @return len
     * @throws EOFException when the stream ends before
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        int done = 0;
        while (done < len) {
            int n = readAvailable(b, off + done, len - done);
            if (n < 0) {
                throw new EOFException("End of stream after " + done + " of " + len + " bytes");
            }
            done += n;
        }
        return len;
    }

    /**
     * Fills all of b.
     */
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    /**
     * @return a new array of the next n bytes
     */
    public byte[] read(int n) throws IOException
    {
        byte[] b = new byte[n];
        read(b, 0, n);
        return b;
    }

    /**
     * Sets how long a read waits for data. A socket stream has the timeout of its socket instead.
     */
    public void setTimeout(long timeout, TimeUnit unit)
    {
        throw new UnsupportedOperationException("the read timeout is the socket's");
    }
}
