package com.sap.conn.jco.rt;

import java.util.Map;

/**
 * What the partner reports of an ABAP class exception: the name of its class, its text, its
 * attributes and the system it was raised in.
 */
public class AbapClassExceptionInfo
{
	private final String name;
	private final String message;
	private final Map<String, Object> attributes;
	private final String remoteContext;
	private DefaultAbapObject exceptionInstance;

	/**
	 * @param attributes the exception object's attributes in the wire form of the RFC engine, or null
	 * @param remoteContext the system the exception was raised in
	 */
	public AbapClassExceptionInfo(String name, String message, Map<String, Object> attributes, String remoteContext)
	{
		this.name = name;
		this.message = message;
		this.attributes = attributes;
		this.remoteContext = remoteContext;
	}

	public String getName()
	{
		return name;
	}

	public String getMessage()
	{
		return message;
	}

	public String getRemoteContext()
	{
		return remoteContext;
	}

	/** @return the exception object: an instance of its class whose attributes are STRING fields */
	public synchronized DefaultAbapObject getExceptionInstance()
	{
		if (exceptionInstance == null) {
			DefaultRecordMetaData classMetaData = new DefaultRecordMetaData(name, attributes == null ? 0 : attributes.size());
			if (attributes != null) {
				for (String attribute : attributes.keySet()) {
					classMetaData.add(attribute, AbstractMetaData.TYPE_STRING, 8, 0, 8, 0);
				}
			}
			classMetaData.lock();
			exceptionInstance = new DefaultAbapObject(classMetaData);
			if (attributes != null) {
				new Converter(null).fromWire(exceptionInstance, attributes);
			}
		}
		return exceptionInstance;
	}
}
