package com.sap.conn.jco.rt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionEventListener;
import com.sap.conn.jco.ext.SessionReferenceProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class SessionTest
{
    @Test
    public void anIdleSessionIsRemovedByTheTimeoutChecker() throws Exception
    {
        JCoRuntime rt = JCoRuntimeFactory.getRuntime();
        Map<String, Context> contexts = new ConcurrentHashMap<String, Context>();
        DefaultSessionManager sm = new DefaultSessionManager(contexts);
        rt.setPropertyValue("jco.session_timeout", "1");
        try {
            sm.startTimeoutChecker(rt);
            Context ctx = sm.getRuntimeContext("stateful", true);
            assertSame(ctx, sm.getRuntimeContext("stateful", false));
            long deadline = System.currentTimeMillis() + 10000;
            while (contexts.containsKey("stateful") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertFalse(contexts.containsKey("stateful"));
            assertNull(ctx.getSessionID());
        }
        finally {
            rt.setPropertyValue("jco.session_timeout", null);
        }
    }

    @Test
    public void theFinishedEventDropsTheContext()
    {
        final SessionEventListener[] listener = new SessionEventListener[1];
        Map<String, Context> contexts = new ConcurrentHashMap<String, Context>();
        DefaultSessionManager sm = new DefaultSessionManager(contexts);
        sm.updateSessionRefProvider(new SessionReferenceProvider()
        {
            @Override
            public JCoSessionReference getCurrentSessionReference(String scopeType)
            {
                return new JCoSessionReference()
                {
                    @Override
                    public String getID()
                    {
                        return "app-session";
                    }
                };
            }

            @Override
            public boolean supportsEvents()
            {
                return true;
            }

            @Override
            public void setSessionEventListener(SessionEventListener l)
            {
                listener[0] = l;
            }
        });
        Context ctx = sm.getRuntimeContext("scope");
        ctx.setServerConnection(this);
        assertSame(ctx, contexts.get("app-session"));
        listener[0].finished("app-session");
        assertTrue(contexts.isEmpty());
        assertNull(ctx.getSessionReference());
        assertNull(ctx.getServerConnection());
    }
}
