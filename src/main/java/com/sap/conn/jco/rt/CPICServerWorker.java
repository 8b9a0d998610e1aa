package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

/**
 * The worker of a registered connection: it registers the connection at the gateway, serves its
 * caller's requests, and registers it again when the caller is gone.
 */
final class CPICServerWorker extends AbstractServerWorker
{
	CPICServerWorker(AbstractServer server)
	{
		super(server);
	}

	@Override
	protected void dispatchRequest(JCoFunction function) throws AbapException, AbapClassException
	{
		try {
			localWorker.set(this);
			super.dispatchRequest(function);
		}
		finally {
			localWorker.set(null);
		}
	}

	@Override
	protected void dispatch() throws JCoException
	{
		AbstractServerConnection connection = conn;
		boolean registered = connection.isValid();
		try {
			if (!registered) {
				connection.accept(((CPICServerManager.CPICServer)server).registerInfo);
				registered = true;
			}
			if (server.isRunning()) {
				connection.listen(this);
			}
			else {
				// stopped while it registered
				connection.disconnect();
			}
		}
		catch (JCoException e) {
			// the caller learns why, and the connection registers again
			fireServerExceptionOccurred(e);
			if (connection.isValid()) {
				abort(e.getKey() + ": " + e.getMessage());
			}
			else if (!registered) {
				// a failed registration is tried again after a pause, so that each try is reported once
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException ie) {
					Thread.currentThread().interrupt(); // the server stops
				}
			}
		}
		finally {
			// the connection registers again for the next caller
			if (server.isRunning()) {
				server.addConnection(connection);
				server.getRequestQueue().addRequest(connection);
			}
		}
	}
}
