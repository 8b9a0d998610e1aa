package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.SessionReferenceProvider;

/**
 * Keeps the contexts of the sessions: those of the session reference provider, and the server
 * sessions that the server runtime opens by session ID.
 */
abstract class AbstractSessionManager
{
    private SessionReferenceProvider sessionReferenceProvider;
    private SessionTimeoutChecker timeoutChecker;

    void updateSessionRefProvider(SessionReferenceProvider provider)
    {
        this.sessionReferenceProvider = provider;
    }

    SessionReferenceProvider getSessionReferenceProvider()
    {
        return sessionReferenceProvider;
    }

    /**
     * Creates the job that removes idle contexts and starts it in the runtime.
     */
    abstract void startTimeoutChecker(JCoRuntime runtime);

    void setTimeoutChecker(SessionTimeoutChecker timeoutChecker)
    {
        this.timeoutChecker = timeoutChecker;
    }

    /**
     * @return the timeout checker, null before startTimeoutChecker
     */
    SessionTimeoutChecker getTimeoutChecker()
    {
        return timeoutChecker;
    }

    /**
     * @return the context of the provider's current session, created on first use
     */
    protected abstract Context getRuntimeContext(String scopeType);

    /**
     * @return the context of the session ID; a missing one is created when create is true, else
     *         null
     */
    protected abstract Context getRuntimeContext(String sessionId, boolean create);

    /**
     * Ends the session of the context: it is removed and reset.
     */
    protected abstract void releaseRuntimeContext(Context ctx);
}
