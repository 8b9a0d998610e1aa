/*
 * Serves one inbound RFC connection: it accepts the partner, waits for requests, checks who may
 * call, and runs each request through a server worker before sending the results back. listen is
 * the per-request entry point and needs accept to have run first. After RfcListen and the
 * authorization checks, it routes by function name to the tRFC, bgRFC, confirm and unit-state
 * handlers or to dispatchRequest. Replayed tRFC and bgRFC calls run on sub handles from
 * createSubHandle, which take over the shared rfcHandle field and are swapped back in finally
 * blocks. executeCallback calls back to the partner during a request, and a communication failure
 * there is stored in callbackException, which makes dispatchRequest cancel the running request.
 * beginCall and endCall wrap each dispatched call with passport and monitor bookkeeping that is
 * shared through inherited fields.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.ServerPassportManager;
import com.sap.conn.jco.server.JCoServerAuthenticationData;
import com.sap.conn.jco.server.JCoServerCallType;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARFCSSTATE;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.engine.BgRfcRecorderInfo;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.RfcGetName;
import com.sap.conn.rfc.engine.RfcImp;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPlaybackInfo;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;
import com.sap.jdsr.writer.DsrFactory;
import com.sap.jdsr.writer.DsrIPassport;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class AbstractServerConnection extends AbstractConnection {

	/**
	 * Bits of the connection state byte. accept sets STATE_LISTENING, and the replay handlers set
	 * the background flags on the worker state and clear them again in their finally blocks.
	 */
	protected static final byte STATE_TO_BE_CLOSED = 0x01;
	protected static final byte STATE_LISTENING = 0x08;
	protected static final byte STATE_BACKGROUND_TASK = 0x10;
	protected static final byte STATE_BACKGROUND_UNIT = 0x20;
	/**
	 * Equals STATE_BACKGROUND_TASK | STATE_BACKGROUND_UNIT (0x10 | 0x20), so a test like (state &
	 * STATE_TRANSACTION) != 0 is true during either tRFC or bgRFC replay.
	 */
	protected static final byte STATE_TRANSACTION = 0x30;

	/**
	 * Set by executeCallback when a callback fails with an RfcException that is neither rc 2 nor
	 * rc 24. While it is set, further callbacks are refused and dispatchRequest cancels the
	 * request. accept and the cancel path in dispatchRequest reset it to null.
	 */
	private RfcException callbackException;

	private ServerInternal server;

	/**
	 * Stays null until accept succeeds, then holds "<connection handle>-<server key>".
	 */
	private String connectionId;

	/**
	 * One instance that is reused for every session. updateAuthorizationData clears and refills it
	 * when a new session is authenticated, and dispatchRequest passes it to checkAuthorization for
	 * each function.
	 */
	private final ServerAuthorizationData authorizationData = new ServerAuthorizationData();

	AbstractServerConnection(ServerInternal server) {
		this.server = server;
	}

	protected String getConnectionId() {
		return connectionId;
	}

	protected ServerInternal getServer() {
		return server;
	}

	@Override
	public JCoAttributes getAttributes() throws JCoException {
		// The activity timestamp is updated before any check, so a call that returns null or
		// throws still counts as activity.
		last_active_timestamp = System.currentTimeMillis();
		// Returns null before any attributes have been fetched, even if the handle is already
		// invalid. The 121 error is raised only once attributes exist.
		if (attributes.isInitial()) return null;
		if (!isValid()) {
			throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
		}
		return attributes;
	}

	@Override
	protected void disconnect() throws JCoException {
		// Clears the 0x02 bit that accept sets and keeps all other bits. For example, 0x0A becomes
		// 0x08, because state & ~2 already contains the high bits. The passport call counter also
		// starts again at zero.
		setState((byte)(state & 0xF0 | state & ~2));
		callCounter = 0;
		// When isValidForDisconnect reports false, the state is still reset, but the connection is
		// neither removed from the server nor disconnected.
		if (!isValidForDisconnect()) return;
		server.removeConnection(this);
		disconnectAbstractConnection();
	}
	
	/**
	 * Hook for subclasses that need a different validity test before disconnecting. By default it
	 * is the same as isValid.
	 */
	protected boolean isValidForDisconnect() {
		return isValid();
	}

	@Override
	public boolean canUseCachedValues() {
		return true;
	}

	/**
	 * Builds a jDSR passport from the bytes that dispatchRequest read with RfcGetClientId. Returns
	 * null when no bytes arrived or when the library rejects them, so the caller skips all
	 * passport handling for this call.
	 */
	protected DsrIPassport getDsrPassport() {
		if (passport_bytes == null) { // sender did not send a passport
			if (Trace.isOn(Trace.INFO3)) Trace.fireTrace(Trace.INFO3, "[JCoAPI] DSR Passport was not sent from client side");
			return null;
		}
		DsrIPassport passport = DsrFactory.makeDsrPassport();
		if (!passport.setByNetPassport(passport_bytes)) { // create passport, receives bytes
			final int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
			// The failed parse is always traced. Bit 0x10 of the internal mode only decides
			// whether it is traced at ERROR or at INFO3.
			int logLevel = (mode & 0x10) != 0 ? Trace.ERROR : Trace.INFO3;
			// The buffer is sized as 60 plus two characters per byte, because hex encoding doubles
			// the length. For example, a 230-byte passport reserves 520 characters.
			Trace.fireTrace(
				logLevel, new StringBuilder(60 + 2 * passport_bytes.length)
				.append("[JCoAPI] jDSR library cannot parse the received passport [")
				.append(Codecs.Hex.encode(passport_bytes)).append(']').toString());
			return null;
		}
		if (Trace.isOn(Trace.INFO3))
			Trace.fireTrace(Trace.INFO3, new StringBuilder(80 + 2 * passport_bytes.length)
				.append("[JCoAPI] getDsrPassport for connection with handle [")
				.append(getConnectionHandle()).append('/').append(getConversationID())
				.append("] passport=[").append(Codecs.Hex.encode(passport_bytes)).append(']').toString());
		return passport;
	}

	/**
	 * Starts monitoring for one dispatched call. dispatchRequest calls it only when throughput or
	 * the middleware monitor is on, and only after passport_bytes, rfm_name and start_time are
	 * set. The passport manager step runs first, then the JARM monitor (bit 1 of the internal
	 * mode), then the DSR record (bit 2). endCall closes the same three in the same order.
	 */
	protected void beginCall() {
		final int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
		try {
			ServerPassportManager pm = RuntimeEnvironment.getServerPassportManager();
			if (pm != null) {
				try {
					DsrIPassport passport = getDsrPassport();
					// Counts every call made while a passport manager exists, whether or not a
					// passport arrived, so the number given to the passport is the position of the
					// call on this connection since the last disconnect.
					callCounter++;
					if (passport != null) {
						if (Trace.isOn(Trace.INFO2)) {
							Trace.fireTrace(Trace.INFO2, new StringBuilder(120)
								.append("[JCoAPI] JCoServer.beginCall() for '").append(rfm_name).append("' - Root context ID: ")
								.append(Codecs.Hex.encode(passport.getRootContextIdBytes())).toString());	
						}
						passport.setConnectionCounter(callCounter);
						// If the handle carries its own connection UUID, it replaces the
						// connection ID received in the passport. The traces show the value before
						// and after the overwrite.
						if (rfcHandle.rfc_uuid_set) {
							if (Trace.isOn(Trace.INFO3)) {
								Trace.fireTrace(Trace.INFO3, new StringBuilder(140)
									.append("[JCoAPI] JCoServer.beginCall() for '").append(rfm_name).append("' - Received connection ID in passport: ")
									.append(Codecs.Hex.encode(passport.getConnectionIdBytes())).toString());
							}
							passport.setConnectionIdBytes(rfcHandle.rfc_uuid);
							if (Trace.isOn(Trace.INFO3)) {
								Trace.fireTrace(Trace.PATH2, new StringBuilder(130)
									.append("[JCoAPI] JCoServer.beginCall() for '").append(rfm_name).append("' - Connection ID set by JCo : ")
									.append(Codecs.Hex.encode(rfcHandle.rfc_uuid)).toString());
								Trace.fireTrace(Trace.INFO3, new StringBuilder(130)
									.append("[JCoAPI] JCoServer.beginCall() for '").append(rfm_name).append("' - Connection ID in passport: ")
									.append(Codecs.Hex.encode(passport.getConnectionIdBytes())).toString());
							}
						}
						// Keyed by identityHashCode(this). endCall uses the same key for
						// requestFinished, so the manager can pair the start and end of the call
						// on this connection.
						pm.requestStarted(System.identityHashCode(this), passport, rfm_name);	
					}
				} catch (Throwable th) {
					if (Trace.isOn(Trace.ERROR)) {
						String msg = new StringBuilder(200)
							.append("[JCoAPI] JCoServer.beginCall(): cannot get jDSR passport for call '")
							.append(rfm_name).append("', because of ").append(th.toString()).toString();
						// The stack trace is attached only at INFO3. At lower levels only the
						// message line is written.
						if (Trace.isOn(Trace.INFO3)) Trace.fireTrace(Trace.ERROR, msg, th);
						else Trace.fireTrace(Trace.ERROR, msg);
					}
					// With bit 0x10 of the internal mode clear, the failure is rethrown: runtime
					// exceptions and errors as they are, checked throwables wrapped in a
					// RuntimeException. With the bit set, it is only traced and beginCall goes on
					// to the monitors.
					if ((mode & 0x10) == 0) {
						if (th instanceof RuntimeException) {
							throw (RuntimeException)th;
						} else if (th instanceof Error) {
							throw (Error)th;
						} else {
							throw new RuntimeException(th);
						}
					}	
				}
			}
			if ((mode & 1) != 0) {
				jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JCoServer");
				if (jarm_monitor != null) {
					jarm_monitor.startComponent("com.sap.conn.jco.JCoServer");
				}
			}
			if ((mode & 2) != 0) {
				// The DSR monitor is created lazily and only once a passport has arrived. Later
				// calls on this connection reuse it, and calls without a passport open no record.
				if (dsr_monitor == null && passport_bytes != null) dsr_monitor = Dsr.createMonitor();
				if (dsr_monitor != null && passport_bytes != null) {
					dsr_monitor.openDsrRecord(getConnectionHandle(), 1, passport_bytes, start_time);
				}
			}
		} catch (RuntimeException ex) {
			// Any runtime failure in the monitoring setup is traced critically and then passed on,
			// so dispatchRequest stops before the worker runs.
			Trace.fireTraceCritical("[JCoAPI] JCoServer.beginCall() throws", ex);
			throw ex;
		}
	}

	/**
	 * Ends monitoring for the call that beginCall started, using the byte counts and times that
	 * dispatchRequest copied into the inherited fields. It never throws. A rethrow from the
	 * passport manager step skips the JARM and DSR steps and is then absorbed by the outer catch,
	 * which traces it.
	 */
	private void endCall() {
		try {
			final int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
			try {
				ServerPassportManager pm = RuntimeEnvironment.getServerPassportManager();
				if (pm != null) {
					try {
						pm.requestFinished(System.identityHashCode(this),
								num_sent_bytes, num_received_bytes);
					} catch(Throwable th) {
						if (Trace.isOn(Trace.ERROR)) {
							Trace.fireTrace(Trace.ERROR, new StringBuilder(200)
								.append("[JCoAPI] JCoServer.endCall(): exception within jDSR component '")
								.append(rfm_name).append("', because of ").append(th.toString()).toString());
						}
						// Same rule as in beginCall: with bit 0x10 clear the failure is rethrown.
						// Here it only reaches the outer catches, which stop the remaining steps.
						if ((mode & 0x10) == 0) {
							if (th instanceof RuntimeException) {
								throw (RuntimeException)th;
							} else if (th instanceof Error) {
								throw (Error)th;
							} else {
								throw new RuntimeException(th);
							}
						}
					}
				}
				if ((mode & 1) != 0 && jarm_monitor != null) {
					try {
						// The JARM request is ended with the total of sent and received bytes. For
						// example, 1200 sent plus 300 received reports 1500. Failures here are
						// only traced and do not stop the DSR step.
						jarm_monitor.setUser(attributes.getUser());
						long sum = num_sent_bytes + num_received_bytes;
						jarm_monitor.endComponent(sum);
						jarm_monitor.endRequest(sum);
						jarm_monitor = null;

					} catch (Exception ex) {
						if (Trace.isOn(Trace.ERROR)) {
							Trace.fireTrace(Trace.ERROR, "[JCoAPI] JCoServer.endCall() caught exception:", ex);
						}
					}
				}
				// A DSR record is closed only under the same conditions that let beginCall open
				// one: mode bit 2, an existing monitor and received passport bytes.
				if ((mode & 2) != 0 && dsr_monitor != null
						&& passport_bytes != null) {
					dsr_monitor.closeDsrRecord(getConnectionHandle(), 1,
							rfm_name, time_total, time_middleware, time_handle_request,
							num_sent_bytes, num_received_bytes);
				}
			} catch (RuntimeException ex) {
				Trace.fireTraceCritical("[JCoAPI] JCoServer.endCall() throws", ex);
				throw ex;
			}
		} catch (Throwable th) {
			Trace.fireTrace(Trace.ERROR, "[JCoRFC] listen caught an exception or error of endCall() "
					+ th.toString(), th);
			if (th instanceof Exception) {
				Trc.criticalTrace("Application has thrown an exception in endCall() ", (Exception) th);
			} else {
				Trc.criticalTrace("Application has thrown an error in endCall() ", (Error) th);
			}
		}
	}

	/**
	 * Binds or releases the session ID of this connection. For a stateful call, the first ID is
	 * stored and the same ID may be set again. A different ID while one is stored fails with 136.
	 * For example, "A" then "A" succeeds, but "A" then "B" throws. A stateless call clears the
	 * stored ID.
	 */
	protected void setSessionState(boolean stateful, String sesId) {
		if (!isValid()) {
			throw new JCoRuntimeException(121, "JCO_ERROR_NULL_HANDLE",
					"Invalid rfcHandle==null encountered in setSessionState(" + stateful + ')');
		}
		if (stateful) {
			if (sessionId == null) {
				sessionId = sesId;
			} else if (!sessionId.equals(sesId)) {
				throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
						"Unable to set the session id [" + sesId
								+ "] because the previous session [" + sessionId
								+ "] has not been closed");
			}
		} else {
			sessionId = null;
		}
	}

	@Override
	protected MonitoredConnectionData getMonitoredData() {
		MonitoredConnectionData md = super.getMonitoredData();
		// The application falls back to an empty string when the server has no
		// "jco.server.application" property, so the monitored data never carries null there.
		md.application = server.getProperty("jco.server.application");
		if (md.application == null) md.application = "";
		md.connType = "SERVER (conn)";
		md.group = server.getServerKey();
		return md;
	}

	/**
	 * Calls a function back on the partner over the connection that is serving the current
	 * request. It collects the active parameters, sends them with RfcCall, waits for the results
	 * with RfcReceive, maps engine failures to JCo exceptions and adds timings and byte counts to
	 * throughput. Any failure other than rc 2 or rc 24 also poisons the connection through
	 * callbackException.
	 */
	protected void executeCallback(AbstractServerWorker serverWorker, String name, DefaultParameterList imp,
			DefaultParameterList imptab, DefaultParameterList chn, DefaultParameterList exp, boolean supportsASXML,  AbapClassException.Mode classExceptionMode) throws JCoException {
		long tstart = 0, ttotal = 0, tmiddleware = 0, tAtServer = 0, tmarshall = 0, tunmarshall = 0, now = 0;
		long receivedBytes = 0, sentBytes = 0;
		if (Trace.isOn(Trace.INFO)) {
			Trace.fireTrace(Trace.INFO, "[JCoRFC] Executing " + name + " for handle " + getConnectionHandle());
		}
		ttotal = System.currentTimeMillis();

		// After one failed callback, every later callback on this connection fails immediately,
		// with the stored failure as the cause. Only accept or the cancel path in dispatchRequest
		// clear it.
		if (callbackException != null) {
			throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
					"connection closed due to the previous failure", callbackException);
		}
		if (rfcHandle == null) {
			throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
		}
		try {
			// When no converter exists yet, the attributes are fetched first. The TableParameter
			// objects built below are given the converter.
			if (converter == null) {
				this.getAttributesInternal();
				tAtServer = increaseServerTimeForNewCall(tAtServer);
			}

			tstart = System.currentTimeMillis();

			IRfcParameter[] imports_rfc = null;
			IRfcParameter[] changings_rfc = null;
			IRfcParameter[] exports_rfc = null;
			TableParameter[] tables_rfc = null;

			// Each list contributes only the parameters for which getParameter returns non-null.
			// The array stays null rather than empty when nothing qualifies. For example, an
			// import list of three fields with none returned leaves imports_rfc null.
			if (imp != null) {
				ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
				for (int i = 0; i < imp.metaData.numFields; i++) {
					IRfcParameter param = getParameter(imp, i);
					if (param != null) {
						imports.add(param);
					}
				}
				if (imports.size() > 0) {
					imports_rfc = new IRfcParameter[imports.size()];
					imports_rfc = imports.toArray(imports_rfc);
				}
			}
			if (chn != null) {
				ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
				for (int i = 0; i < chn.metaData.numFields; i++) {
					IRfcParameter param = getParameter(chn, i);
					if (param != null) {
						changings.add(param);
					}
				}
				if (changings.size() > 0) {
					changings_rfc = new IRfcParameter[changings.size()];
					changings_rfc = changings.toArray(changings_rfc);
				}
			}
			if (imptab != null) {
				ArrayList<TableParameter> importTables = new ArrayList<TableParameter>(imptab.metaData.numFields);
				for (int i = 0; i < imptab.metaData.numFields; i++) {
					// A table is passed only when neither its SKIP flag nor its INACTIVE flag is
					// set.
					if ((imptab.flags[i] & DefaultParameterList.SKIP) == 0 && (imptab.flags[i] & DefaultParameterList.INACTIVE) == 0) {
						importTables.add(new TableParameter((DefaultTable) imptab.odata[imptab.metaData.oindex[i]], imptab.metaData.name[i], converter));
					}
				}
				if (importTables.size() > 0) {
					tables_rfc = new TableParameter[importTables.size()];
					tables_rfc = importTables.toArray(tables_rfc);
				}
			}
			if (exp != null) {
				ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
				for (int i = 0; i < exp.metaData.numFields; i++) {
					IRfcParameter param = getParameter(exp, i);
					if (param != null) {
						exports.add(param);
					}
				}
				if (exports.size() > 0) {
					exports_rfc = new IRfcParameter[exports.size()];
					exports_rfc = exports.toArray(exports_rfc);
				}
			}

			// Marshalling time runs from tstart to here. tstart is then moved forward, so the
			// middleware time below does not count it again.
			now = System.currentTimeMillis();
			tmarshall = now - tstart;
			tstart = now;

			// The passport received with the current request is forwarded on the callback so that
			// the partner sees the same client ID.
			if (passport_bytes != null) {
				if (Trace.isOn(Trace.INFO2)) {
					Trace.fireTrace(Trace.INFO2, "[JCoRFC] Execute before RfcSetClientId(" + getConnectionHandle() + ", "
							+ passport_bytes.length + ')');
				}
				rfcHandle.RfcSetClientId(passport_bytes);
				if (Trace.isOn(Trace.INFO2)) {
					Trace.fireTrace(Trace.INFO2, "[JCoRFC] Execute after RfcSetClientId(" + getConnectionHandle() + ", "
							+ passport_bytes.length + ')');
				}
			}

			if (Trace.isOn(Trace.INFO2)) {
				FastStringBuffer buf = new FastStringBuffer();
				buf.append("[JCoRFC] Execute before RfcCall(").append(getConnectionHandle()).append(", ");
				buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
				buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
				buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
				Trace.fireTrace(Trace.INFO2, buf.toString());
				if (imports_rfc != null && Trace.isOn(Trace.INFO3)) {
					for (int i = 0; i < imports_rfc.length; i++) {
						Trace.fireTrace(Trace.INFO3, "[JCoRFC] Sent Parameter " + imports_rfc[i].getName());
					}
				}
				if (tables_rfc != null && Trace.isOn(Trace.INFO3)) {
					for (int i = 0; i < tables_rfc.length; i++) {
						Trace.fireTrace(Trace.INFO3, "[JCoRFC] Sent Table " + tables_rfc[i].getName());
					}
				}
			}

			rfcHandle.RfcCall(name, imports_rfc, exports_rfc, changings_rfc, tables_rfc, supportsASXML, classExceptionMode, null);

			// Sent bytes are counted from the arrays passed to RfcCall, and only when throughput
			// is tracked.
			if (throughput != null) sentBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);

			if (Trace.isOn(Trace.INFO2)) {
				FastStringBuffer buf = new FastStringBuffer();
				buf.append("[JCoRFC] Execute after RfcCall(").append(getConnectionHandle()).append(", ");
				buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
				buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
				buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
				Trace.fireTrace(Trace.INFO2, buf.toString());

				buf.reset();
				buf.append("[JCoRFC] Execute before RfcReceive(").append(getConnectionHandle()).append(", ");
				buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
				buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
				buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
				Trace.fireTrace(Trace.INFO2, buf.toString());

				if (exports_rfc != null && Trace.isOn(Trace.INFO3)) {
					for (int i = 0; i < exports_rfc.length; i++) {
						Trace.fireTrace(Trace.INFO3, "[JCoRFC] Expecting Parameter " + exports_rfc[i].getName());
					}
				}
				if (tables_rfc != null && Trace.isOn(Trace.INFO3)) {
					for (int i = 0; i < tables_rfc.length; i++) {
						Trace.fireTrace(Trace.INFO3, "[JCoRFC] Expecting Table " + tables_rfc[i].getName());
					}
				}
			}

			rfcHandle.RfcReceive(exports_rfc, changings_rfc, tables_rfc, serverWorker);

			// Read before the field is reset, so the trace below still shows the time spent at the
			// server even when throughput has already taken it.
			final long tAtServerTemp = rfcHandle.time_at_server;

			// The server time is added to the running total and the handle field is zeroed. This
			// keeps the next callback from counting it twice.
			if (throughput != null) {
				receivedBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);
				tAtServer = tAtServer + tAtServerTemp;
				rfcHandle.time_at_server = 0;
			}
			// When the engine reports changed attributes, they are refreshed after the receive,
			// and that fetch's server time is also added.
			if (changeAttributes) {
				this.getAttributesInternal();
				tAtServer = increaseServerTimeForNewCall(tAtServer);
			}

			if (Trace.isOn(Trace.INFO2)) {
				FastStringBuffer buf = new FastStringBuffer();
				buf.append("[JCoRFC] Execute after RfcReceive(").append(getConnectionHandle()).append(", ");
				buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
				buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
				buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append("), spent ")
						.append(tAtServerTemp).append("ms at server");
				Trace.fireTrace(Trace.INFO2, buf.toString());
			}

			// Each table's row position is set back to 0 after the results have been received.
			if (tables_rfc != null) {
				for (int i = 0; i < tables_rfc.length; i++) {
					tables_rfc[i].table.row = 0;
				}
			}

			tmiddleware = System.currentTimeMillis() - tstart;

		} catch (RfcException re) {
			final JCoException ex;
			// rc 2 becomes an AbapException with the message details. rc 24 becomes an
			// AbapClassException named by the info, or by the exception instance's class when the
			// info has no name. Both leave the connection usable. Every other rc is stored in
			// callbackException first.
			switch (re.getRc()) {
			case 2:
				ex = new AbapException(re.getMessage(), re.getMessageClass(), re.getMessageType(), re.getMessageNumber(), re.getMessageParameters());
				break;
			case 24:
				AbapClassExceptionInfo classExceptionInfo = re.getClassExceptionInfo();
				ex = new AbapClassException(classExceptionInfo.getMessage(),
					classExceptionInfo.getName() == null ? classExceptionInfo.getExceptionInstance().getClassMetaData().getName() : classExceptionInfo.getName(),
					classExceptionInfo.getExceptionInstance(), classExceptionInfo.getRemoteContext());
				break;
			default:
				callbackException = re;
				ex = generateJCoException(re);
			}
			// The worker's listeners are told about the failure before it is thrown to the caller.
			serverWorker.fireServerExceptionOccurred(ex);
			throw ex;
		} finally {
			// Runs on success and on failure, so a failed callback still counts as a call.
			// tunmarshall is never set here and always adds 0.
			ttotal = System.currentTimeMillis() - ttotal;
			if (throughput != null) {
				synchronized (throughput) {
					throughput.num_calls++;
					throughput.time_marshall += tmarshall;
					throughput.time_middleware += tmiddleware;
					throughput.time_unmarshall += tunmarshall;
					throughput.time_at_server += tAtServer;
					throughput.time_total += ttotal;
					throughput.num_sent_bytes += sentBytes;
					throughput.num_received_bytes += receivedBytes;
				}
			}
		}
	}

	/**
	 * Binds this object to a new inbound connection. It is synchronized on the connection object.
	 */
	protected void accept(RfcAcceptInfo acceptInfo) throws JCoException {
		synchronized (this) {
			// The state is overwritten with the plain value 2 rather than combined with the old
			// bits, and the stored callback failure is dropped, so a reused connection object
			// starts with no leftover flags.
			state = 2;
			callbackException = null;
			// A handle still in use from an earlier accept is released before a new one is opened,
			// so only one engine handle belongs to this object.
			if (rfcHandle != null && rfcHandle.isUsed()) {
				if (Trace.isOn(Trace.ERROR, true)) Trace.fireTrace(Trace.ERROR, "[JCoRFC] Accept was called with still used rfcHandle=" + rfcHandle.hrfc);
				releaseHandle();
			}

			String connParams = acceptInfo.toString();
			if (Trace.isOn(Trace.INFO2, true)) Trace.fireTrace(Trace.INFO2, "[JCoRFC] Accept before RfcAccept(" + connParams + ')');
			try {
				rfcHandle = RfcApi.RfcAccept(acceptInfo, this);
				// Turns on per-handle monitoring when throughput is tracked. executeCallback reads
				// the time_at_server that this collects.
				if (throughput != null) rfcHandle.monitorEnabled = true;
			} catch (RfcException re) {
				if (Trace.isOn(1, true)) Trace.fireTrace(1, "Accept in RfcAccept(" + connParams + ") throws " + re.toString());
				// An engine error in group 101 becomes a configuration error (101). Any other
				// RfcException, or any other throwable, becomes a startup error (129) with the
				// original as its cause.
				if (re.getErrorGroup() == 101) {
					throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
							"Failed to register/start JCoServer connection: " + re.getMessage(), re);
				} else {
					throw new JCoException(129, "JCO_ERROR_SERVER_STARTUP",
							"Failed to register/start JCoServer connection: " + re.getMessage(), re);
				}
			} catch (Throwable t) {
				if (Trace.isOn(1, true)) Trace.fireTrace(1, "Accept in RfcAccept(" + connParams + ") throws " + t.toString());
				throw new JCoException(129, "JCO_ERROR_SERVER_STARTUP",
						"Failed to register JCoServer connection: " + t.getMessage(), t);
			}
			if (Trace.isOn(Trace.INFO2, true)) Trace.fireTrace(Trace.INFO2, "[JCoRFC] Accept after RfcAccept("+ connParams + ")=" + (rfcHandle != null ? Long.valueOf(rfcHandle.hrfc) : "<null>"));
			// STATE_LISTENING is set only after RfcAccept succeeds. listen dispatches a request
			// only while this bit is set.
			state |= STATE_LISTENING;
			connectionId = new StringBuilder(100).append(getConnectionHandle()).append('-').append(server.getServerKey()).toString();
		}
	}

	/**
	 * Sends an abort with the message to the partner. It does nothing when there is no handle.
	 * releaseHandle runs in finally, so the handle is given up whether RfcAbort succeeds or fails,
	 * and an engine failure is rethrown as a JCo exception.
	 */
	protected void abort(String message, boolean shouldSendRequestTime) throws JCoException {
		if (rfcHandle != null) {
			try {
				if (Trace.isOn(Trace.INFO2)) Trace.fireTrace(Trace.INFO2, "[JCoRFC] Abort before RfcAbort(" + getConnectionHandle() + ", " + message + ')');
				rfcHandle.RfcAbort(message, shouldSendRequestTime);
				if (Trace.isOn(Trace.INFO2)) Trace.fireTrace(Trace.INFO2, "[JCoRFC] Abort after RfcAbort(" + getConnectionHandle() + ", " + message + ')');
			} catch (RfcException e) {
				throw generateJCoException(e);
			} finally {
				releaseHandle();
			}
		}
	}

	/**
	 * Aborts the session on behalf of a worker. The session-closing notice goes out first, then
	 * the worker forgets the handle, then the partner is aborted. Failures are reported to the
	 * worker rather than thrown, because the callers are already inside their own error handling.
	 */
	protected void abort(AbstractServerWorker serverWorker, String message) {
		serverWorker.sessionClosingInternal(message, true);
		try {
			serverWorker.removeConnectionHandle();
			abort(message, true);
		} catch (Exception e) {
			serverWorker.fireServerExceptionOccurred(e);
		}
	}
	/**
	 * Waits for one request and handles it. The return value is the engine return code. Codes 6,
	 * 20 and 3, from the call or from an exception, close and release the handle, and the callers
	 * read the returned code. After an application failure that was aborted, it returns 2 for an
	 * exception and 1 for an error.
	 */
	protected int listen(AbstractServerWorker serverWorker) throws JCoException {

		if (rfcHandle == null) {
			throw new JCoException(121, "JCO_ERROR_NULL_HANDLE",
					"Invalid rfcHandle==null encountered in listen method");
		}
		int rc = 0;
		try {
			// The trace looks up rfc_return_codes[rc] by the returned code, so that table has to
			// have an entry for every code RfcListen can return.
			rc = rfcHandle.RfcListen(ServerConnectionConstants.wait_for_request_time);
			if (Trace.isOn(Trace.PATH)) {
				Trace.fireTrace(Trace.PATH2, "[JCoRFC] RfcListen("
						+ getConnectionHandle()
						+ ", "
						+ ServerConnectionConstants.wait_for_request_time
						+ ") = "
						+ ServerConnectionConstants.rfc_return_codes[rc]);
			}
		} catch (RfcException re) {
			int exrc = re.getRc();
			switch (exrc) {
			// rc 0 and rc 7 from an exception are returned with the handle left open. rc 3, 20 and
			// 6 close and release it, and only rc 6 reports the session as closed by the peer
			// without the error flag. rc 25 closes as well but then throws.
			case 0:
			case 7:
				return exrc;
			case 3:
			case 20:
				serverWorker.sessionClosingInternal(re.getMessage(), true);
				serverWorker.removeConnectionHandle();
				rfcHandle.RfcClose();
				releaseHandle();
				return exrc;
			case 6:
				serverWorker.sessionClosingInternal("Session was closed by peer", false);
				serverWorker.removeConnectionHandle();
				rfcHandle.RfcClose();
				releaseHandle();
				return exrc;
			case 25:
				serverWorker.sessionClosingInternal(re.getMessage(), true);
				serverWorker.removeConnectionHandle();
				rfcHandle.RfcClose();
				releaseHandle();
				throw generateJCoException(re);
			default:
				if (Trace.isOn(Trace.ERROR))
					Trace.fireTrace(Trace.ERROR,
							"[JCoRFC] Listen caught an exception from RfcListen(): return code "
									+ ServerConnectionConstants.rfc_return_codes[exrc]);
				throw generateJCoException(re);
			}
		} catch (Throwable t) {
			if (Trace.isOn(Trace.ERROR))
				Trace.fireTrace(Trace.ERROR,
						"[JCoRFC] Error during communication: " + t.getMessage(),
						t);
			throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
					"Error during communication: " + t.getMessage(), t);
		}

		// A request is handled only when RfcListen returned 0 and accept has set STATE_LISTENING.
		// time_for_request is stamped before anything else runs.
		if (rc == 0 && (state & STATE_LISTENING) != 0) {
			rfcHandle.time_for_request = System.currentTimeMillis();
			if (Trace.isOn(Trace.INFO2))
				Trace.fireTrace(Trace.INFO2, "[JCoRFC] DispatchRequest before RfcSncMode(" + getConnectionHandle() + '/' + getConversationID() + ')');
			boolean sncMode = rfcHandle.RfcSncMode();
			if (Trace.isOn(Trace.INFO2))
				Trace.fireTrace(Trace.INFO2, "[JCoRFC] DispatchRequest after RfcSncMode(" + getConnectionHandle()
						+ '/' + getConversationID() + ")=" + (sncMode ? "on" : "off"));
			// With SNC on, the partner's ACL key is checked. Without it, the partner's system ID
			// is checked. A refusal throws 183 before the function name is read, so nothing is
			// dispatched.
			if (sncMode) {
				checkAuthorizationBySNC(serverWorker);
			} else {
				checkAuthorizationBySystem(serverWorker);
			}
			String functionModule = null;
			try {
				// If RfcGetName fails with rc 6, 0 or 7, functionModule stays null. The null check
				// below then throws a communication error, after the handle has already been
				// closed in the rc 6 case.
				functionModule = rfcHandle.RfcGetName();
			} catch (RfcException re) {
				int exrc = re.getRc();
				if (exrc == 6) {
					serverWorker.removeConnectionHandle();
					serverWorker.sessionClosingInternal("Session was closed by peer", false);
					rfcHandle.RfcClose();
					releaseHandle();
				} else if (exrc != 0 && exrc != 7) {
					if (Trace.isOn(Trace.ERROR))
						Trace.fireTrace(Trace.ERROR,
								"[JCoRFC] Listen caught an exception from RfcGetName(): return code "
										+ ServerConnectionConstants.rfc_return_codes[exrc]);
					throw generateJCoException(re);
				}
			}
			if (functionModule == null) {
				JCoException exc = new JCoException(
						JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
						"Listen received null function module for "
								+ getConnectionHandle());
				if (Trace.isOn(Trace.ERROR))
					Trace.fireTrace(Trace.ERROR, exc.getMessage());
				throw exc;
			}
			// Returns the session ID that callFinishedInternal receives in the finally block
			// below. Start and finish are always paired once this line has run.
			String currentSessionID = serverWorker.callStartedInternal();
			try {
				try {
					// The serving thread is recorded on the connection for monitoring before any
					// handler runs.
					Thread currentThread = Thread.currentThread();
					threadId = currentThread.getId();
					threadName = currentThread.getName();

					getAttributesInternal();
					// Authentication runs only while no session ID is stored, that is on the first
					// call of a session. The check consumes the password or certificate held by
					// the handle, so it cannot be repeated for the same logon. On success, the
					// session ID and the authorization data are stored for the following calls.
					if (getSessionId() == null) {
						if (!serverWorker.checkAuthentication(createAuthenticationData(sncMode))) {
							throw new JCoException(120, "JCO_ERROR_EXTENSION",
									"User not authenticated");
						}
						storeSessionIDInConnIfNecessary(currentSessionID);
						updateAuthorizationData(sncMode);
					}
					// The logon passed its checks: the engine answers RFC_PING and RFC_SYSTEM_INFO
					// itself from now on.
					rfcHandle.logonUnchecked = false;
					// Routes fixed protocol function names to their own handlers. Every other name
					// goes through dispatchRequest, which checks authorization per function and
					// uses the repository.
					switch (functionModule) {
					case "ARFC_DEST_SHIP":
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoRFC] Listen before handletRfcRequest("
									+ getConnectionHandle() + '/' + getConversationID() + ')');
						handletRfcRequest(serverWorker);
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoRFC] Listen after handletRfcRequest("
									+ getConnectionHandle() + '/' + getConversationID() + ')');
						break;
					case "ARFC_DEST_CONFIRM":
					case "API_CLEAR_TID":
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoRFC] Listen before handletRfcConfirm("
									+ getConnectionHandle() + '/' + getConversationID() + ')');
						handletRfcConfirm(serverWorker);
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoRFC] Listen after handletRfcConfirm("
									+ getConnectionHandle() + '/' + getConversationID() + ')');
						break;
					case "BGRFC_DEST_SHIP":
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoRFC] Listen before handleBgRfcRequest("
									+ getConnectionHandle() + '/' + getConversationID() + ')');
						handleBgRfcRequest(serverWorker);
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoRFC] Listen after handleBgRfcRequest("
									+ getConnectionHandle() + '/' + getConversationID() + ')');
						break;
					case "BGRFC_DEST_CONFIRM":
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoRFC] Listen before handleBgRfcConfirm("
									+ getConnectionHandle() + '/' + getConversationID() + ')');
						handleBgRfcConfirm(serverWorker);
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoRFC] Listen after handleBgRfcConfirm("
									+ getConnectionHandle() + '/' + getConversationID() + ')');
						break;
					case "RFC_SYSTEM_INFO":
						// the first call of a logon without logon check, the engine answers later ones
						new RfcSystemInfo().execute(rfcHandle);
						break;
					case "BGRFC_CHECK_UNIT_STATE_SERVER":
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoRFC] Listen before handleBgRfcCheckUnitState("
									+ getConnectionHandle() + '/' + getConversationID() + ')');
						handleBgRfcCheckUnitState(serverWorker);
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoRFC] Listen after handleBgRfcCheckUnitState("
									+ getConnectionHandle() + '/' + getConversationID() + ')');
						break;
					default:
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2,
									"[JCoRFC] Listen before dispatchRequest(" + getConnectionHandle() + '/'
											+ getConversationID() + ", " + functionModule + ')');
						dispatchRequest(serverWorker, functionModule);
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2,
									"[JCoRFC] Listen after dispatchRequest(" + getConnectionHandle() + '/'
											+ getConversationID() + ", " + functionModule + ')');
					}
				} finally {
					// A failure in callFinishedInternal is only traced. The request's own outcome,
					// normal or exceptional, is what leaves the method.
					try {
						serverWorker.callFinishedInternal(currentSessionID);
					} catch (Throwable th) {
						Trace.fireTrace(Trace.ERROR,
								"[JCoRFC] Listen caught an application exception in endCall "
										+ th.toString(), th);
						if (th instanceof Exception) {
							Trc.criticalTrace(
									"Application threw an exception from endCall ",
									(Exception) th);
						} else {
							Trc.criticalTrace(
									"Application threw an exception from endCall ",
									(Error) th);
						}
					}
				}
				// The connection is flushed only when the handler completed normally. On any of
				// the exceptions below, the flush is skipped.
				rfcHandle.flushServerConnection();
			} catch (DispatchException de) {
			} catch (RfcException re) {
				// rc 6 closes the handle and returns 6. rc 0 and rc 7 are ignored, and the method
				// returns 0. Any other code is rethrown as a JCo exception.
				int exrc = re.getRc();
				if (exrc == 6) {
					serverWorker.removeConnectionHandle();
					serverWorker.sessionClosingInternal("Session was closed by peer", false);
					rfcHandle.RfcClose();
					releaseHandle();
					return exrc;
				} else if (exrc != 0 && exrc != 7) {
					if (Trace.isOn(Trace.ERROR))
						Trace.fireTrace(Trace.ERROR,
								"[JCoRFC] Listen caught an internal exception: return code "
										+ ServerConnectionConstants.rfc_return_codes[exrc]);
					throw generateJCoException(re);
				}
			} catch (Exception ex) {
				serverWorker.fireServerExceptionOccurred(ex);
				String message = ex.getMessage();
				if (message == null) message = ex.toString();
				Trace.fireTrace(Trace.ERROR, "[JCoRFC] DispatchRequest caught an exception: "
						+ message, ex);
				Trc.criticalTrace("Exception thrown in JCoServer", ex);
				abort(serverWorker, message);
				return 2;
			} catch (Error e) {
				serverWorker.fireServerErrorOccurred(e);
				String message = e.getMessage();
				if (message == null) message = e.toString();
				Trace.fireTraceCritical("[JCoRFC] DispatchRequest caught an error: " + message, e);
				Trc.criticalTrace("Error thrown in JCoServer", e);
				abort(serverWorker, message);
				return 1;
			}
		} else if (rc == 6
				|| rc == 20
				|| rc == 3) {
			serverWorker.removeConnectionHandle();
			if (rc == 6) {
				serverWorker.sessionClosingInternal("Session was closed by peer", false);
				rfcHandle.RfcClose();
			} else if (rc == 20
					|| rc == 3) {
				serverWorker.sessionClosingInternal("Connection was closed by partner", true);
				rfcHandle.RfcClose();
			}
			releaseHandle();
		}
		return rc;
	}

	/**
	 * On a sub handle made by createSubHandle, htRFC points to the original handle. The partner
	 * type is then taken from there and copied onto both the sub handle and the attributes.
	 */
	private void getAttributesInternal() throws JCoException {
		getAttributesAbstractConnection();
		if (rfcHandle.htRFC != null) {
			final char partnerTypeOnCommunicationHandle = rfcHandle.htRFC.partner_type;
			rfcHandle.partner_type = partnerTypeOnCommunicationHandle;
			attributes.partner_type = partnerTypeOnCommunicationHandle;
		}
	}

	private void checkAuthorizationBySystem(AbstractServerWorker serverWorker) throws JCoException {
		String sysID = rfcHandle.sysid;
		// The partner's system ID, as reported by the handle, is checked against the server's
		// allowed systems. A refusal is traced at ERROR and throws 183.
		if (!serverWorker.server.isAuthorized(sysID)) {
			final JCoException exc = new JCoException(183, "JCO_ERROR_SERVER_ACCESS_DENIED",
					"Access denied for system \"" + sysID + '"');
			if (Trace.isOn(Trace.ERROR))
				Trace.fireTrace(Trace.ERROR, exc.getMessage());
			throw exc;
		}
	}

	private void checkAuthorizationBySNC(AbstractServerWorker serverWorker) throws JCoException {
		// Authorization uses only the SNC ACL key. The partner name is read just for the refusal
		// message.
		byte[] sncPartnerKey = rfcHandle.RfcSncPartnerAclKey();
		String sncPartnerName = rfcHandle.RfcSncPartnerName();
		if (!serverWorker.server.isAuthorized(sncPartnerKey)) {
			final JCoException exc = new JCoException(183, "JCO_ERROR_SERVER_ACCESS_DENIED",
					"Access denied for SNC partner \"" + sncPartnerName + '"');
			if (Trace.isOn(Trace.ERROR))
				Trace.fireTrace(Trace.ERROR, exc.getMessage());
			throw exc;
		}
	}

	/**
	 * Rebuilt only when a new session is authenticated in listen. The SSO ticket is always copied,
	 * even when it is null. SNC logons store mode 0 with the partner key and name, and all others
	 * store mode 1 with neither.
	 */
	private void updateAuthorizationData(boolean sncMode) {
		authorizationData.reset();
		authorizationData.setSSOTicket(attributes.getSSOTicket());
		if (sncMode) {
			authorizationData.setAuthorizationData(0,
					rfcHandle.RfcSncPartnerAclKey(), rfcHandle.RfcSncPartnerName());
		} else {
			authorizationData.setAuthorizationData(1, null, null);
		}
	}

	/**
	 * Collects at most three entries, in a fixed order: an SSO ticket if present, SNC data if SNC
	 * is on, then either an X.509 certificate or a user and password, never both. The array is
	 * empty when the handle offers none of these.
	 */
	private ServerAuthenticationDataInternal[] createAuthenticationData(boolean sncMode) throws JCoException {
		final ArrayList<ServerAuthenticationData> data = new ArrayList<ServerAuthenticationData>(4);

		final String ssoTicket = attributes.getSSOTicket();
		if (ssoTicket != null) {
			final ServerAuthenticationData ssoData = new ServerAuthenticationData(JCoServerAuthenticationData.AuthenticationMode.SSO);
			ssoData.setSSOTicket(ssoTicket);
			data.add(ssoData);
		}

		if (sncMode) {
			final ServerAuthenticationData sncData = new ServerAuthenticationData(JCoServerAuthenticationData.AuthenticationMode.SNC);
			sncData.setSNCData(rfcHandle.RfcSncPartnerAclKey(), rfcHandle.RfcSncPartnerName());
			data.add(sncData);
		}

		// When X.509 logon is active, no password is looked at. A missing certificate fails with
		// 107. The active flag is cleared once the certificate has been read, so a later call on
		// this handle takes the password branch.
		if (rfcHandle.isX509CertificateLogonActive()) {
			try {
				String x509CertString = rfcHandle.getX509Certificate();
				if (x509CertString == null) {
					throw new JCoException(107, "JCO_ERROR_PROTOCOL",
						"Server authentication: No client X.509 certificate sent during the TLS handshake, even if it is active through RFC container");
				}
				rfcHandle.clearX509CertificateLogonActive();
				final ServerAuthenticationData x509CertData = new ServerAuthenticationData(JCoServerAuthenticationData.AuthenticationMode.X509);
				x509CertData.setX509Certificate(x509CertString);
				data.add(x509CertData);
			} catch (CertificateEncodingException e) {
				throw new JCoException(107, "JCO_ERROR_PROTOCOL", "Server authentication: X509 encoding failed", e);
			}
		} else {
			final byte[] scrambledPassword = rfcHandle.getPassword();
			if (scrambledPassword != null) {
				// The endianness argument is the inverse of the handle's little-endian flag. A
				// null result means the scrambled length did not fit and is reported as 107.
				byte[] unScrambledPassword = RfcUtilities.ab_unScramblePwd(scrambledPassword, !rfcHandle.isLittleEndian);
				if (unScrambledPassword == null) {
					 throw new JCoException(107, "JCO_ERROR_PROTOCOL",
						"Server authentication: given password length is wrong");
				}
				// Convert into a character array, because it is not possible to zero a string.
				char[] password = RfcImp.convertToCharArray(rfcHandle.getPWCharset(), unScrambledPassword, 0, unScrambledPassword.length);
				// After conversion, the handle's copy is cleared and the unscrambled bytes are
				// overwritten. From here on the only plain copy is the char array given to the
				// authentication data.
				rfcHandle.clearPassword();

				// Zero out the password data
				Arrays.fill(unScrambledPassword, (byte) '\0');

				final ServerAuthenticationData userPasswordData = new ServerAuthenticationData(JCoServerAuthenticationData.AuthenticationMode.USERPWD);
				userPasswordData.setUserAndPassword(attributes.getUser(), password);
				data.add(userPasswordData);
			}
		}

		final ServerAuthenticationDataInternal[] arr = new ServerAuthenticationDataInternal[data.size()];
		data.toArray(arr);
		return arr;
	}

	/**
	 * Called on the first, authenticated call of a session with the ID returned by
	 * callStartedInternal. Each subclass decides whether the connection keeps it.
	 */
	protected abstract void storeSessionIDInConnIfNecessary(String currentSessionID);

	/**
	 * Replays one tRFC LUW. Bit 1 of dwFlag means a STATE table came with the call, and bit 2 asks
	 * for onCheckTID, onCommit and onRollback. handletRfcRequest passes 3 when STATE is active and
	 * 0 otherwise. While the replay runs, the worker is in background-task mode with the TID in
	 * its context, and the finally block puts it back to synchronous.
	 */
	private void playbackTRfc(RfcIoOpenCntl act_cntl, ARFCSDATA data, int dwFlag, ARFCSSTATE state,
			AbstractServerWorker serverWorker) throws RfcException {
		String arfcUser;
		String arfcTid;
		if ((dwFlag & 1) != 0) {
			if (!state.isActive()) {
				throw new RfcException(1, "With/Without state", 104, act_cntl.hrfc, true);
			}
			// With state, the user comes from column 11 of the first STATE row. The TID is the
			// columns 0 to 3 of that row joined together.
			final DefaultTable table = state.getTable();
			table.firstRow();
			arfcUser = table.decodeCHAR(11);
			arfcTid = new StringBuilder(24)
				.append(table.decodeCHAR(0))
				.append(table.decodeCHAR(1))
				.append(table.decodeCHAR(2))
				.append(table.decodeCHAR(3)).toString();
		} else {
			arfcUser = act_cntl.userid;
			// Without state, the user comes from the handle. Asking for a TID check without a
			// STATE table (bit 2 without bit 1) is rejected. Otherwise the TID is 24 '0'
			// characters.
			if ((dwFlag & 2) != 0) {
				throw new RfcException(1, "No State+NoTID+CheckTID", 104, act_cntl.hrfc, true);
			}
			arfcTid = "000000000000000000000000";
		}

		// An inactive DATA table returns before the worker state is touched. An active one with no
		// rows fails with "Empty LUW".
		if (!data.isActive()) return; // nothing to do for an empty call

		final int numRows = data.getNumRows();
		if (numRows == 0) {
			throw new RfcException(1, "Empty LUW", 104, act_cntl.hrfc, true);
		}
		try {
			serverWorker.setState((byte)(this.state | STATE_BACKGROUND_TASK));
			serverWorker.ctx.callType = JCoServerCallType.BACKGROUND_TASK;
			serverWorker.ctx.tid = arfcTid;

			boolean executeTransaction = true;
			if ((dwFlag & 2) != 0) {
				try {
					if (Trace.isOn(Trace.INFO2))
						Trace.fireTrace(Trace.INFO2, "[JCoRFC] playbackTRfc calling onCheckTID(" + getConnectionHandle() + ", " + arfcTid + ')');
					// If onCheckTID returns false, the LUW is skipped: nothing is replayed,
					// committed or rolled back, and the caller still answers the partner. A check
					// that throws becomes an RfcException without a rollback, because it is
					// outside the try whose catch rolls back.
					executeTransaction = serverWorker.onCheckTID(arfcTid);
					if (Trace.isOn(Trace.INFO2))
						Trace.fireTrace(Trace.INFO2, "[JCoRFC] playbackTRfc after onCheckTID(" + getConnectionHandle() + ", " + arfcTid + ")=" + executeTransaction);
				} catch (Exception ex) {
					String message = ex.getMessage();
					if (message == null) message = ex.toString();

					if (Trace.isOn(Trace.INFO2))
						Trace.fireTrace(Trace.INFO2, "[JCoRFC] playbackTRfc onCheckTID(" + getConnectionHandle() + ", " + arfcTid + ") failed with" + ex.toString());
					throw new RfcException(1, "check TID fault: "+ message, 104, act_cntl.hrfc, true);
				}
			}

			if (executeTransaction) {
				try {
					final RfcPlaybackInfo info = new RfcPlaybackInfo();
					info.itab_h = data;
					info.checkParameters();
					final RfcIoOpenCntl origCntl = rfcHandle;
					// The sub handle replaces rfcHandle for the whole replay, so dispatchRequest
					// and getConnectionHandle work on it. The finally below closes it and puts the
					// original back even when the replay fails.
					RfcIoOpenCntl tRfcHandle = createSubHandle(rfcHandle, info);
					rfcHandle = tRfcHandle;
					// The user from the LUW wins when it is non-empty. Otherwise the sub handle
					// keeps the user of the original handle.
					if (arfcUser != null && arfcUser.length() > 0) {
						tRfcHandle.userid = arfcUser;
					} else {
						tRfcHandle.userid = act_cntl.userid;
					}
					try {
						executePlayback(tRfcHandle, serverWorker);
					} catch (RfcException re) {
						if (origCntl.trace) Trc.ab_rfctrc("TRFC Error> playback [" + origCntl.hrfc + "] exited with: " + re.toString() + JCoRuntime.CRLF + ">>>>Abort." + JCoRuntime.CRLF);
						throw re;
					} finally {
						rfcHandle.RfcClose();
						releaseHandle();
						rfcHandle = origCntl;
					}
					// onCommit runs only when a TID check was requested. A failing commit becomes
					// an RfcException that the catch below handles like a replay failure, so the
					// LUW is rolled back.
					if ((dwFlag & 2) != 0) {
						try {
							if (Trace.isOn(Trace.INFO2))
								Trace.fireTrace(Trace.INFO2, "[JCoRFC] playbackTRfc calling onCommit(" + getConnectionHandle() + ", " + arfcTid + ')');
							serverWorker.onCommit(arfcTid);
							if (Trace.isOn(Trace.INFO2))
								Trace.fireTrace(Trace.INFO2, "[JCoRFC] playbackTRfc after onCommit(" + getConnectionHandle() + ", " + arfcTid + ')');
						} catch (Throwable th) {
							if (act_cntl.trace)
								Trc.ab_rfctrc("TRFC Error> server.onCommit(" + arfcTid + ") failed with application exception", th);
							if (Trace.isOn(Trace.INFO2))
								Trace.fireTrace(Trace.INFO2, "[JCoRFC] playbackTRfc onCommit(" + getConnectionHandle() + ", " + arfcTid + ") failed with" + th);
							String message = th.getMessage();
							throw new RfcException(1, "Commit fault: " + (message == null ? th.toString() : message),
									104, act_cntl.hrfc, true);
						}
					}
				} catch (RfcException re) {
					// Every RfcException except rc 6 triggers onRollback. If the rollback itself
					// fails, a "Rollback fault" RfcException is thrown instead of the original
					// error.
					if (re.getRc() != 6) {
						try {
							if (Trace.isOn(Trace.INFO2))
								Trace.fireTrace(Trace.INFO2, "[JCoRFC] playbackTRfc calling onRollback(" + getConnectionHandle() + ", " + arfcTid + ')');
							serverWorker.onRollback(arfcTid);
							if (Trace.isOn(Trace.INFO2))
								Trace.fireTrace(Trace.INFO2, "[JCoRFC] playbackTRfc calling onRollback(" + getConnectionHandle() + ", " + arfcTid + ')');
						} catch (Exception ex) {
							if (act_cntl != null && act_cntl.trace)
								Trc.ab_rfctrc("TRFC Error> server.onRollback(" + arfcTid + ") failed with application exception", ex);
							if (Trace.isOn(Trace.INFO2))
								Trace.fireTrace(Trace.INFO2, "[JCoRFC] playbackTRfc onRollback(" + getConnectionHandle() + ", " + arfcTid + ") failed with" + ex);
							String message = ex.getMessage();
							throw new RfcException(1, "Rollback fault: "
									+ (message == null ? "no message" : message), 104, act_cntl != null ? act_cntl.hrfc : 0, true);
						}
					}
					throw re; // rollback was attempted, pass the original error on
				}
			}
		} finally {
			serverWorker.ctx.callType = JCoServerCallType.SYNCHRONOUS;
			serverWorker.ctx.tid = null;
			serverWorker.setState((byte)(this.state & ~STATE_BACKGROUND_TASK));
		}
	}

	/**
	 * Runs every function recorded on a playback handle, in order. Each pass reads the next name
	 * with ab_RfcDispatchLoc, and rc 6 ends the loop normally. Each function then goes through
	 * dispatchRequest. Because the worker is in a background state, dispatchRequest sends no
	 * exports back and turns application failures into RfcExceptions.
	 */
	private void executePlayback(RfcIoOpenCntl cntl, AbstractServerWorker serverWorker) throws RfcException {
		while (true) {
			String funcName = null;
			try {
				funcName = RfcGetName.ab_RfcDispatchLoc(cntl);
			} catch (RfcException re) {
				if (re.getRc() == 6) break; // no more data

				if (cntl.trace)
					Trc.ab_rfctrc("TRFC> RfcGetName.ab_RfcDispatchLoc[" + cntl.hrfc + "] ex.getRC returned "
							+ re.getRc() + JCoRuntime.CRLF);
				throw re;
			}
			// A null name is skipped and the next one is read, so only an exception ends the loop.
			if (funcName == null) continue;
			if (cntl.trace)
				Trc.ab_rfctrc("TRFC> Call [" + cntl.hrfc + "] dispatched to: "
						+ funcName + JCoRuntime.CRLF);
			try {
				getAttributesInternal();
				dispatchRequest(serverWorker, funcName);
			} catch (Throwable th) {
				String message = th.getMessage();
				throw new RfcException(1, message == null ? th.toString() : message,
						104, getConnectionHandle(), false, th);
			}
		}
	}

	/**
	 * Handles ARFC_DEST_SHIP. It reads the DATA and STATE tables, replays the LUW, and then
	 * answers with the same two tables. If the replay throws, no answer is sent here and the
	 * exception goes up to listen.
	 */
	private void handletRfcRequest(AbstractServerWorker serverWorker) throws RfcException {
		int dwFlag = 0;
		final TableParameter[] tables = new TableParameter[2];

		final ARFCSDATA data = new ARFCSDATA(rfcHandle, "DATA"); // table DATA
		final ARFCSSTATE state = new ARFCSSTATE(rfcHandle, "STATE");	// table STATE

		tables[0] = data;
		tables[1] = state;
		rfcHandle.RfcGetData(null, null, null, tables, serverWorker);
		rfcHandle.ab_rfccount(1);

		// An active STATE table turns on both bits of dwFlag, so the LUW is replayed with state
		// and with the TID check, commit and rollback. Without one, dwFlag stays 0.
		if (state.isActive()) {
			dwFlag = 3;
		}

		playbackTRfc(rfcHandle, data, dwFlag, state, serverWorker);
		rfcHandle.RfcSendData(null, null, tables);
	}

	/**
	 * Handles ARFC_DEST_CONFIRM and API_CLEAR_TID. It reads CALLID and TID, confirms whichever
	 * applies, and answers with empty data. Engine failures are only traced, so listen goes on as
	 * if the confirm had succeeded.
	 */
	private void handletRfcConfirm(AbstractServerWorker serverWorker) {

		final IRfcParameter[] parameters = new IRfcParameter[2];

		final ARFCTIDStructure callid = new ARFCTIDStructure(rfcHandle, "CALLID");
		final ARFCTIDStructure tid = new ARFCTIDStructure(rfcHandle, "TID");

		parameters[0] = callid;
		parameters[1] = tid;

		try {
			rfcHandle.RfcGetData(parameters, null, null, null, serverWorker);
			try {
				if (Trace.isOn(Trace.INFO2))
					Trace.fireTrace(Trace.INFO2, "[JCoRFC] handletRfcConfirm calling onConfirm(" + getConnectionHandle() + ", "
							+ (callid.getLength() == 0 ? tid.toString() : callid.toString()) + ')');
				// CALLID is used when it is non-empty. Otherwise the TID is confirmed.
				serverWorker.onConfirmTID(callid.getLength() == 0 ? tid.toString() : callid.toString());
				if (Trace.isOn(Trace.INFO2))
					Trace.fireTrace(Trace.INFO2, "[JCoRFC] handletRfcConfirm after onConfirm(" + getConnectionHandle() + ", "
							+ (callid.getLength() == 0 ? tid.toString() : callid.toString()) + ')');
			} catch (Throwable th) {
				Trace.fireTraceCritical("[JCoRFC] onConfirm failed:", th);
				if (Trace.isOn(Trace.INFO2))
					Trace.fireTrace(Trace.INFO2, "[JCoRFC] handletRfcConfirm onConfirm(" + getConnectionHandle() + ", "
							+ (callid.getLength() == 0 ? tid.toString() : callid.toString()) + ") failed with " + th);
				// Runtime exceptions and errors from onConfirmTID are rethrown, and the answer is
				// not sent. A checked exception is only traced, and the empty answer still goes
				// out.
				if (th instanceof RuntimeException) {
					throw (RuntimeException)th;
				} else if (th instanceof Error) {
					throw (Error)th;
				}
			}
			rfcHandle.ab_rfccount(0);
			rfcHandle.RfcSendData(null, null, null);
		} catch (RfcException re) {
			Trace.fireTraceCritical("[JCoRFC] onConfirm failed: " + re.toString());
		}
	}

	/**
	 * Replays one bgRFC unit. Every function runs on its own sub handle built from the same
	 * recorder info. Commit follows all functions, and rollback follows any RfcException except rc
	 * 6. A failing rollback is only traced and the original error is rethrown. RfcFinishDispatch
	 * answers the partner also when checkUnitID refused the unit, which then does not run again.
	 */
	private void handleBgRfcRequest(AbstractServerWorker serverWorker) throws RfcException {
		// The state flag is set on the worker before the unit is read, and the finally block
		// clears it together with the unit ID and attributes in the worker context. The context is
		// back to synchronous even when the unit fails.
		boolean executeUnit = false;
		serverWorker.setState((byte)(state | STATE_BACKGROUND_UNIT));
		try {
			final RfcIoOpenCntl origHandle = rfcHandle;
			BgRfcUnit unit = rfcHandle.RfcDispatchUnit(serverWorker);
			RfcAcceptInfo info = new BgRfcRecorderInfo();
			serverWorker.ctx.callType = JCoServerCallType.BACKGROUND_UNIT;
			serverWorker.ctx.bgRfcCallCtx.unitAttributes = unit.getAttributes();
			serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(unit.getUnitId(),  unit.getUnitType());
			try {
				// A throwing checkUnitID becomes an "onCheckUnitID fault" without a rollback,
				// because the try that rolls back has not started yet.
				executeUnit = serverWorker.unitIDHandler.checkUnitID(serverWorker.ctx, serverWorker.ctx.bgRfcCallCtx.unitIdentifier);
			} catch (Exception e) {
				if (Trace.isOn(Trace.ERROR, true))
					Trace.fireTrace(Trace.ERROR, "Exception in onCheckUnitID: " + e.toString(), e);
				String message = e.getMessage();
				if (message == null) message = e.toString();
				throw new RfcException(1, "onCheckUnitID fault: "+ message, 104, origHandle.hrfc, true);
			}
			if (executeUnit) {
				try {
					final RfcIoOpenCntl origCntl = rfcHandle;
					for (int i = 0; i < unit.getFunctionCount(); i++) {
						try {
							// Each function gets a fresh sub handle, and the unit copies function
							// i's data onto it before the replay reads it.
							RfcIoOpenCntl bgRfcHandle = createSubHandle(rfcHandle, info);
							rfcHandle = bgRfcHandle;
							unit.setCurrentFunctionData(i, bgRfcHandle);
							executePlayback(bgRfcHandle, serverWorker);
						} catch (RfcException ex) {
							if (origCntl.trace)
								Trc.ab_rfctrc("BGRFC Error> playback [" + origCntl.hrfc + "] exited with: " + ex.toString() + JCoRuntime.CRLF + ">>>>Abort." + JCoRuntime.CRLF);
							throw ex;
						} finally {
							// rfcHandle is still the original when the sub handle could not be
							// created, and that stays open.
							if (rfcHandle != origCntl) {
								rfcHandle.RfcClose();
								releaseHandle();
							}
							rfcHandle = origCntl;
						}
					}
					try {
						if (Trace.isOn(Trace.INFO2))
							Trace.fireTrace(Trace.INFO2, "[JCoRFC] playbackBgRfc calling onCommit(" + getConnectionHandle() + ", "
									+ Arrays.toString(unit.getUnitId()) + ')');
						// commit runs once, after every function has been replayed. A failure
						// becomes an RfcException with the original handle's number and is caught
						// below like a replay failure.
						serverWorker.unitIDHandler.commit(serverWorker.ctx, serverWorker.ctx.bgRfcCallCtx.unitIdentifier);
					} catch (Throwable th) {
						if (origHandle.trace)
							Trc.ab_rfctrc("BGRFC Error> server.onCommit(" + Arrays.toString(unit.getUnitId()) + ") failed." + th.toString(), th);
						String message = th.getMessage();
						if(message == null) message = th.toString();
						throw new RfcException(1, "Commit fault: " + message, 104, origHandle.hrfc, true);
					}
				} catch (RfcException exc) {
					// For rc 6 the exception is neither rolled back nor rethrown, and the method
					// goes on to RfcFinishDispatch. For every other code, rollback is tried first.
					if (exc.getRc() != 6) {
						try {
							if (Trace.isOn(Trace.INFO2))
								Trace.fireTrace(Trace.INFO2, "[JCoRFC] playbackTRfc calling onRollback(" + getConnectionHandle() + ", "
										+ Arrays.toString(unit.getUnitId()) + ')');
							serverWorker.unitIDHandler.rollback(serverWorker.ctx, serverWorker.ctx.bgRfcCallCtx.unitIdentifier);
						} catch (Exception e) {
							if (origHandle.trace)
								Trc.ab_rfctrc("BGRFC Error> server.onRollback(" + Arrays.toString(unit.getUnitId()) + ") failed." + e.toString(), e);
						}
						throw exc;
					}
				}
			}
			// Reached after a successful unit, after a unit refused by checkUnitID, and after rc
			// 6.
			rfcHandle.ab_rfccount(1);
			rfcHandle.RfcFinishDispatch(unit);
		} finally {
			serverWorker.ctx.callType = JCoServerCallType.SYNCHRONOUS;
			serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
			serverWorker.ctx.bgRfcCallCtx.unitAttributes = null;
			serverWorker.setState((byte)(state & ~STATE_BACKGROUND_UNIT));
		}
	}

	/**
	 * Handles BGRFC_DEST_CONFIRM. It reads UNIT_ID and UNIT_KIND through the static function
	 * template, confirms the unit with the unit ID handler and answers with empty data. The unit
	 * identifier in the worker context is set only for the confirm and is cleared in finally.
	 */
	private void handleBgRfcConfirm(AbstractServerWorker serverWorker) {
		final Converter conv = new Converter(rfcHandle);

		final JCoFunction bgRfcDestConfirm = StaticFunctionTemplates.getBGRFC_DEST_CONFIRMTemplate().getFunction();

		final DefaultParameterList importParams = (DefaultParameterList)bgRfcDestConfirm.getImportParameterList();
		final IRfcParameter[] imports = new IRfcParameter[importParams.getFieldCount()];
		for (int i = 0; i < imports.length; i++) {
			imports[i] = new Parameter(importParams, i, conv);
		}

		try {
			rfcHandle.RfcGetData(imports, null, null, null, serverWorker);

			byte[] unitIDBytes = importParams.getByteArray("UNIT_ID");
			int unitKind = importParams.getInt("UNIT_KIND");

			if (Trace.isOn(Trace.INFO2))
				Trace.fireTrace(Trace.INFO2, "[JCoRFC] handleBgRfcConfirm calling confirmID(" + getConnectionHandle() + ", "
						+ Codecs.Hex.encode(unitIDBytes) + ')');

			serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(unitIDBytes,  BgRfcUnit.convertUnitType(unitKind));
			try {
				serverWorker.unitIDHandler.confirmUnitID(serverWorker.ctx, serverWorker.ctx.bgRfcCallCtx.unitIdentifier);
			} catch (Throwable t) {
				Trace.fireTraceCritical("[JCoRFC] The unit ID handler throws exception from confirmUnitID: " + t.toString(), t);
				// Runtime exceptions and errors from confirmUnitID are rethrown without an answer.
				// Checked exceptions are only traced, and the empty answer is still sent. Engine
				// failures are traced and not passed on.
				if (t instanceof RuntimeException) {
					throw (RuntimeException)t;
				} else if (t instanceof Error) {
					throw (Error)t;
				}
			}
			rfcHandle.ab_rfccount(0);
			rfcHandle.RfcSendData(null, null, null);
		} catch (RfcException e) {
			Trace.fireTraceCritical("[JCoRFC] onConfirm failed: " + e.toString());
		} finally {
			serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
		}
	}

	/**
	 * Handles BGRFC_CHECK_UNIT_STATE_SERVER. It reads UNIT_ID and UNIT_KIND, asks the unit ID
	 * handler for the unit's state and sends it back as the STATE export. Unlike the confirm
	 * handlers, engine failures are traced and then rethrown to listen.
	 */
	private void handleBgRfcCheckUnitState(AbstractServerWorker serverWorker) throws RfcException {
		final Converter conv = new Converter(rfcHandle);

		final JCoFunction bgRfcCheckUnitState = StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate().getFunction();

		final DefaultParameterList importParams = (DefaultParameterList)bgRfcCheckUnitState.getImportParameterList();
		final IRfcParameter[] imports = new IRfcParameter[importParams.getFieldCount()];
		for (int i = 0; i < imports.length; i++) {
			imports[i] = new Parameter(importParams, i, conv);
		}

		final DefaultParameterList exportParams = (DefaultParameterList)bgRfcCheckUnitState.getExportParameterList();
		final IRfcParameter[] exports = new IRfcParameter[exportParams.getFieldCount()];
		for (int i = 0; i < exports.length; i++) {
			exports[i] = new Parameter(exportParams, i, conv);
		}

		try {
			rfcHandle.RfcGetData(imports, null, null, null, serverWorker);

			byte[] unitIDBytes = importParams.getByteArray("UNIT_ID");
			int unitKind = importParams.getInt("UNIT_KIND");

			if (Trace.isOn(Trace.INFO2))
				Trace.fireTrace(Trace.INFO2, "[JCoRFC] handleBgRfcConfirm calling getFunctionUnitState(" + getConnectionHandle() + ", "
						+ Codecs.Hex.encode(unitIDBytes) + ')');

			serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(unitIDBytes, BgRfcUnit.convertUnitType(unitKind));
			JCoFunctionUnitState state = null;
			// If the handler throws a checked exception, state stays null and is passed to
			// BgRfcUnit.convertState as it is. Runtime exceptions and errors are rethrown before
			// anything is sent.
			try {
				state = serverWorker.unitIDHandler.getFunctionUnitState(serverWorker.ctx, serverWorker.ctx.bgRfcCallCtx.unitIdentifier);
			} catch (Throwable t) {
				Trace.fireTraceCritical("[JCoRFC] The unit ID handler throws exception from getFunctionUnitState: " + t.toString(), t);
				if (t instanceof RuntimeException) {
					throw (RuntimeException)t;
				} else if (t instanceof Error) {
					throw (Error)t;
				}
			}
			exportParams.setValue("STATE", BgRfcUnit.convertState(state));

			rfcHandle.ab_rfccount(0);
			rfcHandle.RfcSendData(exports, null, null);
		} catch (RfcException e) {
			Trace.fireTraceCritical("[JCoRFC] getFunctionUnitState failed: " + e.toString());
			throw e;
		} finally {
			serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
		}
	}


	/**
	 * Opens a playback handle that decodes recorded calls with the settings of the live handle.
	 * Client, language, code pages, number format, endianness, partner and own releases, user, SSO
	 * data and serialization formats are copied over. htRFC links back to the original, which
	 * getAttributesInternal uses for the partner type. Failing to open it throws an RfcException
	 * with group 108.
	 */
	private RfcIoOpenCntl createSubHandle(RfcIoOpenCntl orgCntl, RfcAcceptInfo info) throws RfcException {

		RfcIoOpenCntl subHandle = RfcIoControl.ab_rfcaccept(info, null);
		if (subHandle == null) {
			if (orgCntl.trace)
				Trc.ab_rfctrc("Error> Could not open playback handle" + JCoRuntime.CRLF);
			throw new RfcException(1, "Error> ab_rfcaccept failed" + JCoRuntime.CRLF, 108, orgCntl.hrfc, true);
		}

		// Marked stateful, so consecutive functions of the same LUW or unit run on one handle
		// state.
		subHandle.setStateful(true);

		subHandle.destination = orgCntl.destination;
		orgCntl.copyRawCPICConversationID(subHandle);

		subHandle.mandt = orgCntl.mandt;
		subHandle.lang = orgCntl.lang;

		subHandle.setCodepage(orgCntl.getCodepage());
		subHandle.intformat = orgCntl.intformat;
		subHandle.isLittleEndian = orgCntl.isLittleEndian;
		subHandle.setCommunicationCodepage(orgCntl.getCommunicationCodepage());

		subHandle.pcs = orgCntl.pcs;
		subHandle.real_pcs = orgCntl.real_pcs;

		subHandle.trace = orgCntl.trace;

		subHandle.htRFC = orgCntl;
		subHandle.th_client_id = orgCntl.th_client_id;

		subHandle.kernel_rel = orgCntl.kernel_rel;
		subHandle.partner_rel = orgCntl.partner_rel;
		subHandle.partner_type = orgCntl.partner_type;

		subHandle.own_type = orgCntl.own_type;
		subHandle.own_rel = orgCntl.own_rel;

		subHandle.rfc_role = orgCntl.rfc_role;
		subHandle.target = orgCntl.target;
		subHandle.inetAddress = orgCntl.inetAddress;
		subHandle.mysapsso2 = orgCntl.mysapsso2;
		subHandle.userid = orgCntl.userid;

		subHandle.version = orgCntl.version;
		subHandle.serializationFormatRead = orgCntl.serializationFormatRead;
		subHandle.serializationFormatWrite = orgCntl.serializationFormatWrite;
		subHandle.serializationFormatFix = orgCntl.serializationFormatFix;

		return subHandle;
	}

	/**
	 * Runs one function call from the partner. It checks authorization, fetches the function from
	 * the repository, reads the inbound parameters with RfcGetData, hands the function to the
	 * worker, then sends exports, changings and tables back with RfcSendData. Failures the method
	 * handles itself end in DispatchException. In a background transaction, application failures
	 * become RfcExceptions so the replay can roll back. Timing and byte counts go to throughput,
	 * and endCall runs in finally.
	 */
	private void dispatchRequest(AbstractServerWorker serverWorker, final String functionModule) throws RfcException, Exception, DispatchException {
		long tstart = 0, tmarshall = 0, tunmarshall = 0, tmiddleware = 0, now = 0,
				trequest = 0, receivedBytes = 0, sentBytes = 0;
		JCoFunction function = null;
		long ttotal = System.currentTimeMillis();
		try {
			if (Trace.isOn(Trace.INFO2)) Trace.fireTrace(Trace.INFO2, "[JCoRFC] Dispatching request for "
							+ getConnectionHandle() + ": " + functionModule);

			// Authorization is checked per function name against the data stored when the session
			// was authenticated. A refusal throws 120 before the repository is asked.
			final boolean authorized = serverWorker.checkAuthorization(functionModule, authorizationData);
			if (!authorized) {
				throw new JCoException(120, "JCO_ERROR_EXTENSION",
						"Not authorized to execute " + functionModule);
			}

			// Both a repository failure and a missing function end as 123. Only the failure keeps
			// the original exception as its cause.
			try {
				function = serverWorker.getFunction(functionModule);
			} catch (Exception ex) {
				String message = "'" + functionModule
						+ "' could not be queried from the server repository";
				Trace.fireTraceCritical("[JCoRFC] " + message + " because of:", ex);
				throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND", message, ex);
			}
			if (function == null) {
				String message = "'" + functionModule + "' could not be found in the server repository";
				Trace.fireTraceCritical("[JCoRFC] " + message);
				throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND", message);
			}

			// The function takes the handle's ABAP class exception mode unless that mode is OFF,
			// in which case the function's own setting stays.
			if (rfcHandle.abapClassExceptionMode != AbapClassException.Mode.OFF) {
				function.setAbapClassExceptionMode(rfcHandle.abapClassExceptionMode);
			}

			tstart = System.currentTimeMillis();

			final DefaultParameterList imp = (DefaultParameterList) function.getImportParameterList();
			final DefaultParameterList chn = (DefaultParameterList) function.getChangingParameterList();
			final DefaultParameterList exp = (DefaultParameterList) function.getExportParameterList();
			final DefaultParameterList tab = (DefaultParameterList) function.getTableParameterList();

			IRfcParameter[] imports_rfc = null;
			IRfcParameter[] changings_rfc = null;
			IRfcParameter[] exports_rfc = null;
			TableParameter[] tables_rfc = null;

			if (imp != null) {
				ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
				for (int i = 0; i < imp.metaData.numFields; i++) {
					IRfcParameter param = getParameter(imp, i);
					if (param != null) {
						imports.add(param);
					}
				}
				if (imports.size() > 0) {
					imports_rfc = new IRfcParameter[imports.size()];
					imports_rfc = imports.toArray(imports_rfc);
				}
			}
			if (chn != null) {
				ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
				for (int i = 0; i < chn.metaData.numFields; i++) {
					IRfcParameter param = getParameter(chn, i);
					if (param != null) {
						changings.add(param);
					}
				}
				if (changings.size() > 0) {
					changings_rfc = new IRfcParameter[changings.size()];
					changings_rfc = changings.toArray(changings_rfc);
				}
			}
			if (exp != null) {
				ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
				for (int i = 0; i < exp.metaData.numFields; i++) {
					IRfcParameter param = getParameter(exp, i);
					if (param != null) {
						exports.add(param);
					}
				}
				if (exports.size() > 0) {
					exports_rfc = new IRfcParameter[exports.size()];
					exports_rfc = exports.toArray(exports_rfc);
				}
			}
			if (tab != null) {
				ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);
				for (int i = 0; i < tab.metaData.numFields; i++) {
					if ((tab.flags[i] & DefaultParameterList.SKIP) == 0 && (tab.flags[i] & DefaultParameterList.INACTIVE) == 0) {
						// Each table parameter keeps its index i in the list, so later steps can
						// update flags and objects for exactly that table.
						tables.add(new TableParameter((DefaultTable) tab.odata[tab.metaData.oindex[i]], tab.metaData.name[i], converter, i));
					}
				}
				if (tables.size() > 0) {
					tables_rfc = new TableParameter[tables.size()];
					tables_rfc = tables.toArray(tables_rfc);
				}
			}

			now = System.currentTimeMillis();
			tmarshall = now - tstart;
			tstart = now;

			if (Trace.isOn(Trace.INFO2)) {
				FastStringBuffer buf = new FastStringBuffer();
				buf.append("[JCoRFC] DispatchRequest before RfcGetData(").append(getConnectionHandle()).append(", ");
				buf.append(functionModule).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
				buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
				buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
				Trace.fireTrace(Trace.INFO2, buf.toString());
			}

			rfcHandle.RfcGetData(imports_rfc, exports_rfc, changings_rfc, tables_rfc, serverWorker);

			if (Trace.isOn(Trace.INFO2)) {
				FastStringBuffer buf = new FastStringBuffer();
				buf.append("[JCoRFC] DispatchRequest after RfcGetData(").append(getConnectionHandle()).append(", ");
				buf.append(functionModule).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
				buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
				buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
				Trace.fireTrace(Trace.INFO2, buf.toString());
			}

			// Refreshing the attributes may lose the SSO ticket. A ticket present before the
			// refresh is put back when the refresh returns none.
			if (changeAttributes) {
				final String savedTicket = attributes.sso_ticket;
				this.getAttributesInternal();
				if (attributes.sso_ticket == null && savedTicket != null) {
					attributes.sso_ticket = savedTicket;
				}
			}

			now = System.currentTimeMillis();
			tmiddleware = now - tstart;
			tstart = now;

			// If the client sends isSupplied information, an export it did not request gets bits 1
			// and 2 in its list flags. refetchParameter later drops parameters with those bits.
			if (exports_rfc != null && clientSupportsIsSupplied()) {
				for (int i = 0; i < exports_rfc.length; i++) {
					if (!exports_rfc[i].isActive()) {
						exp.flags[exports_rfc[i].getIndex()] |= 3;
					}
				}
			}

			// Inactive tables are flagged with 3 and dropped from the array. Active but empty ones
			// stay and are marked UNCHANGED. Filled ones stay with UNCHANGED cleared. When none
			// remain, tables_rfc becomes null. For example, tables A (inactive), B (0 rows) and C
			// (5 rows) leave the array [B, C].
			if (tables_rfc != null) {
				ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);
				for (int i = 0; i < tables_rfc.length; i++) {
					if (!tables_rfc[i].isActive()) {
						tab.flags[tables_rfc[i].getIndex()] |= 3;
					} else if (tables_rfc[i].getNumRows() == 0) {
						tab.flags[tables_rfc[i].getIndex()] |= DefaultParameterList.UNCHANGED;
						tables.add(tables_rfc[i]);
					} else {
						tables.add(tables_rfc[i]);
						tab.flags[tables_rfc[i].getIndex()] &= ~DefaultParameterList.UNCHANGED;
					}
				}
				if (tables.size() > 0) {
					tables_rfc = new TableParameter[tables.size()];
					tables_rfc = tables.toArray(tables_rfc);
				} else {
					tables_rfc = null;
				}
			}
			if (throughput != null || Middleware.isMonitorOn()) receivedBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);

			if (Trace.isOn(Trace.INFO2)) {
				Trace.fireTrace(Trace.INFO2, "[JCoRFC] DispatchRequest before RfcGetClientId(" + getConnectionHandle() + ')');
			}
			// The passport is read on every request. It replaces the previous call's bytes, or
			// clears them when null, before beginCall and executeCallback use them.
			passport_bytes = rfcHandle.RfcGetClientId();	
			if (Trace.isOn(Trace.INFO2)) {
				Trace.fireTrace(Trace.INFO2, "[JCoRFC] DispatchRequest after RfcGetClientId(" + getConnectionHandle()
					+ "), received " + (passport_bytes == null ? "no passport" : "passport with length " + passport_bytes.length));
			}

			// rfm_name and start_time have to be set before beginCall, which traces the name and
			// opens the DSR record with the start time.
			rfm_name = functionModule;
			start_time = ttotal;
			if (throughput != null || Middleware.isMonitorOn()) beginCall();
			if (Trace.isOn(Trace.INFO2))
				Trace.fireTrace(Trace.INFO2, "[JCoRFC] DispatchRequest before ServerWorker.dispatchRequest("
						+ functionModule + ')');
			try {
				serverWorker.dispatchRequest(function);
				// A failed callback counts even when the application caught its exception: the
				// stored failure is thrown here and takes the cancel path below.
				if (callbackException != null) throw callbackException;
			} catch (Exception exc) {
				// After a failed callback, the session is closed and the handle removed without
				// answering the partner. callbackException is cleared so the connection can serve
				// again after a new accept.
				if (callbackException != null) {
					if (Trace.isOn(Trace.ERROR))
						Trace.fireTrace(Trace.ERROR, "[JCoRFC] dispatchRequest: due to exception during the callback ("
							+ (callbackException.getCause() == null ? "<null>" : callbackException.getCause().toString())
							+ ") request is canceled");
					serverWorker.sessionClosingInternal("Connection closed due to exception during a callback", true);
					serverWorker.removeConnectionHandle();
					callbackException = null;
					throw new DispatchException();
				}

				String message = exc.getMessage();
				if (message == null || message.length() == 0)
					message = exc.toString();
				// In a background tRFC or bgRFC replay, no answer is sent. The exception becomes
				// an RfcException with group 104, so executePlayback and the replay handlers roll
				// back.
				if ((serverWorker.getState() & STATE_TRANSACTION) != 0) {
					if (Trace.isOn(Trace.ERROR)) {
						Trace.fireTrace(Trace.ERROR, "[JCoRFC] dispatchRequest in background transaction caught an application exception: " + exc.toString());
						Trc.criticalTrace("Exception thrown by application running in JCoServer", exc);
					}
					throw new RfcException(1, message, 104, getConnectionHandle(), false, exc);
				} else if (exc instanceof AbapException) {
					AbapException jae = (AbapException) exc;
					if (Trace.isOn(Trace.INFO2)) Trace.fireTrace(Trace.INFO2, "[JCoRFC] dispatchRequest caught an application ABAP exception: " + jae.getMessage());
					try {
						rfcHandle.RfcRaiseErrorMessage(jae.getKey(), jae.getMessage(),
								jae.getMessageClass(), jae.getMessageType(), jae.getMessageNumber(),
								jae.getMessageParameters());
					} catch (RfcException re) {
						Trace.fireTrace(Trace.ERROR, "[JCoRFC] dispatchRequest: RaiseErrorMessage failed: " + re);
					}
					throw new DispatchException();
				} else if (exc instanceof AbapClassException) {
					AbapClassException ace = (AbapClassException) exc;
					Trace.fireTrace(18, "[JCoRFC] dispatchRequest caught an application ABAP class exception: " + ace.getMessage());
					if (rfcHandle.abapClassExceptionMode != AbapClassException.Mode.OFF) {
						try {
							// For CX_REMOTE_APPL_ERROR, an empty DESTINATION attribute is filled
							// with the handle's destination before the exception is raised to the
							// partner.
							if ("CX_REMOTE_APPL_ERROR".equals(ace.getClassName())) {
								final DefaultAbapObject exceptionInstance = (DefaultAbapObject)ace.toAbapObject();
								final String destinationValue = exceptionInstance.getString("DESTINATION");
								if (destinationValue == null || destinationValue.length() == 0) {
									exceptionInstance.internalUpdateAttribute("DESTINATION", rfcHandle.destination);
								}
							}
							rfcHandle.raiseAbapClassException(ace);
						} catch (RfcException re) {
							Trace.fireTrace(Trace.ERROR, "[JCoRFC] dispatchRequest: RaiseAbapClassException failed: " + re);
						}
					} else {	// client does not expect ABAP class exceptions	
						String abortMessage = ace.getClassName() + ": " + ace.getMessage();
						Trace.fireTrace(Trace.INFO2, "[JCoRFC] dispatchRequest: client does not expect ABAP class exceptions, sending a system failure instead: " + abortMessage);
						abort(serverWorker, abortMessage);
					}
					throw new DispatchException();
				} else if (function.getException(message) != null) {
					if (Trace.isOn(Trace.INFO2))
						Trace.fireTrace(Trace.INFO2, "[JCoRFC] dispatchRequest caught an application exception: " + exc.toString());
					try {
						rfcHandle.RfcRaise(message);
					} catch (RfcException re) {
						Trace.fireTrace(Trace.ERROR, "[JCoRFC] dispatchRequest: Raise failed: " + re);
					}
					throw new DispatchException();
				} else {
					if (Trace.isOn(Trace.INFO2))
						Trace.fireTrace(Trace.ERROR, "[JCoRFC] dispatchRequest caught an application non-ABAP exception:", exc);
					else if (Trace.isOn(Trace.ERROR))
						Trace.fireTrace(Trace.ERROR, "[JCoRFC] dispatchRequest caught an application non-ABAP exception: " + exc.toString());
					Trc.criticalTrace("Exception thrown by application running in JCoServer", exc);
				}
				abort(serverWorker, message);
				throw new DispatchException();
			} catch (Error e) {
				String message = e.getMessage();
				Trace.fireTrace(Trace.ERROR, "[JCoRFC] dispatchRequest caught an application error: " + (message == null ? e.toString() : message));
				Trc.criticalTrace("Error thrown by application running in JCoServer", e);
				// An error also becomes an RfcException in a background replay. Otherwise the
				// session is aborted with its message, or with its toString when the message is
				// null.
				if ((serverWorker.getState() & STATE_TRANSACTION) != 0) {
					throw new RfcException(1, (message == null ? e.toString() : message), 104, getConnectionHandle(), false, e);
				}
				abort(serverWorker, message == null ? e.toString() : message);
				throw new DispatchException();
			}

			if (Trace.isOn(Trace.INFO2))
				Trace.fireTrace(Trace.INFO2, "[JCoRFC] DispatchRequest after ServerWorker.dispatchRequest("
						+ functionModule + ')');

			now = System.currentTimeMillis();
			trequest = now - tstart;
			tstart = now;

			// In a background replay, no exports, changings or tables are returned, and
			// RfcSendData gets null for all three.
			if ((state & STATE_TRANSACTION) == 0) {

				if (exports_rfc != null) {
					ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exports_rfc.length);
					for (int i = 0; i < exports_rfc.length; i++) {
						// The application may have replaced parameter objects while it ran, so
						// each export and changing is re-bound to the list's current object.
						// Parameters that refetchParameter drops are left out, and an empty result
						// becomes null.
						IRfcParameter param = refetchParameter(exp, exports_rfc[i]);
						if (param != null) {
							exports.add(param);
						}
					}
					if (exports.size() > 0) {
						exports_rfc = new IRfcParameter[exports.size()];
						exports_rfc = exports.toArray(exports_rfc);
					} else {
						exports_rfc = null;
					}
				}

				if (changings_rfc != null) {
					ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(changings_rfc.length);
					for (int i = 0; i < changings_rfc.length; i++) {
						IRfcParameter param = refetchParameter(chn, changings_rfc[i]);
						if (param != null) {
							changings.add(param);
						}
					}
					if (changings.size() > 0) {
						changings_rfc = new IRfcParameter[changings.size()];
						changings_rfc = changings.toArray(changings_rfc);
					} else {
						changings_rfc = null;
					}
				}
				if (tables_rfc != null) {
					for (int i = 0; i < tables_rfc.length; i++) {
						// Each table parameter is pointed at the list's current table, found by
						// the index stored when the array was built.
						tables_rfc[i].setTable((DefaultTable) tab.odata[tab.metaData.oindex[tables_rfc[i].getIndex()]]);
					}
				}
				now = System.currentTimeMillis();
				tmarshall += now - tstart;
				tstart = now;
			} else {
				tables_rfc = null;
				changings_rfc = null;
				exports_rfc = null;
			}

			if (Trace.isOn(Trace.INFO2)) {
				FastStringBuffer buf = new FastStringBuffer();
				buf.append("[JCoRFC] DispatchRequest before RfcSendData(").append(getConnectionHandle()).append(", ");
				buf.append(functionModule).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
				buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
				buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
				Trace.fireTrace(Trace.INFO2, buf.toString());
			}

			rfcHandle.RfcSendData(exports_rfc, changings_rfc, tables_rfc);
			if (throughput != null || Middleware.isMonitorOn()) sentBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);

			if (Trace.isOn(Trace.INFO2)) {
				FastStringBuffer buf = new FastStringBuffer();
				buf.append("[JCoRFC] DispatchRequest after RfcSendData(").append(getConnectionHandle()).append(", ");
				buf.append(functionModule).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
				buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
				buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
				Trace.fireTrace(Trace.INFO2, buf.toString());
			}

			tmiddleware += System.currentTimeMillis() - tstart;
		} catch (DispatchException de) {
			throw de;
		} catch (RfcException re) {
			throw re;
		} catch (Exception exc) {
			// Any exception not already handled above is reported to the worker, traced, and
			// rethrown to listen, which aborts the session.
			serverWorker.fireServerExceptionOccurred(exc);
			if (Trace.isOn(Trace.INFO2))
				Trace.fireTrace(Trace.ERROR, "[JCoRFC] dispatchRequest caught an exception:", exc);
			else if (Trace.isOn(Trace.ERROR))
				Trace.fireTrace(Trace.ERROR, "[JCoRFC] dispatchRequest caught an exception: " + exc.toString());
			throw exc;
		} catch (Error err) {
			serverWorker.fireServerErrorOccurred(err);
			if (Trace.isOn(Trace.ERROR))
				Trace.fireTraceCritical("[JCoRFC] dispatchRequest caught an error:", err);
			throw err;
		} finally {
			// Runs for every outcome, including a refused authorization, so endCall can run even
			// though beginCall never did. endCall runs once when throughput or the middleware
			// monitor is on: inside the throughput lock when only throughput is on, otherwise
			// after the monitored fields are copied.
			ttotal = System.currentTimeMillis() - ttotal;
			if (throughput != null) {
				synchronized (throughput) {
					throughput.num_calls++;
					throughput.time_marshall += tmarshall;
					throughput.time_unmarshall += tunmarshall;
					throughput.time_middleware += tmiddleware;
					throughput.time_handle_request += trequest;
					throughput.time_total += ttotal;
					throughput.num_sent_bytes += sentBytes;
					throughput.num_received_bytes += receivedBytes;
					if (!Middleware.isMonitorOn()) endCall();
				}
			}
			if (Middleware.isMonitorOn()) {
				time_handle_request = trequest;
				time_middleware = tmiddleware;
				time_total = ttotal;
				num_sent_bytes = sentBytes;
				num_received_bytes = receivedBytes;
				endCall();
			}
		}
	}


	/**
	 * Re-binds one outbound parameter to the current object in its list. It returns null when any
	 * of bits 1, 2 or 3 (mask 0xE) is set in its flags. Types 5 and 42 and tables get their record
	 * replaced. Structures use setStructure when they are a FlatStructure and setRecord otherwise.
	 * Every other type is returned unchanged.
	 */
	private IRfcParameter refetchParameter(DefaultParameterList parameterList, IRfcParameter parameter) {
		int index = parameter.getIndex();
		if ((parameterList.flags[index] & 0xE) != 0) return null;

		switch (parameterList.metaData.type[index]) {
		case 5:
		case 42:
		case AbstractMetaData.TYPE_TABLE:
			break;
		case AbstractMetaData.TYPE_STRUCTURE:
			if (parameter instanceof FlatStructure) {
				((FlatStructure)parameter).setStructure((DefaultStructure)parameterList.odata[parameterList.metaData.oindex[index]]);
				return parameter;
			}
			break;
		default:
			return parameter;
		}
		((ComplexParameter)parameter).setRecord((AbstractRecord)parameterList.odata[parameterList.metaData.oindex[index]]);
		return parameter;
	}

	/**
	 * Without a handle, the client is treated as not sending isSupplied information, and no export
	 * is flagged.
	 */
	private boolean clientSupportsIsSupplied() {
		if (rfcHandle != null) return rfcHandle.receivedIsSupplied;
		return false;
	}

	/**
	 * Control-flow marker for a request that dispatchRequest has already dealt with, by raising to
	 * the partner, aborting, or cancelling after a callback failure. listen catches it and does
	 * nothing further. executePlayback wraps it like any other failure.
	 */
	private static class DispatchException extends Exception {

		static final long serialVersionUID = 3000120080918L;

		private DispatchException() {
			super("foo");
		}
	}

}
