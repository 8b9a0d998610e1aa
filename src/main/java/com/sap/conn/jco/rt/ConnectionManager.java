package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the clients of the destinations: a destination with jco.destination.pool_capacity
 * has a pool of them in its tenant, the others a new client each time.
 */
public final class ConnectionManager
{
	private final Map<String, PoolingFactory> pools = new ConcurrentHashMap<String, PoolingFactory>();

	ConnectionManager()
	{
	}

	static ConnectionManager getConnectionManager()
	{
		return JCoRuntimeFactory.getRuntime().getConnectionManager();
	}

	/** @return the pool of the destination in the tenant, null when it has none */
	PoolingFactory getFactoryByDestinationID(TenantContext context, String destinationId)
	{
		return pools.get(context.getTenant() + '|' + destinationId);
	}

	/**
	 * @return a connected client of the destination whose properties the runtime reads from its file
	 */
	public ClientConnection getClient(String destinationName) throws JCoException
	{
		Properties properties = JCoRuntimeFactory.getRuntime().getDestinationProperties(destinationName);
		if (properties == null) {
			throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination " + destinationName + " does not exist");
		}
		if (properties.getProperty("jco.destination.pool_capacity") == null) {
			ClientConnection client = new ClientConnection(properties);
			client.connect();
			return client;
		}
		TenantContext context = JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext();
		PoolingFactory pool;
		synchronized (pools) {
			pool = getFactoryByDestinationID(context, destinationName);
			if (pool == null) {
				pool = new PoolingFactory(destinationName, properties, context);
				pools.put(context.getTenant() + '|' + destinationName, pool);
				JCoRuntimeFactory.getRuntime().poolCreated(pool);
			}
		}
		return pool.getClient();
	}

	/** Frees a pooled client: it goes back to its pool. */
	public void releaseClient(ClientConnection client) throws JCoException
	{
		client.free();
	}
}
