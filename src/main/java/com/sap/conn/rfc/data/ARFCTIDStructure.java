package com.sap.conn.rfc.data;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * A tRFC transaction id parameter (24 characters) of ARFC_DEST_CONFIRM.
 */
public class ARFCTIDStructure extends EngineParameter
{
    private String tid = "";

    public ARFCTIDStructure(RfcIoOpenCntl cntl, String name)
    {
        super(name);
    }

    /** @return the length of the TID without trailing blanks, 0 when none was given */
    public int getLength()
    {
        return tid.trim().length();
    }

    @Override
    public String toString()
    {
        return tid.trim();
    }

    public int getType()
    {
        return AbstractMetaData.TYPE_CHAR;
    }

    public int getNumBytes()
    {
        return 24;
    }

    public Object getValue()
    {
        return tid;
    }

    public void setValue(Object value)
    {
        tid = value == null ? "" : (String)value;
    }
}
