package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.rfc.api.RfcAccessInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A server: its properties, its connections and the queue of their requests, the worker threads
 * that serve them, the handlers the application hands in, its listeners and its access control.
 */
public abstract class AbstractServer implements ServerInternal, JCoServerMonitor
{
	/** The connections that wait for a worker. */
	static final class RequestQueue
	{
		private final LinkedBlockingQueue<AbstractServerConnection> requests = new LinkedBlockingQueue<AbstractServerConnection>();

		void addRequest(AbstractServerConnection connection)
		{
			requests.add(connection);
		}

		AbstractServerConnection take(long timeout) throws InterruptedException
		{
			return requests.poll(timeout, TimeUnit.MILLISECONDS);
		}
	}

	private final Properties properties;
	private final String serverName;
	private final String serverKey;
	private final TenantContext tenant;
	private final RequestQueue requestQueue = new RequestQueue();
	private final CopyOnWriteArrayList<AbstractServerConnection> connections = new CopyOnWriteArrayList<AbstractServerConnection>();
	private final List<Thread> workers = new ArrayList<Thread>();
	private final Map<String, AbapFunctionTemplate> repository = new ConcurrentHashMap<String, AbapFunctionTemplate>();
	private final List<JCoServerExceptionListener> exceptionListeners = new CopyOnWriteArrayList<JCoServerExceptionListener>();
	private final List<JCoServerErrorListener> errorListeners = new CopyOnWriteArrayList<JCoServerErrorListener>();
	private volatile boolean running;
	private RfcAccessInfo accessInfo;
	JCoServerFunctionHandler functionHandler;
	JCoServerSecurityHandler securityHandler;
	JCoServerTIDHandler tidHandler;
	JCoServerUnitIDHandler unitIDHandler;

	AbstractServer(Properties properties)
	{
		this.properties = properties;
		this.serverKey = IServerManager.computeGroupKey(properties);
		String name = properties.getProperty(ServerConnectionConstants.JCO_SERVER_NAME);
		this.serverName = name == null ? serverKey : name;
		this.tenant = JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext();
	}

	/** @return a worker for the connections of this server */
	abstract AbstractServerWorker createWorker();

	/** Starts to accept or register connections. */
	abstract void startListening() throws JCoException;

	abstract void stopListening();

	/**
	 * Starts the workers (jco.server.worker_thread_count, 2 by default) and the connections.
	 */
	public synchronized void start() throws JCoException
	{
		if (running) {
			return;
		}
		accessInfo = new RfcAccessInfo(properties);
		running = true;
		int count = Integer.parseInt(properties.getProperty("jco.server.worker_thread_count", "2"));
		for (int i = 0; i < count; i++) {
			final AbstractServerWorker worker = createWorker();
			Thread thread = new Thread(worker, "JCoServerWorker-" + serverName + '-' + i);
			worker.thread = thread;
			thread.setDaemon(true);
			workers.add(thread);
			thread.start();
		}
		try {
			startListening();
		}
		catch (JCoException e) {
			stop();
			throw e;
		}
	}

	/** Stops accepting, closes the connections and ends the workers; returns once they ended. */
	public synchronized void stop()
	{
		running = false;
		stopListening();
		for (AbstractServerConnection connection : connections) {
			try {
				connection.disconnect();
			}
			catch (JCoException | RuntimeException e) {
				fireServerExceptionOccurred(null, connection, e);
			}
		}
		connections.clear();
		for (Thread worker : workers) {
			worker.interrupt();
		}
		// the workers end within a second; one that registered meanwhile unregisters first
		for (Thread worker : workers) {
			try {
				if (worker != Thread.currentThread()) {
					worker.join(5000);
				}
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		workers.clear();
	}

	boolean isRunning()
	{
		return running;
	}

	/** Makes the function one the server's repository knows. */
	public void addFunctionTemplate(AbapFunctionTemplate template)
	{
		repository.put(template.getName(), template);
	}

	/** @return a new function of the repository, null when it does not know the name */
	JCoFunction getFunction(String name)
	{
		AbapFunctionTemplate template = repository.get(name);
		return template == null ? null : template.getFunction();
	}

	public void setCallHandler(JCoServerFunctionHandler handler)
	{
		functionHandler = handler;
	}

	public void setSecurityHandler(JCoServerSecurityHandler handler)
	{
		securityHandler = handler;
	}

	public void setTIDHandler(JCoServerTIDHandler handler)
	{
		tidHandler = handler;
	}

	/** The workers take the handler when the server starts. */
	public void setUnitIDHandler(JCoServerUnitIDHandler handler)
	{
		unitIDHandler = handler;
	}

	public void addServerExceptionListener(JCoServerExceptionListener listener)
	{
		exceptionListeners.add(listener);
	}

	public void addServerErrorListener(JCoServerErrorListener listener)
	{
		errorListeners.add(listener);
	}

	/** @return whether the access control lets a partner of the system id call */
	boolean isAuthorized(String systemId)
	{
		return accessInfo.isSystemIdAllowed(systemId);
	}

	/** @return whether the access control lets the SNC partner of the key call */
	boolean isAuthorized(byte[] sncPartnerKey)
	{
		return accessInfo.isSncPartnerAllowed(sncPartnerKey);
	}

	TenantContext getTenant()
	{
		return tenant;
	}

	void addConnection(AbstractServerConnection connection)
	{
		connections.addIfAbsent(connection);
	}

	public void removeConnection(AbstractServerConnection connection)
	{
		connections.remove(connection);
	}

	public RequestQueue getRequestQueue()
	{
		return requestQueue;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getServerID()
	{
		return serverName;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	public int getNumServerConnections()
	{
		return connections.size();
	}

	public String getState()
	{
		return running ? "STARTED" : "STOPPED";
	}

	public List<MonitoredConnectionData> getConnectionsInfo()
	{
		List<MonitoredConnectionData> data = new ArrayList<MonitoredConnectionData>(connections.size());
		for (AbstractServerConnection connection : connections) {
			data.add(connection.getMonitoredData());
		}
		return data;
	}

	public void fireServerExceptionOccurred(AbstractServerWorker worker, AbstractServerConnection connection, Exception exception)
	{
		for (JCoServerExceptionListener listener : exceptionListeners) {
			listener.serverExceptionOccurred(connection == null ? null : connection.getConnectionId(), exception);
		}
	}

	public void fireServerErrorOccurred(AbstractServerWorker worker, AbstractServerConnection connection, Error error)
	{
		for (JCoServerErrorListener listener : errorListeners) {
			listener.serverErrorOccurred(connection == null ? null : connection.getConnectionId(), error);
		}
	}
}
