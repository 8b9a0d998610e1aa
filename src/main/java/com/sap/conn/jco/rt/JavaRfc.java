/*
 * Gives each client connection its own RfcClient, which turns the connection's properties and
 * parameter lists into calls on the RFC engine handle the connection holds. In execute, each
 * parameter list becomes an array of engine parameters. The call is then either recorded for a
 * bgRFC unit, sent as part of a t/qRFC LUW, or sent and received synchronously. Any RfcException
 * passes through exception(), so callers only see JCoException types. Each RfcClient has one call
 * context, which getCallContext binds to a connection before it is used.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The middleware of this runtime: the client connections over the RFC engine.
 */
final class JavaRfc extends JCoMiddleware
{
	@Override
	Client getClientInterface()
	{
		// A new client per call, so no two connections share a call context or its recorded calls.
		return new RfcClient();
	}

	/** The calls of the RFC engine for one client connection. */
	static final class RfcClient implements Client
	{
		/**
		 * This is the single context of this client; free clears it, and getCallContext hands it
		 * out.
		 */
		private final RfcCallContext callContext = new RfcCallContext();

		/** A bgRFC unit: its calls are recorded, and shipped at commit. */
		final class RfcCallContext extends CallContext
		{
			/**
			 * Only getCallContext sets this field, so commit needs getCallContext on the same
			 * client first.
			 */
			private ClientConnection connection;
			/**
			 * Holds one entry per execute made while a unit is set, in call order; reset empties
			 * it, commit does not.
			 */
			private final List<Map<String, Object>> calls = new ArrayList<Map<String, Object>>();

			@Override
			void commit() throws JCoException
			{
				try {
					// Sends every call recorded so far under the unit's ID and type, in one
					// invocation.
					connection.rfcHandle.RfcInvokeUnit(unit.unitIdentifier.getID(), unit.unitIdentifier.getType(), calls);
				}
				catch (RfcException e) {
					throw exception(connection, e);
				}
			}

			@Override
			void reset(ClientConnection connection)
			{
				super.reset(connection);
				// The base reset clears unit and tid but not the recorded calls, so they are
				// dropped here before the next unit can reuse this context.
				calls.clear();
			}
		}

		public void connect(ClientConnection connection) throws JCoException
		{
			try {
				RfcOptions options = new RfcOptions();
				// The options come from the connection's properties under the jco.client. prefix
				// and are checked before RfcOpen opens a handle.
				options.setProperties(connection.properties, "jco.client.");
				options.checkParameters();
				connection.rfcHandle = RfcApi.RfcOpen(options);
				// Only set once the handle is open, so a failed open leaves the earlier logon
				// parameters in place.
				connection.logonParams = options;
				connection.getAttributesAbstractConnection();
			}
			catch (RfcException e) {
				throw exception(connection, e);
			}
		}

		public void disconnect(ClientConnection connection)
		{
			connection.releaseHandle();
		}

		public void free(ClientConnection connection)
		{
			callContext.reset(connection);
		}

		public void abort(ClientConnection connection, String message) throws JCoException
		{
			try {
				// The finally block releases the handle even when RfcAbort throws, and the error
				// is still passed on.
				connection.rfcHandle.RfcAbort(message, false);
			}
			catch (RfcException e) {
				throw exception(connection, e);
			}
			finally {
				connection.releaseHandle();
			}
		}

		public void cancel(ClientConnection connection)
		{
			connection.rfcHandle.cancel();
		}

		/** A new connection: a new context at the partner. */
		public void reset(ClientConnection connection) throws JCoException
		{
			// Disconnecting first means that if connect fails, the connection is left without its
			// old context.
			disconnect(connection);
			connect(connection);
		}

		public boolean isAlive(ClientConnection connection)
		{
			// A connection counts as alive only while it has a handle and that handle reports
			// itself as used.
			return connection.rfcHandle != null && connection.rfcHandle.isUsed();
		}

		public void ping(ClientConnection connection) throws JCoException
		{
			// A round trip with no parameters; any engine error comes back through exception().
			call(connection, "RFC_PING", null, null, null, null);
		}

		/** @return 24 hex digits of a new GUID */
		public String createTID(ClientConnection connection)
		{
			// Keeps the first 12 bytes of a GUID, which gives a 24-character hex TID.
			return Codecs.Hex.encode(Arrays.copyOf(GUID.createGUID(), 12));
		}

		public void confirmTID(ClientConnection connection, String tid) throws JCoException
		{
			ARFCTIDStructure confirmed = new ARFCTIDStructure(connection.rfcHandle, "TID");
			// The TID travels as the only import parameter of ARFC_DEST_CONFIRM.
			confirmed.setValue(tid);
			call(connection, "ARFC_DEST_CONFIRM", new IRfcParameter[] {confirmed}, null, null, null);
		}

		public void confirmUnitID(ClientConnection connection, JCoUnitIdentifier unitIdentifier) throws JCoException
		{
			DefaultParameterList imports = (DefaultParameterList)StaticFunctionTemplates.getBGRFC_DEST_CONFIRMTemplate().getFunction()
					.getImportParameterList();
			imports.setValue("UNIT_ID", unitIdentifier.getID());
			// UNIT_KIND is 0 when the unit type matches the type that convertUnitType gives for 0,
			// and 1 for any other type.
			imports.setValue("UNIT_KIND", unitIdentifier.getType().charValue() == BgRfcUnit.convertUnitType(0) ? 0 : 1);
			Converter converter = new Converter(connection.rfcHandle);
			// Fields 0 and 1 of the template's import list are sent, converted with the
			// connection's handle.
			call(connection, "BGRFC_DEST_CONFIRM", new IRfcParameter[] {new Parameter(imports, 0, converter),
					new Parameter(imports, 1, converter)}, null, null, null);
		}

		public CallContext getCallContext(ClientConnection connection)
		{
			// Binds the shared context to the caller's connection, which commit uses later.
			callContext.connection = connection;
			return callContext;
		}

		public void execute(ClientConnection connection, String functionName, DefaultParameterList input,
				DefaultParameterList inputTables, DefaultParameterList changing, DefaultParameterList output, boolean supportsASXML,
				AbapClassException.Mode classExceptionMode) throws JCoException
		{
			// The null lists stay null, and fields for which getParameter returns null are left
			// out.
			IRfcParameter[] imports = parameters(connection, input);
			IRfcParameter[] changings = parameters(connection, changing);
			IRfcParameter[] exports = parameters(connection, output);
			TableParameter[] tables = null;
			if (inputTables != null) {
				List<TableParameter> list = new ArrayList<TableParameter>();
				for (int i = 0; i < inputTables.metaData.numFields; i++) {
					// Tables flagged SKIP are not sent; each TableParameter keeps its field index
					// i, not its position in the array.
					if ((inputTables.flags[i] & DefaultParameterList.SKIP) == 0) {
						list.add(new TableParameter(inputTables.getTable(i), inputTables.metaData.name[i], connection.converter, i));
					}
				}
				tables = list.toArray(new TableParameter[list.size()]);
			}
			// Inside a bgRFC unit the call is only recorded and nothing goes on the wire, so no
			// outputs are filled and the byte counters keep their old values.
			if (callContext.unit != null) {
				callContext.calls.add(RfcIoOpenCntl.recordCall(functionName, imports, changings, tables));
				return;
			}
			RfcIoOpenCntl handle = connection.rfcHandle;
			try {
				// The passport is set on the handle before the call it goes with.
				if (connection.passport_bytes != null) {
					handle.RfcSetClientId(connection.passport_bytes);
				}
				handle.RfcCall(functionName, imports, exports, changings, tables, supportsASXML, classExceptionMode,
						callContext.tid == null ? null : new String[] {callContext.tid, callContext.queue});
				connection.num_sent_bytes = connection.countBytes(imports, changings, tables);
				// A t/qRFC call receives no exports, but changing and table parameters are still
				// passed.
				handle.RfcReceive(callContext.tid == null ? exports : null, changings, tables, null);
				// Both counters are overwritten on every call, so they hold the figures of the
				// last call only.
				connection.num_received_bytes = connection.countBytes(exports, changings, tables);
			}
			catch (RfcException e) {
				throw exception(connection, e);
			}
		}

		private static IRfcParameter[] parameters(ClientConnection connection, DefaultParameterList list)
		{
			// A null list gives null, not an empty array, which execute passes straight to the
			// engine.
			if (list == null) {
				return null;
			}
			List<IRfcParameter> parameters = new ArrayList<IRfcParameter>();
			for (int i = 0; i < list.metaData.numFields; i++) {
				IRfcParameter p = connection.getParameter(list, i);
				if (p != null) {
					parameters.add(p);
				}
			}
			return parameters.toArray(new IRfcParameter[parameters.size()]);
		}

		private void call(ClientConnection connection, String function, IRfcParameter[] imports, IRfcParameter[] exports,
				IRfcParameter[] changings, TableParameter[] tables) throws JCoException
		{
			try {
				connection.rfcHandle.RfcCallReceive(function, imports, exports, changings, tables);
			}
			catch (RfcException e) {
				throw exception(connection, e);
			}
		}

		/** @return the ABAP exception, class exception or error of the group that the RFC error is */
		static JCoException exception(ClientConnection connection, RfcException e)
		{
			// Return code 2 becomes an ABAP exception and 24 a class exception, built from the
			// error's class-exception info. Every other code goes to the connection's own mapping.
			switch (e.getRc()) {
			case 2:
				return new AbapException(e.getMessage(), e.getMessageClass(), e.getMessageType(), e.getMessageNumber(),
						e.getMessageParameters());
			case 24:
				return new AbapClassException(e.getClassExceptionInfo().getMessage(), e.getClassExceptionInfo().getName(),
						e.getClassExceptionInfo().getExceptionInstance(), e.getClassExceptionInfo().getRemoteContext());
			default:
				return connection.generateJCoException(e);
			}
		}

		public Object getConnectionState(ClientConnection connection)
		{
			// The saved state is the handle itself, which restoreConnection puts back.
			return connection.rfcHandle;
		}

		/** The connection goes on on the stored handle. */
		public void restoreConnection(ClientConnection connection, Object state) throws JCoException
		{
			connection.rfcHandle = (RfcIoOpenCntl)state;
			connection.getAttributesAbstractConnection();
		}

		public String[][] getPropertyInfo()
		{
			// A new array is built on each call, so a caller can change it without affecting other
			// callers.
			return new String[][] {{"jco.client.type", "A application server, B load balancing, W WebSocket"},
					{"jco.client.ashost", "application server host"}, {"jco.client.sysnr", "system number"},
					{"jco.client.mshost", "message server host"}, {"jco.client.msserv", "message server service"},
					{"jco.client.r3name", "system id"}, {"jco.client.group", "logon group"},
					{"jco.client.gwhost", "gateway host"}, {"jco.client.gwserv", "gateway service"},
					{"jco.client.wshost", "WebSocket host"}, {"jco.client.wsport", "WebSocket port"},
					{"jco.client.client", "client"}, {"jco.client.user", "user"}, {"jco.client.passwd", "password"},
					{"jco.client.lang", "logon language"}, {"jco.client.lcheck", "check the logon when connecting"}};
		}

		public Client createCopy()
		{
			// The copy starts with an empty call context; nothing from this client carries over.
			return new RfcClient();
		}
	}
}
