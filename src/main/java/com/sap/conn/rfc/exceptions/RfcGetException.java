package com.sap.conn.rfc.exceptions;

import com.sap.conn.jco.rt.AbapClassExceptionInfo;

/**
 * An error while data is read from the partner, or the error the partner replied with. The return
 * code is the data access one that RfcException maps to an RFC return code; codes 7 and 8 carry the
 * ABAP message fields, code 22 the class exception info.
 */
public class RfcGetException extends Exception
{
	private final int rc;
	private final int errorGroup;
	private final String key;

	private final String messageClass;
	private final char messageType;
	private final String messageNumber;
	private final String[] messageParameters;

	private final AbapClassExceptionInfo classExceptionInfo;

	public RfcGetException(int rc, int errorGroup, String key, String message)
	{
		this(rc, errorGroup, key, message, null, '\0', null, null, null);
	}

	public RfcGetException(int rc, int errorGroup, String key, String message, String messageClass, char messageType,
			String messageNumber, String[] messageParameters, AbapClassExceptionInfo classExceptionInfo)
	{
		super(message);
		this.rc = rc;
		this.errorGroup = errorGroup;
		this.key = key;
		this.messageClass = messageClass;
		this.messageType = messageType;
		this.messageNumber = messageNumber;
		this.messageParameters = messageParameters;
		this.classExceptionInfo = classExceptionInfo;
	}

	public int getRc()
	{
		return rc;
	}

	public int getErrorGroup()
	{
		return errorGroup;
	}

	public String getKey()
	{
		return key;
	}

	public String getMessageClass()
	{
		return messageClass;
	}

	public char getMessageType()
	{
		return messageType;
	}

	public String getMessageNumber()
	{
		return messageNumber;
	}

	public String[] getMessageParameters()
	{
		return messageParameters;
	}

	public AbapClassExceptionInfo getClassExceptionInfo()
	{
		return classExceptionInfo;
	}
}
