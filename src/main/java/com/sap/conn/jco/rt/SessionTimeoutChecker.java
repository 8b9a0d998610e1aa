package com.sap.conn.jco.rt;

import java.util.Iterator;
import java.util.Map;

/**
 * Removes and resets the contexts that have been idle longer than the session timeout: the
 * runtime property jco.session_timeout in seconds, 600 by default. It runs twice per timeout.
 */
final class SessionTimeoutChecker implements AutoJobRunner.AutoJob
{
    private final Map<String, Context> contexts;
    /** whether a timed-out context also drops its server connection */
    private final boolean dropServerConnection;
    private volatile boolean sessionEventsUsed;
    private volatile long lastExecution;

    SessionTimeoutChecker(Map<String, Context> contexts, boolean dropServerConnection)
    {
        this.contexts = contexts;
        this.dropServerConnection = dropServerConnection;
    }

    /**
     * With events, the provider ends the sessions it references, so only contexts without a
     * session reference time out.
     */
    void setSessionEventsUsed(boolean sessionEventsUsed)
    {
        this.sessionEventsUsed = sessionEventsUsed;
    }

    /**
     * @return the session timeout in ms
     */
    private static long getSessionTimeout()
    {
        return Long.parseLong(JCoRuntime.properties.getProperty("jco.session_timeout", "600")) * 1000;
    }

    @Override
    public void execute()
    {
        lastExecution = System.currentTimeMillis();
        long timeout = getSessionTimeout();
        for (Iterator<Context> it = contexts.values().iterator(); it.hasNext();) {
            Context ctx = it.next();
            if (sessionEventsUsed && ctx.getSessionReference() != null) {
                continue;
            }
            if (lastExecution - ctx.getLastAccess() > timeout) {
                it.remove();
                if (Trace.isOn(Trace.INFO)) {
                    Trace.fireTrace(Trace.INFO, new StringBuilder(100).append("[JCoAPI] Session ").append(ctx.getSessionID())
                        .append(" timed out and its context was removed").toString());
                }
                if (dropServerConnection) {
                    ctx.clearServerConnection();
                }
                ctx.removeSessionReference();
                ctx.reset();
            }
        }
    }

    @Override
    public long getExecutePeriod()
    {
        return getSessionTimeout() / 2;
    }

    @Override
    public long getLastExecutionTime()
    {
        return lastExecution;
    }
}
