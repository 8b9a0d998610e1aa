package com.sap.conn.rfc.driver.input;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Reads a socket's input stream until data comes or the connection is cancelled. The socket's
 * short read timeout is the tick at which the cancel flag is checked, so a timeout never ends a
 * read.
 */
public class CancelableInputStream extends TotalLengthInputStreamIO
{
    private final RfcIoOpenCntl cntl;

    public CancelableInputStream(InputStream in, RfcIoOpenCntl cntl)
    {
        super(in);
        this.cntl = cntl;
    }

    @Override
    public int read() throws IOException
    {
        while (true) {
            checkCanceled();
            try {
                return super.read();
            } catch (SocketTimeoutException ste) {
                // tick: check the cancel flag again
            }
        }
    }

    @Override
    int readAvailable(byte[] b, int off, int len) throws IOException
    {
        while (true) {
            checkCanceled();
            try {
                return super.readAvailable(b, off, len);
            } catch (SocketTimeoutException ste) {
                // tick: check the cancel flag again
            }
        }
    }

    private void checkCanceled() throws CanceledException
    {
        if (cntl.canceled) {
            throw new CanceledException("handle " + cntl.hrfc + " was cancelled");
        }
    }
}
