package com.sap.conn.rfc.data;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.rfc.api.IRfcParameter;

/**
 * An INT parameter of the engine's own functions.
 */
public class RfcIntParameter implements IRfcParameter
{
    private final String name;
    private int value;
    private boolean active = true;

    public RfcIntParameter(String name)
    {
        this.name = name;
    }

    public void setInt(int value)
    {
        this.value = value;
    }

    public int getInt()
    {
        return value;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return AbstractMetaData.TYPE_INT;
    }

    public int getNumBytes()
    {
        return 4;
    }

    public int getIndex()
    {
        return 0;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public Object getValue()
    {
        return Integer.valueOf(value);
    }

    public void setValue(Object value)
    {
        this.value = ((Integer)value).intValue();
    }
}
