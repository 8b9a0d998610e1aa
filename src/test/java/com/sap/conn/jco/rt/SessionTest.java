/*
 * Checks that the default session manager's timeout checker removes an idle stateful context once
 * jco.session_timeout is set to 1, and clears that context's session ID. The test polls the shared
 * map for up to ten seconds. It resets the runtime property in finally so later tests get the
 * default timeout.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class SessionTest
{
    @Test
    public void anIdleSessionIsRemovedByTheTimeoutChecker() throws Exception
    {
        JCoRuntime rt = JCoRuntimeFactory.getRuntime();
        // The map is handed to the manager so the test can watch the context disappear from it
        // directly.
        Map<String, Context> contexts = new ConcurrentHashMap<String, Context>();
        DefaultSessionManager sm = new DefaultSessionManager(contexts);
        rt.setPropertyValue("jco.session_timeout", "1");
        try {
            sm.startTimeoutChecker(rt);
            // The lookup with false on the next line must return the very instance this call
            // registered.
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
}
