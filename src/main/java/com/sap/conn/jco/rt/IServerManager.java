package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.monitor.JCoServerMonitor;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Creates and keeps the servers of some types, by the group key of their properties.
 */
interface IServerManager
{
	/** @return the server of the properties, created when asked for; null when the type is not this manager's */
	ServerInternal getServerForType(Properties properties, boolean create, String type) throws JCoException;

	void addServer(ServerInternal server);

	void releaseServer(ServerInternal server);

	boolean isAvailable(String serverKey);

	/** Adds the monitored data of the servers' connections to the list. */
	void getMonitoredData(List<MonitoredConnectionData> monitoredData);

	Collection<String> getServerIDs(TenantContext context);

	/** @return the monitor of the server, null when it is not one of this manager's */
	JCoServerMonitor getServerMonitor(TenantContext context, String serverID);

	/**
	 * @return jco.server.group_key, or the type with the WebSocket port, or the type with gateway
	 *         host, service and program id
	 */
	static String computeGroupKey(Properties properties)
	{
		String key = properties.getProperty(ServerConnectionConstants.JCO_GROUP_KEY);
		if (key != null) {
			return key;
		}
		String type = properties.getProperty(ServerConnectionConstants.JCO_SERVER_TYPE);
		String wsport = properties.getProperty("jco.server.wsport");
		if ("W".equals(type) || type == null && wsport != null) {
			return "W|" + wsport;
		}
		return type + '|' + properties.getProperty("jco.server.gwhost") + '|' + properties.getProperty("jco.server.gwserv")
				+ '|' + properties.getProperty("jco.server.progid");
	}
}
