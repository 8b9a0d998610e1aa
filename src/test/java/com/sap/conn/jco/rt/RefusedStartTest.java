/*
 * Checks that a runtime start refused by a missing properties directory fails with group 101 on
 * every try and starts no JCoAutoJobRunner thread. It also checks that the start succeeds once
 * jco.properties_path names the current directory.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sap.conn.jco.JCoRuntimeException;

import org.junit.Test;

/** A start that the settings refuse; surefire runs this class in a JVM of its own. */
public class RefusedStartTest
{
    @Test
    public void aRefusedStartIsTriedAgainOnTheNextCallAndLeavesNoThread()
    {
        System.setProperty("jco.properties_path", "no/such/dir");
        // Two rounds show the refusal is not remembered: each call tries the start again.
        for (int i = 0; i < 2; i++) {
            try {
                JCoRuntimeFactory.getRuntime();
                fail();
            }
            catch (JCoRuntimeException e) {
                assertEquals(101, e.getGroup());
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertNotEquals("JCoAutoJobRunner", thread.getName());
        }
        System.setProperty("jco.properties_path", ".");
        // With a readable directory the start succeeds, and destination X, which has no file,
        // yields null.
        assertNull(JCoRuntimeFactory.getRuntime().getDestinationProperties("X"));
    }
}
