package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * A function that the engine itself serves, and calls at a partner.
 */
public interface IRfcFunction
{
    String getName();

    /** Serves the request of the function on a server handle. */
    void execute(RfcIoOpenCntl act_cntl) throws RfcException;

    /** Calls the function at the partner of a handle. */
    DefaultStructure clientExecute(RfcIoOpenCntl act_cntl) throws RfcException;

    String[] getDocumentation();
}
