package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

/**
 * A request of a function; once executed, the function's exports, changings and tables are its
 * response.
 */
public class DefaultRequest implements JCoRequest, JCoResponse
{
	final JCoFunction function;

	public DefaultRequest(JCoFunction function)
	{
		this.function = function;
	}

	JCoResponse getResponse()
	{
		return this;
	}

	public JCoParameterList getExportParameterList()
	{
		return function.getExportParameterList();
	}

	public JCoParameterList getChangingParameterList()
	{
		return function.getChangingParameterList();
	}

	public JCoParameterList getTableParameterList()
	{
		return function.getTableParameterList();
	}
}
