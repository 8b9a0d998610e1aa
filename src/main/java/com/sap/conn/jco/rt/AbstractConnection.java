package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

/**
 * What client and server connections share: the RFC handle, the partner's attributes, the state
 * and the figures of the running call.
 */
public abstract class AbstractConnection implements Cloneable
{
	/** the jco.client.* properties of a client connection */
	Properties properties;
	/** the logon parameters of a client connection, once connected */
	RfcOptions logonParams;
	/** the tenant the connection belongs to */
	TenantContext context = JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext();
	long last_active_timestamp;
	ConnectionAttributes attributes = new ConnectionAttributes();
	/** state bits: 0x01 to be closed, 0x02 started, 0x04 busy, 0x08 listening, 0x10/0x20 background */
	byte state;
	int callCounter;
	byte[] passport_bytes;
	String rfm_name;
	RfcIoOpenCntl rfcHandle;
	Jarm.RequestMonitor jarm_monitor;
	Dsr.Monitor dsr_monitor;
	long start_time;
	long num_sent_bytes;
	long num_received_bytes;
	long time_total;
	long time_middleware;
	long time_handle_request;
	String sessionId;
	Converter converter;
	Throughput throughput;
	/** when set, the attributes are read again after each call */
	boolean changeAttributes;
	long threadId;
	String threadName;
	String threadAction;

	AbstractConnection()
	{
	}

	public abstract JCoAttributes getAttributes() throws JCoException;

	abstract void disconnect() throws JCoException;

	/** @return whether the attributes read once stay valid */
	public boolean canUseCachedValues()
	{
		return !attributes.isInitial();
	}

	/** Reports a system failure with the message to the partner and closes the handle. */
	void abort(String message) throws JCoException
	{
		if (rfcHandle != null) {
			try {
				rfcHandle.RfcAbort(message, false);
			}
			catch (RfcException e) {
				throw generateJCoException(e);
			}
			finally {
				releaseHandle();
			}
		}
	}

	/** @return a copy of the connection; the copy shares the fields' objects */
	@Override
	public AbstractConnection clone()
	{
		return copy();
	}

	private AbstractConnection copy()
	{
		try {
			return (AbstractConnection)super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e); // the class is Cloneable
		}
	}

	/**
	 * @return a copy that takes over the connection's handle: the handle is hidden behind the copy
	 */
	AbstractConnection hideConnection()
	{
		AbstractConnection hidden = copy();
		rfcHandle = null;
		return hidden;
	}

	/** Takes the common parameters of a stored connection: its properties and its handle. */
	void restore(ClientConnectionState storedState) throws JCoException
	{
		properties = storedState.properties;
		logonParams = storedState.logonParams;
	}

	/** Stores the common parameters of the connection. */
	ClientConnectionState store(ClientConnectionState storedState) throws JCoException
	{
		storedState.properties = properties;
		storedState.logonParams = logonParams;
		return storedState;
	}

	public boolean isAlive()
	{
		return isValid();
	}

	public boolean isValid()
	{
		return rfcHandle != null;
	}

	public byte getState()
	{
		return state;
	}

	void setState(byte state)
	{
		this.state = state;
	}

	public long getConnectionHandle()
	{
		return rfcHandle == null ? 0 : rfcHandle.hrfc;
	}

	public String getConversationID()
	{
		return rfcHandle == null ? null : rfcHandle.getCPICConversationID();
	}

	String getSessionId()
	{
		return sessionId;
	}

	/** @return whether the partner answers a ping */
	boolean isPartnerReachable()
	{
		return rfcHandle != null && rfcHandle.isPartnerReachable();
	}

	/** Takes the partner's attributes from the handle. */
	void getAttributesAbstractConnection() throws JCoException
	{
		if (rfcHandle == null) {
			throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
		}
		attributes.update(rfcHandle);
		converter = new Converter(rfcHandle);
	}

	/** @return the server time, with the time the partner spent on the handle's last call added */
	long increaseServerTimeForNewCall(long timeAtServer)
	{
		timeAtServer += rfcHandle.time_at_server;
		rfcHandle.time_at_server = 0;
		return timeAtServer;
	}

	/** Closes the handle. */
	void disconnectAbstractConnection() throws JCoException
	{
		releaseHandle();
	}

	/** Closes the handle when it is still open, and drops it. */
	void releaseHandle()
	{
		if (rfcHandle != null) {
			if (rfcHandle.isUsed()) {
				rfcHandle.RfcClose();
			}
			rfcHandle = null;
		}
	}

	/**
	 * @return field i of the list as the engine moves it; null for a field that is skipped or
	 *         inactive
	 */
	IRfcParameter getParameter(DefaultParameterList list, int i)
	{
		if ((list.flags[i] & (DefaultParameterList.SKIP | DefaultParameterList.INACTIVE)) != 0) {
			return null;
		}
		switch (list.metaData.type[i]) {
		case AbstractMetaData.TYPE_STRUCTURE:
			if (list.metaData.recordMetaData[i].numOdata == 0) {
				return new FlatStructure(list, i, converter);
			}
			return new ComplexParameter(list, i, converter);
		case AbstractMetaData.TYPE_TABLE:
			return new ComplexParameter(list, i, converter);
		default:
			return new Parameter(list, i, converter);
		}
	}

	/** @return the bytes of the parameters and tables */
	long countBytes(IRfcParameter[] first, IRfcParameter[] second, TableParameter[] tables)
	{
		long bytes = 0;
		for (IRfcParameter[] parameters : new IRfcParameter[][] {first, second, tables}) {
			if (parameters != null) {
				for (IRfcParameter p : parameters) {
					bytes += p.getNumBytes();
				}
			}
		}
		return bytes;
	}

	/** @return the exception of the group the RFC error belongs to */
	JCoException generateJCoException(RfcException re)
	{
		String key = re.getKey();
		if (key != null && key.startsWith("RFC_")) {
			key = "JCO_" + key.substring(4);
		}
		return new JCoException(re.getErrorGroup(), key, re.getMessage(), re);
	}

	MonitoredConnectionData getMonitoredData()
	{
		MonitoredConnectionData md = new MonitoredConnectionData();
		md.connectionHandle = getConnectionHandle();
		md.functionModuleName = rfm_name;
		md.lastActivity = last_active_timestamp;
		md.threadName = threadName;
		return md;
	}
}
