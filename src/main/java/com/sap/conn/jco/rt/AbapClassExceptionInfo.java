package com.sap.conn.jco.rt;

/**
 * What the partner reports of an ABAP class exception: the name of its class and its text.
 */
public class AbapClassExceptionInfo
{
	private final String name;
	private final String message;

	public AbapClassExceptionInfo(String name, String message)
	{
		this.name = name;
		this.message = message;
	}

	public String getName()
	{
		return name;
	}

	public String getMessage()
	{
		return message;
	}
}
