package com.sap.conn.rfc.api;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * Serves the calls that the partner makes while a call of this side waits for its reply.
 */
public interface RfcCallbackHandler
{
    /**
     * Reads the call's data with RfcGetData and answers it with RfcSendData or an exception.
     */
    void handleCallback(RfcIoOpenCntl cntl, String functionName) throws RfcException;
}
