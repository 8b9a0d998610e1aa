package com.sap.conn.jco.rt;

/**
 * A connection of a server registered at a gateway: registered by its worker, it serves the
 * callers the gateway hands it, one after the other.
 */
final class CPICServerConnection extends AbstractServerConnection
{
	CPICServerConnection(ServerInternal server)
	{
		super(server);
	}

	/** The session of a caller lasts as long as its connection: its logon counts for all its calls. */
	@Override
	protected void storeSessionIDInConnIfNecessary(String currentSessionID)
	{
		setSessionState(true, currentSessionID);
	}
}
