package com.sap.conn.rfc.engine;

import java.net.InetAddress;

/**
 * System information of this host, as the engine reports it to partners.
 */
public final class AbSysInfo
{
    /** name of the local host */
    public static final String host = localHostName();

    private AbSysInfo()
    {
    }

    private static String localHostName()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e) {
            return "localhost";
        }
    }
}
