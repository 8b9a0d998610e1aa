package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoUnitIdentifier;

/**
 * The context of the call a server serves.
 */
public interface JCoServerContext
{
    JCoServerCallType getCallType();

    /** @return the TID of the tRFC LUW being served, null for other calls */
    String getTID();

    /** @return the unit being served, null for other calls */
    JCoUnitIdentifier getUnitIdentifier();

    /** @return the id of the session the call belongs to */
    String getSessionID();

    /**
     * Calls the function back at the partner while its call is served.
     */
    void execute(JCoFunction function) throws JCoException;
}
