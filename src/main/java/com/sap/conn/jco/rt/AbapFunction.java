/*
 * Holds one call of a function module. The constructor builds a fresh parameter list from each
 * list metadata of the template and leaves a list null when the template has none of that kind.
 * The name, BASXML support and declared exceptions are read through from the template, which all
 * functions made from it share. The class exception mode belongs to this function alone and starts
 * OFF.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;

/**
 * A function module call: the parameter lists of its template, with their values. Class
 * exceptions are OFF until set.
 */
public class AbapFunction implements JCoFunction
{
	private final AbapFunctionTemplate template;
	private final DefaultParameterList importParameterList;
	private final DefaultParameterList exportParameterList;
	private final DefaultParameterList changingParameterList;
	private final DefaultParameterList tableParameterList;
	/**
	 * With OFF, a class exception is sent to the partner as a system failure.
	 */
	private AbapClassException.Mode abapClassExceptionMode = AbapClassException.Mode.OFF;

	public AbapFunction(AbapFunctionTemplate template)
	{
		this.template = template;
		// A null template list yields a null list here; a function without imports, for instance,
		// returns null from getImportParameterList, so callers must check before use.
		importParameterList = template.imports == null ? null : new DefaultParameterList(template.imports);
		exportParameterList = template.exports == null ? null : new DefaultParameterList(template.exports);
		changingParameterList = template.changing == null ? null : new DefaultParameterList(template.changing);
		tableParameterList = template.tables == null ? null : new DefaultParameterList(template.tables);
	}

	public String getName()
	{
		return template.name;
	}

	public JCoParameterList getImportParameterList()
	{
		return importParameterList;
	}

	public JCoParameterList getExportParameterList()
	{
		return exportParameterList;
	}

	public JCoParameterList getChangingParameterList()
	{
		return changingParameterList;
	}

	public JCoParameterList getTableParameterList()
	{
		return tableParameterList;
	}

	public AbapFunctionTemplate getFunctionTemplate()
	{
		return template;
	}

	public boolean supportsASXML()
	{
		return template.supportsASXML;
	}

	public AbapException getException(String key)
	{
		// Returns the template's own instance for that key, or null when none is declared, so
		// every function of the template gets the same object.
		return template.getException(key);
	}

	public AbapClassException.Mode getAbapClassExceptionMode()
	{
		return abapClassExceptionMode;
	}

	public void setAbapClassExceptionMode(AbapClassException.Mode mode)
	{
		abapClassExceptionMode = mode;
	}
}
