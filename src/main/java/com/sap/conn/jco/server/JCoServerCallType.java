package com.sap.conn.jco.server;

/**
 * How the partner called the function being served.
 */
public enum JCoServerCallType
{
    /** a synchronous call */
    SYNCHRONOUS,
    /** a call of a tRFC or qRFC LUW */
    BACKGROUND_TASK,
    /** a call of a bgRFC unit */
    BACKGROUND_UNIT
}
