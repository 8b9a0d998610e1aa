/*
 * Handles one server-side RFC connection belonging to a server group. The constructor copies the
 * gateway host, gateway service and throughput from the group. accept() hands the instance to the
 * middleware server interface and then builds the connection id. Around each incoming call,
 * beginCall and endCall pair up three kinds of bookkeeping: the passport manager notifications,
 * keyed by this object's identity hash code; a JARM monitor; and a DSR record. Bits of the runtime
 * internal mode switch these on, and bit 0x10 decides whether passport errors are rethrown or only
 * traced. disconnect clears the started flag and the call counter before the middleware
 * disconnect.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.ServerPassportManager;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.jdsr.writer.DsrFactory;
import com.sap.jdsr.writer.DsrIPassport;

/**
 * Server side connection. It is accepted for a server group and handles the incoming
 * remote function calls, including their passport, JARM and DSR bookkeeping.
 */
public final class ServerConnection extends AbstractConnection
{

	// state details, flags that can intersect each other
	
	static final byte STATE_STARTED = 1<<1; 
	/**
	 * Each state flag is a single bit, so several can be set at once in one state byte.
	 */
	static final byte STATE_BUSY = 1<<2;
	static final byte STATE_LISTENING = 1<<3;
	static final byte STATE_BACKGROUND_TASK = 1<<4;
	static final byte STATE_BACKGROUND_UNIT = 1<<5;
	
	/**
	 * Union mask 0x30: a test with this mask is non-zero if either the background task bit or the
	 * background unit bit is set.
	 */
	static final byte STATE_TRANSACTION = STATE_BACKGROUND_TASK|STATE_BACKGROUND_UNIT;
	
	/**
	 * 1 << 7 is 128, which does not fit a byte, so the cast is needed; the stored value is -128
	 * (0x80).
	 */
	static final byte STATE_SUSPENDED = (byte)(1 << 7);
	
	/**
	 * Middleware server interface from the runtime; accept and disconnect delegate to it.
	 */
	JCoMiddleware.Server middlewareServer;
	
	/**
	 * May be null only as far as the constructor goes; abort, isAlive, accept and getMonitoredData
	 * use it directly and so need a group.
	 */
	DefaultServer serverGroup = null;
	ServerAuthorizationData authData = new ServerAuthorizationData();
	/**
	 * Stays null until accept returns normally.
	 */
	String connectionId = null;
	ServerConnection(DefaultServer server) 
	{
		super();
		
		serverGroup = server;
			
		middlewareServer = JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getServerInterface();
				
		// With a null server, partner host, system number and throughput keep their defaults.
		if (server != null)
		{
			attributes.partner_host = server.getProperties().getProperty("jco.server.gwhost");
			attributes.systnr       = server.getProperties().getProperty("jco.server.gwserv");
			throughput = server.getThroughput();
		}
	}
	
	String getConnectionId()
	{
		return connectionId;
	}
	
	protected DefaultServer getServer()
	{
		return serverGroup;
	}

    /*
     * @see com.sap.conn.jco.JCoConnection#getAttributes()
     */
    @Override
    public JCoAttributes getAttributes() throws JCoException
    {
    	// The activity timestamp is refreshed even when the method then returns null or throws.
    	last_active_timestamp = System.currentTimeMillis();
    	
        // Attributes that were never filled give null before validity is checked, so an invalid
        // connection with initial attributes does not throw.
        if (attributes.isInitial())
        	return null;
        
        if (!isValid())
        	throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle = NULL encountered");

        return attributes;
    }
    
	/**
	 * The new state keeps every bit except STATE_STARTED; for example, state 0x0A (started and
	 * listening) becomes 0x08. The call counter is reset before the validity check, so both resets
	 * happen even when the middleware disconnect is skipped.
	 */
	@Override
	void disconnect() throws JCoException
	{
		// clear the started flag
		setState((byte)((state & 0xF0) | (state & (~STATE_STARTED))));
		callCounter = 0;
		if (!isValid())
			return;
		middlewareServer.disconnect(this);
	}

	
	/**
	 * Resetting callCounter means the next passport on a reused instance counts from 1 again.
	 */
	@Override
	void abort(String message)
	{	
		// the connection is only reset and removed from its server group, no error is reported here
		callCounter = 0;
		serverGroup.removeConnection(this);
	}
    
	/*
     * @see com.sap.conn.rt.AbstractConnection#isAlive()
     */
    @Override
    public boolean isAlive()
    {
        // Liveness is taken from the whole server group, not from this connection's handle.
        return serverGroup.isAlive();
    }
	/*
	 * @see com.sap.conn.rt.AbstractConnection#canUseCachedValues()
     */
	@Override
	public boolean canUseCachedValues()
		{
		return true;
	}
    
	/**
	 * Returns null in two cases: no passport bytes arrived, or jDSR cannot parse them. A parse
	 * failure is traced with a hex dump, at WARNING when mode bit 0x10 is set and at INFO2
	 * otherwise.
	 */
	protected DsrIPassport getDsrPassport()
	{
		if(passport_bytes == null) {
			if( Trace.isOn(Trace.INFO2)) {
				Trace.fireTrace(Trace.INFO2, "[JCoAPI] DSR Passport was not sent from client side");
			}
			return null;
		}
		DsrIPassport passport = DsrFactory.makeDsrPassport();
		
		if( passport.setByNetPassport(passport_bytes) == false) {
			int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
			int logLevel = ( mode & 0x10) != 0 ? Trace.WARNING : Trace.INFO2;
			Trace.fireTrace( logLevel,  new StringBuilder( "[JCoAPI] jDSR library cannot parse the received passport [").append( Codecs.Hex.encode( passport_bytes)).append( ']').toString());
			return null;
		}
        
        if (Trace.isOn(Trace.INFO2)) 
            Trace.fireTrace(Trace.INFO2, new StringBuilder("[JCoAPI] getDsrPassport for connection with handle [").append(getConnectionHandle()).append("] passport=[").append(Codecs.Hex.encode(passport_bytes)).append(']').toString());
            
		return passport;
	}

	/*
     * @see com.sap.conn.jco.rt.AbstractConnection#beginCall()
     * @see com.sap.conn.jco.rt.AbstractConnection#endCall()
     */
	protected void beginCall() {
        // Order per call: passport manager first, then JARM if mode bit 1 is set, then DSR if mode
        // bit 2 is set. Any RuntimeException escaping these steps is traced as critical with its
        // stack trace and rethrown unchanged.
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();

		try {
            {
                /**		jDSR Support: beginCall()	*/
                ServerPassportManager pm = RuntimeEnvironment.getServerPassportManager();
                if(pm != null) {
                    try {
                        DsrIPassport passport = getDsrPassport();
                        // Incremented on every call while a passport manager exists, even without
                        // a passport, so the value written into the passport counts calls since
                        // the last reset. On the third call it is 3.
                        callCounter++; 
                        if(passport != null) {
                            if( Trace.isOn(Trace.INFO2)) {
                                Trace.fireTrace(Trace.INFO2, new StringBuilder(120).append("[JCoAPI] JCoServer.beginCall() for '" ).append(rfm_name).append("' - Root context ID: " ).append(passport.getRootContextIdHex()).toString());
                            }
                            passport.setConnectionCounter(this.callCounter);
                            // When the handle carries a UUID, it replaces the connection id
                            // received in the passport; the traces log the id before and after.
                            if(this.rfcHandle.rfc_uuid_set) {
                                if( Trace.isOn(Trace.INFO2)) {
                                    Trace.fireTrace(Trace.INFO2, new StringBuilder( 140).append( "[JCoAPI] JCoServer.beginCall() for '").append(rfm_name).append( "' - Received connection ID in passport: ").append(passport.getConnectionIdHex()).toString());
                                } 
                                passport.setConnectionIdBytes(this.rfcHandle.rfc_uuid);
                                if( Trace.isOn(Trace.INFO2)) {
                                    Trace.fireTrace(Trace.INFO3, new StringBuilder( 130).append( "[JCoAPI] JCoServer.beginCall() for '" ).append(rfm_name).append( "' - Connection ID set by JCo : "  ).append(Codecs.Hex.encode(this.rfcHandle.rfc_uuid)).toString());
                                }
                                if( Trace.isOn(Trace.INFO2)) {
                                    Trace.fireTrace(Trace.INFO2, new StringBuilder( 130).append( "[JCoAPI] JCoServer.beginCall() for '" ).append(rfm_name).append( "' - Connection ID in passport: ").append(passport.getConnectionIdHex()).toString());
                                }
                            }
                            // The identity hash code is the key that endCall passes to
                            // requestFinished, so both calls must come from the same instance.
                            pm.requestStarted(System.identityHashCode(this), passport, rfm_name);
                        }
                    }
                    catch(Throwable ex) {
                        if( Trace.isOn(Trace.WARNING)) {
                            String msg = new StringBuilder(200).append( "[JCoAPI] JCoServer.beginCall(): cannot get jDSR passport for call '" ).append(rfm_name).append( "', because of ").append(ex.toString()).toString();
                            if( Trace.isOn(Trace.INFO2))
                                Trace.fireTrace(Trace.WARNING, msg, ex);
                            else
                                Trace.fireTrace(Trace.WARNING, msg);
                        }
                        // With bit 0x10 set, the failure is only traced and the call goes on
                        // without passport tracking. Checked throwables are wrapped so they can
                        // leave a method that declares none.
                        if ((mode & 0x10) == 0) {
                            //
                            // report the exception if not productive
                            //
                            if( ex instanceof RuntimeException)
                                throw (RuntimeException)ex;
                            else if( ex instanceof Error)
                                throw (Error)ex;
                            else
                                throw new RuntimeException( ex);
                        }
                    }
                }
            }
            
            if((mode & 1) != 0) {
                //
                // create a new jarm monitor and start statistics collection
                //
                this.jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JCoServer");
                if(this.jarm_monitor != null) {
                    this.jarm_monitor.startComponent("com.sap.conn.jco.JCoServer");
                }
            }
            
            if((mode & 2) != 0) {
                //
                // open a new DSR record and start statistics collection
                //
                if(this.dsr_monitor == null && this.passport_bytes != null) {
                    this.dsr_monitor = Dsr.createMonitor();
                }
                if(this.dsr_monitor != null && this.passport_bytes != null) {
                    // Opened with the handle as id and type 1; endCall closes the record with the
                    // same id and type.
                    this.dsr_monitor.openDsrRecord(
                        this.getConnectionHandle(),	//cid
                        1,	//ctype
                        this.passport_bytes,
                        this.start_time			//start_time
                        );
                }
            }
		}
		catch(RuntimeException ex) {
			// The stack trace is rendered into a string for the critical trace, then the original
			// exception is rethrown.
			java.io.PrintWriter pw = null;
			java.io.StringWriter sw = new java.io.StringWriter();
			
			ex.printStackTrace(pw = new java.io.PrintWriter(sw));
			pw.flush();
			
			Trace.fireTraceCritical(new StringBuilder(250).append("[JCoAPI] JCoClient.beginCall() throws exception\n").append(sw.getBuffer()).toString());
			throw ex;
		}
	}

	/*
     * @see com.sap.conn.jco.rt.AbstractConnection#beginCall()
     * @see com.sap.conn.jco.rt.AbstractConnection#endCall()
     */
	protected void endCall() {
        // Mirrors beginCall: finishes the passport request, closes the JARM request and closes the
        // DSR record, under the same mode bits.
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
		
        try {
            {
                /**
                jDSR Support: endCall() = notify that the call has ended
                    */
                ServerPassportManager pm = RuntimeEnvironment.getServerPassportManager();
                if(pm != null) {
                    try {
						// Same identity key as requestStarted, with this call's byte counts.
						pm.requestFinished(System.identityHashCode(this), num_sent_bytes, num_received_bytes);
                    }
                    catch(Throwable ex) {
                        if( Trace.isOn(Trace.WARNING)) {
                            Trace.fireTrace(Trace.WARNING, new StringBuilder(200).append( "[JCoAPI] JCoServer.endCall(): exception within jDSR component '" ).append(rfm_name).append( "', because of ").append(ex.toString()).toString());
                        }
                        if ((mode & 0x10) == 0) {
                            //
                            // report the exception if not productive
                            //
                            if( ex instanceof RuntimeException)
                                throw (RuntimeException)ex;
                            else if( ex instanceof Error)
                                throw (Error)ex;
                            else
                                throw new RuntimeException( ex);
                        }
                    }
                }
            }
            
            // The communication size is the sum of both directions; with 1200 bytes sent and 800
            // received, 2000 goes to both endComponent and endRequest.
            if((mode & 1) != 0 && this.jarm_monitor != null) {
                //
                // we have a jarm monitor
                //
                try {
                    //
                    // just in case - get the user name
                    //
                    this.jarm_monitor.setUser(this.attributes.getUser());
                                        
                    //=== total communication size
                    long com_size = this.num_sent_bytes + this.num_received_bytes;
                    //
                    // end this component
                    //
                    this.jarm_monitor.endComponent(com_size);
                    //
                    // end the request
                    //
                    this.jarm_monitor.endRequest(com_size);

                    this.jarm_monitor = null;
                }
                catch(Exception ex) {
                    if(Trace.isOn(Trace.WARNING)) {
                        java.io.StringWriter sw		= new java.io.StringWriter();
                        ex.printStackTrace(new java.io.PrintWriter(sw));
                        sw.flush();
                        Trace.fireTrace(Trace.WARNING, new StringBuilder(250).append("[JCoAPI] JCoServer.endCall() throws exception\n").append(sw.getBuffer().toString()).toString());
                    }
                }
            }
            
            // Closed under the same conditions that let beginCall open it, using the timing and
            // byte fields of this call.
            if((mode & 2) != 0 && this.dsr_monitor != null && this.passport_bytes != null) {
                //
                // close this record
                //
                this.dsr_monitor.closeDsrRecord(
                        this.getConnectionHandle(),	//cid
                        1,	//ctype
                        this.rfm_name,			//function_name
                        time_total,	//total_time
                        time_middleware,	//transport_time
                        time_handle_request,	//runtime
                        num_sent_bytes,	//bytes_sent
                        num_received_bytes		//bytes_received
                        );
            }
        }
        catch(RuntimeException ex) {
            if(Trace.isOn(Trace.WARNING)) {
                java.io.StringWriter sw		= new java.io.StringWriter();
                ex.printStackTrace(new java.io.PrintWriter(sw));
                sw.flush();
                Trace.fireTrace(Trace.WARNING, new StringBuilder(250).append("[JCoAPI] JCoServer.endCall() throws exception\n").append(sw.getBuffer().toString()).toString());
            }
            // Rethrown after tracing, so the caller still sees the failure.
            throw ex;
        }
	}
    
    /**
     * A stateful call stores the first session id, and repeating the same id is a no-op. A
     * different id throws error 136 until a stateless call clears it; for example, "A" then "A" is
     * fine, then "B" throws, and after a stateless call "B" is accepted.
     */
    void setSessionState(boolean isStateFull, String sesId) {
    	if(!isValid())
        	throw new JCoRuntimeException(121,
                                          "JCO_ERROR_NULL_HANDLE", 
                                          "Invalid rfcHandle==null encountered in setSessionState(" + isStateFull + ")");
        	
        if(isStateFull) {
            if(sessionId==null)
                sessionId = sesId;
            else
                if(sessionId.equals(sesId) == false) 
                    throw new JCoRuntimeException(136, 
                                                  "JCO_ERROR_ILLEGAL_STATE", 
                                                  "Unable to set the session id [" + sesId + "] because the previous session [" + sessionId + "] has not been closed");
        } 
        else {
            sessionId = null;
        }
    }
    
	void accept() throws JCoException {
		//
		// accepting is serialized on this connection instance
		//
		synchronized(this) {
			// connectionId is built only if the middleware accept returns normally; for handle 42
			// and server key "SRV1" it becomes "42-SRV1".
			middlewareServer.accept(this);	
			connectionId = new StringBuilder(100).append(getConnectionHandle()).append('-').append(serverGroup.getServerKey()).toString();
		}
	} 
	
    /*
     * @see com.sap.conn.jco.rt.AbstractConnection#getMonitoredData()
     */
	@Override
	MonitoredConnectionData getMonitoredData()
	{
		// Starts from the base monitoring data and overrides the server-specific fields; a missing
		// application property becomes an empty string.
		MonitoredConnectionData md = super.getMonitoredData();
		md.application = serverGroup.getProperties().getProperty("jco.server.application");
		if (md.application == null)
			md.application = "";
		md.connType = "SERVER (conn)";
		md.group = getServer().getServerKey();
		return md;
	}
	
}
