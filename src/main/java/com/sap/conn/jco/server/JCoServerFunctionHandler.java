package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

/**
 * Serves the functions a server is called with: reads the imports, sets the exports, or raises
 * an exception.
 */
public interface JCoServerFunctionHandler
{
    void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException;
}
