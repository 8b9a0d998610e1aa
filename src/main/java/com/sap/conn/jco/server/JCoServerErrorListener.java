package com.sap.conn.jco.server;

/**
 * Hears of the errors that occur while a server serves its partners.
 */
public interface JCoServerErrorListener
{
    /** @param connectionId the connection it occurred on, null when none */
    void serverErrorOccurred(String connectionId, Error error);
}
