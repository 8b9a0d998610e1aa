/*
 * Each start call builds one server from the given properties, naming it after the system id and
 * the program id or, without one, the WebSocket port; it adds the seven function templates and
 * installs this object as call, security, TID and unit handler, so every server started shares the
 * user table and the LUW and unit maps. A tRFC LUW must first pass checkTID, which opens an empty
 * call list in running; handleRequest appends each function name to it, commit moves the list to
 * luws and confirmTID drops it. bgRFC units follow the same path through checkUnitID, which marks
 * the unit IN_PROCESS and opens its call list, while commit, rollback and confirmUnitID only
 * change the recorded state. User names are upper-cased on storing and on lookup, so logon and
 * password change do not depend on the case of the name.
 */
package backend;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.rt.AbapFunctionTemplate;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.AbstractServer;
import com.sap.conn.jco.rt.DefaultListMetaData;
import com.sap.conn.jco.rt.DefaultParameterList;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.server.JCoApplicationAuthenticationException;
import com.sap.conn.jco.server.JCoServerAuthenticationData;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a backend system, written from the calls of this project's clients: a server of
 * this project's own server classes with the function modules the client jobs call
 * (STFC_CONNECTION, RFC_RAISE_ERROR, RFC_PING_AND_WAIT, AUTH_TRACE_SET_SERVICE,
 * AUTH_TRACE_GET_STATUS, AUTH_TRACE_RESET, SUSR_USER_CHANGE_PASSWORD_RFC), a user table for the
 * logon, and the bookkeeping of tRFC LUWs and bgRFC units. It listens on a WebSocket port, and
 * registers at a gateway when one is given.
 */
public final class Backend implements JCoServerFunctionHandler, JCoServerSecurityHandler, JCoServerTIDHandler,
    JCoServerUnitIDHandler
{
    public final String systemId;
    private final Map<String, String> users = new ConcurrentHashMap<String, String>();
    /** the calls of each LUW that ran, by TID */
    private final Map<String, List<String>> luws = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, List<String>> running = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, JCoFunctionUnitState> units = new ConcurrentHashMap<String, JCoFunctionUnitState>();
    private final Map<String, List<String>> unitCalls = new ConcurrentHashMap<String, List<String>>();
    private volatile boolean authorizationTracing;
    private volatile String authorizationTraceID;
    private final List<AbstractServer> servers = new ArrayList<AbstractServer>();

    public Backend(String systemId)
    {
        this.systemId = systemId;
    }

    public void addUser(String user, String password)
    {
        users.put(user.toUpperCase(), password);
    }

    public String getPassword(String user)
    {
        return users.get(user.toUpperCase());
    }

    /** Switches the backend's authorization trace on or off. */
    public void setAuthorizationTracing(boolean on)
    {
        authorizationTracing = on;
    }

    /** @return the trace id a client set with AUTH_TRACE_SET_SERVICE, null after AUTH_TRACE_RESET */
    public String getAuthorizationTraceID()
    {
        return authorizationTraceID;
    }

    /** @return the calls of the LUW of the TID that ran, null when it did not run */
    public List<String> getLUW(String tid)
    {
        return luws.get(tid);
    }

    /** @return the calls of the unit that ran, null when it did not run */
    public List<String> getUnit(byte[] unitId)
    {
        return unitCalls.get(Codecs.Hex.encode(unitId));
    }

    /** Listens on the WebSocket port. */
    public void startWebSocket(int port) throws JCoException
    {
        Properties p = new Properties();
        p.setProperty("jco.server.wsport", String.valueOf(port));
        start(p);
    }

    /** Registers at the gateway under the program id. */
    public void startRegistered(String gwhost, int gwport, String progid) throws JCoException
    {
        Properties p = new Properties();
        p.setProperty("jco.server.type", "R");
        p.setProperty("jco.server.gwhost", gwhost);
        p.setProperty("jco.server.gwserv", String.valueOf(gwport));
        p.setProperty("jco.server.progid", progid);
        start(p);
    }

    /** Starts a server of the properties, e.g. with more jco.server.* settings. */
    public void start(Properties p) throws JCoException
    {
        p.setProperty("jco.server.name", systemId + '-' + (p.getProperty("jco.server.progid", p.getProperty("jco.server.wsport"))));
        p.setProperty("jco.server.sysid", systemId);
        AbstractServer server = (AbstractServer)JCoRuntimeFactory.getRuntime().getServerManager().getServer(p, true);
        for (AbapFunctionTemplate template : templates()) {
            server.addFunctionTemplate(template);
        }
        server.setCallHandler(this);
        server.setSecurityHandler(this);
        server.setTIDHandler(this);
        server.setUnitIDHandler(this);
        server.start();
        servers.add(server);
    }

    public void stop()
    {
        for (AbstractServer server : servers) {
            server.stop();
            JCoRuntimeFactory.getRuntime().getServerManager().releaseServer(server);
        }
        servers.clear();
    }

    private static DefaultListMetaData list(String name, Object... fields)
    {
        DefaultListMetaData list = new DefaultListMetaData(name, fields.length / 4);
        for (int i = 0; i < fields.length; i += 4) {
            if (fields[i + 2] instanceof DefaultRecordMetaData) {
                list.add((String)fields[i], (Integer)fields[i + 1], (DefaultRecordMetaData)fields[i + 2], (Integer)fields[i + 3]);
            }
            else {
                int length = (Integer)fields[i + 2];
                list.add((String)fields[i], (Integer)fields[i + 1], length, 2 * length, (Integer)fields[i + 3]);
            }
        }
        list.lock();
        return list;
    }

    /** @return a new function of the backend's repository, for its clients; null for an unknown name */
    public static JCoFunction getFunction(String name)
    {
        for (AbapFunctionTemplate template : templates()) {
            if (template.getName().equals(name)) {
                return template.getFunction();
            }
        }
        return null;
    }

    private static List<AbapFunctionTemplate> templates()
    {
        int in = DefaultListMetaData.IMPORT, out = DefaultListMetaData.EXPORT, opt = DefaultListMetaData.OPTIONAL;
        DefaultRecordMetaData rc = new DefaultRecordMetaData("AUTHTRACESTATUSRC", 1);
        rc.add("BOOLE", AbstractMetaData.TYPE_CHAR, 1, 0, 2, 0);
        rc.setRecordLength(1, 2);
        rc.lock();
        List<AbapFunctionTemplate> templates = new ArrayList<AbapFunctionTemplate>();
        templates.add(new AbapFunctionTemplate("STFC_CONNECTION", list("IMPORTS", "REQUTEXT", AbstractMetaData.TYPE_CHAR, 255, in),
            list("EXPORTS", "ECHOTEXT", AbstractMetaData.TYPE_CHAR, 255, out, "RESPTEXT", AbstractMetaData.TYPE_CHAR, 255, out), null,
            null, null, false));
        templates.add(new AbapFunctionTemplate("RFC_RAISE_ERROR", list("IMPORTS", "MESSAGETYPE", AbstractMetaData.TYPE_CHAR, 1, in), null,
            null, null, null, false));
        templates.add(new AbapFunctionTemplate("RFC_PING_AND_WAIT", list("IMPORTS", "SECONDS", AbstractMetaData.TYPE_INT, 4, in), null,
            null, null, null, false));
        templates.add(new AbapFunctionTemplate("AUTH_TRACE_SET_SERVICE", list("IMPORTS", "SERVICE_TYPE", AbstractMetaData.TYPE_CHAR, 16,
            in, "SERVICE", AbstractMetaData.TYPE_STRING, 0, in), null, null, null, null, false));
        templates.add(new AbapFunctionTemplate("AUTH_TRACE_GET_STATUS", null, list("EXPORTS", "RC", AbstractMetaData.TYPE_STRUCTURE, rc,
            out), null, null, null, false));
        templates.add(new AbapFunctionTemplate("AUTH_TRACE_RESET", null, null, null, null, null, false));
        templates.add(new AbapFunctionTemplate("SUSR_USER_CHANGE_PASSWORD_RFC", list("IMPORTS", "BNAME", AbstractMetaData.TYPE_CHAR, 12,
            in, "NEW_PASSWORD", AbstractMetaData.TYPE_CHAR, 40, in, "PASSWORD", AbstractMetaData.TYPE_CHAR, 40, in | opt), null, null,
            null, null, false));
        return templates;
    }

    public void handleRequest(JCoServerContext ctx, JCoFunction function) throws AbapException
    {
        DefaultParameterList imports = (DefaultParameterList)function.getImportParameterList();
        DefaultParameterList exports = (DefaultParameterList)function.getExportParameterList();
        String name = function.getName();
        if (ctx.getTID() != null) {
            running.get(ctx.getTID()).add(name);
        }
        if (ctx.getUnitIdentifier() != null) {
            List<String> calls = unitCalls.get(Codecs.Hex.encode(ctx.getUnitIdentifier().getID()));
            calls.add(name);
        }
        if (name.equals("STFC_CONNECTION")) {
            exports.setValue("ECHOTEXT", imports.getString("REQUTEXT"));
            // the system id, host and release its servers report to their partners
            exports.setValue("RESPTEXT", "System " + systemId + " on " + AbSysInfo.host + ", release "
                + new RfcIoOpenCntl('S').own_rel);
        }
        else if (name.equals("RFC_RAISE_ERROR")) {
            if (imports.getString("MESSAGETYPE").equals("A")) {
                throw new IllegalStateException("Function terminated with message type A");
            }
            throw new AbapException("RAISE_EXCEPTION", "SR", 'E', "006", new String[] {"RFC_RAISE_ERROR", "", "", ""});
        }
        else if (name.equals("RFC_PING_AND_WAIT")) {
            try {
                Thread.sleep(1000L * imports.getInt("SECONDS"));
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        else if (name.equals("AUTH_TRACE_SET_SERVICE")) {
            authorizationTraceID = imports.getString("SERVICE");
        }
        else if (name.equals("AUTH_TRACE_GET_STATUS")) {
            DefaultStructure status = exports.getStructure("RC");
            status.setValue("BOOLE", authorizationTracing ? "X" : "");
        }
        else if (name.equals("AUTH_TRACE_RESET")) {
            authorizationTraceID = null;
        }
        else if (name.equals("SUSR_USER_CHANGE_PASSWORD_RFC")) {
            String user = imports.getString("BNAME");
            if (!imports.getString("PASSWORD").equals(getPassword(user))) {
                throw new AbapException("PASSWORD_NOT_ALLOWED", "Old password of " + user + " is wrong");
            }
            addUser(user, imports.getString("NEW_PASSWORD"));
        }
    }

    /** A user of the user table logs on with its password. */
    public void checkAuthentication(JCoServerContext ctx, JCoServerAuthenticationData[] data)
        throws JCoApplicationAuthenticationException
    {
        for (JCoServerAuthenticationData d : data) {
            if (d.getAuthenticationMode() == JCoServerAuthenticationData.AuthenticationMode.USERPWD
                && new String(d.getPassword()).equals(getPassword(d.getUser()))) {
                return;
            }
        }
        throw new JCoApplicationAuthenticationException("Name or password is incorrect");
    }

    public boolean checkAuthorization(JCoServerContext ctx, String functionName, JCoServerAuthenticationData data)
    {
        return true;
    }

    /** A LUW runs once: a TID that ran is not run again. */
    public boolean checkTID(JCoServerContext ctx, String tid)
    {
        if (luws.containsKey(tid)) {
            return false;
        }
        running.put(tid, new ArrayList<String>());
        return true;
    }

    public void commit(JCoServerContext ctx, String tid)
    {
        luws.put(tid, running.remove(tid));
    }

    public void rollback(JCoServerContext ctx, String tid)
    {
        running.remove(tid);
    }

    public void confirmTID(JCoServerContext ctx, String tid)
    {
        luws.remove(tid);
    }

    public boolean checkUnitID(JCoServerContext ctx, JCoUnitIdentifier unit)
    {
        String id = Codecs.Hex.encode(unit.getID());
        if (units.containsKey(id)) {
            return false;
        }
        units.put(id, JCoFunctionUnitState.IN_PROCESS);
        unitCalls.put(id, new ArrayList<String>());
        return true;
    }

    public void commit(JCoServerContext ctx, JCoUnitIdentifier unit)
    {
        units.put(Codecs.Hex.encode(unit.getID()), JCoFunctionUnitState.COMMITTED);
    }

    public void rollback(JCoServerContext ctx, JCoUnitIdentifier unit)
    {
        units.put(Codecs.Hex.encode(unit.getID()), JCoFunctionUnitState.ROLLED_BACK);
    }

    public void confirmUnitID(JCoServerContext ctx, JCoUnitIdentifier unit)
    {
        units.put(Codecs.Hex.encode(unit.getID()), JCoFunctionUnitState.CONFIRMED);
    }

    public JCoFunctionUnitState getFunctionUnitState(JCoServerContext ctx, JCoUnitIdentifier unit)
    {
        return units.get(Codecs.Hex.encode(unit.getID()));
    }
}
