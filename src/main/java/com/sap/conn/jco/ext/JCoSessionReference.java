package com.sap.conn.jco.ext;

/**
 * A session as the application sees it: the runtime keeps one context per session ID.
 */
public interface JCoSessionReference
{
    /**
     * @return the ID of the session, unique in the process
     */
    String getID();
}
