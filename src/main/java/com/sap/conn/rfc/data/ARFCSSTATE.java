package com.sap.conn.rfc.data;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * The STATE table of ARFC_DEST_SHIP: the TID of the LUW in its first four fields, its queue and
 * its user.
 */
public class ARFCSSTATE extends TableParameter
{
    private static final String[] FIELDS = {"ARFCIPID", "ARFCPID", "ARFCTIME", "ARFCTIDCNT", "ARFCDEST", "ARFCLUWCNT",
        "ARFCSTATE", "ARFCFNAM", "ARFCQNAME", "ARFCDATE", "ARFCUZEIT", "ARFCUSER"};
    private static final int[] LENGTHS = {8, 4, 8, 4, 32, 6, 8, 30, 24, 8, 6, 12};
    private static final DefaultRecordMetaData METADATA = new DefaultRecordMetaData("ARFCSSTATE", FIELDS.length);

    static {
        int offset = 0;
        for (int i = 0; i < FIELDS.length; i++) {
            METADATA.add(FIELDS[i], AbstractMetaData.TYPE_CHAR, LENGTHS[i], offset, 2 * LENGTHS[i], 2 * offset);
            offset += LENGTHS[i];
        }
        METADATA.setRecordLength(offset, 2 * offset);
        METADATA.lock();
    }

    public ARFCSSTATE(RfcIoOpenCntl cntl, String name)
    {
        super(new DefaultTable(METADATA), name, new Converter(cntl));
    }

    public DefaultTable getTable()
    {
        return table;
    }
}
