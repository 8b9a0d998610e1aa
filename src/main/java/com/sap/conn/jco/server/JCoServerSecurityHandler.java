package com.sap.conn.jco.server;

/**
 * Decides who may log on at a server, and which functions they may call.
 */
public interface JCoServerSecurityHandler
{
    /**
     * Checks the logon of a session's first call.
     *
     * @throws JCoApplicationAuthenticationException to refuse it
     */
    void checkAuthentication(JCoServerContext serverCtx, JCoServerAuthenticationData[] authenticationData)
        throws JCoApplicationAuthenticationException;

    /**
     * @param authorizationData the partner's SSO ticket, or its SNC name and key
     * @return whether the function may be called
     */
    boolean checkAuthorization(JCoServerContext serverCtx, String functionName, JCoServerAuthenticationData authorizationData);
}
