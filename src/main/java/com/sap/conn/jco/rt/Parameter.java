/*
 * Exposes one field of a record to the RFC engine. The name, type and byte length are read from
 * the record's metadata at the fixed index. Values pass through the converter in both directions,
 * and a parameter starts out active.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.IRfcParameter;

/**
 * A field of a parameter list, as the RFC engine moves it.
 */
public class Parameter implements IRfcParameter
{
	protected AbstractRecord record;
	protected final int index;
	protected final Converter converter;
	private boolean active = true;

	public Parameter(DefaultParameterList list, int index, Converter converter)
	{
		this.record = list;
		this.index = index;
		this.converter = converter;
	}

	public String getName()
	{
		return record.metaData.name[index];
	}

	public int getType()
	{
		return record.metaData.type[index];
	}

	public int getNumBytes()
	{
		return record.metaData.byteLength[index];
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

	public Object getValue()
	{
		// The value is converted again on each call rather than cached.
		return converter.toWire(record, index);
	}

	public void setValue(Object value)
	{
		converter.fromWire(record, index, value);
	}
}
