/*
 * Tests how contexts are kept per tenant. Without a tenant provider, the manager hands out one
 * default context. With a provider, it keys contexts by the tenant the provider reports at each
 * call. Removing the provider brings back the default context and leaves only it listed. The
 * second test sets the provider on the runtime environment and checks that client connections and
 * servers created under each tenant are bound to, and listed under, that tenant's context. The
 * one-element array lets a test switch the current tenant without replacing the provider.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.conn.jco.ext.TenantProvider;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class TenantContextManagerTest
{
    /**
     * Read by the provider on every call, so writing tenant[0] changes the tenant from the next
     * lookup on.
     */
    final String[] tenant = {"A"};
    final TenantProvider provider = new TenantProvider()
    {
        @Override
        public String getCurrentTenant()
        {
            return tenant[0];
        }
    };

    @Test
    public void oneContextPerTenantWithAProviderAndTheDefaultWithout()
    {
        TenantContextManager tcm = new TenantContextManager();
        TenantContext single = tcm.getTenantContext();
        assertTrue(tcm.isDefaultContext(single));
        assertEquals(1, tcm.getAllTenants().size());

        tcm.updateTenantProvider(provider);
        TenantContext a = tcm.getTenantContext();
        assertEquals("A", a.getTenant());
        assertFalse(tcm.isDefaultContext(a));
        assertSame(a, tcm.getTenantContext());
        tenant[0] = "B";
        // Once the tenant is B, a new context is made while A's stays, so two tenants are listed.
        assertNotSame(a, tcm.getTenantContext());
        assertEquals(2, tcm.getAllTenants().size());

        tcm.updateTenantProvider(null);
        assertSame(single, tcm.getTenantContext());
        assertEquals(1, tcm.getAllTenants().size());
    }

    @Test
    public void clientsAndServersLandInTheContextOfTheirTenant() throws Exception
    {
        // The provider is static runtime state, so finally clears it for the other tests.
        RuntimeEnvironment.setTenantProvider(provider);
        JCoRuntime rt = JCoRuntimeFactory.getRuntime();
        GenericServerManager servers = rt.getServerManager();
        Properties client = new Properties();
        client.setProperty("jco.client.type", "W");
        client.setProperty("jco.client.wshost", "localhost");
        client.setProperty("jco.client.wsport", "1");
        try {
            AbstractServer a = server("TENANT_A");
            TenantContext contextA = rt.getTenantContext();
            // The test only compares the context a new ClientConnection takes with the runtime's
            // context for the current tenant.
            assertSame(contextA, new ClientConnection(client).context);
            tenant[0] = "B";
            AbstractServer b = server("TENANT_B");
            TenantContext contextB = rt.getTenantContext();
            assertSame(contextB, new ClientConnection(client).context);
            assertNotSame(contextA, contextB);
            // Each tenant's context lists just the server created while that tenant was current.
            assertEquals(Arrays.asList(a.getServerID()), servers.getServerIDs(contextA));
            assertEquals(Arrays.asList(b.getServerID()), servers.getServerIDs(contextB));
            assertSame(b, servers.getServerMonitor(contextB, b.getServerID()));
            servers.releaseServer(a);
            servers.releaseServer(b);
        }
        finally {
            RuntimeEnvironment.setTenantProvider(null);
        }
    }

    /**
     * Binds a socket to port 0 to get a free port from the system, closes it, then gets a server
     * with that port and name from the runtime's server manager, which files it under the current
     * tenant.
     */
    static AbstractServer server(String name) throws Exception
    {
        ServerSocket free = new ServerSocket(0);
        Properties props = new Properties();
        props.setProperty("jco.server.wsport", String.valueOf(free.getLocalPort()));
        props.setProperty("jco.server.name", name);
        free.close();
        return (AbstractServer)JCoRuntimeFactory.getRuntime().getServerManager().getServer(props, true);
    }
}
