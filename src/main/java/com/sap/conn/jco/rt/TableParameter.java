package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.IRfcTable;

/**
 * A table parameter, as the RFC engine moves it.
 */
public class TableParameter implements IRfcTable
{
	public DefaultTable table;
	private final String name;
	private final Converter converter;
	private final int index;
	private boolean active = true;

	public TableParameter(DefaultTable table, String name, Converter converter)
	{
		this(table, name, converter, -1);
	}

	/**
	 * @param index the index of the table in its parameter list
	 */
	public TableParameter(DefaultTable table, String name, Converter converter, int index)
	{
		this.table = table;
		this.name = name;
		this.converter = converter;
		this.index = index;
	}

	/** Binds the parameter to the table its list holds now. */
	public void setTable(DefaultTable table)
	{
		this.table = table;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return AbstractMetaData.TYPE_TABLE;
	}

	public int getNumBytes()
	{
		return table.getNumRows() * getRowLength();
	}

	public int getIndex()
	{
		return index;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public int getNumRows()
	{
		return table.getNumRows();
	}

	public int getRowLength()
	{
		return table.getMetaData().getRecordLength();
	}

	public Object getValue()
	{
		return converter.toWire(table);
	}

	public void setValue(Object value)
	{
		converter.fromWire(table, value);
	}
}
