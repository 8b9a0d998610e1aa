package com.sap.conn.jco;

import com.sap.conn.jco.rt.DefaultAbapObject;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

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
	private final DefaultAbapObject exceptionInstance;
	private final String remoteContext;

	public AbapClassException(String message, String className)
	{
		this(message, className, null, null);
	}

	/**
	 * @param exceptionInstance the exception object with its attributes, or null
	 * @param remoteContext the system the exception was raised in, or null
	 */
	public AbapClassException(String message, String className, DefaultAbapObject exceptionInstance, String remoteContext)
	{
		super(111, message);
		this.className = className;
		this.exceptionInstance = exceptionInstance;
		this.remoteContext = remoteContext;
	}

	/** @return the exception object; without one, an object of the class with no attributes */
	public DefaultAbapObject toAbapObject()
	{
		if (exceptionInstance != null) {
			return exceptionInstance;
		}
		DefaultRecordMetaData classMetaData = new DefaultRecordMetaData(className, 0);
		classMetaData.lock();
		return new DefaultAbapObject(classMetaData);
	}

	public String getRemoteContext()
	{
		return remoteContext;
	}

	public String getClassName()
	{
		return className;
	}
}
