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
		try {
			if (!connection.isValid()) {
				connection.accept(((CPICServerManager.CPICServer)server).registerInfo);
			}
			connection.listen(this);
		}
		finally {
			if (server.isRunning()) {
				server.getRequestQueue().addRequest(connection);
			}
		}
	}
}
