package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.IOException;

/**
 * Queries the gateway about registered servers.
 */
public final class RfcTypeRegisterCpic
{
    private RfcTypeRegisterCpic()
    {
    }

    /** @return the number of connections registered under the program id of the info */
    public static int getNumServerConnections(RfcRegisterInfo info) throws RfcException
    {
        info.checkParameters();
        try {
            return CpicDriver.count(info);
        }
        catch (IOException | RuntimeException e) {
            throw new RfcException(1, "Gateway " + info.getGwhost() + ':' + info.getGwserv() + " cannot be asked: " + e, 102, 0,
                true);
        }
    }
}
