package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.JCoSessionReference;

/**
 * The context of one session: its ID, the provider's reference to it, the time it was last used
 * and the server connection that serves it.
 */
final class Context
{
    private String sessionID;
    private JCoSessionReference sessionReference;
    private volatile long lastAccess = System.currentTimeMillis();
    private Object serverConnection;

    /**
     * Binds the context to the reference; the context's session ID becomes sessionID, or the
     * reference's ID when sessionID is null.
     */
    void setSessionReference(JCoSessionReference sessionReference, String sessionID)
    {
        this.sessionReference = sessionReference;
        this.sessionID = sessionID != null ? sessionID : sessionReference.getID();
    }

    JCoSessionReference getSessionReference()
    {
        return sessionReference;
    }

    void removeSessionReference()
    {
        sessionReference = null;
    }

    void setSessionID(String sessionID)
    {
        this.sessionID = sessionID;
    }

    String getSessionID()
    {
        return sessionID;
    }

    void setLastAccess(long lastAccess)
    {
        this.lastAccess = lastAccess;
    }

    long getLastAccess()
    {
        return lastAccess;
    }

    /**
     * Sets the server connection of a server session (the server runtime's AbstractServerConnection).
     */
    void setServerConnection(Object serverConnection)
    {
        this.serverConnection = serverConnection;
    }

    Object getServerConnection()
    {
        return serverConnection;
    }

    void clearServerConnection()
    {
        serverConnection = null;
    }

    /**
     * Clears the session state: the context no longer belongs to a session.
     */
    void reset()
    {
        sessionID = null;
        lastAccess = 0;
    }
}
