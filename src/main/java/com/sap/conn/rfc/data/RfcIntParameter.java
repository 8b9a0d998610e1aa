/*
 * Holds a single int that the engine sends and receives as a boxed Integer, four bytes long.
 */
package com.sap.conn.rfc.data;

import com.sap.conn.jco.rt.AbstractMetaData;

/**
 * An INT parameter of the engine's own functions.
 */
public class RfcIntParameter extends EngineParameter
{
    private int value;

    public RfcIntParameter(String name)
    {
        super(name);
    }

    public void setInt(int value)
    {
        this.value = value;
    }

    public int getType()
    {
        return AbstractMetaData.TYPE_INT;
    }

    public int getNumBytes()
    {
        return 4;
    }

    public Object getValue()
    {
        return Integer.valueOf(value);
    }

    public void setValue(Object value)
    {
        // Only an Integer is accepted: any other value type fails the cast, and null fails the
        // unboxing.
        this.value = ((Integer)value).intValue();
    }
}
