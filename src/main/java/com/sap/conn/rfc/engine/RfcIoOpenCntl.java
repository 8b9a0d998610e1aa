package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.rt.AbapClassExceptionInfo;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcCallbackHandler;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The control block of one RFC connection: what the engine knows of the connection and its
 * partner, and the calls of the RFC API on it. The messages it exchanges are those of RfcProtocol.
 * A playback handle has no driver: it serves the calls recorded in a tRFC LUW or a bgRFC unit.
 */
public class RfcIoOpenCntl
{
    /** the handle of the connection */
    public long hrfc;
    /** 'C' for the client side of a connection, 'S' for the server side */
    public char rfc_role;
    /** connection type code, an index of Trc's type names */
    public int type;
    /** name of the connection, as the trace shows it */
    public String name;
    /** system id of the partner, null while unknown */
    public String sysid;
    /** the partner of a client connection, e.g. host:port */
    public String target;
    /** the destination (program id or server name) of a server connection */
    public String destination;
    /** per-connection trace */
    public boolean trace;

    public final Object access_counter_mutex = new Object();
    public long access_counter;

    protected String conversationID;

    /** the transport; null on a playback handle */
    RfcDriver driver;

    /** logon data: client, user, language (one character key), SSO ticket */
    public String mandt;
    public String userid;
    public String lang;
    public String mysapsso2;
    private byte[] password;
    private boolean x509CertificateLogon;

    /** system id this side reports to its partners */
    public String own_sysid = "<extern>";
    public char own_type = 'E';
    public String own_rel = "720";
    /** the partner's host, release, kernel release and type */
    public String partner_host;
    public String partner_rel;
    public String kernel_rel;
    public char partner_type = ' ';
    public InetAddress inetAddress;
    /** the partner's byte order; this engine's wire format is big-endian */
    public boolean isLittleEndian;
    private String codepage = "4110";
    private String communicationCodepage = "4110";
    public int intformat;
    public int pcs = 1;
    public int real_pcs = 1;
    public int version = 1;
    public short serializationFormatRead;
    public short serializationFormatWrite;
    public short serializationFormatFix;
    public byte[] th_client_id;

    /** on a playback handle, the handle the LUW or unit came in on */
    public RfcIoOpenCntl htRFC;
    /** how the partner of the current call wants class exceptions */
    public AbapClassException.Mode abapClassExceptionMode = AbapClassException.Mode.OFF;
    /** the partner of the current call told which exports it wants */
    public boolean receivedIsSupplied;
    /** ms the partner spent on the last call */
    public long time_at_server;
    /** when the current request arrived */
    public long time_for_request;
    public boolean monitorEnabled;
    /** the function of the current request */
    public String functionName;
    /** the transaction count of the last reply */
    public int rfc_count;
    /** the registrations at the gateway of the server program of this handle, null when none */
    public com.sap.conn.rfc.api.GatewayRegInfo gatewayRegInfo;
    /** serves the partner's calls while a call of this client waits for its reply */
    public RfcCallbackHandler callbackHandler;
    /** set while the partner's logon waits for its check with the first call (jco.client.lcheck=0) */
    public boolean logonUnchecked;

    private boolean stateful;
    private boolean scrambleParameters;
    private byte[] clientId;
    private Map<String, Object> request;
    private List<Map<String, Object>> recordedCalls;
    private byte[] received = new byte[0];
    private int receivedLength;

    public RfcIoOpenCntl(char rfc_role)
    {
        this.rfc_role = rfc_role;
    }

    /**
     * @return the id of the connection's conversation, null before the connection is open
     */
    public String getCPICConversationID()
    {
        return conversationID;
    }

    // ------------------------------------------------------------------ client

    /**
     * Opens the client connection of the options with the driver and logs on.
     */
    public void open(RfcDriver driver, RfcOptions options) throws RfcException
    {
        this.driver = driver;
        trace = options.isTrace() != 0 || com.sap.conn.rfc.api.RfcApi.runtime.getRfcTraceWriter().isOn();
        destination = options.getDestination();
        RfcIoControl.add(this);
        if (trace) {
            Trc.TRfcOpen(options);
        }
        int rc = driver.open(options);
        if (rc != 0) {
            throw ioFailure(rc);
        }
        try {
            logon(options);
        }
        catch (RfcException e) {
            RfcClose();
            throw e;
        }
    }

    /**
     * Accepts the server connection a partner opened, with the driver.
     */
    public void accept(RfcDriver driver, com.sap.conn.rfc.api.RfcAcceptInfo info) throws RfcException
    {
        this.driver = driver;
        trace = com.sap.conn.rfc.api.RfcApi.runtime.getRfcTraceWriter().isOn();
        if (info.getSystemID() != null) {
            own_sysid = info.getSystemID();
        }
        RfcIoControl.add(this);
        int rc = driver.accept(info);
        if (rc != 0) {
            String text = driver.getMessage();
            RfcClose();
            throw new RfcException(1, text == null ? "Accept failed with " + rc : text, 102, hrfc, true);
        }
    }

    /**
     * Logs on at the partner of a client handle whose driver is open, and takes the partner's
     * attributes from its answer.
     */
    void logon(RfcOptions options) throws RfcException
    {
        mandt = options.getClient();
        userid = options.getUser();
        lang = options.getLanguage() == null ? "E" : options.getLanguage();
        mysapsso2 = options.getMysapsso2();
        Map<String, Object> logon = new LinkedHashMap<String, Object>();
        logon.put("client", mandt);
        logon.put("user", userid);
        if (options.getPassword() != null) {
            logon.put("passwd", RfcUtilities.ab_scramblePwd(options.getPassword().getBytes(RfcImp.PW_CHARSET), true));
        }
        logon.put("lang", lang);
        logon.put("sso", mysapsso2);
        logon.put("x509", options.getX509cert() == null ? null : Integer.valueOf(1));
        logon.put("check", options.executeLogonCheck() ? Integer.valueOf(1) : null);
        putAttributes(logon);
        send(RfcProtocol.LOGON, logon);
        Map<String, Object> answer = receive(false);
        if (kind(answer) == RfcProtocol.SYSTEM_FAILURE) {
            RfcClose();
            throw new RfcException(1, (String)answer.get("message"), 103, hrfc, true);
        }
        if (kind(answer) != RfcProtocol.LOGON_ACK) {
            throw unexpected(answer);
        }
        takeAttributes(answer);
    }

    private void putAttributes(Map<String, Object> message)
    {
        message.put("sysid", own_sysid);
        message.put("host", AbSysInfo.host);
        message.put("rel", own_rel);
        message.put("cp", codepage);
        message.put("type", String.valueOf(own_type));
    }

    private void takeAttributes(Map<String, Object> message)
    {
        sysid = (String)message.get("sysid");
        partner_host = (String)message.get("host");
        partner_rel = (String)message.get("rel");
        kernel_rel = partner_rel;
        setCommunicationCodepage((String)message.get("cp"));
        partner_type = ((String)message.get("type")).charAt(0);
    }

    public boolean isStateful()
    {
        return stateful;
    }

    public void setStateful(boolean stateful)
    {
        this.stateful = stateful;
    }

    /** The parameters of the next calls are sent scrambled, as those of a password change. */
    public void setScrambleParameters(boolean scramble)
    {
        scrambleParameters = scramble;
    }

    /** The passport sent with the next call. */
    public void RfcSetClientId(byte[] passport)
    {
        clientId = passport;
    }

    /**
     * A synchronous call: sends the call and waits for its reply.
     */
    public void RfcCallReceive(String function, IRfcParameter[] imports, IRfcParameter[] exports, IRfcParameter[] changings,
        IRfcTable[] tables) throws RfcException
    {
        RfcCall(function, imports, exports, changings, tables, false, AbapClassException.Mode.OFF, null);
        RfcReceive(exports, changings, tables, callbackHandler);
    }

    /**
     * Sends a call. With luw, the TID and queue (or null) of a tRFC or qRFC call, the call is
     * recorded and shipped as that LUW with ARFC_DEST_SHIP.
     */
    public void RfcCall(String function, IRfcParameter[] imports, IRfcParameter[] exports, IRfcParameter[] changings,
        IRfcTable[] tables, boolean supportsASXML, AbapClassException.Mode classExceptionMode, String[] luw)
        throws RfcException
    {
        Map<String, Object> call = recordCall(function, imports, changings, tables);
        if (luw != null) {
            call = shipLUW(call, luw[0], luw[1]);
        }
        List<Object> asked = null;
        if (exports != null) {
            asked = new ArrayList<Object>(exports.length);
            for (IRfcParameter export : exports) {
                asked.add(export.getName());
            }
        }
        call.put("exports", asked);
        call.put("stateful", stateful ? Integer.valueOf(1) : null);
        call.put("asxml", supportsASXML ? Integer.valueOf(1) : null);
        call.put("cx", classExceptionMode.name());
        call.put("passport", clientId);
        clientId = null;
        if (scrambleParameters) {
            for (String section : new String[] {"imports", "changings", "tables"}) {
                call.put(section, RfcUtilities.ab_scramblePwd(RfcProtocol.encode(call.get(section)), true));
            }
            call.put("scrambled", Integer.valueOf(1));
        }
        send(RfcProtocol.CALL, call);
    }

    /**
     * @return the call with the values of its parameters, as it is sent or recorded
     */
    public static Map<String, Object> recordCall(String function, IRfcParameter[] imports, IRfcParameter[] changings,
        IRfcTable[] tables)
    {
        Map<String, Object> call = new LinkedHashMap<String, Object>();
        call.put("name", function);
        call.put("imports", values(imports));
        call.put("changings", values(changings));
        call.put("tables", values(tables));
        return call;
    }

    private static Map<String, Object> values(IRfcParameter[] parameters)
    {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        if (parameters != null) {
            for (IRfcParameter p : parameters) {
                if (p.isActive()) {
                    values.put(p.getName(), p.getValue());
                }
            }
        }
        return values;
    }

    /** ARFC_DEST_SHIP of one recorded call: DATA holds the call, STATE the TID, queue and user */
    private Map<String, Object> shipLUW(Map<String, Object> call, String tid, String queue)
    {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("ARFCBLCNT", Integer.valueOf(1));
        data.put("ARFCDATA", RfcProtocol.encode(call));
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        state.put("ARFCIPID", tid.substring(0, 8));
        state.put("ARFCPID", tid.substring(8, 12));
        state.put("ARFCTIME", tid.substring(12, 20));
        state.put("ARFCTIDCNT", tid.substring(20, 24));
        state.put("ARFCFNAM", call.get("name"));
        state.put("ARFCQNAME", queue);
        state.put("ARFCUSER", userid);
        Map<String, Object> tables = new LinkedHashMap<String, Object>();
        tables.put("DATA", list(data));
        tables.put("STATE", list(state));
        Map<String, Object> ship = new LinkedHashMap<String, Object>();
        ship.put("name", "ARFC_DEST_SHIP");
        ship.put("imports", new LinkedHashMap<String, Object>());
        ship.put("changings", new LinkedHashMap<String, Object>());
        ship.put("tables", tables);
        return ship;
    }

    private static List<Object> list(Object element)
    {
        List<Object> list = new ArrayList<Object>(1);
        list.add(element);
        return list;
    }

    /**
     * Ships a bgRFC unit of recorded calls (see recordCall) with BGRFC_DEST_SHIP and waits for the
     * reply.
     */
    public void RfcInvokeUnit(byte[] unitId, char unitType, List<Map<String, Object>> calls) throws RfcException
    {
        Map<String, Object> imports = new LinkedHashMap<String, Object>();
        imports.put("UNIT_ID", unitId);
        imports.put("UNIT_TYPE", String.valueOf(unitType));
        imports.put("USER", userid);
        imports.put("CALLS", new ArrayList<Object>(calls));
        Map<String, Object> call = new LinkedHashMap<String, Object>();
        call.put("name", "BGRFC_DEST_SHIP");
        call.put("imports", imports);
        send(RfcProtocol.CALL, call);
        RfcReceive(null, null, null, callbackHandler);
    }

    /**
     * Waits for the reply of the call sent last and takes its values. Calls of the partner that
     * arrive meanwhile go to the handler. An ABAP exception, class exception or system failure of
     * the partner is thrown; after a system failure the handle is closed.
     */
    @SuppressWarnings("unchecked")
    public void RfcReceive(IRfcParameter[] exports, IRfcParameter[] changings, IRfcTable[] tables,
        RfcCallbackHandler handler) throws RfcException
    {
        while (true) {
            Map<String, Object> message = receive(false);
            switch (kind(message)) {
            case RfcProtocol.REPLY:
                take(exports, (Map<String, Object>)message.get("exports"));
                take(changings, (Map<String, Object>)message.get("changings"));
                take(tables, (Map<String, Object>)message.get("tables"));
                time_at_server = ((Long)message.get("time")).longValue();
                rfc_count = ((Integer)message.get("count")).intValue();
                return;
            case RfcProtocol.CALL:
                serveCallback(message, handler);
                break;
            case RfcProtocol.EXCEPTION:
                List<Object> params = (List<Object>)message.get("params");
                String type = (String)message.get("type");
                throw new RfcException(new RfcGetException(8, 105, "RFC_ERROR_APPLICATION_EXCEPTION",
                    (String)message.get("key"), (String)message.get("class"), type == null ? '\0' : type.charAt(0),
                    (String)message.get("number"), params == null ? null : params.toArray(new String[params.size()]),
                    null), hrfc);
            case RfcProtocol.CLASS_EXCEPTION:
                throw new RfcException(new RfcGetException(22, 111, "RFC_ERROR_CLASS_EXCEPTION", (String)message.get("message"),
                    null, '\0', null, null, new AbapClassExceptionInfo((String)message.get("class"),
                        (String)message.get("message"), (Map<String, Object>)message.get("attributes"), sysid + '|' + partner_host)), hrfc);
            case RfcProtocol.SYSTEM_FAILURE:
                throw systemFailure(message);
            default:
                throw unexpected(message);
            }
        }
    }

    private void serveCallback(Map<String, Object> call, RfcCallbackHandler handler) throws RfcException
    {
        Map<String, Object> served = request;
        request = call;
        try {
            String function = (String)call.get("name");
            if (!serveSystemFunction(function)) {
                if (handler == null) {
                    RfcRaiseErrorMessage("CALLBACK_REJECTED", "No callback handler for " + function, null, '\0', null, null);
                }
                else {
                    handler.handleCallback(this, function);
                }
            }
        }
        finally {
            request = served;
        }
    }

    private static void take(IRfcParameter[] parameters, Map<String, Object> values)
    {
        if (parameters != null && values != null) {
            for (IRfcParameter p : parameters) {
                if (values.containsKey(p.getName())) {
                    p.setValue(values.get(p.getName()));
                }
            }
        }
    }

    // ------------------------------------------------------------------ server

    /**
     * Waits for the next request: 0 when one arrived, 7 when what arrived needs no application (a
     * logon, a ping, the system information) or nothing arrived. A logon that asks for a logon check
     * is a request of RFC_PING: the reply to it acknowledges the logon. A logon without that check is
     * checked with the first call, which therefore goes to the application whatever its function.
     */
    public int RfcListen(int waitSeconds) throws RfcException
    {
        Map<String, Object> message = receive(true, waitSeconds * 1000);
        if (message == null) {
            return 7;
        }
        switch (kind(message)) {
        case RfcProtocol.LOGON:
            mandt = (String)message.get("client");
            userid = (String)message.get("user");
            password = (byte[])message.get("passwd");
            lang = (String)message.get("lang");
            mysapsso2 = (String)message.get("sso");
            x509CertificateLogon = message.get("x509") != null;
            if (x509CertificateLogon && userid == null && x509Certificate != null) {
                // a certificate logon runs as the user the common name of the subject names
                try {
                    for (javax.naming.ldap.Rdn rdn : new javax.naming.ldap.LdapName(x509Certificate.getSubjectX500Principal().getName()).getRdns()) {
                        if (rdn.getType().equalsIgnoreCase("CN")) {
                            userid = rdn.getValue().toString().toUpperCase(java.util.Locale.ENGLISH);
                        }
                    }
                }
                catch (javax.naming.InvalidNameException e) {
                    // not thrown for the RFC 2253 name of an X500Principal
                }
            }
            takeAttributes(message);
            if (message.get("check") != null) {
                // the logon is checked as a first call of RFC_PING; its reply is the acknowledgement
                time_for_request = System.currentTimeMillis();
                message.put("name", "RFC_PING");
                request = message;
                functionName = "RFC_PING";
                return 0;
            }
            logonUnchecked = true;
            sendLogonAck();
            return 7;
        case RfcProtocol.CALL:
            time_for_request = System.currentTimeMillis();
            request = message;
            stateful = message.get("stateful") != null;
            functionName = (String)message.get("name");
            if (!logonUnchecked && serveSystemFunction(functionName)) {
                return 7;
            }
            return 0;
        case RfcProtocol.SYSTEM_FAILURE:
            throw systemFailure(message);
        default:
            throw unexpected(message);
        }
    }

    /** RFC_PING and RFC_SYSTEM_INFO are answered by the engine. */
    private boolean serveSystemFunction(String function) throws RfcException
    {
        if ("RFC_PING".equals(function)) {
            RfcGetData(null, null, null, null, null);
            RfcSendData(null, null, null);
            return true;
        }
        if ("RFC_SYSTEM_INFO".equals(function)) {
            new RfcSystemInfo().execute(this);
            return true;
        }
        return false;
    }

    /** @return the function of the request */
    public String RfcGetName() throws RfcException
    {
        if (request == null) {
            throw new RfcException(22, "No request to take the function name from", 107, hrfc, true);
        }
        return (String)request.get("name");
    }

    /**
     * Takes the values of the request into the parameters. An export the caller did not ask for,
     * and a table it did not send, become inactive.
     */
    @SuppressWarnings("unchecked")
    public void RfcGetData(IRfcParameter[] imports, IRfcParameter[] exports, IRfcParameter[] changings, IRfcTable[] tables,
        RfcCallbackHandler handler) throws RfcException
    {
        if (request == null) {
            throw new RfcException(22, "No request to take data from", 107, hrfc, true);
        }
        Map<String, Object> values = request;
        if (values.get("scrambled") != null) {
            values = new LinkedHashMap<String, Object>(values);
            try {
                for (String section : new String[] {"imports", "changings", "tables"}) {
                    values.put(section, RfcProtocol.decode(RfcUtilities.ab_unScramblePwd((byte[])values.get(section), true)));
                }
            }
            catch (IOException e) {
                throw new RfcException(22, "Scrambled parameters do not decode: " + e.getMessage(), 107, hrfc, true);
            }
        }
        take(imports, (Map<String, Object>)values.get("imports"));
        take(changings, (Map<String, Object>)values.get("changings"));
        Map<String, Object> sent = (Map<String, Object>)values.get("tables");
        if (tables != null) {
            for (IRfcTable table : tables) {
                table.setActive(sent != null && sent.containsKey(table.getName()));
            }
        }
        take(tables, sent);
        List<Object> asked = (List<Object>)values.get("exports");
        receivedIsSupplied = asked != null;
        if (exports != null && asked != null) {
            for (IRfcParameter export : exports) {
                export.setActive(asked.contains(export.getName()));
            }
        }
        clientId = (byte[])values.get("passport");
        String cx = (String)values.get("cx");
        abapClassExceptionMode = cx == null ? AbapClassException.Mode.OFF : AbapClassException.Mode.valueOf(cx);
    }

    /** @return the passport that came with the request, null when none */
    public byte[] RfcGetClientId()
    {
        return clientId;
    }

    /**
     * Replies to the request with the values of the active parameters. A playback handle replies
     * to nobody.
     */
    public void RfcSendData(IRfcParameter[] exports, IRfcParameter[] changings, IRfcTable[] tables) throws RfcException
    {
        boolean logonCheck = request != null && Integer.valueOf(RfcProtocol.LOGON).equals(request.get(RfcProtocol.KIND));
        request = null;
        if (driver == null) {
            return;
        }
        if (logonCheck) {
            sendLogonAck();
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("exports", values(exports));
        reply.put("changings", values(changings));
        reply.put("tables", values(tables));
        reply.put("time", Long.valueOf(System.currentTimeMillis() - time_for_request));
        reply.put("count", Integer.valueOf(rfc_count));
        send(RfcProtocol.REPLY, reply);
    }

    private void sendLogonAck() throws RfcException
    {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        putAttributes(answer);
        send(RfcProtocol.LOGON_ACK, answer);
    }

    /** Sets the transaction count that the next reply carries. */
    public void ab_rfccount(int count)
    {
        rfc_count = count;
    }

    /** Messages are written as they are sent; nothing waits in a buffer. */
    public void flushServerConnection() throws RfcException
    {
        if (driver != null && driver.wflush() != 0) {
            throw new RfcException(1, driver.getMessage(), 102, hrfc, true);
        }
    }

    /** Replies to the request with the ABAP exception of the key. */
    public void RfcRaise(String key) throws RfcException
    {
        RfcRaiseErrorMessage(key, key, null, '\0', null, null);
    }

    /** Replies to the request with an ABAP exception carrying an error message. */
    public void RfcRaiseErrorMessage(String key, String message, String messageClass, char messageType,
        String messageNumber, String[] messageParameters) throws RfcException
    {
        if (trace) {
            Trc.TRfcRaiseErrorMessage(hrfc, key, messageClass, messageType, messageNumber, messageParameters);
        }
        Map<String, Object> exception = new LinkedHashMap<String, Object>();
        exception.put("key", key);
        exception.put("message", message);
        exception.put("class", messageClass);
        exception.put("type", messageType == 0 ? null : String.valueOf(messageType));
        exception.put("number", messageNumber);
        List<Object> params = null;
        if (messageParameters != null) {
            params = new ArrayList<Object>(messageParameters.length);
            for (String p : messageParameters) {
                params.add(p);
            }
        }
        exception.put("params", params);
        request = null;
        send(RfcProtocol.EXCEPTION, exception);
    }

    /** Replies to the request with the class exception. */
    public void raiseAbapClassException(AbapClassException ace) throws RfcException
    {
        if (trace) {
            Trc.TRfcRaiseAbapClassException(hrfc, ace);
        }
        Map<String, Object> exception = new LinkedHashMap<String, Object>();
        exception.put("class", ace.getClassName());
        exception.put("message", ace.getMessage());
        exception.put("attributes", new com.sap.conn.jco.rt.Converter(this).toWire(ace.toAbapObject()));
        request = null;
        send(RfcProtocol.CLASS_EXCEPTION, exception);
    }

    /**
     * Reports a system failure with the message to the partner and closes the handle.
     *
     * @param sendRequestTime whether the time the request took goes with it
     */
    public void RfcAbort(String message, boolean sendRequestTime) throws RfcException
    {
        try {
            if (driver != null) {
                Map<String, Object> failure = new LinkedHashMap<String, Object>();
                failure.put("message", message);
                if (sendRequestTime && time_for_request != 0) {
                    failure.put("time", Long.valueOf(System.currentTimeMillis() - time_for_request));
                }
                if (logonUnchecked) {
                    failure.put("logon", Integer.valueOf(1)); // the first call failed its logon check
                }
                send(RfcProtocol.SYSTEM_FAILURE, failure);
            }
        }
        finally {
            RfcClose();
        }
    }

    /** Closes the connection and frees the handle. */
    public void RfcClose()
    {
        RfcIoControl.remove(this);
        if (driver != null) {
            driver.close();
        }
    }

    /** @return whether the partner answers a ping */
    public boolean isPartnerReachable()
    {
        return driver != null && driver.isPartnerReachable();
    }

    /** @return whether the handle is open */
    public boolean isUsed()
    {
        return RfcIoControl.ab_rfccntl(hrfc) == this;
    }

    /** Reads the bgRFC unit that BGRFC_DEST_SHIP brought. */
    @SuppressWarnings("unchecked")
    public BgRfcUnit RfcDispatchUnit(RfcCallbackHandler handler) throws RfcException
    {
        Map<String, Object> imports = (Map<String, Object>)request.get("imports");
        List<Map<String, Object>> calls = new ArrayList<Map<String, Object>>();
        for (Object call : (List<Object>)imports.get("CALLS")) {
            calls.add((Map<String, Object>)call);
        }
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        attributes.put("USER", imports.get("USER"));
        return new BgRfcUnit((byte[])imports.get("UNIT_ID"), ((String)imports.get("UNIT_TYPE")).charAt(0), attributes, calls);
    }

    /** Replies to BGRFC_DEST_SHIP once the unit ran. */
    public void RfcFinishDispatch(BgRfcUnit unit) throws RfcException
    {
        RfcSendData(null, null, null);
    }

    /** Makes the calls the next dispatches of this playback handle serve. */
    void setRecordedCalls(List<Map<String, Object>> calls)
    {
        recordedCalls = new ArrayList<Map<String, Object>>(calls);
    }

    /**
     * Takes the next recorded call as the request of this playback handle.
     *
     * @return its function
     */
    String nextRecordedCall() throws RfcException
    {
        if (recordedCalls == null || recordedCalls.isEmpty()) {
            throw new RfcException(6, "No more recorded calls", 102, hrfc, false);
        }
        request = recordedCalls.remove(0);
        functionName = (String)request.get("name");
        return functionName;
    }

    public boolean RfcSncMode()
    {
        return driver != null && driver.isSncMode();
    }

    public byte[] RfcSncPartnerAclKey()
    {
        return driver == null ? null : driver.getSncPartnerAclKey();
    }

    public String RfcSncPartnerName()
    {
        return driver == null ? null : driver.getSncPartnerName();
    }

    /** @return whether the partner logs on with the client certificate of its TLS connection */
    public boolean isX509CertificateLogonActive()
    {
        return x509CertificateLogon;
    }

    public void clearX509CertificateLogonActive()
    {
        x509CertificateLogon = false;
    }

    /** @return the partner's TLS client certificate, Base64 encoded; null when none was sent */
    public String getX509Certificate() throws CertificateEncodingException
    {
        return x509Certificate == null ? null : com.sap.conn.jco.util.Codecs.Base64.encode(x509Certificate.getEncoded());
    }

    /** @return the scrambled logon password, null when none */
    public byte[] getPassword()
    {
        return password;
    }

    public Charset getPWCharset()
    {
        return RfcImp.PW_CHARSET;
    }

    public void clearPassword()
    {
        password = null;
    }

    public void copyRawCPICConversationID(RfcIoOpenCntl target)
    {
        target.conversationID = conversationID;
    }

    public String getCodepage()
    {
        return codepage;
    }

    public void setCodepage(String codepage)
    {
        this.codepage = codepage;
    }

    public String getCommunicationCodepage()
    {
        return communicationCodepage;
    }

    public void setCommunicationCodepage(String codepage)
    {
        communicationCodepage = codepage;
    }

    // ------------------------------------------------------------------ messages

    private static int kind(Map<String, Object> message)
    {
        return ((Integer)message.get(RfcProtocol.KIND)).intValue();
    }

    private RfcException unexpected(Map<String, Object> message)
    {
        RfcClose();
        return new RfcException(22, "Unexpected message of kind " + kind(message), 107, hrfc, true);
    }

    private RfcException systemFailure(Map<String, Object> message)
    {
        RfcClose();
        if (message.get("logon") != null) {
            return new RfcException(1, (String)message.get("message"), 103, hrfc, true);
        }
        return new RfcException(new RfcGetException(7, 104, "RFC_ERROR_SYSTEM_FAILURE", (String)message.get("message")),
            hrfc);
    }

    private RfcException ioFailure(int rc)
    {
        String text = driver.getMessage();
        RfcClose();
        if (rc == 10) {
            return new RfcException(6, text == null ? "Connection closed by the partner" : text, 102, hrfc, false);
        }
        if (rc == 34) {
            return new RfcException(20, text == null ? "Connection canceled" : text, 109, hrfc, false);
        }
        return new RfcException(1, text == null ? "I/O error " + rc : text, 102, hrfc, true);
    }

    /** Sends a message, in pieces of the driver's packet size. */
    private void send(byte kind, Map<String, Object> value) throws RfcException
    {
        byte[] message = RfcProtocol.message(kind, value);
        if (trace) {
            Trc.rfctrace(this, "sent", message, message.length);
        }
        int packet = driver.getPacketSize();
        for (int off = 0; off < message.length; off += packet) {
            int len = Math.min(packet, message.length - off);
            byte[] piece = java.util.Arrays.copyOfRange(message, off, off + len);
            int rc = driver.write(piece, len, off + len == message.length);
            if (rc != 0) {
                throw ioFailure(rc);
            }
        }
    }

    private Map<String, Object> receive(boolean listen) throws RfcException
    {
        return receive(listen, 0);
    }

    /**
     * Reads the next message; with listen, null when the driver has no data for a first read.
     */
    private Map<String, Object> receive(boolean listen, int timeout) throws RfcException
    {
        byte[] buffer = new byte[driver.getPacketSize()];
        int[] bytesRead = new int[1];
        boolean first = listen;
        while (true) {
            int length = RfcProtocol.length(received, 0, receivedLength);
            if (length >= 0 && receivedLength >= 4 + length) {
                try {
                    Map<String, Object> message = RfcProtocol.parse(received, 4, length);
                    if (trace) {
                        Trc.rfctrace(this, "received", java.util.Arrays.copyOf(received, 4 + length), 4 + length);
                    }
                    receivedLength -= 4 + length;
                    System.arraycopy(received, 4 + length, received, 0, receivedLength);
                    return message;
                }
                catch (IOException e) {
                    RfcClose();
                    throw new RfcException(22, "Malformed message: " + e.getMessage(), 107, hrfc, true);
                }
            }
            bytesRead[0] = 0;
            int rc = first ? driver.listen(buffer, buffer.length, bytesRead, timeout) : driver.read(buffer, buffer.length, bytesRead);
            if (rc == 36 || rc == 8 && first) {
                return null;
            }
            first = false;
            if (rc == 37) {
                continue;
            }
            if (rc != 0) {
                throw ioFailure(rc);
            }
            if (receivedLength + bytesRead[0] > received.length) {
                received = java.util.Arrays.copyOf(received, Math.max(2 * received.length, receivedLength + bytesRead[0]));
            }
            System.arraycopy(buffer, 0, received, receivedLength, bytesRead[0]);
            receivedLength += bytesRead[0];
        }
    }

    // --- used by the drivers ---

    /** the id of the connection, created by the driver's open */
    public byte[] rfc_uuid;
    public boolean rfc_uuid_set;
    /** set by a client open: a logon is to be sent */
    public boolean signon;
    /** set by cancel; a cancelable read of the driver then ends */
    public volatile boolean canceled;
    private String cancelStackTrace;
    private java.security.cert.X509Certificate x509Certificate;

    /**
     * @return seconds to wait for the partner while opening a connection: the runtime property
     *         jrfc.client_connect_timeout, 60 by default
     */
    public static int getClientConnectTimeout()
    {
        return Integer.parseInt(com.sap.conn.jco.rt.JCoRuntime.properties.getProperty("jrfc.client_connect_timeout", "60"));
    }

    /**
     * Cancels the connection: a read waiting in the driver ends with return code 34.
     */
    public void cancel()
    {
        java.io.StringWriter sw = new java.io.StringWriter();
        new Throwable("cancel of handle " + hrfc).printStackTrace(new java.io.PrintWriter(sw));
        cancelStackTrace = sw.toString();
        canceled = true;
    }

    /**
     * @return where cancel was called, null before
     */
    public String getCancelStackTrace()
    {
        return cancelStackTrace;
    }

    /**
     * Keeps the certificate the partner of an accepted TLS connection logged on with.
     */
    public void setX509Certificate(java.security.cert.X509Certificate x509Certificate)
    {
        this.x509Certificate = x509Certificate;
    }
}
