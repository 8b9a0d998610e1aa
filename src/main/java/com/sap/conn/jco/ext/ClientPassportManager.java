package com.sap.conn.jco.ext;

import com.sap.jdsr.writer.DsrIPassport;

/**
 * Gives the passports of the client's calls; registered with RuntimeEnvironment. The key of a
 * call is the same in callStarted and callFinished.
 */
public interface ClientPassportManager
{
    /**
     * @return the passport that the call carries to the server, null for none
     */
    DsrIPassport callStarted(int key, String systemId, String functionName);

    /**
     * Ends a call that got a valid passport from callStarted.
     */
    void callFinished(int key, long sentBytes, long receivedBytes);
}
