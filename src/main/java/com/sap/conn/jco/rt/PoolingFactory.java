package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The pool of a destination: at most jco.destination.pool_capacity open clients, the idle ones
 * kept for the next caller. A pool that nobody used for jco.destination.expiration_time ms (60000)
 * times out.
 */
final class PoolingFactory extends ClientFactory
{
	private final Properties properties;
	private final int capacity;
	private final long expirationTime;
	final TenantContext context;
	/** stands for the destination: its logon parameters, and the cached state of its backend */
	final ClientConnection master;
	final Object mutex = new Object();
	/** the idle clients */
	final List<ClientConnection> available = new ArrayList<ClientConnection>();
	private int allocated;
	private long lastUse = System.currentTimeMillis();

	PoolingFactory(String destinationId, Properties properties, TenantContext context) throws JCoException
	{
		super(destinationId);
		this.properties = properties;
		this.context = context;
		capacity = Integer.parseInt(properties.getProperty("jco.destination.pool_capacity"));
		expirationTime = Long.parseLong(properties.getProperty("jco.destination.expiration_time", "60000"));
		master = new ClientConnection(properties);
		try {
			RfcOptions options = new RfcOptions();
			options.setProperties(properties, "jco.client.");
			options.checkParameters();
			master.logonParams = options;
		}
		catch (RfcException e) {
			throw master.generateJCoException(e);
		}
	}

	TenantContext getContext()
	{
		return context;
	}

	/** @return an idle client, or a new one while the pool has room */
	@Override
	ClientConnection getClient() throws JCoException
	{
		ClientConnection client;
		synchronized (mutex) {
			lastUse = System.currentTimeMillis();
			if (!available.isEmpty()) {
				client = available.remove(available.size() - 1);
			}
			else if (allocated < capacity) {
				client = new ClientConnection(properties);
				client.pool = this;
				allocated++;
			}
			else {
				throw new JCoException(106, "JCO_ERROR_RESOURCE", "Pool of destination " + destinationId + " is exhausted: "
						+ capacity + " clients in use");
			}
		}
		try {
			client.connect();
		}
		catch (JCoException e) {
			synchronized (mutex) {
				allocated--;
			}
			throw e;
		}
		return client;
	}

	/** The client waits in the pool, with a new middleware interface for its next user. */
	@Override
	void releaseClient(ClientConnection client)
	{
		client.middleware = ClientConnection.getClientInterface();
		synchronized (mutex) {
			lastUse = System.currentTimeMillis();
			available.add(client);
		}
	}

	boolean isTimedOut(long now)
	{
		synchronized (mutex) {
			return available.size() == allocated && now - lastUse > expirationTime;
		}
	}

	/** Closes an idle client and gives its room to a new one. */
	void disconnectAndRemovePooledConnection(ClientConnection client)
	{
		synchronized (mutex) {
			if (available.remove(client)) {
				allocated--;
			}
		}
		try {
			client.disconnect(true);
		}
		catch (JCoException e) {
			Trace.fireTrace(Trace.WARNING, "[JCoAPI] Disconnect of a pooled client of " + destinationId + " failed: " + e);
		}
	}
}
