package com.sap.conn.jco.ext;

import java.util.UUID;

/**
 * The provider used when the application registers none: each thread is one session, whatever
 * the scope type. It reports no events, so its sessions end by timeout.
 */
public class DefaultSessionReferenceProvider implements SessionReferenceProvider
{
    private final ThreadLocal<JCoSessionReference> references = new ThreadLocal<JCoSessionReference>()
    {
        @Override
        protected JCoSessionReference initialValue()
        {
            final String id = UUID.randomUUID().toString();
            return new JCoSessionReference()
            {
                @Override
                public String getID()
                {
                    return id;
                }
            };
        }
    };

    @Override
    public JCoSessionReference getCurrentSessionReference(String scopeType)
    {
        return references.get();
    }

    @Override
    public boolean supportsEvents()
    {
        return false;
    }

    @Override
    public void setSessionEventListener(SessionEventListener listener)
    {
        // supportsEvents() is false: this provider never reports an end, so it keeps no listener
    }
}
