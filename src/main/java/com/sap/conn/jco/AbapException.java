package com.sap.conn.jco;

/**
 * An ABAP exception or error message raised by the function module: its key, text and, for an
 * error message, the message class, type, number and parameters.
 */
public class AbapException extends JCoException
{
	private String messageClass;
	private char messageType;
	private String messageNumber;
	private String[] messageParameters;

	public AbapException(String key, String message)
	{
		super(105, key, message);
	}

	/* the key is also the text */
	public AbapException(String key, String messageClass, char messageType, String messageNumber, String[] messageParameters)
	{
		this(key, key);
		this.messageClass = messageClass;
		this.messageType = messageType;
		this.messageNumber = messageNumber;
		this.messageParameters = messageParameters;
	}

	public String getMessageClass()
	{
		return messageClass;
	}

	/* '\0' when the exception carries no error message */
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
}
