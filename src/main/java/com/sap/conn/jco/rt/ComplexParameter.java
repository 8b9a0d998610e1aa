package com.sap.conn.jco.rt;

/**
 * A structure with strings, tables or nested structures, or a table, in a parameter list, bound
 * to the record its list holds.
 */
public class ComplexParameter extends Parameter
{
	private AbstractRecord value;

	public ComplexParameter(DefaultParameterList list, int index, Converter converter)
	{
		super(list, index, converter);
		value = (AbstractRecord)list.odata[list.metaData.oindex[index]];
	}

	/** Binds the parameter to the record its list holds now. */
	public void setRecord(AbstractRecord record)
	{
		value = record;
	}

	@Override
	public Object getValue()
	{
		return converter.toWire(value);
	}

	@Override
	public void setValue(Object wire)
	{
		converter.fromWire(value, wire);
	}
}
