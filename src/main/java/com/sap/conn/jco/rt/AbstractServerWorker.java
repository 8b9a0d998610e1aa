package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.server.JCoApplicationAuthenticationException;
import com.sap.conn.jco.server.JCoServerCallType;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.rfc.api.RfcCallbackHandler;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Map;

/**
 * A worker thread of a server: it takes the connections with work from the request queue and
 * serves them; the subclass decides how (dispatch). It runs the application's handlers for the
 * connection being served.
 */
public abstract class AbstractServerWorker implements Runnable, RfcCallbackHandler
{
	/** The worker serving a call of the current thread, while the application runs. */
	static final ThreadLocal<AbstractServerWorker> localWorker = new ThreadLocal<AbstractServerWorker>();

	/** The context of the call being served, as the handlers see it. */
	final class ServerContext implements JCoServerContext
	{
		JCoServerCallType callType = JCoServerCallType.SYNCHRONOUS;
		String tid;
		final BgRfcCallContext bgRfcCallCtx = new BgRfcCallContext();

		public JCoServerCallType getCallType()
		{
			return callType;
		}

		public String getTID()
		{
			return tid;
		}

		public JCoUnitIdentifier getUnitIdentifier()
		{
			return bgRfcCallCtx.unitIdentifier.getID() == null ? null : bgRfcCallCtx.unitIdentifier;
		}

		public String getSessionID()
		{
			return conn.getSessionId();
		}

		/** A callback is made by the worker serving the call, on its thread. */
		public void execute(JCoFunction function) throws JCoException
		{
			if (localWorker.get() != AbstractServerWorker.this) {
				throw new JCoException(136, "JCO_ERROR_ILLEGAL_STATE", "A callback needs the call being served on this thread");
			}
			AbapFunction abapFunction = (AbapFunction)function;
			conn.executeCallback(AbstractServerWorker.this, abapFunction.getName(), (DefaultParameterList)abapFunction.getImportParameterList(),
					(DefaultParameterList)abapFunction.getTableParameterList(), (DefaultParameterList)abapFunction.getChangingParameterList(),
					(DefaultParameterList)abapFunction.getExportParameterList(), abapFunction.supportsASXML(), abapFunction.getAbapClassExceptionMode());
		}
	}

	/** The bgRFC unit being served. */
	static final class BgRfcCallContext
	{
		Map<String, Object> unitAttributes;
		final JCoUnitIdentifier unitIdentifier = new JCoUnitIdentifier(null, null);
	}

	final AbstractServer server;
	final ServerContext ctx = new ServerContext();
	final JCoServerUnitIDHandler unitIDHandler;
	/** the connection being served */
	AbstractServerConnection conn;
	Thread thread;

	protected AbstractServerWorker(AbstractServer server)
	{
		this.server = server;
		this.unitIDHandler = server.unitIDHandler;
	}

	/** Serves the connection taken from the queue. */
	protected abstract void dispatch() throws JCoException;

	public void run()
	{
		while (server.isRunning()) {
			try {
				conn = server.getRequestQueue().take(1000);
				if (conn != null) {
					dispatch();
				}
			}
			catch (InterruptedException e) {
				return;
			}
			catch (Exception e) {
				fireServerExceptionOccurred(e);
			}
			catch (Error e) {
				fireServerErrorOccurred(e);
			}
			finally {
				conn = null;
			}
		}
	}

	Thread getThread()
	{
		return thread;
	}

	byte getState()
	{
		return conn.getState();
	}

	void setState(byte state)
	{
		conn.setState(state);
	}

	void abort(String message)
	{
		conn.abort(this, message);
	}

	/**
	 * A call of the partner that arrives while a callback to it waits for its reply is refused:
	 * the partner's call that the callback serves is still running.
	 */
	public void handleCallback(RfcIoOpenCntl cntl, String functionName) throws RfcException
	{
		cntl.RfcRaiseErrorMessage("CALLBACK_REJECTED", "Server " + server.getServerName() + " does not serve " + functionName
				+ " during a callback", null, '\0', null, null);
	}

	void fireServerExceptionOccurred(Exception exception)
	{
		server.fireServerExceptionOccurred(this, conn, exception);
	}

	void fireServerErrorOccurred(Error error)
	{
		server.fireServerErrorOccurred(this, conn, error);
	}

	/** The connection is done with: it leaves the server. */
	void removeConnectionHandle()
	{
		server.removeConnection(conn);
	}

	/**
	 * A call starts: the session of the connection, or a new one, gets its context.
	 *
	 * @return the session id
	 */
	String callStartedInternal() throws JCoException
	{
		String sessionId = conn.getSessionId();
		if (sessionId == null) {
			sessionId = conn.getConnectionId() + '-' + System.nanoTime();
		}
		JCoRuntimeFactory.getRuntime().getSessionManager().getRuntimeContext(sessionId, true);
		return sessionId;
	}

	/** A call of the session ended: its context was used now. */
	void callFinishedInternal(String sessionId)
	{
		JCoRuntimeFactory.getRuntime().getSessionManager().getRuntimeContext(sessionId, false);
	}

	/** The session of the connection ends: its context is dropped. */
	void sessionClosingInternal(String message, boolean isError)
	{
		String sessionId = conn.getSessionId();
		if (sessionId != null) {
			AbstractSessionManager sessions = JCoRuntimeFactory.getRuntime().getSessionManager();
			Context context = sessions.getRuntimeContext(sessionId, false);
			if (context != null) {
				sessions.releaseRuntimeContext(context);
			}
			conn.sessionId = null;
		}
		if (isError && Trace.isOn(Trace.ERROR)) {
			Trace.fireTrace(Trace.ERROR, "[JCoAPI] Session " + sessionId + " closed: " + message);
		}
	}

	/** @return false when the security handler refuses the logon */
	boolean checkAuthentication(ServerAuthenticationDataInternal[] authenticationData)
	{
		if (server.securityHandler == null) {
			return true;
		}
		try {
			server.securityHandler.checkAuthentication(ctx, authenticationData);
			return true;
		}
		catch (JCoApplicationAuthenticationException e) {
			return false;
		}
	}

	boolean checkAuthorization(String functionName, ServerAuthorizationData authorizationData)
	{
		return server.securityHandler == null || server.securityHandler.checkAuthorization(ctx, functionName, authorizationData);
	}

	/** @return the function of the server's repository; RFC_PING, the logon check, is every server's */
	JCoFunction getFunction(String name)
	{
		if (name.equals("RFC_PING")) {
			return StaticFunctionTemplates.getRFC_PINGTemplate().getFunction();
		}
		return server.getFunction(name);
	}

	/**
	 * Runs the application's function handler; the listeners hear of what it throws. RFC_PING needs
	 * no handler.
	 */
	protected void dispatchRequest(JCoFunction function) throws AbapException, AbapClassException
	{
		if (function.getName().equals("RFC_PING")) {
			return;
		}
		try {
			if (server.functionHandler == null) {
				throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "No function handler set at server " + server.getServerName());
			}
			server.functionHandler.handleRequest(ctx, function);
		}
		catch (AbapException | AbapClassException | RuntimeException e) {
			fireServerExceptionOccurred(e);
			throw e;
		}
		catch (Error e) {
			fireServerErrorOccurred(e);
			throw e;
		}
	}

	boolean onCheckTID(String tid)
	{
		return server.tidHandler == null || server.tidHandler.checkTID(ctx, tid);
	}

	void onCommit(String tid)
	{
		if (server.tidHandler != null) {
			server.tidHandler.commit(ctx, tid);
		}
	}

	void onRollback(String tid)
	{
		if (server.tidHandler != null) {
			server.tidHandler.rollback(ctx, tid);
		}
	}

	void onConfirmTID(String tid)
	{
		if (server.tidHandler != null) {
			server.tidHandler.confirmTID(ctx, tid);
		}
	}
}
