package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.exceptions.RfcException;

/**
 * Reads the function names of the requests.
 */
public final class RfcGetName
{
    private RfcGetName()
    {
    }

    /**
     * Takes the next recorded call of a playback handle as its request.
     *
     * @return its function
     * @throws RfcException with return code 6 when no call is left
     */
    public static String ab_RfcDispatchLoc(RfcIoOpenCntl cntl) throws RfcException
    {
        return cntl.nextRecordedCall();
    }
}
