package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoUnitIdentifier;

/**
 * Keeps the bgRFC units of a server, so that each runs once.
 */
public interface JCoServerUnitIDHandler
{
    /** @return false when the unit ran already and must not run again */
    boolean checkUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

    void commit(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

    void rollback(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

    void confirmUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

    JCoFunctionUnitState getFunctionUnitState(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);
}
