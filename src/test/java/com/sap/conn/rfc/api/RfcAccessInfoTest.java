/*
 * Tests that RfcAccessInfo, built from jco.server.* properties, admits only the listed system IDs
 * and, in SNC mode, only partners whose SNC keys match the keys of the listed names. Without a
 * system ID list every ID passes. installAccessControl replaces the partner list. A name that is
 * not an SNC name makes the constructor throw.
 */
package com.sap.conn.rfc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.conn.jco.JCoException;
import com.sap.conn.rfc.driver.CpicDriver;

import java.util.Properties;

import org.junit.Test;

public class RfcAccessInfoTest
{
    /**
     * Takes the arguments as key, value, key, value and prefixes each key with "jco.server.", so
     * the count of arguments must be even.
     */
    private static Properties props(String... keyValues)
    {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty("jco.server." + keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    /**
     * Builds the SNC key that the access check compares against, using a fresh 1024-byte buffer
     * and null as the second argument.
     */
    private static byte[] key(String sncName) throws JCoException
    {
        return CpicDriver.getSncKeyFromSncName(sncName, null, new byte[1024]);
    }

    @Test
    public void onlyListedSystemIdsAreAllowed() throws JCoException
    {
        // The system IDs are comma-separated and spaces around entries are dropped, so " B2"
        // matches "B2".
        RfcAccessInfo info = new RfcAccessInfo(props("allowed_system_ids", "A1, B2"));
        assertTrue(info.isSystemIdAllowed("A1"));
        assertTrue(info.isSystemIdAllowed("B2"));
        assertFalse(info.isSystemIdAllowed("C3"));
        // With no allowed_system_ids property at all, any system ID passes.
        assertTrue(new RfcAccessInfo(props()).isSystemIdAllowed("C3"));
    }

    @Test
    public void sncPartnersAreAllowedByTheKeysOfTheirNames() throws JCoException
    {
        // Partner names are separated by '|' because a single SNC name contains commas itself.
        RfcAccessInfo info = new RfcAccessInfo(props("snc_mode", "1",
            "allowed_snc_partner_names", "p:CN=ALICE, O=ACME|p:CN=BOB"));
        // The configured name has a space after the comma and this one has none; it still passes,
        // because the check compares keys and not spellings.
        assertTrue(info.isSncPartnerAllowed(key("p:CN=ALICE,O=ACME")));
        assertTrue(info.isSncPartnerAllowed(key("p:CN=BOB")));
        assertFalse(info.isSncPartnerAllowed(key("p:CN=EVE")));

        // The new list replaces the old one instead of adding to it, so the partner admitted
        // before is refused afterwards.
        info.installAccessControl(props("allowed_snc_partner_names", "p:CN=EVE"));
        assertFalse(info.isSncPartnerAllowed(key("p:CN=BOB")));
        assertTrue(info.isSncPartnerAllowed(key("p:CN=EVE")));

        // without SNC mode the names are not read and every partner passes
        RfcAccessInfo plain = new RfcAccessInfo(props("allowed_snc_partner_names", "p:CN=BOB"));
        assertTrue(plain.isSncPartnerAllowed(key("p:CN=EVE")));
    }

    @Test
    public void aNameThatIsNoSncNameIsRefused()
    {
        try {
            new RfcAccessInfo(props("snc_mode", "1", "allowed_snc_partner_names", "CN=BOB"));
            fail();
        }
        catch (JCoException e) {
            // A name without the prefix and colon in front is refused with error group 101.
            assertEquals(101, e.getGroup());
        }
    }
}
