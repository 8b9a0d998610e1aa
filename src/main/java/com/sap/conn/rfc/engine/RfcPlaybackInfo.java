package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * What a playback handle of a tRFC LUW serves: the DATA table of ARFC_DEST_SHIP.
 */
public class RfcPlaybackInfo extends RfcAcceptInfo
{
    /** the DATA table, a recorded call per row */
    public IRfcTable itab_h;

    @Override
    public void checkParameters() throws RfcException
    {
        if (itab_h == null) {
            throw new RfcException(19, "No recorded data to play back", 108, 0, true);
        }
    }

    @Override
    public int getConnectionType()
    {
        return 5;
    }
}
