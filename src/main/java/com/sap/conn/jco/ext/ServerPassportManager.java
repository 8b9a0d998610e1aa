package com.sap.conn.jco.ext;

import com.sap.jdsr.writer.DsrIPassport;

/**
 * Receives the passports of the calls that reach a server; registered with RuntimeEnvironment.
 * The key of a request is the same in requestStarted and requestFinished.
 */
public interface ServerPassportManager
{
    /**
     * A request whose caller sent a passport starts.
     */
    void requestStarted(int key, DsrIPassport passport, String functionName);

    /**
     * A request ends, whether its caller sent a passport or not.
     */
    void requestFinished(int key, long sentBytes, long receivedBytes);
}
