package com.sap.conn.jco;

/**
 * The description of the fields of a record: their names and types, in order.
 */
public interface JCoMetaData
{
	String getName();

	int getFieldCount();
}
