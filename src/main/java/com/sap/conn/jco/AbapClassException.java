package com.sap.conn.jco;

/**
 * An ABAP class exception: the name of the exception class and its text.
 */
public class AbapClassException extends JCoException
{
	/* whether a partner takes class exceptions; with OFF one is sent as a system failure instead */
	public enum Mode
	{
		OFF, ON
	}

	private final String className;

	public AbapClassException(String message, String className)
	{
		super(111, message);
		this.className = className;
	}

	public String getClassName()
	{
		return className;
	}
}
