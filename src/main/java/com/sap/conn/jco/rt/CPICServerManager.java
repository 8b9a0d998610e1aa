package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.rfc.api.RfcRegisterInfo;

import java.util.Properties;

/**
 * The manager of the servers that register at a gateway (CPIC).
 */
class CPICServerManager extends AbstractServerManager
{
	/**
	 * A server registered at a gateway under its program id with jco.server.connection_count
	 * connections (2 by default), each served by its own worker.
	 */
	static final class CPICServer extends AbstractServer
	{
		final RfcRegisterInfo registerInfo = new RfcRegisterInfo();

		CPICServer(Properties properties)
		{
			super(withWorkers(properties));
			registerInfo.setProperties(properties);
		}

		/** every registered connection blocks a worker while it waits for a caller */
		private static Properties withWorkers(Properties properties)
		{
			properties.setProperty("jco.server.worker_thread_count", properties.getProperty("jco.server.connection_count", "2"));
			return properties;
		}

		public char getServerType()
		{
			return getProperty(ServerConnectionConstants.JCO_SERVER_TYPE).charAt(0);
		}

		@Override
		AbstractServerWorker createWorker()
		{
			return new CPICServerWorker(this);
		}

		@Override
		void startListening() throws JCoException
		{
			int count = Integer.parseInt(getProperty("jco.server.worker_thread_count"));
			for (int i = 0; i < count; i++) {
				CPICServerConnection connection = new CPICServerConnection(this);
				addConnection(connection);
				getRequestQueue().addRequest(connection);
			}
		}

		@Override
		void stopListening()
		{
		}
	}

	@Override
	boolean handlesType(String type)
	{
		return !"W".equals(type);
	}

	@Override
	AbstractServer createServer(Properties properties)
	{
		return new CPICServer(properties);
	}
}
