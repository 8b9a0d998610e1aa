/*
 * Maps the calling thread's current tenant to a TenantContext. With no TenantProvider set, a
 * single default context serves every caller. With a provider, one context per tenant id is
 * created on first request and cached in a concurrent map. Removing the provider clears that
 * cache.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.TenantProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TenantContextManager
{
    private Map<String, TenantContext> tenants = new ConcurrentHashMap<String, TenantContext>();
    private TenantContext defaultTenantContext = new TenantContext("JCoSingleTenant");
    private volatile TenantProvider tenantProvider;

    void updateTenantProvider(final TenantProvider tenantProvider)
    {
        this.tenantProvider = tenantProvider;
        if(tenantProvider == null)
        {
            this.tenants.clear();
        }
    }

    TenantContext getTenantContext()
    {
        // Reads the volatile field once, so a concurrent updateTenantProvider cannot switch modes
        // between the null check and the use of the provider.
        final TenantProvider provider = this.tenantProvider;
        if(provider == null)
        {
            //single tenant mode
            return this.defaultTenantContext;
        }
        else
        {
            //MT mode
            String tenantId = provider.getCurrentTenant();
            TenantContext created = new TenantContext(tenantId);
            // putIfAbsent lets concurrent first requests for the same tenant share one context; a
            // losing thread drops its own new context.
            TenantContext known = tenants.putIfAbsent(tenantId, created);
            if(known == null && Trace.isOn(Trace.INFO))
            {
                Trace.fireTrace(Trace.INFO, new StringBuilder(
                        200).append("[JCoAPI] TenantContextManager.getTenantContext() detected unknown tenant ")
                        .append(tenantId).append(" and created a context for it").toString());
            }
            return known == null ? created : known;
        }
    }

    boolean isDefaultContext(final TenantContext tenantContext)
    {
        return tenantContext == defaultTenantContext;
    }

    Collection<TenantContext> getAllTenants()
    {
        if(tenantProvider == null)
        {
            //single tenant mode
            ArrayList<TenantContext> wrapper = new ArrayList<TenantContext>();
            // A new one-element list is built on each call in single-tenant mode.
            wrapper.add(this.defaultTenantContext);
            return wrapper;
        }
        else
        {
            //MT mode
            return this.tenants.values();
        }
    }
}
