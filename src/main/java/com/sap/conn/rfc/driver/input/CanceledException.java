package com.sap.conn.rfc.driver.input;

import java.io.IOException;

/**
 * A read ended because the connection was cancelled.
 */
public class CanceledException extends IOException
{
    public CanceledException(String message)
    {
        super(message);
    }
}
