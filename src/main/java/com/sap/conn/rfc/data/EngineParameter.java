package com.sap.conn.rfc.data;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.rfc.api.IRfcParameter;

/**
 * A parameter of the engine's own functions: its name and whether it is active.
 */
abstract class EngineParameter implements IRfcParameter
{
    private final String name;
    private boolean active = true;

    EngineParameter(String name)
    {
        this.name = name;
    }

    /** @return locked metadata of CHAR fields of the lengths, one after the other */
    static DefaultRecordMetaData chars(String name, String[] fields, int[] lengths)
    {
        DefaultRecordMetaData metaData = new DefaultRecordMetaData(name, fields.length);
        int offset = 0;
        for (int i = 0; i < fields.length; i++) {
            metaData.add(fields[i], AbstractMetaData.TYPE_CHAR, lengths[i], offset, 2 * lengths[i], 2 * offset);
            offset += lengths[i];
        }
        metaData.setRecordLength(offset, 2 * offset);
        metaData.lock();
        return metaData;
    }

    public String getName()
    {
        return name;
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
}
