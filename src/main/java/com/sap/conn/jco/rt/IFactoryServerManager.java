package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.monitor.JCoServerMonitor;

import java.util.List;
import java.util.Properties;

/**
 * The server manager of the runtime: it asks the managers of the server types.
 */
interface IFactoryServerManager
{
	/** Adds a manager, and removes the managers of the given classes. */
	@SuppressWarnings("unchecked")
	void addManagerToMonitorAndReplace(IServerManager managerToAdd, Class<? extends IServerManager>... replaceManagers);

	ServerInternal getServerForType(Properties serverConfig, boolean create, String serverType) throws JCoException;

	void addServer(ServerInternal server);

	void releaseServer(ServerInternal server);

	/** @return the server of the properties, created when asked for */
	ServerInternal getServer(Properties serverProperties, boolean create) throws JCoException;

	boolean isAvailable(String serverKey);

	void getMonitoredData(List<MonitoredConnectionData> monitoredData);

	List<String> getServerIDs(TenantContext context);

	JCoServerMonitor getServerMonitor(TenantContext context, String serverID);

	int getNumServerConnections(Properties props) throws JCoException;
}
