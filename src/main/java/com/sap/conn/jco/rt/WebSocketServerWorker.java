/*
 * Handles WebSocket server connections taken from the server's request queue, choosing the action
 * from the connection's current event. A connect event performs the WebSocket accept and requeues
 * the connection as a read event. A read event listens for and processes one incoming call, then
 * may restart the asynchronous read. A ping event checks the partner and either resumes reading or
 * closes.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

public class WebSocketServerWorker extends AbstractServerWorker
{

	protected WebSocketServerWorker(AbstractServer server)
	{
		super(server);
	}

	@Override
	protected final void dispatchRequest(JCoFunction function) throws AbapException, AbapClassException
	{
		try 
		{
			// localWorker is set only for the duration of the dispatch and cleared in finally,
			// also when the function throws an ABAP exception.
			localWorker.set(this);
			super.dispatchRequest(function);
		} 
		finally 
		{
			localWorker.set(null);
		}

	}
	

	@Override
	protected final void dispatch() throws JCoException
	{
		WebSocketServerConnection wsConn = (WebSocketServerConnection) conn;

		switch (wsConn.getCurrentEvent())
		{
			case CONNECT:
				handleConnectEvent(wsConn);
				// The event must switch to READ before requeueing, otherwise the next worker would
				// repeat the accept.
				wsConn.setCurrentEvent(WebSocketServerConnection.Event.READ);
				server.getRequestQueue().addRequest(wsConn);
				break;
			case READ:
				handleReadEvent(wsConn);
				break;
			case PING:
				handlePingEvent(wsConn);
				break;
			// Unrecognised events are only traced; the connection is neither requeued nor given a
			// new read, so it gets no further handling.
			default:
				if (Trace.isOn(1, true))
				{
					Trace.fireTrace(1, new StringBuilder(100)
						.append("[JCoAPI] WebSocketServerWorker.dispatch(): unknown event type ")
						.append(wsConn.getCurrentEvent())
						.append(", no further handling in thread ")
						.append(getThread().getName())
						.toString());	
				}
		}
	}
	
	
	private void handleConnectEvent(WebSocketServerConnection wsConn) throws JCoException
	{
		if (Trace.isOn(Trace.INFO2))
		{
			Trace.fireTrace(Trace.INFO2, new StringBuilder(100)
				.append("[JCoAPI] WebSocketServerWorker.handleConnectEvent() in thread ")
				.append(getThread().getName())
				.toString());	
		}

		try
		{
			// On any exception or error the connection is reported, closed and the throwable
			// rethrown, so dispatch never reaches the READ requeue.
			wsConn.accept(wsConn.getWebSocketServerInfo());
		}
		catch (Exception ex)
		{
			fireServerExceptionOccurred(ex);
			wsConn.close();
			throw ex;
		}
		catch (Error err)
		{
			fireServerErrorOccurred(err);
			wsConn.close();
			throw err;
		}
	}

	private void handleReadEvent(WebSocketServerConnection wsConn) throws JCoException
	{
		if (Trace.isOn(Trace.INFO2))
		{
			Trace.fireTrace(Trace.INFO2, new StringBuilder(100)
				.append("[JCoAPI] WebSocketServerWorker.handleReadEvent() in thread ")
				.append(getThread().getName())
				.append(" on handle [")
				.append(conn.rfcHandle != null? Long.valueOf(conn.rfcHandle.hrfc) : "null")
				.append(']')
				.toString());	
		}

		String lastErrorMsg = null;
		int rc = 0;
		try{
			// listen processes one incoming call with this worker; its return code decides below
			// whether a new read is started.
			rc = conn.listen(this);
		}catch( JCoException ex){
			fireServerExceptionOccurred(ex);
			// Communication failures get a COMMUNICATION_FAILURE prefix, group 104 keeps the bare
			// message, and any other group is prefixed with the exception key.
			switch(ex.getGroup())
			{
			case JCoException.JCO_ERROR_COMMUNICATION:
				lastErrorMsg = "COMMUNICATION_FAILURE " + ex.getMessage();
				break;
			case 104:
				lastErrorMsg = ex.getMessage();
				break;
			default:
				lastErrorMsg = ex.getKey() + ": " + ex.getMessage();
				break;
			}
		}catch( Exception ex ){
			fireServerExceptionOccurred(ex);
			lastErrorMsg = ex.toString();
		}catch( Error err ){
			fireServerErrorOccurred(err);
			lastErrorMsg = err.toString();
		}finally{
			// Nothing is done for a connection that is no longer valid, so no read is started
			// after it was closed.
			if( conn.isValid() )
			{
				if( lastErrorMsg != null )
				{  		  
					// Clears STATE_LISTENING before aborting; anything thrown by abort is only
					// traced, so the finally block itself does not throw.
					setState((byte) (conn.state & ~AbstractServerConnection.STATE_LISTENING));
					try{
						abort( lastErrorMsg );
					}catch( Throwable t ){
						if( Trace.isOn(Trace.ERROR, true) )
						{
							Trace.fireTrace(Trace.ERROR,
								new StringBuilder(200).append(
									"[JCoAPI] Error occurred while aborting server connection with error message \"")
								.append(lastErrorMsg).append("\": ").append(t.toString()).toString());
						}
					}
				}
				else if( rc != 6 )
				{
					// keep listening unless a call is still being processed
					wsConn.waitForNextReadEvent();
				}
			}
		}
	}

	private void handlePingEvent(WebSocketServerConnection wsConn)
	{
		if (Trace.isOn(Trace.INFO2))
		{
			Trace.fireTrace(Trace.INFO2, new StringBuilder(100)
				.append("[JCoAPI] About to send WebSocket keep-alive ping/pong in thread ")
				.append(getThread().getName())
				.append(" on handle [")
				.append(conn.rfcHandle != null? Long.valueOf(conn.rfcHandle.hrfc) : "null")
				.append(']')
				.toString());	
		}

		// A reachable partner resumes the read cycle. The event is reset first because the timeout
		// path left it as PING and the read handler requeues without changing it.
		if (wsConn.isPartnerReachable())
		{
			if (Trace.isOn(Trace.INFO2))
			{
				Trace.fireTrace(Trace.INFO2, new StringBuilder(100)
					.append("[JCoAPI] Sent ping in thread ")
					.append(getThread().getName())
					.append(" on handle [")
					.append(conn.rfcHandle != null? Long.valueOf(conn.rfcHandle.hrfc) : "null")
					.append(']')
					.toString());	
			}
			wsConn.setCurrentEvent(WebSocketServerConnection.Event.READ);
			wsConn.waitForNextReadEvent();			
		}
		else
		{
			if (Trace.isOn(Trace.ERROR))
			{
				Trace.fireTrace(Trace.ERROR, new StringBuilder(100)
					.append("[JCoAPI] WebSocket partner not reachable in thread ")
					.append(getThread().getName())
					.append(" on handle [")
					.append(conn.rfcHandle != null? Long.valueOf(conn.rfcHandle.hrfc) : "null")
					.append(']')
					.toString());	
			}
			// An unreachable partner ends the connection; no read is started.
			wsConn.close();
		}
	}
	
}
