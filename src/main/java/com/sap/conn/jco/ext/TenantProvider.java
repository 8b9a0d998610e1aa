package com.sap.conn.jco.ext;

/**
 * Tells the runtime the tenant the current thread works for; with one registered, the runtime
 * keeps a context per tenant.
 */
public interface TenantProvider
{
    /**
     * @return the ID of the current tenant
     */
    String getCurrentTenant();
}
