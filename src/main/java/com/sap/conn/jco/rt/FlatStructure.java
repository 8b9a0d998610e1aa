package com.sap.conn.jco.rt;

/**
 * A structure parameter without strings, tables or nested structures, bound to the structure its
 * list holds.
 */
public class FlatStructure extends Parameter
{
	private DefaultStructure structure;

	public FlatStructure(DefaultParameterList list, int index, Converter converter)
	{
		super(list, index, converter);
		structure = list.getStructure(index);
	}

	/** Binds the parameter to the structure its list holds now. */
	public void setStructure(DefaultStructure structure)
	{
		this.structure = structure;
	}

	@Override
	public Object getValue()
	{
		return converter.toWire(structure);
	}

	@Override
	public void setValue(Object value)
	{
		converter.fromWire(structure, value);
	}
}
