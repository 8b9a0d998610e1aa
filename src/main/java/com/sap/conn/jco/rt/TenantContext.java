package com.sap.conn.jco.rt;

/**
 * The context of one tenant; TenantContextManager keeps one per tenant ID.
 */
public final class TenantContext
{
    private final String tenant;

    TenantContext(String tenant)
    {
        this.tenant = tenant;
    }

    String getTenant()
    {
        return tenant;
    }
}
