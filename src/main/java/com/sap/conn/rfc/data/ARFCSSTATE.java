package com.sap.conn.rfc.data;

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
    private static final DefaultRecordMetaData METADATA = EngineParameter.chars("ARFCSSTATE", new String[] {"ARFCIPID", "ARFCPID",
        "ARFCTIME", "ARFCTIDCNT", "ARFCDEST", "ARFCLUWCNT", "ARFCSTATE", "ARFCFNAM", "ARFCQNAME", "ARFCDATE", "ARFCUZEIT", "ARFCUSER"},
        new int[] {8, 4, 8, 4, 32, 6, 8, 30, 24, 8, 6, 12});

    public ARFCSSTATE(RfcIoOpenCntl cntl, String name)
    {
        super(new DefaultTable(METADATA), name, new Converter(cntl));
    }

    public DefaultTable getTable()
    {
        return table;
    }
}
