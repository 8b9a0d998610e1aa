package com.sap.conn.rfc.exceptions;

import java.io.IOException;

/**
 * An error of the I/O layer, with its I/O return code (RfcException.rfcIOtoRC maps it). It always
 * belongs to the communication error group.
 */
public class RfcIoException extends IOException
{
	private final int ioRc;

	public RfcIoException(int ioRc, String message)
	{
		super(message);
		this.ioRc = ioRc;
	}

	public int getIoRc()
	{
		return ioRc;
	}

	public int getErrorGroup()
	{
		return 102;
	}

	public String getKey()
	{
		return "RFC_ERROR_COMMUNICATION";
	}
}
