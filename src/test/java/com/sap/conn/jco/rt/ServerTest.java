/*
 * Runs a WebSocket server from the runtime's server manager end to end, with the engine's RFC
 * client connecting over loopback. setUp fills props with a free port and a server name. start
 * builds the server with Z_ECHO, the echoing handler, any unit ID handler and an exception
 * listener, and then starts it. open connects a client and echo calls a function through it.
 * Handlers and listeners append to the shared log, which the tests compare with the expected
 * sequence of calls, checks, commits, rollbacks and confirmations. tearDown stops and releases
 * whatever server the field server holds at the end.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoApplicationAuthenticationException;
import com.sap.conn.jco.server.JCoServerAuthenticationData;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.ServerPassportManager;
import com.sap.conn.jco.ext.SessionEventListener;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcCallbackHandler;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;
import com.sap.jdsr.writer.DsrFactory;
import com.sap.jdsr.writer.DsrIPassport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A WebSocket server of GenericServerManager, called by the engine as a WebSocket client on loopback. */
public class ServerTest
{
    /** Z_ECHO: import TEXT (CHAR 20), export ECHO (STRING) */
    static final AbapFunctionTemplate Z_ECHO;

    static {
        // Built once in a static block. The server repository and the client side of every call in
        // this class both take their functions from this template.
        DefaultListMetaData imports = new DefaultListMetaData("IMPORTS", 1);
        imports.add("TEXT", AbstractMetaData.TYPE_CHAR, 20, 40, DefaultListMetaData.IMPORT);
        DefaultListMetaData exports = new DefaultListMetaData("EXPORTS", 1);
        exports.add("ECHO", AbstractMetaData.TYPE_STRING, 0, 0, DefaultListMetaData.EXPORT);
        Z_ECHO = new AbapFunctionTemplate("Z_ECHO", imports, exports, null, null, null, false);
    }

    /**
     * Written from server threads by the handlers and the exception listener, and read by the test
     * thread, so it is a synchronized list.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /**
     * setUp and individual tests fill it before start passes it to the server manager.
     */
    Properties props = new Properties();
    /**
     * Set by start and stopped and released by tearDown. A test that replaces it must stop the
     * previous server itself.
     */
    AbstractServer server;
    int port;

    /** echoes TEXT; Z_FAIL_* fail in the ways their names say */
    final JCoServerFunctionHandler handler = new JCoServerFunctionHandler() {
        public void handleRequest(JCoServerContext ctx, JCoFunction function) throws AbapException, AbapClassException
        {
            DefaultParameterList imports = (DefaultParameterList)function.getImportParameterList();
            String text = imports.getString("TEXT");
            // Each call is logged as call type and text, plus the TID for tRFC, e.g. "SYNCHRONOUS
            // hello" or "BACKGROUND_TASK fine TID000000000000000000001".
            log.add(ctx.getCallType() + " " + text + (ctx.getTID() == null ? "" : " " + ctx.getTID()));
            if (text.equals("abap")) {
                // Reaches the caller as return code 2 with NO_LUCK and the message class, type,
                // number and parameters.
                throw new AbapException("NO_LUCK", "ZMSG", 'E', "007", new String[] {"p1", "p2", "p3", "p4"});
            }
            if (text.equals("class")) {
                // With class exceptions switched on, reaches the caller as return code 24 carrying
                // ZCX_TEST and its text.
                throw new AbapClassException("bad class", "ZCX_TEST");
            }
            if (text.equals("other")) {
                // Any other exception reaches the caller as a system failure, return code 3, and
                // the client connection is no longer usable.
                throw new IllegalStateException("broken handler");
            }
            if (text.equals("callback")) {
                JCoFunction back = Z_ECHO.getFunction();
                ((DefaultParameterList)back.getImportParameterList()).setValue("TEXT", "from the server");
                try {
                    // Calls Z_ECHO back on the calling client, and the callback's ECHO replaces
                    // the text, so the caller gets "echo client got from the server".
                    ctx.execute(back);
                }
                catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                text = ((DefaultParameterList)back.getExportParameterList()).getString("ECHO");
            }
            ((DefaultParameterList)function.getExportParameterList()).setValue("ECHO", "echo " + text);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        // Binding to port 0 and closing again yields a port that is free at this moment, for the
        // server to bind later in start.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        props.setProperty("jco.server.wsport", String.valueOf(port));
        // The name carries the port, e.g. TEST51234, and is the server ID the tests look up in the
        // server manager and the monitor.
        props.setProperty("jco.server.name", "TEST" + port);
        // A 60-second ping period keeps pings out of the ordinary tests; the ping test lowers both
        // values.
        props.setProperty("jco.server.ws_ping_period", "60");
        props.setProperty("jco.server.ws_pong_timeout", "5");
    }

    /**
     * Stays null unless a test sets it before start, which hands it to the server.
     */
    JCoServerUnitIDHandler unitIDHandler;

    void start() throws Exception
    {
        server = (AbstractServer)JCoRuntimeFactory.getRuntime().getServerManager().getServer(props, true);
        server.addFunctionTemplate(Z_ECHO);
        server.setCallHandler(handler);
        server.setUnitIDHandler(unitIDHandler);
        // Every server exception is logged as "listener " plus its message, which the failure
        // tests look for.
        server.addServerExceptionListener(new JCoServerExceptionListener() {
            public void serverExceptionOccurred(String connectionId, Exception exception)
            {
                log.add("listener " + exception.getMessage());
            }
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        if (server != null) {
            // The server is stopped first and then released from the manager.
            server.stop();
            JCoRuntimeFactory.getRuntime().getServerManager().releaseServer(server);
        }
    }

    static RfcIoOpenCntl open(int port, String user, String passwd, String... more) throws RfcException
    {
        Properties p = new Properties();
        List<String> kvs = new ArrayList<String>(java.util.Arrays.asList(more));
        // The defaults are added after the extra entries, so an extra entry with the same key as a
        // default is overwritten by the default.
        Collections.addAll(kvs, "type=W", "wshost=localhost", "wsport=" + port, "client=1", "user=" + user, "passwd=" + passwd);
        for (String kv : kvs) {
            // Each entry is split at its first '=': the part before becomes a key under
            // jco.client., e.g. ws_ping_check_interval=1 becomes jco.client.ws_ping_check_interval
            // with value 1.
            p.setProperty("jco.client." + kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        RfcOptions options = new RfcOptions();
        options.setProperties(p, "jco.client.");
        // Parameters are validated before RfcOpen opens the connection.
        options.checkParameters();
        return RfcApi.RfcOpen(options);
    }

    /** calls Z_ECHO with the text; the echo */
    static String echo(RfcIoOpenCntl client, String text) throws RfcException
    {
        return echo(client, "Z_ECHO", text, AbapClassException.Mode.OFF);
    }

    /**
     * Sends TEXT under the given function name, which need not exist on the server. It then waits
     * for the reply, decoding ECHO into the export list and passing any callback that arrives
     * meanwhile to the client's callbackHandler.
     */
    static String echo(RfcIoOpenCntl client, String function, String text, AbapClassException.Mode mode) throws RfcException
    {
        AbapFunction f = (AbapFunction)Z_ECHO.getFunction();
        DefaultParameterList imports = (DefaultParameterList)f.getImportParameterList();
        DefaultParameterList exports = (DefaultParameterList)f.getExportParameterList();
        imports.setValue("TEXT", text);
        Converter c = new Converter(client);
        // Index 0 is TEXT in the import list and ECHO in the export list, the only member of each.
        IRfcParameter[] exp = {new Parameter(exports, 0, c)};
        client.RfcCall(function, new IRfcParameter[] {new Parameter(imports, 0, c)}, exp, null, null, false, mode, null);
        client.RfcReceive(exp, null, null, client.callbackHandler);
        return exports.getString("ECHO");
    }

    @Test
    public void aStartedServerServesCallsUntilStopped() throws Exception
    {
        start();
        assertEquals('W', server.getServerType());
        RfcIoOpenCntl client = open(port, "u", "p");
        assertEquals("echo hello", echo(client, "hello"));
        assertEquals("[SYNCHRONOUS hello]", log.toString());
        assertEquals("TEST" + port, JCoRuntimeFactory.getRuntime().getServerManager()
            .getServerIDs(JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext()).get(0));
        // The single open client is the server's only connection.
        assertEquals(1, JCoRuntimeFactory.getRuntime().getServerManager().getNumServerConnections(props));
        JCoServerMonitor monitor = JCoRuntimeFactory.getRuntime().getServerManager()
            .getServerMonitor(JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext(), "TEST" + port);
        assertEquals("STARTED", monitor.getState());
        // The monitor lists that connection with type "SERVER (conn)".
        assertEquals("SERVER (conn)", monitor.getConnectionsInfo().get(0).connType);
        client.RfcClose();
        // Once stopped, the server must no longer accept connections on its port.
        server.stop();
        try {
            new Socket("localhost", port).close();
            fail("port still open");
        }
        catch (IOException expected) {
        }
    }

    @Test
    public void failuresOfTheHandlerReachTheCaller() throws Exception
    {
        start();
        RfcIoOpenCntl client = open(port, "u", "p");
        try {
            echo(client, "abap");
            fail();
        }
        catch (RfcException e) {
            assertEquals(2, e.getRc());
            assertEquals("NO_LUCK ZMSG E 007 p4", e.getMessage() + ' ' + e.getMessageClass() + ' ' + e.getMessageType() + ' '
                + e.getMessageNumber() + ' ' + e.getMessageParameters()[3]);
        }
        try {
            echo(client, "Z_ECHO", "class", AbapClassException.Mode.ON);
            fail();
        }
        catch (RfcException e) {
            assertEquals(24, e.getRc());
            assertEquals("ZCX_TEST bad class", e.getClassExceptionInfo().getName() + ' ' + e.getClassExceptionInfo().getMessage());
        }
        for (String[] failure : new String[][] {{"Z_ECHO", "other", "broken handler"},
            {"Z_NONE", "x", "'Z_NONE' could not be found in the server repository"}}) {
            try {
                echo(client, failure[0], failure[1], AbapClassException.Mode.OFF);
                fail();
            }
            catch (RfcException e) {
                // The handler's own exception and an unknown function both end as system failures
                // carrying their messages.
                assertEquals(3, e.getRc()); // system failure
                assertEquals(failure[2], e.getMessage());
            }
            // A system failure leaves the client unusable, so each round opens a new connection.
            assertFalse(client.isUsed());
            client = open(port, "u", "p");
        }
        // The ABAP exception, the class exception and the handler failure are all also reported to
        // the server exception listener.
        for (String heard : new String[] {"NO_LUCK", "bad class", "broken handler"}) {
            assertTrue(log.toString(), log.contains("listener " + heard));
        }
        assertTrue(log.toString(), log.contains("listener 'Z_NONE' could not be found in the server repository"));
    }

    @Test
    public void theHandlerCallsBack() throws Exception
    {
        start();
        final RfcIoOpenCntl client = open(port, "u", "p");
        // Answers the server's Z_ECHO callback: it reads TEXT, sets ECHO to "client got " plus
        // that text and sends it back.
        client.callbackHandler = new RfcCallbackHandler() {
            public void handleCallback(RfcIoOpenCntl cntl, String functionName) throws RfcException
            {
                AbapFunction f = (AbapFunction)Z_ECHO.getFunction();
                Converter c = new Converter(cntl);
                DefaultParameterList imports = (DefaultParameterList)f.getImportParameterList();
                DefaultParameterList exports = (DefaultParameterList)f.getExportParameterList();
                IRfcParameter[] exp = {new Parameter(exports, 0, c)};
                cntl.RfcGetData(new IRfcParameter[] {new Parameter(imports, 0, c)}, exp, null, null, null);
                exports.setValue("ECHO", "client got " + imports.getString("TEXT"));
                cntl.RfcSendData(exp, null, null);
            }
        };
        assertEquals("echo client got from the server", echo(client, "callback"));
    }

    @Test
    public void tRfcRunsEachLuwOnceWithTheTidHandler() throws Exception
    {
        start();
        // Set after start; checkTID refuses TIDs starting with DONE, so their LUWs never reach the
        // handler.
        server.setTIDHandler(new JCoServerTIDHandler() {
            public boolean checkTID(JCoServerContext ctx, String tid)
            {
                log.add("check " + tid);
                return !tid.startsWith("DONE");
            }

            public void commit(JCoServerContext ctx, String tid)
            {
                log.add("commit " + tid);
            }

            public void rollback(JCoServerContext ctx, String tid)
            {
                log.add("rollback " + tid);
            }

            public void confirmTID(JCoServerContext ctx, String tid)
            {
                log.add("confirm " + tid);
            }
        });
        RfcIoOpenCntl client = open(port, "u", "p");
        // Of the three LUWs, the first runs and commits, the second is refused by checkTID, and
        // the third fails in the handler and rolls back.
        for (String[] luw : new String[][] {{"TID000000000000000000001", "fine"}, {"DONE00000000000000000002", "again"},
            {"TID000000000000000000003", "other"}}) {
            AbapFunction f = (AbapFunction)Z_ECHO.getFunction();
            DefaultParameterList imports = (DefaultParameterList)f.getImportParameterList();
            imports.setValue("TEXT", luw[1]);
            // Passing the TID in the last argument makes this a tRFC call, which the handler logs
            // as BACKGROUND_TASK with the TID.
            client.RfcCall("Z_ECHO", new IRfcParameter[] {new Parameter(imports, 0, new Converter(client))}, null, null, null, false,
                AbapClassException.Mode.OFF, new String[] {luw[0], null});
            try {
                client.RfcReceive(null, null, null, null);
            }
            catch (RfcException e) {
                // Only the "other" LUW may fail, and since its failure ends the connection, a new
                // one is opened.
                assertEquals(luw[1], "other");
                client = open(port, "u", "p");
            }
        }
        // Confirming the first TID through ARFC_DEST_CONFIRM makes the server call confirmTID for
        // it.
        ARFCTIDStructure tid = new ARFCTIDStructure(client, "TID");
        tid.setValue("TID000000000000000000001");
        client.RfcCallReceive("ARFC_DEST_CONFIRM", new IRfcParameter[] {tid}, null, null, null);
        // The failure of "other" may or may not have reached the exception listener. remove takes
        // out one matching entry per call, so these two calls clear up to two such entries before
        // only the TID sequence is compared.
        log.remove("listener broken handler");
        log.remove("listener broken handler");
        assertEquals("[check TID000000000000000000001, BACKGROUND_TASK fine TID000000000000000000001, commit TID000000000000000000001, "
            + "check DONE00000000000000000002, check TID000000000000000000003, BACKGROUND_TASK other TID000000000000000000003, "
            + "rollback TID000000000000000000003, confirm TID000000000000000000001]", log.toString());
    }

    @Test
    public void bgRfcRunsUnitsWithTheUnitIdHandler() throws Exception
    {
        // Set before start, because start passes it to the server.
        unitIDHandler = new JCoServerUnitIDHandler() {
            public boolean checkUnitID(JCoServerContext ctx, JCoUnitIdentifier unit)
            {
                log.add("check " + unit.getType());
                return true;
            }

            public void commit(JCoServerContext ctx, JCoUnitIdentifier unit)
            {
                log.add("commit");
            }

            public void rollback(JCoServerContext ctx, JCoUnitIdentifier unit)
            {
                log.add("rollback");
            }

            public void confirmUnitID(JCoServerContext ctx, JCoUnitIdentifier unit)
            {
                // Logs the length of the unit ID, which is 16 for the GUID used here.
                log.add("confirm " + unit.getID().length);
            }

            public JCoFunctionUnitState getFunctionUnitState(JCoServerContext ctx, JCoUnitIdentifier unit)
            {
                return JCoFunctionUnitState.COMMITTED;
            }
        };
        start();
        RfcIoOpenCntl client = open(port, "u", "p");
        // Both units use the same unit ID, and checkUnitID accepts it both times.
        byte[] unitId = GUID.createGUID();
        for (String[] texts : new String[][] {{"one", "two"}, {"three", "other"}}) {
            List<Map<String, Object>> calls = new ArrayList<Map<String, Object>>();
            for (String text : texts) {
                AbapFunction f = (AbapFunction)Z_ECHO.getFunction();
                DefaultParameterList imports = (DefaultParameterList)f.getImportParameterList();
                imports.setValue("TEXT", text);
                // recordCall only collects each call, and RfcInvokeUnit sends all of them as one
                // unit of type 'T', which checkUnitID logs as "check T".
                calls.add(RfcIoOpenCntl.recordCall("Z_ECHO", new IRfcParameter[] {new Parameter(imports, 0, new Converter(client))}, null, null));
            }
            try {
                // The second unit fails on "other" after "three" ran, so the whole unit rolls
                // back.
                client.RfcInvokeUnit(unitId, 'T', calls);
            }
            catch (RfcException e) {
                assertEquals("other", texts[1]);
                client = open(port, "u", "p");
            }
        }
        for (String function : new String[] {"BGRFC_DEST_CONFIRM", "BGRFC_CHECK_UNIT_STATE_SERVER"}) {
            // Both functions are called with the parameter lists of the
            // BGRFC_CHECK_UNIT_STATE_SERVER template, with UNIT_ID set. The confirmation answers
            // with STATE 0, and the state check with the ordinal of the COMMITTED that the handler
            // returns.
            JCoFunction f = StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate().getFunction();
            DefaultParameterList imports = (DefaultParameterList)f.getImportParameterList();
            DefaultParameterList exports = (DefaultParameterList)f.getExportParameterList();
            imports.setValue("UNIT_ID", unitId);
            Converter c = new Converter(client);
            client.RfcCallReceive(function, new IRfcParameter[] {new Parameter(imports, 0, c), new Parameter(imports, 1, c)},
                new IRfcParameter[] {new Parameter(exports, 0, c)}, null, null);
            log.add("state " + exports.getInt("STATE"));
        }
        // Clears up to two listener entries from the failed unit, as in the tRFC test, so that
        // only the unit sequence is compared.
        log.remove("listener broken handler");
        log.remove("listener broken handler");
        assertEquals("[check T, BACKGROUND_UNIT one, BACKGROUND_UNIT two, commit, check T, BACKGROUND_UNIT three, "
            + "BACKGROUND_UNIT other, rollback, confirm 16, state 0, state " + JCoFunctionUnitState.COMMITTED.ordinal() + "]",
            log.toString());
    }

    @Test
    public void accessControlAndTheSecurityHandlerDecide() throws Exception
    {
        // Only system ID ABC is allowed, but the engine client calls as "<extern>", so it is
        // refused.
        props.setProperty("jco.server.allowed_system_ids", "ABC");
        start();
        try {
            echo(open(port, "u", "p"), "from <extern>");
            fail();
        }
        catch (RfcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Access denied for system \"<extern>\""));
        }
        // The restricted server is stopped and the field cleared, so start creates a new server
        // without the restriction.
        server.stop();
        props.remove("jco.server.allowed_system_ids");
        server = null;
        start();
        server.setSecurityHandler(new JCoServerSecurityHandler() {
            public void checkAuthentication(JCoServerContext ctx, JCoServerAuthenticationData[] data)
                throws JCoApplicationAuthenticationException
            {
                // The user arrives in upper case: the client logs on as smith, and the check
                // compares with SMITH.
                if (!(data[0].getUser().equals("SMITH") && new String(data[0].getPassword()).equals("right"))) {
                    throw new JCoApplicationAuthenticationException("wrong password");
                }
            }

            public boolean checkAuthorization(JCoServerContext ctx, String functionName, JCoServerAuthenticationData data)
            {
                return !functionName.equals("Z_FORBIDDEN");
            }
        });
        assertEquals("echo in", echo(open(port, "smith", "right"), "in"));
        // A wrong password fails authentication before any function runs, while the right password
        // still fails authorization for Z_FORBIDDEN.
        for (String[] c : new String[][] {{"wrong", "Z_ECHO", "User not authenticated"},
            {"right", "Z_FORBIDDEN", "Not authorized to execute Z_FORBIDDEN"}}) {
            try {
                echo(open(port, "smith", c[0]), c[1], "x", AbapClassException.Mode.OFF);
                fail();
            }
            catch (RfcException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
    }

    /** starts the server with a handler that adds the session ID of each call to the list; a stateful client that called once */
    RfcIoOpenCntl statefulClient(final List<String> sessions) throws Exception
    {
        start();
        server.setCallHandler(new JCoServerFunctionHandler() {
            public void handleRequest(JCoServerContext ctx, JCoFunction function)
            {
                sessions.add(ctx.getSessionID());
            }
        });
        RfcIoOpenCntl client = open(port, "u", "p");
        // Stateful keeps the server session alive between calls on this connection.
        client.setStateful(true);
        echo(client, "a");
        return client;
    }

    @Test
    public void statefulCallsShareOneSessionThatEndsWithTheConnection() throws Exception
    {
        final List<String> sessions = Collections.synchronizedList(new ArrayList<String>());
        RfcIoOpenCntl client = statefulClient(sessions);
        echo(client, "b");
        // Both calls, the one in statefulClient and this one, ran in the same session.
        assertEquals(2, sessions.size());
        assertEquals(sessions.get(0), sessions.get(1));
        AbstractSessionManager manager = JCoRuntimeFactory.getRuntime().getSessionManager();
        assertTrue(manager.getRuntimeContext(sessions.get(0), false) != null);
        client.RfcClose();
        long deadline = System.currentTimeMillis() + 10000;
        // The session ends only some time after the connection closes, so the test polls for up to
        // ten seconds.
        while (manager.getRuntimeContext(sessions.get(0), false) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(manager.getRuntimeContext(sessions.get(0), false) == null);
    }

    @Test
    public void aSessionReferenceProviderWithEventsEndsServerSessionsUntilNullRestoresTheDefault() throws Exception
    {
        final SessionEventListener[] listener = new SessionEventListener[1];
        AbstractSessionManager manager = JCoRuntimeFactory.getRuntime().getSessionManager();
        SessionReferenceProvider before = manager.getSessionReferenceProvider();
        // A provider that supports events makes the session manager register itself as the
        // provider's event listener.
        RuntimeEnvironment.setSessionReferenceProvider(new SessionReferenceProvider() {
            public JCoSessionReference getCurrentSessionReference(String scopeType)
            {
                return null;
            }

            public boolean supportsEvents()
            {
                return true;
            }

            public void setSessionEventListener(SessionEventListener l)
            {
                listener[0] = l;
            }
        });
        assertTrue(listener[0] == manager);
        List<String> sessions = Collections.synchronizedList(new ArrayList<String>());
        statefulClient(sessions);
        assertTrue(manager.getRuntimeContext(sessions.get(0), false) != null);
        // Reporting the session as finished ends the server session immediately, with no
        // connection closed.
        listener[0].finished(sessions.get(0));
        assertTrue(manager.getRuntimeContext(sessions.get(0), false) == null);
        RuntimeEnvironment.setSessionReferenceProvider(null); // back to the default provider
        assertTrue(manager.getSessionReferenceProvider() == before);
        // Under the default provider, a new stateful client again gets one session for both calls,
        // entries 1 and 2.
        RfcIoOpenCntl client = open(port, "u", "p");
        client.setStateful(true);
        echo(client, "a");
        echo(client, "b");
        assertEquals(sessions.get(1), sessions.get(2));
        assertTrue(manager.getRuntimeContext(sessions.get(1), false) != null);
    }

    @Test
    public void idleConnectionsArePingedAndSilentPartnersClosed() throws Exception
    {
        // The server pings after one second of silence and closes a connection that sends no pong
        // within three seconds.
        props.setProperty("jco.server.ws_ping_period", "1");
        props.setProperty("jco.server.ws_pong_timeout", "3");
        start();
        // The engine client checks for pings every second, so it answers in time and stays
        // connected.
        RfcIoOpenCntl client = open(port, "u", "p", "ws_ping_check_interval=1");
        Socket silent = new Socket("localhost", port);
        silent.setSoTimeout(10000);
        // A raw WebSocket upgrade from a partner that then never reads frames or answers a ping.
        silent.getOutputStream().write(("GET /sap/bc/rfc HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes("UTF-8"));
        // the upgrade, a ping after a second, then the close: the silent partner answers no ping
        int frames = 0;
        // Counts bytes until the server closes the socket, and the ten-second read timeout fails
        // the test if it never does.
        while (silent.getInputStream().read() >= 0) {
            frames++;
        }
        assertTrue(frames > 0);
        silent.close();
        // The regular client survives the same period because it answered its pings.
        assertEquals("echo still here", echo(client, "still here")); // its pings were answered
    }

    @Test
    public void systemFunctionsNeedNoHandler() throws Exception
    {
        start();
        // With no call handler at all, the server still answers RFC_PING and the system
        // information call.
        server.setCallHandler(null);
        RfcIoOpenCntl client = open(port, "u", "p");
        client.RfcCallReceive("RFC_PING", null, null, null, null);
        // The server reports its system ID as "<extern>".
        assertEquals("<extern>", new RfcSystemInfo().clientExecute(client).getString("RFCSYSID"));
    }

    @Test
    public void passportsAndMonitorsSeeTheCall() throws Exception
    {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        // Records the root context ID of the passport the client sent, together with the function
        // name, for each request.
        RuntimeEnvironment.setServerPassportManager(new ServerPassportManager() {
            public void requestStarted(int key, DsrIPassport passport, String functionName)
            {
                seen.add(passport.getRootContextIdHex() + ' ' + functionName);
            }

            public void requestFinished(int key, long sentBytes, long receivedBytes)
            {
            }
        });
        // Both settings are switched on for the records checked below and are reset in finally, so
        // other tests run without them.
        JCoRuntimeFactory.getRuntime().setPropertyValue("jco.internal_mode", "3");
        JCoRuntimeFactory.getRuntime().setPropertyValue("jco.middleware.monitoring", "1");
        try {
            start();
            RfcIoOpenCntl client = open(port, "smith", "p");
            DsrIPassport passport = DsrFactory.makeDsrPassport();
            client.RfcSetClientId(passport.getNetPassport());
            echo(client, "watched");
            assertEquals("[" + passport.getRootContextIdHex() + " Z_ECHO]", seen.toString());
            // the server ends its records after its reply
            long deadline = System.currentTimeMillis() + 10000;
            // The Dsr and Jarm records are only complete some time after the reply, so the test
            // polls for up to ten seconds.
            while (Dsr.getRecords().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // The last ended request is this call, recorded for component
            // com.sap.conn.jco.JCoServer and user SMITH.
            Jarm.RequestMonitor jarm = Jarm.getEndedRequests().get(Jarm.getEndedRequests().size() - 1);
            assertEquals("com.sap.conn.jco.JCoServer SMITH", jarm.component + ' ' + jarm.user);
            Dsr.Record dsr = Dsr.getRecords().get(Dsr.getRecords().size() - 1);
            assertEquals("Z_ECHO", dsr.function);
            assertEquals(20, dsr.receivedBytes); // TEXT, CHAR 20
        }
        finally {
            RuntimeEnvironment.setServerPassportManager(null);
            JCoRuntimeFactory.getRuntime().setPropertyValue("jco.internal_mode", null);
            JCoRuntimeFactory.getRuntime().setPropertyValue("jco.middleware.monitoring", "0");
        }
    }
}
