/*
 * Keeps servers in a concurrent map under the group key computed from their properties.
 * getServerForType finds, and on request creates and stores, a server for a type the subclass
 * handles; releaseServer removes it again. The monitoring methods walk the stored servers,
 * filtering by tenant.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.monitor.JCoServerMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the servers of its types by their group key, and creates them.
 */
abstract class AbstractServerManager implements IServerManager
{
	private final Map<String, AbstractServer> servers = new ConcurrentHashMap<String, AbstractServer>();

	/** @return whether the servers of the type are this manager's */
	abstract boolean handlesType(String type);

	abstract AbstractServer createServer(Properties properties) throws JCoException;

	/**
	 * Synchronized, so two callers asking with create set for the same key cannot both create a
	 * server: the lookup and the put run under this lock.
	 */
	public synchronized ServerInternal getServerForType(Properties properties, boolean create, String type) throws JCoException
	{
		if (!handlesType(type)) {
			return null;
		}
		String key = IServerManager.computeGroupKey(properties);
		AbstractServer server = servers.get(key);
		// With create false and no stored server, null is returned.
		if (server == null && create) {
			server = createServer(properties);
			servers.put(key, server);
		}
		return server;
	}

	public void addServer(ServerInternal server)
	{
		// Replaces any server already stored under the same key.
		servers.put(server.getServerKey(), (AbstractServer)server);
	}

	public void releaseServer(ServerInternal server)
	{
		// Removes only while the key still maps to this very server, so releasing an old server
		// leaves a newer one of the same key.
		servers.remove(server.getServerKey(), server);
	}

	public boolean isAvailable(String serverKey)
	{
		return servers.containsKey(serverKey);
	}

	public void getMonitoredData(List<MonitoredConnectionData> monitoredData)
	{
		for (AbstractServer server : servers.values()) {
			monitoredData.addAll(server.getConnectionsInfo());
		}
	}

	public Collection<String> getServerIDs(TenantContext context)
	{
		List<String> ids = new ArrayList<String>();
		for (AbstractServer server : servers.values()) {
			// Tenants are compared by identity, not equals.
			if (server.getTenant() == context) {
				ids.add(server.getServerID());
			}
		}
		return ids;
	}

	public JCoServerMonitor getServerMonitor(TenantContext context, String serverID)
	{
		for (AbstractServer server : servers.values()) {
			// The first matching server is returned; null when none matches.
			if (server.getTenant() == context && server.getServerID().equals(serverID)) {
				return server;
			}
		}
		return null;
	}
}
