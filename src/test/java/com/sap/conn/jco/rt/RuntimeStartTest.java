/*
 * Sets the trace level and middleware monitoring as system properties in a static block, before
 * the test first gets the runtime. It then pings through a client connection and uses a registered
 * trace listener to show that API tracing is active. After the listener is removed, a second ping
 * must add nothing to what it saw, and monitoring must be switched on.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.conn.jco.JCoTraceListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The runtime's start applies the system properties; surefire runs this class in a JVM of its own. */
public class RuntimeStartTest
{
    static {
        System.setProperty("jco.trace_level", "4");
        System.setProperty("jco.middleware.monitoring", "1");
    }

    @Test
    public void theStartSwitchesTheApiTraceAndTheMiddlewareMonitoringOn() throws Exception
    {
        ClientConnectionTest fixture = new ClientConnectionTest(); // its backend stand-in and destination
        fixture.setUp();
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        JCoTraceListener listener = new JCoTraceListener() {
            public void trace(int level, String message)
            {
                seen.add(message);
            }
        };
        Trace.addTracelistener(listener);
        try {
            ClientConnection client = fixture.connect();
            client.ping();
            assertTrue(seen.toString(), seen.toString().contains("[JCoAPI] JCoClient before ping()"));
            Trace.removeTraceListener(listener);
            // The count after removal is the baseline, so any message delivered for the second
            // ping would raise it.
            int traced = seen.size();
            client.ping();
            assertEquals(traced, seen.size());
            assertTrue(Middleware.isMonitorOn());
        }
        finally {
            // Removing again in finally leaves no listener behind when an assertion fails, and the
            // second removal on success is harmless here.
            Trace.removeTraceListener(listener);
            fixture.tearDown();
        }
    }
}
