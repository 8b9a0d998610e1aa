package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecordMetaData;

/**
 * The metadata of a structure or of a table row: flat fields at the byte offsets of the wire
 * layout, non-Unicode and Unicode.
 */
public class DefaultRecordMetaData extends AbstractMetaData implements JCoRecordMetaData
{
	protected final int[] byteOffset;
	protected final int[] ucByteOffset;
	protected int recordLength;
	protected int ucRecordLength;

	public DefaultRecordMetaData(String name, int fieldCount)
	{
		super(name, fieldCount);
		byteOffset = new int[fieldCount];
		ucByteOffset = new int[fieldCount];
	}

	public void add(String fieldName, int fieldType, int length, int offset, int ucLength, int ucOffset)
	{
		int i = addField(fieldName, fieldType, length, ucLength, null);
		byteOffset[i] = offset;
		ucByteOffset[i] = ucOffset;
	}

	public void setRecordLength(int length, int ucLength)
	{
		recordLength = length;
		ucRecordLength = ucLength;
	}

	public int getRecordLength()
	{
		return recordLength;
	}

	public int getUnicodeRecordLength()
	{
		return ucRecordLength;
	}

	public int getByteOffset(int index)
	{
		return byteOffset[index];
	}

	public int getUnicodeByteOffset(int index)
	{
		return ucByteOffset[index];
	}
}
