package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a socket's input stream; a read timeout of the socket surfaces as
 * SocketTimeoutException.
 */
public class TotalLengthInputStreamIO extends TotalLengthInputStream
{
    private final InputStream in;

    public TotalLengthInputStreamIO(InputStream in)
    {
        this.in = in;
    }

    @Override
    public int read() throws IOException
    {
        return in.read();
    }

    @Override
    int readAvailable(byte[] b, int off, int len) throws IOException
    {
        return in.read(b, off, len);
    }
}
