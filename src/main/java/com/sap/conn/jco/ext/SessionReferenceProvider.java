package com.sap.conn.jco.ext;

/**
 * Tells the runtime which session the current thread works in.
 */
public interface SessionReferenceProvider
{
    /**
     * @return the session of the current thread; null is refused by the session manager
     */
    JCoSessionReference getCurrentSessionReference(String scopeType);

    /**
     * @return whether the provider reports the end of its sessions to the listener it is given;
     *         without events, idle sessions end by timeout only
     */
    boolean supportsEvents();

    /**
     * Called only when supportsEvents() is true.
     */
    void setSessionEventListener(SessionEventListener listener);
}
