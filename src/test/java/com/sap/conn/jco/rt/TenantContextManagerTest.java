package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.conn.jco.ext.TenantProvider;

import org.junit.Test;

public class TenantContextManagerTest
{
    @Test
    public void oneContextPerTenantWithAProviderAndTheDefaultWithout()
    {
        TenantContextManager tcm = new TenantContextManager();
        TenantContext single = tcm.getTenantContext();
        assertTrue(tcm.isDefaultContext(single));
        assertEquals(1, tcm.getAllTenants().size());

        final String[] tenant = {"A"};
        tcm.updateTenantProvider(new TenantProvider()
        {
            @Override
            public String getCurrentTenant()
            {
                return tenant[0];
            }
        });
        TenantContext a = tcm.getTenantContext();
        assertEquals("A", a.getTenant());
        assertFalse(tcm.isDefaultContext(a));
        assertSame(a, tcm.getTenantContext());
        tenant[0] = "B";
        assertNotSame(a, tcm.getTenantContext());
        assertEquals(2, tcm.getAllTenants().size());

        tcm.updateTenantProvider(null);
        assertSame(single, tcm.getTenantContext());
        assertEquals(1, tcm.getAllTenants().size());
    }
}
