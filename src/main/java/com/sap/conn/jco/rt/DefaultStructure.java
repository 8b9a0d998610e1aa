package com.sap.conn.jco.rt;

/**
 * A structure: one record of a DefaultRecordMetaData.
 */
public class DefaultStructure extends AbstractRecord
{
	public DefaultStructure(DefaultRecordMetaData metaData)
	{
		super(metaData);
		allocate();
	}

	@Override
	public DefaultRecordMetaData getMetaData()
	{
		return (DefaultRecordMetaData)metaData;
	}
}
