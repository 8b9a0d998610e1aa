package com.sap.conn.jco.rt;

import com.sap.conn.jco.server.JCoServerAuthenticationData;

/**
 * Authentication data as the server connection collects it for the security handler.
 */
interface ServerAuthenticationDataInternal extends JCoServerAuthenticationData
{
}
