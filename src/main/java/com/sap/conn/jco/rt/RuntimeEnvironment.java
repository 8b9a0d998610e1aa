package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.ext.ServerPassportManager;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.ext.TenantProvider;

/**
 * What the environment hands to the runtime: the passport managers of client and server calls,
 * the session reference provider used where none is given, and the session reference and tenant
 * providers that the caller hands in.
 */
public final class RuntimeEnvironment
{
    private static volatile ClientPassportManager clientPassportManager;
    private static volatile ServerPassportManager serverPassportManager;
    private static volatile SessionReferenceProvider sessionReferenceProvider;

    private RuntimeEnvironment()
    {
    }

    /**
     * @return the client passport manager, null when there is none
     */
    public static ClientPassportManager getClientPassportManager()
    {
        return clientPassportManager;
    }

    /**
     * @param manager the client passport manager, null for none
     */
    public static void setClientPassportManager(ClientPassportManager manager)
    {
        clientPassportManager = manager;
    }

    /**
     * @return the server passport manager, null when there is none
     */
    public static ServerPassportManager getServerPassportManager()
    {
        return serverPassportManager;
    }

    /**
     * @param manager the server passport manager, null for none
     */
    public static void setServerPassportManager(ServerPassportManager manager)
    {
        serverPassportManager = manager;
    }

    /**
     * @param provider the session reference provider of the runtime's session manager; when it
     *        supports events, it reports the end of its sessions to that manager
     */
    public static void setSessionReferenceProvider(SessionReferenceProvider provider)
    {
        JCoRuntimeFactory.getRuntime().getSessionManager().updateSessionRefProvider(provider);
    }

    /**
     * @param provider the tenant provider, null for one tenant
     */
    public static void setTenantProvider(TenantProvider provider)
    {
        JCoRuntimeFactory.getRuntime().getTenantContextManager().updateTenantProvider(provider);
    }

    static void setDefaultSessionReferenceProvider(SessionReferenceProvider provider)
    {
        sessionReferenceProvider = provider;
    }

    static SessionReferenceProvider getSessionReferenceProvider()
    {
        return sessionReferenceProvider;
    }
}
