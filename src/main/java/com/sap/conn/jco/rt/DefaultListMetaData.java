package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoListMetaData;

/**
 * The metadata of a parameter list. Each parameter has flags: OPTIONAL, and its direction IMPORT,
 * EXPORT or CHANGING.
 */
public class DefaultListMetaData extends AbstractMetaData implements JCoListMetaData
{
	public static final int OPTIONAL = 1;
	public static final int IMPORT = 2;
	public static final int EXPORT = 4;
	public static final int CHANGING = 8;

	public final int[] flags;

	public DefaultListMetaData(String name, int fieldCount)
	{
		super(name, fieldCount);
		flags = new int[fieldCount];
	}

	/**
	 * Adds a parameter of an elementary type.
	 * @param length length in bytes, e.g. 4 for INT, 0 for STRING and XSTRING
	 * @param ucLength length in bytes in the Unicode layout
	 */
	public void add(String fieldName, int fieldType, int length, int ucLength, int fieldFlags)
	{
		flags[addField(fieldName, fieldType, length, ucLength, null)] = fieldFlags;
	}

	/** Adds a structure (17) or table (99) parameter; for a table the metadata is that of a row. */
	public void add(String fieldName, int fieldType, DefaultRecordMetaData rec, int fieldFlags)
	{
		flags[addField(fieldName, fieldType, rec.getRecordLength(), rec.getUnicodeRecordLength(), rec)] = fieldFlags;
	}

	public boolean isImport(int index)
	{
		return (flags[index] & IMPORT) != 0;
	}

	public boolean isExport(int index)
	{
		return (flags[index] & EXPORT) != 0;
	}

	public boolean isChanging(int index)
	{
		return (flags[index] & CHANGING) != 0;
	}

	public boolean isOptional(int index)
	{
		return (flags[index] & OPTIONAL) != 0;
	}
}
