/*
 * Tests RfcOptions validation: each helper call loads jco.client.* properties, runs
 * checkParameters and returns the options, so a test sees either the normalized values or the
 * RfcException. One test checks defaults and normalization for destination types A, B and W. The
 * other drops one mandatory value at a time and expects an exception whose message names that
 * value and whose error group is 101. It also expects a server type R destination to be refused in
 * standalone use.
 */
package com.sap.conn.rfc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

import org.junit.Test;

public class RfcOptionsTest
{
    /**
     * setProperties runs before checkParameters; the prefix passed is the one added to every key,
     * so the bare names given here become full property names.
     */
    private static RfcOptions check(String... keyValues) throws RfcException
    {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty("jco.client." + keyValues[i], keyValues[i + 1]);
        }
        RfcOptions options = new RfcOptions();
        options.setProperties(p, "jco.client.");
        options.checkParameters();
        return options;
    }

    /**
     * Logon values shared by the passing cases; client "1" and user "u" let the test see padding
     * and upper-casing.
     */
    private static final String[] LOGON = {"client", "1", "user", "u", "passwd", "p"};

    /**
     * Concatenates two key/value arrays, base first, so a case adds its type-specific keys after
     * the LOGON values.
     */
    private static String[] with(String[] base, String... more)
    {
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @Test
    public void completeDestinationsOfEachTypePassWithDefaults() throws RfcException
    {
        // Worked: sysnr "0" comes back as "00", client "1" as "001", and user "u" as "U".
        RfcOptions a = check(with(LOGON, "type", "A", "ashost", "h", "sysnr", "0"));
        assertEquals("00", a.getSysnr());
        assertEquals("001", a.getClient());
        assertEquals("U", a.getUser());
        // Without a group setting, type B reports the group "PUBLIC".
        assertEquals("PUBLIC", check(with(LOGON, "type", "B", "mshost", "m", "r3name", "SYS")).getGroup());
        RfcOptions w = check(with(LOGON, "type", "W", "wshost", "h", "wsport", "8443", "tls_trust_all", "1"));
        assertEquals(8443, w.getWebSocketPort());
        assertTrue(w.isTLSTrustAll());
        // With no ws_ping_check_interval given, the interval reads -1.
        assertEquals(-1L, w.getPingCheckInterval());
    }

    @Test
    public void missingMandatoryValuesAndStandaloneServerTypesAreRefused()
    {
        // Each row holds the text the error message must contain, followed by key/value pairs that
        // lack exactly that value; the last row is a complete type R destination, which is refused
        // outright.
        String[][] cases = {
            {"backend host ('ashost')", "type", "A", "sysnr", "00", "client", "1", "user", "u", "passwd", "p"},
            {"system number ('sysnr')", "type", "A", "ashost", "h", "client", "1", "user", "u", "passwd", "p"},
            {"message server host ('mshost')", "type", "B", "r3name", "S", "client", "1", "user", "u", "passwd", "p"},
            {"SID ('r3name')", "type", "B", "mshost", "m", "client", "1", "user", "u", "passwd", "p"},
            {"SAP client ('client')", "type", "W", "wshost", "h", "wsport", "1", "user", "u", "passwd", "p"},
            {"user ID is missing", "type", "W", "wshost", "h", "wsport", "1", "client", "1", "passwd", "p"},
            {"password ('passwd')", "type", "W", "wshost", "h", "wsport", "1", "client", "1", "user", "u"},
            {"WebSocket host ('wshost')", "type", "W", "wsport", "1", "client", "1", "user", "u", "passwd", "p"},
            {"WebSocket port ('wsport')", "type", "W", "wshost", "h", "client", "1", "user", "u", "passwd", "p"},
            {"not supported with JCo standalone", "type", "R", "tpname", "PROG", "gwhost", "g", "gwserv", "3300"},
        };
        for (String[] c : cases) {
            // Drops the expected text in column 0, leaving only the key/value pairs for check.
            String[] keyValues = new String[c.length - 1];
            System.arraycopy(c, 1, keyValues, 0, keyValues.length);
            try {
                check(keyValues);
                // Getting here means checkParameters accepted the row; the text names the case in
                // the failure.
                fail(c[0]);
            }
            catch (RfcException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[0]));
                assertEquals(101, e.getErrorGroup());
            }
        }
    }
}
