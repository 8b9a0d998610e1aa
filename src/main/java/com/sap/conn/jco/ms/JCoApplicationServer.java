package com.sap.conn.jco.ms;

/**
 * An application server that a message server lists for a logon group.
 */
public interface JCoApplicationServer
{
}
