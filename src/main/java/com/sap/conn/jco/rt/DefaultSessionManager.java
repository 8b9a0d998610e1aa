/*
 * Gives each user session its own runtime Context, kept in a session-ID-keyed map that the
 * constructor receives and that the timeout checker also reads. getRuntimeContext finds or creates
 * a Context through the current session reference or a given ID, and stamps its last access.
 * releaseRuntimeContext and the finished event take contexts out of the map and reset them. When
 * the registered SessionReferenceProvider supports events, this manager listens for them, and the
 * timeout checker is told so.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DefaultSessionReferenceProvider;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionEventListener;
import com.sap.conn.jco.ext.SessionReferenceProvider;

import java.util.Map;

final class DefaultSessionManager extends AbstractSessionManager implements SessionEventListener {
   
    /**
     * Shared with the SessionTimeoutChecker built in startTimeoutChecker, so both see the same
     * entries, keyed by session ID.
     */
    private Map<String, Context> contexts = null;
    /**
     * Set only in updateSessionRefProvider; it stays false until a provider that reports event
     * support is registered.
     */
    private boolean supportsEvents;
    
    DefaultSessionManager(Map<String, Context> contexts) {
        this.contexts = contexts;
        this.supportsEvents = false;
        // The same default provider goes into the superclass and the RuntimeEnvironment, so both
        // start out agreeing on which provider is current.
        SessionReferenceProvider referenceProvider = new DefaultSessionReferenceProvider();
        super.updateSessionRefProvider(referenceProvider);
        RuntimeEnvironment.setDefaultSessionReferenceProvider(referenceProvider);
    }
    
    @Override
    void startTimeoutChecker(JCoRuntime runtime) {
        SessionTimeoutChecker timeoutChecker = new SessionTimeoutChecker(contexts, true);
        setTimeoutChecker(timeoutChecker);
        // Takes the event flag as it stands now; later changes reach the checker through
        // updateSessionRefProvider.
        timeoutChecker.setSessionEventsUsed(this.supportsEvents);
        runtime.startAutoJob(timeoutChecker);
    }
        
    @Override
    protected Context getRuntimeContext(String scopeType) {
        JCoSessionReference sessionRef = super.getSessionReferenceProvider().getCurrentSessionReference(scopeType); 
        Context ctx = null;
        // A null reference means the provider has no session for this scope, so no Context can be
        // chosen; it is traced as critical and rejected with error 153.
        if (sessionRef != null) {
            ctx = contexts.get(sessionRef.getID());
            if (ctx != null) {
                // An existing Context still gets the current reference, since the provider may
                // hand out a new reference object for the same session ID.
                ctx.setSessionReference(sessionRef, null);
            }
            else {
                ctx = new Context();
                ctx.setSessionReference(sessionRef, null);
                contexts.put(sessionRef.getID(), ctx);
            }
            ctx.setLastAccess(System.currentTimeMillis());
            return ctx;
        }
        else {
            String msg = new StringBuilder(160)
                                .append("Session reference is null. SessionReferenceProvider: ").append(super.getSessionReferenceProvider().getClass().getName())
                                .append(", scope type:").append(scopeType).toString();
            Trace.fireTraceCritical(new StringBuilder(msg.length() + 9).append("[JCoAPI] ").append(msg).toString(), true);
            throw new JCoRuntimeException(153, "JCO_ERROR_SESSION_REF_NOT_VALID", msg);
        }
    }
    
    @Override
    protected Context getRuntimeContext(String sessionId, boolean create) {
        // With create false a missing ID gives null. A newly created Context gets only its ID
        // here; its last access is not stamped in this call.
        Context ctx = contexts.get(sessionId);
        if (ctx == null) {
            if (create) {
                ctx = new Context();
                ctx.setSessionID(sessionId);
                contexts.put(sessionId, ctx);           
            }
        }
        else {
            ctx.setLastAccess(System.currentTimeMillis());
        }
        return ctx;
    }
    
    @Override
    protected void releaseRuntimeContext(Context ctx) {
        Context removed = null;
        // A null Context stands for the current session: its reference is looked up with a null
        // scope type and its entry is removed by ID.
        if (ctx == null) {
            JCoSessionReference sessionRef = super.getSessionReferenceProvider().getCurrentSessionReference(null);
            if (sessionRef != null) {
                String sessionID = sessionRef.getID();
                if (sessionID != null) {
                    removed = contexts.remove(sessionID);
                }
            }
        }
        else {
            String sessionID = ctx.getSessionID();
            if (sessionID != null) {
                removed = contexts.remove(sessionID);
            }     
            // If the map held another object, or nothing, under this ID, the passed Context is
            // reset on its own. When it was the stored one, the reset below covers it, so it is
            // not reset twice.
            if (ctx != removed) {
                ctx.removeSessionReference();
                ctx.reset();
            }
        }
        if (removed != null) {
            removed.removeSessionReference();
            removed.reset();
        }
    }
    
    @Override
    void updateSessionRefProvider(SessionReferenceProvider provider) {
        super.updateSessionRefProvider(provider);
        // A null provider falls back to whatever the RuntimeEnvironment returns.
        if (super.getSessionReferenceProvider() == null) {
            super.updateSessionRefProvider(RuntimeEnvironment.getSessionReferenceProvider());
        }
        provider = super.getSessionReferenceProvider();
        
        boolean oldSupportsEvents = supportsEvents;
        try {
            supportsEvents = provider.supportsEvents();
        }
        catch (AbstractMethodError ame) {
            if (Trace.isOn(Trace.WARNING, true)) Trace.fireTrace(Trace.WARNING, new StringBuilder("[JCoAPI] A JCo 3.0 SessionReferenceProvider has been registered with DefaultSessionManager. ")
                                         .append("Hence, JCo can assume that there is no support for events in the implementation of ")
                                         .append(provider.getClass().getName()).toString());
            supportsEvents = false;
        }
        
        if (supportsEvents) {
            provider.setSessionEventListener(this);
        }       
        SessionTimeoutChecker timeoutChecker = getTimeoutChecker();
        // The checker is only told when the flag actually flips. If it does not exist yet,
        // startTimeoutChecker passes the flag on when it creates it.
        if (oldSupportsEvents != supportsEvents && timeoutChecker != null) {
            timeoutChecker.setSessionEventsUsed(supportsEvents);
        }
    }
    
    /**
     * Event callback from the provider: the session's Context leaves the map and, unlike in
     * releaseRuntimeContext, its server connection is cleared as well.
     */
    @Override
    public void finished(String sessionID) {  
        if (Trace.isOn(Trace.INFO, true)) Trace.fireTrace(Trace.INFO, new StringBuilder("[JCoAPI] DefaultSessionManager got event finished for session ID ")
                                     .append(sessionID == null ? "null" : sessionID).toString());
        if (sessionID != null) {
            Context ctx = contexts.remove(sessionID);
            if (ctx != null) {
                ctx.clearServerConnection();
                ctx.removeSessionReference();
                ctx.reset();
            }
        }
    }
    
}
