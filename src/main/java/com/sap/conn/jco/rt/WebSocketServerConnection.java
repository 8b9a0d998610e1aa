/*
 * Drives one WebSocket server connection through an event cycle that a server worker carries out.
 * The connection holds a current event (connect, read or ping) and is put on the server's request
 * queue. For reads, a worker calls waitForNextReadEvent to start an asynchronous read, and its
 * completion puts the connection back on the queue. A read timeout either schedules a ping or,
 * when a pong is already awaited, closes the connection. Other failures are reported to server
 * listeners before closing.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;

import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

final class WebSocketServerConnection extends AbstractServerConnection
{
	enum Event
	{
		CONNECT,
		READ,
		PING;
	}

	
	/**
	 * Event the next worker should handle. The constructor overwrites this default, and workers
	 * and the timeout path change it before requeueing.
	 */
	private Event currentEvent = Event.CONNECT;
	private RfcWebSocketAcceptInfo webSocketServerInfo;
	private CompletionHandler<Integer, Object> nextReadEventHandler;

	WebSocketServerConnection(ServerInternal server, AsynchronousSocketChannel clientChannel, Event newEvent)
	{
		super(server);
		// Wraps the accepted socket channel and copies the server properties into it before any
		// handshake is read.
		webSocketServerInfo = new RfcWebSocketAcceptInfo(clientChannel);
		webSocketServerInfo.setProperties(server.getProperties());

		currentEvent = newEvent;
	}


	protected void startReadingHandshake() 
	{
		webSocketServerInfo.startReadingHandshake();
	}

	protected Event getCurrentEvent() 
	{
		return currentEvent;
	}

	protected void setCurrentEvent(Event event) 
	{
		this.currentEvent = event;
	}

	protected RfcWebSocketAcceptInfo getWebSocketServerInfo()
	{
		return webSocketServerInfo;
	}

	/**
	 * Replaces nextReadEventHandler with a fresh handler and starts one asynchronous read on the
	 * WebSocket input stream. The handler does not process data itself: success puts the
	 * connection back on the request queue so a worker handles the call. currentEvent is left
	 * unchanged there, so callers set it to READ beforehand when needed.
	 */
	protected void waitForNextReadEvent()
	{
		nextReadEventHandler = new CompletionHandler<Integer, Object>() 
		{
			@Override
			public void failed(Throwable exc, Object attachment) 
			{
				// A timeout is not a failure by itself; it is the idle trigger for the keep-alive
				// ping.
				if (exc instanceof TimeoutException)
				{
					handleTimeout(exc);
					return;
				} 

				// A closed channel is only traced as a warning and not passed to listeners, but it
				// still reaches close below.
				if (exc instanceof ExecutionException && exc.getCause() instanceof AsynchronousCloseException) 
				{
					if (Trace.isOn(Trace.WARNING)) 
					{
						Trace.fireTrace(Trace.WARNING,
								"[JCoAPI] Connections for server " + getServer().getServerName() + " with " + exc.getCause() + " on " + getConnectionId() + " closed");
					}

				} 
				else if (exc instanceof Error) 
				{
					getServer().fireServerErrorOccurred(null, WebSocketServerConnection.this, (Error) exc);
				} 
				else if (exc instanceof Exception) 
				{
					getServer().fireServerExceptionOccurred(null, WebSocketServerConnection.this, (Exception) exc);
				}

				if (Trace.isOn(Trace.ERROR)) 
				{
					Trace.fireTrace(Trace.ERROR, "[JCoAPI] Read of next event failed for server "
							+ getServer().getServerName() + " with " + exc + " on " + getConnectionId());
				}

				close();
			}

			private void handleTimeout(Throwable exc)
			{
				// A second timeout while a pong is still outstanding means the partner stopped
				// answering, so the connection is reported and closed instead of pinging again.
				if (webSocketServerInfo.isWaitingForPong())
				{
					getServer().fireServerExceptionOccurred(null, WebSocketServerConnection.this, (Exception) exc);
					if (Trace.isOn(Trace.ERROR)) 
					{
						Trace.fireTrace(Trace.ERROR, "[JCoAPI] Read of next event or pong failed due to timeout, closing now for server "
								+ getServer().getServerName() + " on " + getConnectionId());
					}

					close();
				}
				else
				{
					if(Trace.isOn(Trace.INFO2))
					{
						Trace.fireTrace(Trace.INFO2, "[JCoAPI] Read of next event failed for server "
								+ getServer().getServerName() + " with timeout, sending ping on " + getConnectionId());
					}
					// The event must be PING before requeueing, otherwise the worker would try to
					// listen for a call on a silent connection.
					setCurrentEvent(Event.PING);
					getServer().getRequestQueue().addRequest(WebSocketServerConnection.this);
				}
			}


			@Override
			public void completed(Integer readBytes, Object attachment) 
			{
				// -1 is end of stream from the peer, so there is nothing to dispatch.
				if (readBytes == -1) 
				{
					if (Trace.isOn(Trace.ERROR)) 
					{
						Trace.fireTrace(Trace.ERROR, "[JCoAPI] Read of next event failed for server "
								+ getServer().getServerName() + " with end of stream on " + getConnectionId());
					}

					close();
				}
				else 
				{
					if (Trace.isOn(Trace.WARNING)) 
					{
						Trace.fireTrace(Trace.WARNING, "[JCoAPI] Received " + readBytes + " bytes on server " + getServer().getServerName() + " for new incoming call on " + getConnectionId());
					}

					getServer().getRequestQueue().addRequest(WebSocketServerConnection.this);
				}
			}
		};

		webSocketServerInfo.getInputStream().startReadingAsync(nextReadEventHandler, null);
	}	

	/**
	 * Acts only when bit 2 of the state is set and bit 4 is not. It adds STATE_TO_BE_CLOSED before
	 * disconnecting. Exceptions from disconnect are reported to listeners and traced, not
	 * rethrown, so callers in the read handler never see them.
	 */
	protected void close() 
	{
		int currentState = getState();
		if ((currentState & 4) == 0 && (currentState & 2) != 0) 
		{
			setState((byte) (currentState | STATE_TO_BE_CLOSED));
			try {
				if (Trace.isOn(Trace.WARNING)) 
				{
					Trace.fireTrace(Trace.WARNING, "[JCoAPI] Disconnecting connection of " + getServer().getServerName() + " with ID " + getConnectionId());
				}

				disconnect();
			} 
			catch (Exception ex) 
			{
				getServer().fireServerExceptionOccurred(null, this, ex);
				if (Trace.isOn(Trace.ERROR)) 
				{
					Trace.fireTrace(Trace.ERROR, "[JCoAPI] Disconnecting connection of " + getServer().getServerName() + " with ID " + getConnectionId()
							+ " failed with " + ex.getMessage());
				}
			}


		}
	}

	@Override
	protected boolean isValidForDisconnect() 
	{
		return true;
	}
	
	
	/**
	 * Always stores the session as stateful: a stateless request is traced as an error and then
	 * overridden with true.
	 */
	@Override
	protected void setSessionState(boolean stateful, String sesId)
	{
		if (!stateful && Trace.isOn(Trace.ERROR))
		{
			Trace.fireTrace(Trace.ERROR, "Tried to set WebSocketServer session " + sesId + " to stateless which is not possible atm");
		}
		super.setSessionState(true, sesId);
	}
	
	@Override
	protected void storeSessionIDInConnIfNecessary(String currentSessionID)
	{
		// WebSocket sessions are always stored as stateful
		setSessionState(true, currentSessionID);	
	}

}
