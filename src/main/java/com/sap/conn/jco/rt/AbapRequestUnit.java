/*
 * Collects requests for one bgRFC unit and turns them into an AbapFunctionUnit with the same
 * identifier, holding each request's function in the order it was added.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoUnitIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The requests of a bgRFC unit.
 */
public class AbapRequestUnit implements JCoRequestUnit
{
	private final JCoUnitIdentifier unitIdentifier;
	private final List<DefaultRequest> requests = new ArrayList<DefaultRequest>();

	public AbapRequestUnit(JCoUnitIdentifier unitIdentifier)
	{
		this.unitIdentifier = unitIdentifier;
	}

	public void add(JCoRequest request)
	{
		// The cast throws ClassCastException for any JCoRequest that is not a DefaultRequest;
		// toAbapFunctionUnit needs that class's function field.
		requests.add((DefaultRequest)request);
	}

	AbapFunctionUnit toAbapFunctionUnit()
	{
		// Each call builds a new unit, but the functions in it are the requests' own objects.
		AbapFunctionUnit unit = new AbapFunctionUnit(unitIdentifier);
		for (DefaultRequest request : requests) {
			unit.add(request.function);
		}
		return unit;
	}
}
