package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoUnitIdentifier;

/**
 * A middleware: what the client connections use to reach their partners.
 */
public abstract class JCoMiddleware
{
	/** @return a new client interface, one for each client connection */
	abstract Client getClientInterface();

	/** The client side of the middleware, for one connection. */
	interface Client
	{
		void connect(ClientConnection connection) throws JCoException;

		void disconnect(ClientConnection connection) throws JCoException;

		/** Releases what the middleware holds for the connection; the connection stays open. */
		void free(ClientConnection connection) throws JCoException;

		void abort(ClientConnection connection, String message) throws JCoException;

		/** Cancels the call the connection runs in another thread; the connection closes. */
		void cancel(ClientConnection connection) throws JCoException;

		/** Resets the partner's context of the connection. */
		void reset(ClientConnection connection) throws JCoException;

		boolean isAlive(ClientConnection connection);

		void ping(ClientConnection connection) throws JCoException;

		String createTID(ClientConnection connection) throws JCoException;

		void confirmTID(ClientConnection connection, String tid) throws JCoException;

		void confirmUnitID(ClientConnection connection, JCoUnitIdentifier unitIdentifier) throws JCoException;

		CallContext getCallContext(ClientConnection connection);

		/** Calls the function; a parameter whose flags have bit 8 is not sent. */
		void execute(ClientConnection connection, String functionName, DefaultParameterList input, DefaultParameterList inputTables,
				DefaultParameterList changing, DefaultParameterList output, boolean supportsASXML,
				AbapClassException.Mode classExceptionMode) throws JCoException;

		/** @return what the middleware keeps of the connection, for restoreConnection */
		Object getConnectionState(ClientConnection connection) throws JCoException;

		void restoreConnection(ClientConnection connection, Object state) throws JCoException;

		/** @return the names of the connection properties and what they mean */
		String[][] getPropertyInfo();

		Client createCopy();
	}

	/** How the next calls of a connection run: synchronously, as a t/qRFC LUW, or in a bgRFC unit. */
	abstract static class CallContext
	{
		RepositoryProvider repositoryProvider;
		String tid;
		String queue;
		AbapFunctionUnit unit;

		/** The next calls run as the LUW of the TID, in the queue when one is given. */
		void startQRfc(String tid, String queue)
		{
			this.tid = tid;
			this.queue = queue;
		}

		/** The next calls are recorded for the unit, until commit. */
		void startBgRfcUnit(AbapFunctionUnit unit)
		{
			this.unit = unit;
		}

		/** Sends the unit with the calls recorded for it. */
		abstract void commit() throws JCoException;

		void reset(ClientConnection connection)
		{
			repositoryProvider = null;
			tid = null;
			queue = null;
			unit = null;
		}
	}
}
