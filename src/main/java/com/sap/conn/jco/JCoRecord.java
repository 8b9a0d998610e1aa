package com.sap.conn.jco;

/**
 * A record of fields: a structure, a table or a parameter list.
 */
public interface JCoRecord
{
	JCoMetaData getMetaData();
}
