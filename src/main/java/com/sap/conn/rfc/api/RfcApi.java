package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.rfc.driver.CpicDriver;
import com.sap.conn.rfc.driver.WebSocketClientDriver;
import com.sap.conn.rfc.driver.WebSocketServerDriver;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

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

    /**
     * Opens a client connection to the partner of the checked options and logs on: over WebSocket
     * for type W, through a gateway for the others.
     */
    public static RfcIoOpenCntl RfcOpen(RfcOptions options) throws RfcException
    {
        RfcIoOpenCntl cntl = new RfcIoOpenCntl('C');
        cntl.open(options.getType() == 'W' ? new WebSocketClientDriver(cntl) : new CpicDriver(cntl), options);
        return cntl;
    }

    /**
     * Accepts the server connection of the accept info: registers at a gateway for an
     * RfcRegisterInfo, takes the WebSocket connection of an RfcWebSocketAcceptInfo.
     *
     * @param connection the connection the handle is accepted for
     */
    public static RfcIoOpenCntl RfcAccept(RfcAcceptInfo info, Object connection) throws RfcException
    {
        info.checkParameters();
        RfcIoOpenCntl cntl = new RfcIoOpenCntl('S');
        cntl.accept(info instanceof RfcRegisterInfo ? new CpicDriver(cntl) : new WebSocketServerDriver(cntl), info);
        return cntl;
    }
}
