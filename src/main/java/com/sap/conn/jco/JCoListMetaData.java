package com.sap.conn.jco;

/**
 * The metadata of a parameter list, with the direction of each parameter.
 */
public interface JCoListMetaData extends JCoMetaData
{
	boolean isImport(int index);

	boolean isExport(int index);

	boolean isChanging(int index);

	boolean isOptional(int index);
}
