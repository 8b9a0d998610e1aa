package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;

/**
 * The entry points of the RFC engine.
 */
public final class RfcApi
{
    /** version of this RFC engine */
    private static final String VERSION = "753.1017";

    /** the runtime the engine works in */
    public static final JCoRuntime runtime = JCoRuntimeFactory.getRuntime();

    private static volatile boolean deltaManagement = true;

    private RfcApi()
    {
    }

    public static String RfcGetVersion()
    {
        return VERSION;
    }

    /**
     * Switches the delta management of tables for the connections opened from now on.
     */
    public static void setDeltaManagementState(boolean on)
    {
        deltaManagement = on;
    }
}
