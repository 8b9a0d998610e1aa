package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.jdsr.writer.DsrIPassport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Wrapper class for JCoClient.
 */
public class ClientConnection extends AbstractConnection {



  /**
   * Lies above the low four bits that connect clears with state & ~0x0f, so a connect keeps this
   * flag. clone drops it by setting state to zero.
   */
  public static final byte STATE_USED = 0x10;

  /**
   * Interface to the middleware
   */
  protected JCoMiddleware.Client middleware;


  /**
   * Set only after AUTH_TRACE_SET_SERVICE succeeds. Cleared by disconnect and
   * endAuthorizationTracing, and carried across store/restore.
   */
  private String authorizationTraceID = null;
  /**
   * Cached result of the last AUTH_TRACE_GET_STATUS check. Read in place of a back-end call while
   * lastCheck is younger than checkInterval.
   */
  private boolean authorizationTracingEnabled = false;
  /**
   * The start value of -1 makes the first check due, because now minus -1 always exceeds the
   * interval. Long.MAX_VALUE makes now - lastCheck negative, so a check is never due again.
   */
  private long lastCheck = -1;

  /**
   * 30 * 60 * 1000 = 1,800,000 ms. The field is static, so every client uses the same recheck
   * interval.
   */
  private static long checkInterval = 30 * 60 * 1000; // 30 minutes


  /**
   * Import list for AUTH_TRACE_SET_SERVICE. Field positions follow the add order, so setValue(0)
   * is SERVICE_TYPE and setValue(1) is SERVICE.
   */
  static final DefaultListMetaData auth_trace_set       = new DefaultListMetaData("AUTHTRACESET", 2);
  /**
   * One-field structure holding the BOOLE flag that the status call returns.
   */
  static final DefaultRecordMetaData auth_trace_status_rc  = new DefaultRecordMetaData("AUTHTRACESTATUSRC", 1);
  /**
   * Export list whose only entry RC is the structure above. isAuthorizationTracingEnabled reads it
   * as getStructure(0).getString(0).
   */
  static final DefaultListMetaData auth_trace_status    = new DefaultListMetaData("AUTHTRACESTATUS", 1);

  /**
   * Import list for SUSR_USER_CHANGE_PASSWORD_RFC. Position 0 is BNAME, 1 is NEW_PASSWORD and 2 is
   * PASSWORD, which matches the setValue calls in changeBackendPassword.
   */
  static DefaultListMetaData susrUserChangePasswordRfcImports = new DefaultListMetaData("IMPORTS", 3);

  /**
   * Non-null when the client came from a pool. Direct disconnect is then rejected, free returns
   * the client to the pool, and a PoolingFactory master shares the authorization-trace cache.
   */
  protected ClientFactory pool;

  /**
   * Lock for the busy (4) and cancel (8) flags. The check-and-set in acquireBusyState and the
   * decision in cancel cannot interleave.
   */
  Object semaphore = new Object();
  
  static {

    // The order of these add calls fixes the indices used by setValue when the call is built.
    auth_trace_set.add("SERVICE_TYPE", AbstractMetaData.TYPE_CHAR, 16, 32, DefaultListMetaData.IMPORT);
    auth_trace_set.add("SERVICE", AbstractMetaData.TYPE_STRING, 0, 0, DefaultListMetaData.IMPORT);    
    // Locked only after all fields are added, since fields are added first and locking follows.
    auth_trace_set.lock();
    auth_trace_status_rc.add("BOOLE",   AbstractMetaData.TYPE_CHAR, 1, 0, 2, 0);
    auth_trace_status_rc.setRecordLength(1, 2);
    auth_trace_status_rc.lock();
    // RC is an export of structure type built from auth_trace_status_rc, so the record metadata
    // must be complete and locked first.
    auth_trace_status.add("RC", AbstractMetaData.TYPE_STRUCTURE, auth_trace_status_rc, DefaultListMetaData.EXPORT);
    auth_trace_status.lock();

    // Same index rule: the add order gives BNAME 0, NEW_PASSWORD 1 and PASSWORD 2.
    susrUserChangePasswordRfcImports.add("BNAME",        AbstractMetaData.TYPE_CHAR, 12, 24, DefaultListMetaData.IMPORT | DefaultListMetaData.OPTIONAL);
    susrUserChangePasswordRfcImports.add("NEW_PASSWORD", AbstractMetaData.TYPE_CHAR, 40, 80, DefaultListMetaData.IMPORT | DefaultListMetaData.OPTIONAL);
    susrUserChangePasswordRfcImports.add("PASSWORD",     AbstractMetaData.TYPE_CHAR, 40, 80, DefaultListMetaData.IMPORT);
    susrUserChangePasswordRfcImports.lock();

  }

  /**
   * Construct new JCoClient representative. Do not perform physically connect.
   */
  ClientConnection(Properties properties)
  {
    // Only stores the properties and fetches the middleware; nothing goes over the network until
    // connect.
    this.properties = properties;
    middleware = getClientInterface();
  }

  /**
   * Construct new JCoClient basing on the state of a stored connection.
   * @param storedState the state of the stored connection
   * @throws JCoException if the state cannot be restored
   */
  protected ClientConnection(ClientConnectionState storedState) throws JCoException {
    // Rejects null before any middleware work is done.
    if(storedState == null)
      throw new NullPointerException("null passed as stored connection state");
    this.middleware = getClientInterface();
    // restore claims the busy state, lets the superclass copy the common state, and then hands the
    // stored middleware state to the middleware.
    this.restore(storedState);
  }

  /**
   * Construct new JCoClient for a destination. Do not perform physically connect.
   *
   * @param destination  is a wrapper for the connection properties
   */
  protected ClientConnection(JCoDestination destination) {
    // An RfcDestination contributes getAllProperties; any other destination contributes
    // getProperties.
    this((destination instanceof RfcDestination) ? ((RfcDestination)destination).getAllProperties()
                                                 : destination.getProperties());
  }


// Methods ////////////////////////////////////////////////////////////////////

  /**
   * Retrieves the JCoClient interface from the JCoMiddleware instance.
   * @return the JCoClient interface
   */
  protected static JCoMiddleware.Client getClientInterface() {
    try {
      // Returns null if any step of the runtime lookup throws, after writing a critical trace.
      // Callers keep that null in middleware.
      return JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getClientInterface();
    } catch(Exception x) {
      Trace.fireTraceCritical("[JCoAPI] JCoClient(): could not get middleware interface");
      return null;
    }
  }



  final void acquireBusyState(String currentAction) throws JCoException  {
    synchronized(semaphore) {
      // bit 4 marks the connection as busy
      if((state & 4) != 0) {
        // The message reports the owning thread's name, id and action, and how long it has held
        // the connection, from the fields the previous acquireBusyState wrote. For example,
        // start_time 1000 and now 1250 reports 250 ms.
        long now = System.currentTimeMillis();
        Thread currentThread =  Thread.currentThread();
        StringBuilder buf = new StringBuilder(250)
          .append("Concurrent call detected. Connection [").append(getConnectionHandle()).append("] ")
          .append("currently used in another thread: " ).append(threadName).append(" " );
        buf.append('[').append(threadId).append("] in ");
        buf.append(threadAction).append(" since ").append(now - start_time).append(" ms");
        buf.append(". Current thread: ").append(currentThread.getName()).append(" [" ).append(currentThread.getId()).append("], action: ");
        buf.append(currentAction).append('.');
        // Thrown while still inside the lock and without touching state, so the other thread keeps
        // its claim.
        throw new JCoException(132, "JCO_ERROR_CONCURRENT_CALL", buf.toString());
      }
      // Set inside the same synchronized block as the check, so only one of two racing threads can
      // win.
      state |= 4;
    }
    // The owner details are written after leaving the lock; only the thread that just set flag 4
    // writes them. endCall and the after-call traces measure elapsed time from this start_time.
    start_time = System.currentTimeMillis();
    Thread currentThread =  Thread.currentThread();
    threadId = currentThread.getId();
    threadName = currentThread.getName();
    threadAction = currentAction;
  }

  final void releaseBusyState() {
    synchronized(semaphore) {
      // Clearing busy and stamping activity happen under the lock, so cancel sees a consistent
      // flag.
      state &= ~4;
      last_active_timestamp = System.currentTimeMillis();
      // bit 8 marks the connection for cancelling
      if((state & 8) != 0) {
        try {
          // Performs the disconnect that cancel deferred while a call was running. It happens
          // before the lock is released, so no other thread can claim the connection in between.
          disconnectInternal();
        } catch(JCoException e) {
          if(Trace.isOn(Trace.WARNING, true))
          Trace.fireTrace(Trace.WARNING, "[JCoAPI] Exception during connection canceling", e);
        } finally {
          // The cancel flag is cleared even when the disconnect fails, so the next call's release
          // does not disconnect again.
          state &= ~8;
        }
      }
    }
  }



  /**
   * Can be called from another thread while a call is running on this connection.
   */
  protected void cancel() throws JCoException {
    // mark the connection for cancelling; disconnect at once if it is not busy,
    // otherwise cancel the running call asynchronously
    synchronized(semaphore) {
      // Set before choosing the branch so that, for a busy connection, the running call's
      // releaseBusyState sees it and disconnects after middleware.cancel has interrupted the call.
      state |= 8;
      last_active_timestamp = System.currentTimeMillis();
      // When idle, disconnects directly while holding the lock. No thread can claim the connection
      // halfway through, because acquireBusyState needs the same lock.
      if((state & 4) == 0)
        disconnectInternal();
      else
        middleware.cancel(this);
      // This method does not change flag 4, so the trace reports the branch that was actually
      // taken.
      if(Trace.isOn(Trace.PATH, true))
        Trace.fireTrace(Trace.PATH,
          new StringBuilder(80).append("[JCoAPI] Cancel client on handle [").append(getConnectionHandle()).append('/')
          .append(getConversationID()).append("] with ").append( ((state & 4) == 0) ? "immediate disconnect" : "asynchronous cancel").toString());
    }
  }


  /**
   * Invoked before call.
   */
  protected void beginCall() {
    // Read once per call. Bit 1 enables JArm, bit 2 enables DSR, and bit 0x10 decides whether
    // passport failures are swallowed.
    int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
    try {
      // try to get a DSR passport from whatever environment
      ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
      // Without a manager no passport is requested and setDsrPassport is not called.
      if(pm != null) {
        try {
          // The identity hash code keys the call, so the callFinished in endCall matches it.
          // rfm_name has already been set by execute or ping.
          DsrIPassport passport = pm.callStarted(System.identityHashCode(this), attributes.getSystemID(), rfm_name);
          // Counts calls since the last disconnect or abort, which both reset it. It is
          // incremented whether or not a passport came back.
          callCounter++;
          if(passport != null) {
            if(Trace.isOn(Trace.INFO2))
              Trace.fireTrace(Trace.INFO2,
              new StringBuilder(120).append("[JCoAPI] JCoClient.beginCall() for '").append(rfm_name).append("' - Root context ID: ").append(passport.getRootContextIdHex()).toString());
            passport.setConnectionCounter(callCounter);
            // The connection ID is copied into the passport only when the RFC handle already
            // carries a UUID.
            if(rfcHandle.rfc_uuid_set) {
              passport.setConnectionIdBytes(rfcHandle.rfc_uuid);
              if(Trace.isOn(Trace.INFO2)) {
                Trace.fireTrace(Trace.INFO3, new StringBuilder(130).append("[JCoAPI] JCoClient.beginCall() for '").append(rfm_name).append("' - Connection ID set by JCo: ").append(Codecs.Hex.encode(rfcHandle.rfc_uuid)).toString());
                Trace.fireTrace(Trace.INFO2, new StringBuilder(130).append("[JCoAPI] JCoClient.beginCall() for '").append(rfm_name).append("' - Connection ID in passport: ").append(passport.getConnectionIdHex()).toString());
              }
            }
          }
          // Also called with null, so a missing or invalid passport clears passport_bytes for this
          // call.
          setDsrPassport(passport);
        } catch(Throwable ex) {
          // Any Throwable from the passport service lands here, Errors included, and is traced at
          // WARNING level.
          if(Trace.isOn(Trace.WARNING)) {
            String theText = new StringBuilder(150).append("[JCoAPI] JCoClient.beginCall(): cannot get jDSR passport for call '").append(rfm_name).append("', because of ").append(ex.toString()).toString();
            if(Trace.isOn(Trace.INFO2))
              Trace.fireTrace(Trace.WARNING, theText);
            else
              Trace.fireTrace(Trace.WARNING, theText, ex);
          }
          // rethrow unless monitor errors are to be ignored
          if((mode & 0x10) == 0) {
            // Rethrown with its own type where possible, and checked throwables are wrapped. With
            // mode 0x11, bit 0x10 is set, so nothing is thrown and the call goes on without a
            // passport.
            if(ex instanceof RuntimeException)
              throw (RuntimeException)ex;
            if(ex instanceof Error)
              throw (Error)ex;
            throw new RuntimeException(ex);
          }
        }
      }
      // JArm monitor stuff
      if( (mode & 1) != 0 ) {
        // A fresh request monitor is fetched for each call. The component started here is ended in
        // endCall, which also drops the reference.
        jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JCoClient");
        if(jarm_monitor != null)
          jarm_monitor.startComponent("com.sap.conn.jco.JCoClient");
      }
      // Dsr monitor stuff
      if( (mode & 2) != 0 && passport_bytes != null) {
        // The DSR monitor is created lazily and kept for later calls. A record is opened only when
        // passport bytes exist, keyed by the connection handle and stamped with the busy-claim
        // time.
        if(dsr_monitor == null)
          dsr_monitor = Dsr.createMonitor();
        if(dsr_monitor != null)
          dsr_monitor.openDsrRecord(getConnectionHandle(), 0, passport_bytes, start_time);
      }
    } catch(RuntimeException ex) {
      // Writes the full stack trace to the critical trace and rethrows. beginCall runs inside the
      // caller's try, so the caller's finally still releases the busy state and calls endCall.
      PrintWriter pw = null;
      StringWriter sw = new StringWriter();
      ex.printStackTrace(pw = new PrintWriter(sw));
      pw.flush();
      Trace.fireTraceCritical(new StringBuilder(200).append("[JCoAPI] JCoClient.beginCall() throws exception ").append(sw.getBuffer()).toString());
      throw ex;
    }
  }

  /**
   * Invoked after call.
   */
  protected void endCall()
  {
    // Uses the same mode bits as beginCall.
    int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
    try {
      // if we have a DSR passport, call the jDSR service
      ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
      // Runs only when beginCall produced passport bytes, so the service is told a call finished
      // only if it was told one started.
      if(pm != null && passport_bytes != null) {
        try {
          // The same identity key as callStarted, together with the transferred byte counts.
          pm.callFinished(System.identityHashCode(this), num_sent_bytes, num_received_bytes);
        } catch(Throwable ex) {
          if(Trace.isOn(Trace.WARNING)) Trace.fireTrace(Trace.WARNING, new StringBuilder(150).append("[JCoAPI] JCoClient.endCall(): exception within jDSR service: ").append(ex.toString()).toString());
          // Same rule as in beginCall: errors are rethrown unless mode bit 0x10 is set.
          if((mode & 0x10) == 0) {
            if(ex instanceof RuntimeException)
              throw (RuntimeException)ex;
            if(ex instanceof Error)
              throw (Error)ex;
            throw new RuntimeException(ex);
          }
        }
      }
      // JArm monitor stuff
      if( (mode & 1) != 0 && jarm_monitor != null ) {
        try {
          // The user comes from the connection attributes; null is passed when there are none.
          jarm_monitor.setUser(attributes != null ? attributes.getUser() : null) ;
          // Both end calls get the total traffic; for example, 300 bytes sent and 1200 received
          // report 1500.
          long sum  = num_sent_bytes + num_received_bytes;
          jarm_monitor.endComponent(sum);
          jarm_monitor.endRequest(sum);
          // Cleared so that a later endCall without a new beginCall does not end the same request
          // twice.
          jarm_monitor = null;
        } catch(Exception ex) {
          // JArm failures are only traced and never end the call.
          if(Trace.isOn(Trace.WARNING)) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            sw.flush();
            Trace.fireTrace(Trace.WARNING, new StringBuilder(150).append("[JCoAPI] JCoClient.endCall() throws exception ").append(sw.getBuffer().toString()).toString());
          }
        }
      }
      // Dsr monitor stuff
      time_total = System.currentTimeMillis() - start_time;
      // time_total spans from the busy claim to now, monitoring included; for example, start 1000
      // and now 1800 gives 800 ms. time_middleware covers only the middleware call.
      if((mode & 2) != 0 && dsr_monitor != null &&  passport_bytes != null)
        dsr_monitor.closeDsrRecord(getConnectionHandle(), 0, rfm_name, time_total, time_middleware, -1L, num_sent_bytes, num_received_bytes);
    } catch(RuntimeException ex) {
      // endCall runs in the caller's finally block, so an exception rethrown here replaces any
      // exception the call itself raised.
      if(Trace.isOn(Trace.WARNING)) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        sw.flush();
        Trace.fireTrace(Trace.WARNING, new StringBuilder(150).append("[JCoAPI] JCoClient.endCall() throws exception ").append(sw.getBuffer().toString()).toString());
      }
      throw ex;
    }
  }



  /**
   * Sets the DSR passport for this connection. Used within the JCoClient.beginCall() method.
   *
   * @param passport An DSR passport for this client connection.
   * @throws Exception if the net passport cannot be obtained
   */
  public void setDsrPassport(DsrIPassport passport) throws Exception
  {
    // Cleared first so that bytes from a previous call never carry over when this passport is null
    // or invalid.
    passport_bytes = null;
    // Only a valid passport supplies net-passport bytes. Those bytes then act as the switch for
    // the DSR record and for callFinished.
    if(passport != null && passport.isValid()) {
      passport_bytes = passport.getNetPassport();
      if(Trace.isOn(Trace.INFO2))
        Trace.fireTrace(Trace.INFO2,
          new StringBuilder(110).append("[JCoAPI] setDsrPassport for connection with handle [").append(getConnectionHandle()).append("], passport: ").append(Codecs.Hex.encode(passport_bytes)).toString());
    }
    else
    if(Trace.isOn(Trace.INFO2))
      Trace.fireTrace(Trace.INFO2, new StringBuilder(50).append("[JCoAPI] setDsrPassport: ").append((passport == null) ? "Dsr passport equals null." : "Dsr passport is not valid.").toString());
  }


  @Override
  public ClientConnection clone()
  {
    // After the superclass copy, the fields that must not be shared are replaced below.
    ClientConnection client = (ClientConnection)super.clone();
    // The copy starts without an RFC handle and with state 0: not connected, not busy and not
    // marked used.
    client.rfcHandle = null;
    client.state = 0x00; // reset used state !
    // Each copy gets its own middleware instance, so the two connections do not share
    // middleware-level state.
    client.middleware = middleware.createCopy();
    // share attributes via a reference
    client.attributes = attributes;
    return client;
  }


  final ClientConnection hide()
  {
    // The hidden connection gets its own middleware copy, while this connection gives up flag 2
    // below.
    ClientConnection hidden = (ClientConnection)super.hideConnection();
    hidden.middleware = middleware.createCopy();
    // unset the back-end used flag
    state &= ~2;
    // share attributes via a reference
    hidden.attributes = attributes;
    return hidden;
  }


  public void reset() throws JCoException
  {
    // Reset runs under the busy claim, so it cannot overlap a running call on this connection.
    acquireBusyState("reset");
    try {
      internalReset();
    } finally {
      releaseBusyState();
    }
  }

  void internalReset() throws JCoException
  {
    // A connection that is not alive is left as is, without error.
    if(isAlive()) {
      JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
      boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
      if(isTaskMonitorOn) {
        // Names the task after the system ID, partner host, handle and conversation ID, e.g. "JCo
        // resetting context [SID|host] on handle [h/c]".
        runtime.startTask(new StringBuilder(80).append("JCo resetting context [")
          .append(attributes.sysid).append('|').append(attributes.getPartnerHost()).append("] on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString());
      }

      try {
        middleware.reset(this);
      } finally {
        // The task is ended in finally, so a failing reset never leaves a task open.
        if (isTaskMonitorOn) runtime.endTask();
      }
    }
  }



  /**
   * Returns descriptions for the internal connection properties.
   */
  public final String[][] getPropertyInfo() {
    // Delegates to the middleware.
    return middleware.getPropertyInfo();
  }


   /**
    * {@inheritDoc}
    */
   @Override
   public byte getState() {
     return super.getState();
   }


  /**
   * Returns the connection attributes of the logon at the target system at live
   * time.
   * @return attributes of the connection
   * @throws JCoException thrown in the case of invalid handle
   */
  @Override
  public final ConnectionAttributes getAttributes() throws JCoException {
      // The activity timestamp is updated even when the method goes on to throw.
      last_active_timestamp = System.currentTimeMillis();
      // Initial attributes are never returned. An invalid handle gives code 121, and a valid
      // handle with empty attributes gives code 108.
      if(attributes.isInitial()) {
          if(!isValid())
            throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid RFC handle NULL encountered");
          else
            throw new JCoException(108, "JCO_ERROR_INTERNAL", "Empty attributes on a valid/alive handle");
      }
      return attributes;
  }



  /**
   * Builds a key from the logon-related properties, with missing values read as empty strings. For
   * example, client 100, lang EN, ashost host1, sysnr 00 and no other options gives
   * "100|EN|AS=[host1|00]"; with personalized and user U1 it becomes "100|U1|EN|AS=[host1|00]".
   */
  public String getHashKey(boolean personalized) {
    StringBuilder sb = new StringBuilder(100);
    sb.append(RfcDestination.getProperty(properties, "jco.client.client",""));
    sb.append('|');
    if(personalized) {
      sb.append(RfcDestination.getProperty(properties, "jco.client.user",""));
      sb.append('|');
    }
    sb.append(RfcDestination.getProperty(properties, "jco.client.lang",""));
    // An application server host takes precedence. The message-server block is used only when
    // ashost is absent.
    if(RfcDestination.getProperty(properties, "jco.client.ashost") != null) {
      sb.append("|AS=[");
      sb.append(RfcDestination.getProperty(properties, "jco.client.ashost",""));
      sb.append('|');
      sb.append(RfcDestination.getProperty(properties, "jco.client.sysnr",""));
      sb.append(']');
    }
    else
    if(RfcDestination.getProperty(properties, "jco.client.mshost") != null) {
      sb.append("|MS=[");
      sb.append(RfcDestination.getProperty(properties, "jco.client.mshost",""));
      sb.append('|');
      sb.append(RfcDestination.getProperty(properties, "jco.client.msserv",""));
      sb.append('|');
      sb.append(RfcDestination.getProperty(properties, "jco.client.r3name",""));
      sb.append('|');
      sb.append(RfcDestination.getProperty(properties, "jco.client.group",""));
      sb.append(']');
    }
    // The gateway block is appended independently of the AS/MS choice.
    if(RfcDestination.getProperty(properties, "jco.client.gwhost") != null) {
      sb.append("|GW=[");
      sb.append(RfcDestination.getProperty(properties, "jco.client.gwhost",""));
      sb.append('|');
      sb.append(RfcDestination.getProperty(properties, "jco.client.gwserv",""));
      sb.append('|');
      sb.append(RfcDestination.getProperty(properties, "jco.client.tpname",""));
      sb.append(']');
    }
    // SAP GUI and ABAP debug settings are appended behind the one-letter markers G and D only when
    // set, so differing values give different keys.
    String value = RfcDestination.getProperty(properties, "jco.client.use_sapgui");
    if(value != null) {
      sb.append("|G");
      sb.append(value);
    }
    value = RfcDestination.getProperty(properties, "jco.client.abap_debug");
    if(value != null) {
      sb.append("|D");
      sb.append(value);
    }
    return sb.toString();
  }


  /**
   * True if underlying connection is opened.
   */
  @Override
  public boolean isAlive() {
    // Liveness is decided by the middleware, not by the state flags.
    return middleware.isAlive(this);
  }

  /**
   * Physically connect to a SAP system.
   */
  public void connect() throws JCoException
  {
    // A valid connection returns at once, without claiming the busy state.
    if (isValid()) return;

    // Connecting while another thread uses the connection fails with the concurrent-call error.
    acquireBusyState("connect");
    try {
      middleware.connect(this);
    } catch(JCoException ex) {
      if(Trace.isOn(Trace.WARNING, true))
        Trace.fireTrace(Trace.WARNING,
        new StringBuilder(200).append("[JCoAPI] JCoClient.connect ").append(Trace.bufferForConnectionProperties(properties)).append(" failed with ").append(ex.toString()).toString());
      // The error is traced with the connection properties and rethrown, and state is not changed.
      throw ex;
    } finally {
      releaseBusyState();
    }
    // Clears the low four flags and sets 2, only after success; for example, state 0x1D becomes
    // 0x10 | 2 = 0x12, keeping STATE_USED.
    state = (byte)((state & ~0x0f) | 2);
    if(Trace.isOn(Trace.PATH2, true))
      Trace.fireTrace(Trace.PATH2, new StringBuilder(64).append("[JCoAPI] JCoClient.connect success with handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString());
  }


  /**
   * Unbind and disconnect the connection.
   */
  @Override
  public void disconnect() throws JCoException {
    // Passing false means a client taken from a pool is refused here.
    disconnect(false);
  }

  /**
   * Sets the stateful flag of the underlying RFC handle.
   */
  public void setStateful(boolean stateful) {
    // Acts directly on the RFC handle without claiming the busy state.
    rfcHandle.setStateful(stateful);
  }
  /**
   * Internal disconnect.
   */
  protected void disconnect(boolean is_pooled) throws JCoException {
    if(Trace.isOn(Trace.PATH2))
      Trace.fireTrace(Trace.PATH2, new StringBuilder(60).append("[JCoAPI] JCoClient.disconnect on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString());
    // Cleared before the pool check, so even a rejected call drops the trace ID and call counter.
    authorizationTraceID = null;
    callCounter = 0;
    // A pooled client can be disconnected only through the pool path, which passes is_pooled as
    // true.
    if(!is_pooled && pool != null) {
      // do not disconnect a client that has been allocated from a pool
      // except the pool calls this method when the client has been
      // parked again
      throw new JCoException(106, "JCO_ERROR_RESOURCE", new StringBuilder(140).append("A client allocated from pool ").append(pool.getName()).append(" cannot be disconnected directly. Use JCo.releaseClient(JCoClient) instead.").toString());
    }
    // The disconnect runs under the busy claim, so it fails rather than cutting off a running
    // call.
    acquireBusyState("disconnect");
    try {
      disconnectInternal();
    } finally {
      releaseBusyState();
    }
  }

  private void disconnectInternal() throws JCoException {
    try {
      // Only a valid handle is disconnected. Flag 2 is cleared in finally even when the middleware
      // disconnect throws.
      if(isValid()) middleware.disconnect(this);
    } finally {
      state &= ~2;
    }
  }


  /**
   * Frees the middleware resources and returns the client to its pool, if any.
   */
  protected void free() throws JCoException {
    // After this the middleware reference is null, so the connection cannot make further
    // middleware calls. The pool is told only after the middleware is freed.
    middleware.free(this);
    middleware = null;
    if (pool != null)
      pool.releaseClient(this);
  }

  /**
   * Abort the connection to SAP system.
   *
   * @param error_message The reason for aborting the connection
   * @throws JCoException if connection cannot be aborted
   */
  @Override
  public void abort(String error_message) throws JCoException {
    // The busy claim comes first, so an abort during a running call fails with the concurrent-call
    // error.
    acquireBusyState("abort");
    callCounter = 0;
    try {
      // Only a valid handle is aborted; otherwise only the flags and counter are reset.
      if(isValid()) middleware.abort(this, error_message);
    } finally {
      releaseBusyState();
      // Flag 2 is cleared after releasing the busy state, whatever the outcome of the abort.
      state &= ~2;
    }
  }




  /**
   * Create transaction ID for transactional RFC calls (tRFC).
   */
  public String createTID() throws JCoException {
    // Stays null only on the path where createTID throws, so a normal return always carries the
    // middleware's value.
    String tid = null;
    acquireBusyState("createTID");
    try {
      tid = middleware.createTID(this);
    } finally {
      releaseBusyState();
    }
    return tid;
  }


  /**
   * Confirms the given unit identifier at the destination.
   *
   * @param unitIdentifier unit identifier
   */
  public void confirmUnitID(JCoUnitIdentifier unitIdentifier) throws JCoException {
    // The middleware confirms the unit under the busy claim.
    acquireBusyState("confirmUnitID");
    try {
      middleware.confirmUnitID(this, unitIdentifier);
    } finally {
      releaseBusyState();
    }
  }



  /**
   * Confirm transaction id to the logical destination.
   */
  public void confirmTID(String tid) throws JCoException {
    // The transaction ID is confirmed under the busy claim, the same way as confirmUnitID.
    acquireBusyState("confirmTID");
    try {
      middleware.confirmTID(this, tid);
    } finally {
      releaseBusyState();
    }
  }


  /**
   * Ping the SAP system.
   */
  public void ping() throws JCoException
  {
    // Works like the private execute but sends RFC_PING with no parameters.
    JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
    // Connect runs before the busy claim because connect claims and releases the busy state
    // itself. The other order would report a concurrent call against this same thread.
    if(!isValid()) connect();
    acquireBusyState("ping");
    boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
    try {
      // Set before beginCall, which passes the name to the passport manager and the DSR record.
      rfm_name = "RFC_PING";

      // Monitoring is wrapped in only when any of the low three mode bits is set; endCall is
      // guarded by the same test.
      if( (runtime.getInternalMode() & 7) != 0 )
        beginCall();

      if(isTaskMonitorOn) {
        runtime.startTask(new StringBuilder(100).append("JCo executing RFC_PING at [")
          .append(attributes.sysid).append('|').append(attributes.getPartnerHost()).append("] on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString());
      }

      // tstart measures only the middleware part, stored in time_middleware.
      long tstart = System.currentTimeMillis();
      try {
        if(Trace.isOn(Trace.PATH))
          Trace.fireTrace(Trace.PATH,
            new StringBuilder(60).append("[JCoAPI] JCoClient before ping() on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString());
        middleware.ping(this);
        if(Trace.isOn(Trace.PATH))
          Trace.fireTrace(Trace.PATH,
            new StringBuilder(80).append("[JCoAPI] JCoClient after ping() on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append("] returns after ").append((System.currentTimeMillis() - start_time)).append(" ms").toString());
      } catch(AbapException ex) {
        // normal ABAP exception => do not destroy the connection
        if(Trace.isOn(Trace.INFO))
          Trace.fireTrace(Trace.INFO,
            new StringBuilder(140).append("[JCoAPI] JCoClient.ping() threw an ABAP exception: ").append(ex.toString()).toString());
        // An ABAP exception leaves the connection usable and is passed on unchanged.
        throw ex;
      } catch(JCoException ex) {
        // native JCo exception => drop the connection
        if(Trace.isOn(Trace.WARNING))
          Trace.fireTrace(Trace.WARNING,
            new StringBuilder(140).append("[JCoAPI] JCoClient.ping() threw a non-ABAP exception: ").append(ex.toString()).toString());
        // Flag 2 is cleared before the middleware disconnect, so the connection counts as unused
        // even if that disconnect throws.
        state &= ~2;
        middleware.disconnect(this);
        throw ex;
      } catch(Exception ex) {
        // another Java exception happened => drop the connection
        Trace.fireTraceCritical(new StringBuilder(80).append("[JCoAPI] JCoClient.ping() threw an exception:").toString(), ex);
        state &= ~2;
        middleware.disconnect(this);
        // Any other exception is wrapped as code 108, JCO_ERROR_INTERNAL, with the cause kept.
        throw new JCoException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex);
      } finally {
        // time_middleware is set on every path, including failures.
        time_middleware = System.currentTimeMillis() - tstart;
      }

    } finally {
      // The busy state is released before endTask and endCall, so the monitoring epilogue runs
      // after another thread could already claim the connection.
      releaseBusyState();
      if(isTaskMonitorOn) runtime.endTask();
      if( (runtime.getInternalMode() & 7) != 0 )
        endCall();
    }
  }

  /**
   * Executes a function on the ABAP backend.
   *
   * @param function ABAP function
   */
  public void execute(JCoFunction function, RepositoryProvider repositoryProvider) throws JCoException {
    // No transaction ID, so no qRFC is started.
    execute(function, null, null, repositoryProvider);
  }

  /**
   * Executes a function on the ABAP backend, as a part of a qRFC call
   * if a transaction ID is given.
   *
   * @param function function to execute
   * @param tid      transaction ID
   * @param queue    IN/OUT queue name
   */
  public void execute(JCoFunction function, String tid, String queue, RepositoryProvider repositoryProvider) throws JCoException {
    // A null function fails fast with runtime error 131 before the call context is touched.
    if(function == null) throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Function is null");
    // The per-connection call context carries the repository provider and any qRFC settings into
    // the private execute.
    JCoMiddleware.CallContext ctx = middleware.getCallContext(this);
    try {
      ctx.repositoryProvider = repositoryProvider;
      // qRFC starts only when a transaction ID is given; queue may then be null.
      if(tid != null) ctx.startQRfc(tid, queue);
      // The casts require the runtime's own function and parameter-list types; other
      // implementations throw ClassCastException.
      execute(function.getName(),
         (DefaultParameterList)function.getImportParameterList(),
         (DefaultParameterList)function.getTableParameterList(),
         (DefaultParameterList)function.getChangingParameterList(),
         (DefaultParameterList)function.getExportParameterList(),
         ((AbapFunction)function).supportsASXML(),
         ((AbapFunction)function).getAbapClassExceptionMode());
    } finally {
      // The context is reset on every path, so provider and qRFC settings never leak into the next
      // call.
      ctx.reset(this);
    }
  }

  /**
   * Executes all functions of the unit as one bgRFC unit and commits it.
   *
   * @param unit AbapFunctionUnit to execute
   */
  protected void execute(AbapFunctionUnit unit, RepositoryProvider repositoryProvider) throws JCoException {
    // Requires a live connection. Unlike the single-function execute, this path never connects on
    // demand.
    if(!isAlive()) throw new JCoException(133, "JCO_ERROR_INVALID_HANDLE", "Connection is invalid");

    JCoMiddleware.CallContext ctx = middleware.getCallContext(this);
    try {
      ctx.repositoryProvider = repositoryProvider;
      // The unit is started on the context before any of its functions run.
      ctx.startBgRfcUnit(unit);
      // Functions run in list order. The first failure leaves the loop, so commit is skipped and
      // only the reset in finally runs.
      for(JCoFunction function : unit.functionList)
        execute(function.getName(),
          (DefaultParameterList)function.getImportParameterList(),
          (DefaultParameterList)function.getTableParameterList(),
          (DefaultParameterList)function.getChangingParameterList(),
          (DefaultParameterList)function.getExportParameterList(),
          ((AbapFunction)function).supportsASXML(),
          ((AbapFunction)function).getAbapClassExceptionMode());
      // The unit is committed only after every function returned normally.
      ctx.commit();
    } finally {
      ctx.reset(this);
    }
  }


  /**
   * Executes a {@link JCoRequest} based on this connection.
   *
   * @param request the {@link JCoRequest}object to be executed.
   * @param tid the transaction id
   * @param queue optional queue id (can also be set to null;)
   * @return the corresponding {@link JCoResponse} object the was received from the server
   * @throws JCoException if the execution fails
   */
  public JCoResponse execute(JCoRequest request, String tid, String queue, RepositoryProvider repositoryProvider)
    throws JCoException {
    // A null request fails with runtime error 131.
    if(request == null) throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Request is null");
    try {
      // The response is taken from the request after its function has been filled by the call.
      execute(((DefaultRequest)request).function, tid, queue, repositoryProvider);
      return ((DefaultRequest)request).getResponse();
    } catch(ClassCastException cce) {
      throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", new StringBuilder(64).append("Illegal type detected: ").append(request.getClass().getName()).toString());
    }
  }


  /**
   * Executes a {@link JCoRequestUnit} based on this connection.
   *
   * @param unit the {@link JCoRequestUnit} object to be executed.
   * @throws JCoException if the execution fails
   */
  protected void execute(JCoRequestUnit unit, RepositoryProvider repositoryProvider) throws JCoException {
    try {
      // The request unit is converted to a function unit and run as one bgRFC unit.
      execute(((AbapRequestUnit)unit).toAbapFunctionUnit(), repositoryProvider);
    } catch(ClassCastException cce) {
      throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", new StringBuilder(64).append("Illegal type detected: ").append(unit.getClass().getName()).toString());
    }
  }

  /**
   * Executes a function on the ABAP backend.
   * @param functionName Name of the function to execute
   * @param input input parameter list
   * @param inputTables input tables
   * @param changing changing parameter list
   * @param output output parameter list
   * @param supportsASXML flag indicating whether or not the function supports ASXML
   */
  private void execute(String functionName, DefaultParameterList input, DefaultParameterList inputTables, DefaultParameterList changing, DefaultParameterList output, boolean supportsASXML, AbapClassException.Mode classExceptionMode) throws JCoException

  {
    JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
    // Connects before the busy claim, for the same reason as in ping.
    if(!isValid()) connect();
    acquireBusyState("execute");
    boolean isTaskMonitorOn = runtime.isTaskMonitorOn();

    try {
      // Set before beginCall so the passport and DSR record carry this function name.
      rfm_name = functionName;

      if( (runtime.getInternalMode() & 7) != 0 )
        beginCall();

      if(isTaskMonitorOn) {
        runtime.startTask(new StringBuilder(100).append("JCo executing ").append(functionName).append(" at [")
          .append(attributes.sysid).append('|').append(attributes.getPartnerHost()).append("] on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString());
      }

      // flag 8 marks parameters to be skipped
      if(input != null) {
        // Input and changing lists are checked for initialization before their skip flags are set.
        input.checkIfInitialized();
        // For example, with three imports where field 1 is inactive and field 2 was never set,
        // fields 1 and 2 get SKIP and only field 0 is sent.
        for(int i = 0; i < input.getMetaData().getFieldCount(); i++)
          if(!input.isActive(i) || !input.isInitialized(i))
            input.flags[i] |= DefaultParameterList.SKIP;
      }
      // Table parameters are skipped only when inactive; initialization is not checked here.
      if(inputTables != null) {
        for(int i = 0; i < inputTables.getMetaData().getFieldCount(); i++)
          if(!inputTables.isActive(i))
            inputTables.flags[i] |= DefaultParameterList.SKIP;
      }
      if(changing != null) {
        changing.checkIfInitialized();
        for(int i = 0; i < changing.getMetaData().getFieldCount(); i++)
          if(!changing.isActive(i))
            changing.flags[i] |= DefaultParameterList.SKIP;
      }
      // Output parameters are skipped only when inactive.
      if(output != null) {
        // mark all non-active output parameters
        for(int i = 0; i < output.getMetaData().getFieldCount(); i++)
          if(!output.isActive(i))
            output.flags[i] |= DefaultParameterList.SKIP;
      }

      // Times only the middleware call; the total time comes from start_time in endCall.
      long tstart = System.currentTimeMillis();
      try {
        if(Trace.isOn(Trace.PATH)) {
          StringBuilder buf = new StringBuilder(100).append("[JCoAPI] JCoClient before execute(")
          .append(functionName).append(") on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']');
          // At INFO2 the parameter dump is added to the before-call trace.
          if (Trace.isOn(Trace.INFO2)) Trace.dumpFunction(buf, Trace.isOn(Trace.PATH3), true, false, functionName, input, changing, output, inputTables, inputTables, supportsASXML);
          Trace.fireTrace(Trace.PATH, buf.toString());
        }
        // The middleware fills the output, changing and table lists in place.
        middleware.execute(this, functionName, input, inputTables, changing, output, supportsASXML, classExceptionMode);
        if(Trace.isOn(Trace.PATH)) {
          StringBuilder buf = new StringBuilder(200).append("[JCoAPI] JCoClient after execute(")
          .append(functionName).append(") on handle [").append(getConnectionHandle()).append('/').append(getConversationID())
          .append("] returns after ").append((System.currentTimeMillis() - start_time)).append(" ms");
          if (Trace.isOn(Trace.INFO2)) Trace.dumpFunction(buf, false, false, true, functionName, input, changing, output, inputTables, inputTables, supportsASXML);
          Trace.fireTrace(Trace.PATH, buf.toString());
        }

      } catch(AbapException ex) {
        // normal ABAP exception => do not destroy the connection
        if(Trace.isOn(Trace.INFO))
          Trace.fireTrace(Trace.INFO,
              new StringBuilder(140).append("[JCoAPI] JCoClient.execute(").append(functionName).append(") threw an ABAP exception: ").append(ex.toString()).toString());
        // This catch comes before the JCoException branch, so an ABAP exception keeps the
        // connection instead of dropping it.
        throw ex;
      } catch(JCoException ex) {
        // native JCo exception => drop the connection
        if(Trace.isOn(Trace.WARNING))
          Trace.fireTrace(Trace.WARNING,
              new StringBuilder(140).append("[JCoAPI] JCoClient.execute(").append(functionName).append(") threw a non-ABAP exception: ").append(ex.toString()).toString());
        // Native failures drop the connection, the same as in ping.
        state &= ~2;
        middleware.disconnect(this);
        throw ex;
      } catch(Exception ex) {
        // another Java exception happened => drop the connection
        Trace.fireTraceCritical(new StringBuilder(80).append("[JCoAPI] JCoClient.execute(").append(functionName).append(") threw an exception:").toString(), ex);
        state &= ~2;
        middleware.disconnect(this);
        // Unexpected Java exceptions also drop the connection and are wrapped as code 108.
        throw new JCoException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex);
      } finally {
        // The SKIP bits are removed in finally, so the same parameter lists can be reused for
        // later calls with their active settings intact.
        time_middleware = System.currentTimeMillis() - tstart;
        // clear the skip flags
        if(input != null)
          for(int i = 0; i < input.getMetaData().getFieldCount(); i++)
            input.flags[i] &= ~DefaultParameterList.SKIP;
        if(inputTables != null)
          for(int i = 0; i < inputTables.getMetaData().getFieldCount(); i++)
            inputTables.flags[i] &= ~DefaultParameterList.SKIP;
        if(changing != null)
          for(int i = 0; i < changing.getMetaData().getFieldCount(); i++)
            changing.flags[i] &= ~DefaultParameterList.SKIP;
        if(output != null)
          for(int i = 0; i < output.getMetaData().getFieldCount(); i++)
            output.flags[i] &= ~DefaultParameterList.SKIP;
      }
    } finally {
      // Same epilogue order as ping: release busy, end task, then endCall.
      releaseBusyState();
      if(isTaskMonitorOn) runtime.endTask();
      if( (runtime.getInternalMode() & 7) != 0 )
        endCall();
    }
  }


  /**
   * Restores the state of the used middleware connection and
   * sets the common connection parameters.
   * @param aState the stored state
   */
  @Override
  void restore(final ClientConnectionState aState) throws JCoException {
    // Restoring runs under the busy claim.
    acquireBusyState("restore");
    try {
      super.restore(aState);
      // The trace ID is restored together with the common state.
      authorizationTraceID = aState.getAuthorizationTraceID();
      // The middleware restores its own connection state last.
      middleware.restoreConnection(this, aState.getMwConnectionState());
    } finally {
      releaseBusyState();
    }
  }

  /**
   * Retrieves the state of the used middleware connection.
   * @return the current state of the connection
   */
  @Override
  ClientConnectionState store(ClientConnectionState aState) throws JCoException {
    // Storing runs under the busy claim, so the snapshot cannot change mid-call.
    acquireBusyState("store");
    try {
      super.store(aState);
      aState.setAuthorizationTraceID(authorizationTraceID);
      // Fills the given state object and returns it.
      aState.setMwConnectionState(middleware.getConnectionState(this));
      return aState;
    } finally {
      releaseBusyState();
    }
  }



  /**
   * Enables back-end authorization tracing for this client; most failures are only traced.
   */
  public void startAuthorizationTracing(String traceID, String serviceType) throws JCoException {
    if(Trace.isOn(Trace.PATH2)) {
      Trace.fireTrace(Trace.PATH2,
        new StringBuilder(120).append("[JCoAPI] startAuthorizationTracing(").append(traceID)
        .append(", ").append(serviceType).append(") for client with handle [").append(getConnectionHandle())
        .append("] auth trace is ").append( (isAuthorizationTracingEnabled()) ? "enabled" : "disabled").toString());
    }
    // The check may itself run AUTH_TRACE_GET_STATUS and throw if the client is disconnected. When
    // tracing is disabled the method returns quietly.
    if(!isAuthorizationTracingEnabled()) return;
    // An enabled trace needs a connection and fails here with a communication error otherwise.
    if(!isValid()) {
      throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION", "JCoClient is not connected although required for enabling authorization tracing");
    }
    try {
      // getAttributes throws on initial attributes, so the release test below only runs on filled
      // attributes.
      if(this.attributes.isInitial()) getAttributes();
      // Partners with a release number below 620 are skipped silently, and the trace ID stays
      // unset.
      if(this.attributes.getPartnerReleaseNumber() >= 620) {
        DefaultParameterList imports = new DefaultParameterList(auth_trace_set);
        // Indices follow the add order in the static block.
        imports.setValue(0, serviceType);
        imports.setValue(1, traceID);
        execute("AUTH_TRACE_SET_SERVICE", imports, null, null, null, false, AbapClassException.Mode.OFF);
        // The ID is recorded only after the back-end call succeeded.
        authorizationTraceID = traceID;
      }
    } catch(AbapException ae) {
      // Back-end and other failures are traced only; the method returns normally without recording
      // an ID.
      if(Trace.isOn(Trace.WARNING))
        Trace.fireTrace(Trace.WARNING,
            new StringBuilder(120).append("[JCoAPI] startAuthorizationTracing(").append(traceID)
            .append(", ").append(serviceType).append(") for client with handle [").append(getConnectionHandle()).append("] failed in back-end: ").append(ae.getMessage()).toString());
    } catch(Exception ex) {
      if(Trace.isOn(Trace.WARNING))
        Trace.fireTrace(Trace.WARNING,
            new StringBuilder(120).append("[JCoAPI] startAuthorizationTracing(").append(traceID)
            .append(", ").append(serviceType).append(") for client with handle [").append(getConnectionHandle()).append("] failed: ").append(ex.getMessage()).toString());
    }
    if(Trace.isOn(Trace.PATH2)) {
      Trace.fireTrace(Trace.PATH2,
        new StringBuilder(75).append("[JCoAPI] startAuthorizationTracing() for client with handle [").append(getConnectionHandle()).append("] finished").toString());
    }
  }



  /**
   * Answers from a cached status, asking the back end at most once per checkInterval.
   */
  public boolean isAuthorizationTracingEnabled() throws JCoException {
    boolean ret = false;
    // Client obtained from a pool?
    ClientConnection masterClient = null;
    // A PoolingFactory's master client holds the cache shared by the pool's clients.
    if(pool instanceof PoolingFactory) masterClient = ((PoolingFactory)pool).master;
    // Runtime flag for enabled authorization tracing set
    if(JCoRuntime.authorizationTracingEnabled) {
      // When the runtime flag is off, the result is false without any back-end contact.
      if(Trace.isOn(Trace.PATH2))
        Trace.fireTrace(Trace.PATH2, new StringBuilder(75).append("[JCoAPI] isAuthorizationTracingEnabled() for client with handle [").append(getConnectionHandle()).append(']').toString());
      boolean check = false;
      long now = System.currentTimeMillis();
      if(masterClient != null) {
        // For example, a master checked 10 minutes ago gives 600,000 ms, which is not above
        // 1,800,000, so the cached value is used.
        check = (now - masterClient.lastCheck)  > checkInterval;
        if(!check)
          ret = masterClient.authorizationTracingEnabled;
      } else {
        check = (now - lastCheck)  > checkInterval;
        if(!check)
          ret = authorizationTracingEnabled;
      }
      if(check) {
        // A due check needs a live connection and throws otherwise.
        if(!isValid()) {
          throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION", "Client not connected although required for authorization tracing");
        }
        try {
          if(this.attributes.isInitial()) getAttributes();
          if(this.attributes.getPartnerReleaseNumber() >= 620) {
            DefaultParameterList exports = new DefaultParameterList(auth_trace_status);
            // Runs the status function through the private execute on this connection, with the
            // usual busy claim and monitoring.
            execute("AUTH_TRACE_GET_STATUS", null, null, null, exports, false, AbapClassException.Mode.OFF);
            // Only the string "X" counts as enabled; any other value gives false.
            ret =  "X".equals(exports.getStructure(0).getString(0));
            // Both the master and this client cache the answer with the same timestamp.
            if(masterClient != null) {
              masterClient.lastCheck = now;
              masterClient.authorizationTracingEnabled = ret;
            }
            lastCheck = now;
            authorizationTracingEnabled = ret;
          } else  {
            if(masterClient != null) {
              // Partners below release 620 get Long.MAX_VALUE, so the check never comes due again
              // and the result stays false.
              masterClient.lastCheck = Long.MAX_VALUE;
              masterClient.authorizationTracingEnabled = false;
            }
            lastCheck = Long.MAX_VALUE;
            authorizationTracingEnabled = false;
          }
        } catch(Exception ex) {
          // A failed check caches false for a full interval, so the next attempt comes only after
          // 30 minutes.
          if(masterClient != null) {
            masterClient.lastCheck = now;
            masterClient.authorizationTracingEnabled = false;
          }
          lastCheck = now;
          authorizationTracingEnabled = false;
          if(Trace.isOn(Trace.WARNING)) {
            Trace.fireTrace(Trace.WARNING, new StringBuilder(120).append("[JCoAPI] isAuthorizationTracingEnabled() for client with handle [").append(getConnectionHandle()).append("] failed: ").append(ex.getMessage()).toString());
          }
        }
      }
      if(Trace.isOn(Trace.PATH2)) {
        Trace.fireTrace(Trace.PATH2,
          new StringBuilder(80).append("[JCoAPI] isAuthorizationTracingEnabled() for client with handle [").append(getConnectionHandle()).append("] finished").toString());
      }
    }
    return ret;
  }


  public String getAuthorizationTraceID() {
    return authorizationTraceID;
  }


  public void endAuthorizationTracing() {
    if(Trace.isOn(Trace.PATH2)) {
      Trace.fireTrace(Trace.PATH2,
        new StringBuilder(120).append("[JCoAPI] endAuthorizationTracing() for client with handle [").append(getConnectionHandle()).append("] and authTraceID=").append(authorizationTraceID).toString());
    }
    // Nothing is sent when no trace ID was set.
    if(authorizationTraceID != null) {
      // Cleared first, so the ID is gone even if the reset call fails.
      authorizationTraceID = null;
      if(isValid()) {
        try {
          if(this.attributes.isInitial()) getAttributes();
          // Same release threshold as the set call.
          if(this.attributes.getPartnerReleaseNumber() >= 620) {
            execute("AUTH_TRACE_RESET", null, null, null, null, false, AbapClassException.Mode.OFF);
          }
        } catch(Exception ex) {
          // Failures are only traced.
          if(Trace.isOn(Trace.WARNING)) {
            Trace.fireTrace(Trace.WARNING, new StringBuilder(120).append("[JCoAPI] endAuthorizationTracing() for client with handle [").append(getConnectionHandle()).append("] failed: ").append(ex.toString()).toString());
          }
        }
      }
      if(Trace.isOn(Trace.PATH2))
        Trace.fireTrace(Trace.PATH2,
          new StringBuilder(75).append("[JCoAPI] endAuthorizationTracing() for client with handle [").append(getConnectionHandle()).append("] finished").toString());
    }
  }


  /**
   * An invalid connection makes this method do nothing beyond tracing, without error.
   */
  public void changeBackendPassword(String userName, String oldPassword, String newPassword) throws JCoException {
    if(Trace.isOn(Trace.PATH2)) {
      Trace.fireTrace(Trace.PATH2,
        new StringBuilder(82).append("[JCoAPI] changeBackendPassword(")
        .append(userName).append(") for client with handle [").append(getConnectionHandle()).append(']').toString());
    }
    if(isValid()) {
      if(this.attributes.isInitial()) getAttributes();
      // Partners with a release number below 462 are rejected with code 136.
      if(this.attributes.getPartnerReleaseNumber() < 462) {
        throw new JCoException(136, "Password change not possible --> Back-end system is too old");
      }
      DefaultParameterList passwordChangeImports = new DefaultParameterList(susrUserChangePasswordRfcImports);
      // The new password goes into NEW_PASSWORD (index 1) and the old one into PASSWORD (index 2).
      passwordChangeImports.setValue(0, userName);
      passwordChangeImports.setValue(1, newPassword);
      passwordChangeImports.setValue(2, oldPassword);
      try {
        // Scrambling is switched on only for this one call.
        rfcHandle.setScrambleParameters(true);
        execute("SUSR_USER_CHANGE_PASSWORD_RFC", passwordChangeImports, null, null, null, false, AbapClassException.Mode.OFF);
      }
      finally {
        // Switched off again in finally, guarded against a missing handle.
        if(rfcHandle != null) rfcHandle.setScrambleParameters(false);
      }
    }
    if(Trace.isOn(Trace.PATH2)) {
      Trace.fireTrace(Trace.PATH2,
        new StringBuilder(90).append("[JCoAPI] changeBackendPassword(")
        .append(userName).append(") for client with handle [").append(getConnectionHandle()).append("] finished").toString());
    }
  }


  @Override
  MonitoredConnectionData getMonitoredData() {

    // Adds the client-specific fields to the inherited monitoring data.
    MonitoredConnectionData md = super.getMonitoredData();
    md.application = JCoRuntime.findProperty("jco.client.application", properties);
    // A missing application property becomes an empty string rather than null.
    if(md.application == null) md.application = "";
    md.connType = "CLIENT (conn)";
    // The group is the pool's destination ID, or empty for an unpooled client.
    md.group = (pool != null) ? pool.destinationId : "";
    return md;
  }


  protected String getProperty(String key) {
    // Reads the raw property table directly, unlike getHashKey, which goes through
    // RfcDestination.getProperty.
    return properties.getProperty(key);
  }

}
