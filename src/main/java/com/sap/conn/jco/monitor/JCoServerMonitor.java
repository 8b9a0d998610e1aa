package com.sap.conn.jco.monitor;

import com.sap.conn.jco.rt.MonitoredConnectionData;

import java.util.List;

/**
 * What monitoring shows of a server.
 */
public interface JCoServerMonitor
{
    String getServerID();

    /** @return STARTED or STOPPED */
    String getState();

    /** @return the server's connections */
    List<MonitoredConnectionData> getConnectionsInfo();
}
