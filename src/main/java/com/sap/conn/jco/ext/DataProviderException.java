package com.sap.conn.jco.ext;

/**
 * A data provider cannot read or write its data, or finds it invalid.
 */
public class DataProviderException extends RuntimeException
{
	public enum Reason
	{
		IO_ERROR, INVALID_CONFIGURATION
	}

	private final Reason reason;

	public DataProviderException(Reason reason, String message, Throwable cause)
	{
		super(message, cause);
		this.reason = reason;
	}

	public Reason getReason()
	{
		return reason;
	}
}
