package com.sap.conn.rfc.data;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * The DATA table of ARFC_DEST_SHIP: the calls of a tRFC LUW, one recorded call (in the wire form
 * of RfcProtocol) per row.
 */
public class ARFCSDATA extends TableParameter
{
    private static final DefaultRecordMetaData METADATA = new DefaultRecordMetaData("ARFCSDATA", 2);

    static {
        METADATA.add("ARFCBLCNT", AbstractMetaData.TYPE_INT, 4, 0, 4, 0);
        METADATA.add("ARFCDATA", AbstractMetaData.TYPE_XSTRING, 8, 4, 8, 4);
        METADATA.setRecordLength(12, 12);
        METADATA.lock();
    }

    public ARFCSDATA(RfcIoOpenCntl cntl, String name)
    {
        super(new DefaultTable(METADATA), name, new Converter(cntl));
    }
}
