package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRuntimeException;

/**
 * The values of a parameter list, with flags per parameter: UNCHANGED (nothing to send back, e.g.
 * an empty table), INACTIVE (the partner did not ask for it), SKIP (left out of the current call)
 * and INITIALIZED (a value was set). A structure or table parameter counts as initialized, as its
 * record is always there to be filled.
 */
public class DefaultParameterList extends AbstractRecord implements JCoParameterList
{
	public static final int UNCHANGED = 1;
	public static final int INACTIVE = 2;
	public static final int SKIP = 8;
	public static final int INITIALIZED = 16;

	public final int[] flags;

	public DefaultParameterList(DefaultListMetaData metaData)
	{
		super(metaData);
		allocate();
		flags = new int[metaData.numFields];
	}

	@Override
	public DefaultListMetaData getMetaData()
	{
		return (DefaultListMetaData)metaData;
	}

	public boolean isActive(int index)
	{
		return (flags[index] & INACTIVE) == 0;
	}

	public boolean isInitialized(int index)
	{
		return (flags[index] & INITIALIZED) != 0 || metaData.type[index] == AbstractMetaData.TYPE_STRUCTURE
				|| metaData.type[index] == AbstractMetaData.TYPE_TABLE;
	}

	/** Raises JCoRuntimeException 131 when an active parameter that is not optional has no value. */
	public void checkIfInitialized()
	{
		for (int i = 0; i < metaData.numFields; i++) {
			if (!getMetaData().isOptional(i) && isActive(i) && !isInitialized(i)) {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Parameter " + metaData.name[i]
						+ " of " + metaData.getName() + " is not optional and has no value");
			}
		}
	}

	@Override
	public void setValue(int index, String value)
	{
		super.setValue(index, value);
		flags[index] |= INITIALIZED;
	}

	@Override
	public void setValue(int index, int value)
	{
		super.setValue(index, value);
		flags[index] |= INITIALIZED;
	}

	@Override
	public void setValue(int index, byte[] value)
	{
		super.setValue(index, value);
		flags[index] |= INITIALIZED;
	}
}
