package com.sap.conn.rfc.data;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * The system information structure RFCSI that RFC_SYSTEM_INFO exports.
 */
public class RFCSI implements IRfcParameter
{
    private static final String[] FIELDS = {"RFCPROTO", "RFCCHARTYP", "RFCINTTYP", "RFCFLOTYP", "RFCDEST", "RFCHOST",
        "RFCSYSID", "RFCDATABS", "RFCDBHOST", "RFCDBSYS", "RFCSAPRL", "RFCMACH", "RFCOPSYS", "RFCTZONE", "RFCDAYST",
        "RFCIPADDR", "RFCKERNRL", "RFCHOST2", "RFCSI_RESV", "RFCIPV6ADDR"};
    private static final int[] LENGTHS = {3, 4, 3, 3, 32, 8, 8, 8, 32, 10, 4, 5, 10, 6, 1, 15, 4, 32, 12, 45};
    private static final DefaultRecordMetaData METADATA = new DefaultRecordMetaData("RFCSI", FIELDS.length);

    static {
        int offset = 0;
        for (int i = 0; i < FIELDS.length; i++) {
            METADATA.add(FIELDS[i], AbstractMetaData.TYPE_CHAR, LENGTHS[i], offset, 2 * LENGTHS[i], 2 * offset);
            offset += LENGTHS[i];
        }
        METADATA.setRecordLength(offset, 2 * offset);
        METADATA.lock();
    }

    private final String name;
    private final DefaultStructure structure = new DefaultStructure(METADATA);
    private final Converter converter;
    private boolean active = true;

    public RFCSI(RfcIoOpenCntl cntl, String name)
    {
        this.name = name;
        this.converter = new Converter(cntl);
    }

    public DefaultStructure getStructure()
    {
        return structure;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return AbstractMetaData.TYPE_STRUCTURE;
    }

    public int getNumBytes()
    {
        return METADATA.getRecordLength();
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
        return converter.toWire(structure);
    }

    public void setValue(Object value)
    {
        converter.fromWire(structure, value);
    }
}
