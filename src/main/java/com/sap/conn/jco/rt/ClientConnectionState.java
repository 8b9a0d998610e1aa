package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.RfcOptions;

import java.util.Properties;

/**
 * The stored state of a client connection: a new connection made from it goes on where the stored
 * one was, on its RFC handle.
 */
public class ClientConnectionState
{
	Properties properties;
	RfcOptions logonParams;
	private String authorizationTraceID;
	private Object mwConnectionState;

	String getAuthorizationTraceID()
	{
		return authorizationTraceID;
	}

	void setAuthorizationTraceID(String id)
	{
		authorizationTraceID = id;
	}

	/** @return what the middleware keeps of the connection */
	Object getMwConnectionState()
	{
		return mwConnectionState;
	}

	void setMwConnectionState(Object state)
	{
		mwConnectionState = state;
	}
}
