package com.sap.conn.jco;

/**
 * A call of a function, to be executed by a client.
 */
public interface JCoRequest
{
}
