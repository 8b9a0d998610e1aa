package com.sap.conn.jco.ms;

import com.sap.conn.jco.JCoException;

/**
 * A query at the message server failed.
 */
public class MessageServerQueryException extends JCoException
{
    private static final long serialVersionUID = 1L;

    public MessageServerQueryException(int group, String key, String message, Throwable cause)
    {
        super(group, key, message, cause);
    }
}
