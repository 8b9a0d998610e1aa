package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

/**
 * Hands out the clients of a destination.
 */
abstract class ClientFactory
{
	final String destinationId;

	ClientFactory(String destinationId)
	{
		this.destinationId = destinationId;
	}

	String getName()
	{
		return destinationId;
	}

	String getDestinationID()
	{
		return destinationId;
	}

	/** @return a connected client of the destination */
	abstract ClientConnection getClient() throws JCoException;

	/** Takes back a client that was freed. */
	abstract void releaseClient(ClientConnection client) throws JCoException;
}
