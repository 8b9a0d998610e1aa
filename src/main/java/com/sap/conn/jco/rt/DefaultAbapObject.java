package com.sap.conn.jco.rt;

/**
 * An instance of an ABAP class, e.g. of an exception class: its attributes as the fields of a
 * record of the class metadata.
 */
public class DefaultAbapObject extends DefaultStructure
{
	public DefaultAbapObject(DefaultRecordMetaData classMetaData)
	{
		super(classMetaData);
	}

	public DefaultRecordMetaData getClassMetaData()
	{
		return getMetaData();
	}

	/** Sets an attribute on behalf of the runtime, also of an exception object. */
	public void internalUpdateAttribute(String attribute, String value)
	{
		setValue(attribute, value);
	}
}
