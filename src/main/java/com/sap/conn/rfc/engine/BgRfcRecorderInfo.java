package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.RfcAcceptInfo;

/**
 * Opens a playback handle for one function of a bgRFC unit; BgRfcUnit.setCurrentFunctionData
 * gives it the function.
 */
public class BgRfcRecorderInfo extends RfcAcceptInfo
{
    @Override
    public void checkParameters()
    {
    }

    @Override
    public int getConnectionType()
    {
        return 6;
    }
}
