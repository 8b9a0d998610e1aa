package com.sap.conn.jco;

import com.sap.conn.jco.rt.AbapFunctionTemplate;

/**
 * A function module with its parameter lists. A list is null when the function has no parameter
 * of that kind.
 */
public interface JCoFunction
{
	String getName();

	JCoParameterList getImportParameterList();

	JCoParameterList getExportParameterList();

	JCoParameterList getChangingParameterList();

	JCoParameterList getTableParameterList();

	AbapFunctionTemplate getFunctionTemplate();

	/** @return the exception the function declares under this key, null if it declares none */
	AbapException getException(String key);

	void setAbapClassExceptionMode(AbapClassException.Mode mode);
}
