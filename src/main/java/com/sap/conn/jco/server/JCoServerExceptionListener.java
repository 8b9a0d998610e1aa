package com.sap.conn.jco.server;

/**
 * Hears of the exceptions that occur while a server serves its partners.
 */
public interface JCoServerExceptionListener
{
    /** @param connectionId the connection it occurred on, null when none */
    void serverExceptionOccurred(String connectionId, Exception exception);
}
