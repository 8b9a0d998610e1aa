/*
 * Carries the RFCSI record as twenty CHAR fields in one locked layout. The engine fills the
 * DefaultStructure through getStructure or setValue and reads it back in wire form through
 * getValue. The Converter built from the connection handle does both directions.
 */
package com.sap.conn.rfc.data;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * The system information structure RFCSI that RFC_SYSTEM_INFO exports.
 */
public class RFCSI extends EngineParameter
{
    /**
     * The fields lie back to back. RFCDEST starts at character 13 (byte 26 in the two-byte
     * layout), and the record totals 245 characters, or 490 in the two-byte layout.
     */
    private static final DefaultRecordMetaData METADATA = chars("RFCSI", new String[] {"RFCPROTO", "RFCCHARTYP", "RFCINTTYP",
        "RFCFLOTYP", "RFCDEST", "RFCHOST", "RFCSYSID", "RFCDATABS", "RFCDBHOST", "RFCDBSYS", "RFCSAPRL", "RFCMACH", "RFCOPSYS",
        "RFCTZONE", "RFCDAYST", "RFCIPADDR", "RFCKERNRL", "RFCHOST2", "RFCSI_RESV", "RFCIPV6ADDR"},
        new int[] {3, 4, 3, 3, 32, 8, 8, 8, 32, 10, 4, 5, 10, 6, 1, 15, 4, 32, 12, 45});

    private final DefaultStructure structure = new DefaultStructure(METADATA);
    private final Converter converter;

    public RFCSI(RfcIoOpenCntl cntl, String name)
    {
        super(name);
        this.converter = new Converter(cntl);
    }

    public DefaultStructure getStructure()
    {
        return structure;
    }

    public int getType()
    {
        return AbstractMetaData.TYPE_STRUCTURE;
    }

    public int getNumBytes()
    {
        return METADATA.getRecordLength();
    }

    public Object getValue()
    {
        // Each call converts the current structure contents anew, so later edits show in the next
        // getValue.
        return converter.toWire(structure);
    }

    public void setValue(Object value)
    {
        converter.fromWire(structure, value);
    }
}
