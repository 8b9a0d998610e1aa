package com.sap.conn.jco.ext;

/**
 * Hears from a SessionReferenceProvider that supports events when one of its sessions ends.
 */
public interface SessionEventListener
{
    /**
     * The session with the ID has ended; its context is dropped.
     */
    void finished(String sessionID);
}
