package com.sap.conn.jco;

/**
 * The metadata of a structure or of a table row, with the layout of its fields in bytes.
 */
public interface JCoRecordMetaData extends JCoMetaData
{
	int getByteOffset(int index);

	int getUnicodeByteOffset(int index);
}
