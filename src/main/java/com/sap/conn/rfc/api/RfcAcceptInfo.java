package com.sap.conn.rfc.api;

import com.sap.conn.rfc.exceptions.RfcException;

/**
 * What the engine needs to accept a connection on the server side; getConnectionType tells which
 * kind.
 */
public abstract class RfcAcceptInfo
{
    /**
     * Checks the parameters before the accept.
     */
    public abstract void checkParameters() throws RfcException;

    public abstract int getConnectionType();

    /** the system id the server reports to its partners: jco.server.sysid; null for the engine's own */
    protected String systemId;

    public String getSystemID()
    {
        return systemId;
    }
}
