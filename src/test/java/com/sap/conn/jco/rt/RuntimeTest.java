/*
 * Checks that the runtime is a single instance reporting the middleware name and versions. It also
 * checks how property values are validated: flags take only 1 or 0, non-numbers get their own
 * message, and the startup delay is bounded.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.rfc.api.RfcApi;

import org.junit.Test;

public class RuntimeTest
{
    @Test
    public void oneRuntimeWithTheMiddlewareNameAndVersion()
    {
        JCoRuntime rt = JCoRuntimeFactory.getRuntime();
        // Each getRuntime call returns the same object.
        assertSame(rt, JCoRuntimeFactory.getRuntime());
        assertEquals("JavaRfc", rt.getMiddlewarePropertyValue("jco.middleware.name"));
        assertEquals(Middleware.getProperty("jco.middleware.version"), rt.getMiddlewarePropertyValue("jco.middleware.version"));
        assertEquals(RfcApi.RfcGetVersion(), rt.getMiddlewarePropertyValue("jco.middleware.native_layer_version"));
    }

    @Test
    public void setPropertyChecksItsValues()
    {
        JCoRuntime rt = JCoRuntimeFactory.getRuntime();
        rt.setPropertyValue("jco.middleware.monitoring", "1");
        assertEquals(true, Middleware.isMonitorOn());
        rt.setPropertyValue("jco.middleware.monitoring", "0");
        assertEquals(false, Middleware.isMonitorOn());
        // Every bad value raises group 131. The message ends with "is not an integer." for "one"
        // and with "must be 1 or 0." for the numbers outside the flag range.
        for (String[] bad : new String[][] {{"jco.middleware.monitoring", "2"}, {"jco.delta_management", "3"},
            {"jco.middleware.monitoring", "one"}}) {
            try {
                rt.setPropertyValue(bad[0], bad[1]);
                fail(bad[0] + "=" + bad[1]);
            }
            catch (JCoRuntimeException e) {
                assertEquals(131, e.getGroup());
                assertTrue(e.getMessage(), e.getMessage().endsWith(bad[1].equals("one") ? "is not an integer." : "must be 1 or 0."));
            }
        }
        try {
            // A null property name is rejected with the same group.
            Middleware.setProperty(null, "1");
            fail();
        }
        catch (JCoRuntimeException e) {
            assertEquals(131, e.getGroup());
        }
        // A delay of 30 reads back as 60, the lower bound, while -5 reads back as 3600.
        Middleware.setProperty("jco.middleware.max_startup_delay", "30");
        assertEquals(60, Middleware.getMaxStartupDelay());
        Middleware.setProperty("jco.middleware.max_startup_delay", "-5");
        assertEquals(3600, Middleware.getMaxStartupDelay());
        // Null is accepted as the value for this key and clears the setting made above.
        Middleware.setProperty("jco.middleware.max_startup_delay", null);
    }
}
