package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoUnitIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The functions of a bgRFC unit, in the order they run, and the unit's id.
 */
public class AbapFunctionUnit
{
	final JCoUnitIdentifier unitIdentifier;
	final List<JCoFunction> functionList = new ArrayList<JCoFunction>();

	public AbapFunctionUnit(JCoUnitIdentifier unitIdentifier)
	{
		this.unitIdentifier = unitIdentifier;
	}

	public void add(JCoFunction function)
	{
		functionList.add(function);
	}
}
