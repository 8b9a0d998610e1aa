package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.Properties;

/**
 * A server as its connections and managers see it.
 */
public interface ServerInternal
{
	String getServerName();

	/** @return the key of the server's group, from its properties */
	String getServerKey();

	/** @return 'W' for a WebSocket server, the CPIC types otherwise */
	char getServerType();

	Properties getProperties();

	String getProperty(String key);

	AbstractServer.RequestQueue getRequestQueue();

	void removeConnection(AbstractServerConnection connection);

	int getNumServerConnections() throws JCoException;

	/** Tells the exception listeners. */
	void fireServerExceptionOccurred(AbstractServerWorker worker, AbstractServerConnection connection, Exception exception);

	/** Tells the error listeners. */
	void fireServerErrorOccurred(AbstractServerWorker worker, AbstractServerConnection connection, Error error);
}
