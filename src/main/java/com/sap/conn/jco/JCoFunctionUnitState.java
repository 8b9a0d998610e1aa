package com.sap.conn.jco;

/**
 * The state of a bgRFC unit at the server.
 */
public enum JCoFunctionUnitState
{
    NOT_FOUND, IN_PROCESS, COMMITTED, ROLLED_BACK, CONFIRMED
}
