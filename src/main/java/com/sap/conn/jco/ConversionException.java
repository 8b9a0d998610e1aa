package com.sap.conn.jco;

/**
 * A value cannot be converted to or from a field's type, or lies outside its range.
 */
public class ConversionException extends JCoRuntimeException
{
	public ConversionException(String message)
	{
		this(message, null);
	}

	public ConversionException(String message, Throwable cause)
	{
		super(122, "JCO_ERROR_CONVERSION", message, cause);
	}
}
