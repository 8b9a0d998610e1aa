package com.sap.conn.jco;

/**
 * The attributes of a connection and its partner.
 */
public interface JCoAttributes
{
}
