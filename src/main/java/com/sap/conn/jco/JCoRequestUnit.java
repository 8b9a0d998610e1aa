package com.sap.conn.jco;

/**
 * Requests executed together as one bgRFC unit.
 */
public interface JCoRequestUnit
{
}
