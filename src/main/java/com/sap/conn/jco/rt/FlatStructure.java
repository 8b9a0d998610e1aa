package com.sap.conn.jco.rt;

/**
 * A structure parameter without strings, tables or nested structures, bound to the structure its
 * list holds.
 */
public class FlatStructure extends ComplexParameter
{
	public FlatStructure(DefaultParameterList list, int index, Converter converter)
	{
		super(list, index, converter);
	}

	/** Binds the parameter to the structure its list holds now. */
	public void setStructure(DefaultStructure structure)
	{
		setRecord(structure);
	}
}
