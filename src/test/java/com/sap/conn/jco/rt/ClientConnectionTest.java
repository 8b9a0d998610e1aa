/*
 * Each test drives ClientConnection against a Backend that is started on a free loopback port and
 * reached over WebSocket through a type W destination. setUp finds the port, adds one user and
 * starts the backend. Every client made through connect() is recorded, so tearDown can release its
 * handle before it stops the backend. The tests cover logon, ping and execute, ABAP errors, tRFC,
 * qRFC and bgRFC, reset, cancel and abort, tracing, store and clone, pooling, passports and
 * monitoring. Tests that change runtime-wide settings (trace properties,
 * authorizationTracingEnabled, passport managers, internal mode, middleware monitoring) restore
 * them in finally, so later tests run with the defaults.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import backend.Backend;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.ext.ServerPassportManager;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.GUID;
import com.sap.jdsr.writer.DsrFactory;
import com.sap.jdsr.writer.DsrIPassport;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ClientConnection's jobs against the backend stand-in over WebSocket on loopback. */
public class ClientConnectionTest
{
    private Backend backend;
    private int port;
    private final List<ClientConnection> clients = new ArrayList<ClientConnection>();

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port; it is closed at once so that the backend can
        // bind the same number.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        backend = new Backend("BCK");
        // This password is what destination("secret") sends; the tests pass any other password to
        // get a failed logon.
        backend.addUser("SMITH", "secret");
        backend.startWebSocket(port);
    }

    @After
    public void tearDown()
    {
        // Only the clients recorded by connect() or added by hand are released here, before the
        // backend goes away.
        for (ClientConnection client : clients) {
            client.releaseHandle();
        }
        backend.stop();
    }

    /**
     * Each "key=value" entry is split at its first '=' and stored as jco.client.key. For example,
     * "wsport=" + port with port 50123 gives jco.client.wsport=50123.
     */
    Properties destination(String password)
    {
        Properties p = new Properties();
        for (String kv : new String[] {"type=W", "wshost=localhost", "wsport=" + port, "client=100", "user=smith", "passwd=" + password}) {
            p.setProperty("jco.client." + kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return p;
    }

    ClientConnection connect() throws JCoException
    {
        // The client is recorded before connect() is called, so tearDown releases it even when
        // connect() throws, as in changeBackendPassword.
        ClientConnection client = new ClientConnection(destination("secret"));
        clients.add(client);
        client.connect();
        return client;
    }

    static JCoFunction stfc(String text)
    {
        // REQUTEXT is the import that STFC_CONNECTION returns in ECHOTEXT, which echo reads back.
        JCoFunction f = Backend.getFunction("STFC_CONNECTION");
        ((DefaultParameterList)f.getImportParameterList()).setValue("REQUTEXT", text);
        return f;
    }

    static String echo(JCoFunction f)
    {
        return ((DefaultParameterList)f.getExportParameterList()).getString("ECHOTEXT");
    }

    @Test
    public void connectTellsTheBackendsAttributesAndRefusesAWrongPassword() throws Exception
    {
        final ClientConnection client = connect();
        ConnectionAttributes attributes = client.getAttributes();
        // The user is configured in lower case but is expected in upper case here, so the
        // attributes report the user as the backend knows it.
        assertEquals("BCK " + AbSysInfo.host + " 720 SMITH", attributes.getSystemID() + ' ' + attributes.getPartnerHost() + ' '
            + attributes.getPartnerReleaseNumber() + ' ' + attributes.getUser());
        client.disconnect();
        // The same object is connected again further down, so disconnect does not make the client
        // unusable.
        assertFalse(client.isAlive());

        // This client is not recorded, because its connect fails and leaves it invalid with
        // nothing to release.
        ClientConnection wrong = new ClientConnection(destination("guess"));
        try {
            wrong.connect();
            fail();
        }
        catch (JCoException e) {
            assertEquals(103, e.getGroup());
            assertEquals("User not authenticated", e.getMessage());
        }
        assertFalse(wrong.isValid());

        client.connect();
        final JCoFunction wait = Backend.getFunction("RFC_PING_AND_WAIT");
        ((DefaultParameterList)wait.getImportParameterList()).setValue("SECONDS", 1);
        // Runs a one-second RFC_PING_AND_WAIT on a second thread, so that the connection is busy
        // when the ping below is sent.
        Thread busy = new Thread() {
            public void run()
            {
                try {
                    client.execute(wait, null);
                }
                catch (JCoException e) {
                    // run cannot throw a checked exception, so the failure is wrapped, and it ends
                    // only that thread.
                    throw new IllegalStateException(e);
                }
            }
        };
        busy.start();
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for at most 5 seconds until bit 4 of getState is set, so that the ping is sent
        // while the other thread's call is under way.
        while ((client.getState() & 4) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        try {
            client.ping();
            fail();
        }
        catch (JCoException e) {
            // A ping on a connection whose call is still running is refused with group 132 instead
            // of waiting for the call.
            assertEquals(132, e.getGroup());
        }
        // Waits for the busy call to end so that it does not outlast the test.
        busy.join(10000);
    }

    @Test
    public void pingAndExecute() throws Exception
    {
        ClientConnection client = connect();
        client.ping();
        JCoFunction f = stfc("hello");
        client.execute(f, null);
        assertEquals("hello", echo(f));
        // RESPTEXT is built from the system ID, the local host name and the release 720 that
        // connectTellsTheBackendsAttributes... also checks.
        assertEquals("System BCK on " + AbSysInfo.host + ", release 720",
            ((DefaultParameterList)f.getExportParameterList()).getString("RESPTEXT"));

        // With MESSAGETYPE "E" the backend's error arrives as an AbapException that carries key,
        // message class and number, and the connection stays usable, as the next execute shows.
        JCoFunction raise = Backend.getFunction("RFC_RAISE_ERROR");
        ((DefaultParameterList)raise.getImportParameterList()).setValue("MESSAGETYPE", "E");
        try {
            client.execute(raise, null);
            fail();
        }
        catch (AbapException e) {
            assertEquals("RAISE_EXCEPTION SR 006", e.getKey() + ' ' + e.getMessageClass() + ' ' + e.getMessageNumber());
        }
        client.execute(stfc("still usable"), null);
        ((DefaultParameterList)raise.getImportParameterList()).setValue("MESSAGETYPE", "A");
        try {
            client.execute(raise, null);
            fail();
        }
        catch (JCoException e) {
            assertEquals(104, e.getGroup());
        }
        assertFalse(client.isAlive());
    }

    @Test
    public void theRfcTraceWritesBothEndsOfTheCallsOfADestinationWithoutItsOwnTrace() throws Exception
    {
        // A fresh temporary directory holds only this test's dev_jrfc.trc, which RfcTraceWriter
        // appends to in the directory named by jco.trace_path.
        File dir = Files.createTempDirectory("jrfc").toFile();
        JCoRuntime rt = JCoRuntimeFactory.getRuntime();
        rt.setPropertyValue("jco.trace_path", dir.getPath());
        rt.setPropertyValue("jrfc.trace", "1");
        try {
            connect().execute(stfc("traced"), null);
        }
        finally {
            // Both properties are reset even when the call fails, so the trace stays off for the
            // other tests.
            rt.setPropertyValue("jrfc.trace", "0");
            rt.setPropertyValue("jco.trace_path", null);
        }
        // The file is read as UTF-8, the charset in which RfcTraceWriter writes it.
        String trace = new String(Files.readAllBytes(new File(dir, "dev_jrfc.trc").toPath()), "UTF-8");
        assertTrue(trace, trace.contains("RfcOpen") && trace.contains(">>> sent") && trace.contains(">>> received"));
        // Every ">>>> [n]" marks a trace line of connection handle n; the set keeps each distinct
        // n once.
        Matcher handle = Pattern.compile(">>>> \\[(\\d+)\\]").matcher(trace);
        Set<String> handles = new HashSet<String>();
        while (handle.find()) {
            handles.add(handle.group(1));
        }
        assertEquals(trace, 2, handles.size()); // the backend's server connection besides the client's
    }

    @Test
    public void tRfcAndQRfcRunEachLuwOnce() throws Exception
    {
        ClientConnection client = connect();
        String tid = client.createTID();
        // A TID from createTID is 24 characters long.
        assertEquals(24, tid.length());
        client.execute(stfc("first"), tid, null, null);
        // The second call with the same TID is answered but not run again, so the LUW lists
        // STFC_CONNECTION only once.
        client.execute(stfc("again"), tid, null, null);
        assertEquals("[STFC_CONNECTION]", backend.getLUW(tid).toString());
        String queued = client.createTID();
        // A queue name turns the call into qRFC; it is still stored at the backend under its TID.
        client.execute(stfc("queued"), queued, "QUEUE1", null);
        assertNotNull(backend.getLUW(queued));
        // After confirmTID the backend no longer holds the LUW.
        client.confirmTID(tid);
        assertNull(backend.getLUW(tid));
    }

    @Test
    public void bgRfcUnitOfTwoFunctions() throws Exception
    {
        ClientConnection client = connect();
        // The unit ID is a new GUID with unit type 'T'.
        JCoUnitIdentifier id = new JCoUnitIdentifier(GUID.createGUID(), 'T');
        AbapFunctionUnit unit = new AbapFunctionUnit(id);
        unit.add(stfc("one"));
        unit.add(Backend.getFunction("AUTH_TRACE_RESET"));
        client.execute(unit, null);
        // Repeats the unit on another thread, so that a reply that never comes fails the test
        // after 10 seconds instead of blocking it.
        FutureTask<Object> again = new FutureTask<Object>(() -> {
            client.execute(unit, null);
            return null;
        });
        new Thread(again).start();
        try {
            again.get(10, TimeUnit.SECONDS); // the same unit again: answered, but not run again
        }
        catch (TimeoutException e) {
            client.cancel(); // ends the call that waits for good
            throw e;
        }
        // The functions are recorded once each, in the order they were added to the unit.
        assertEquals("[STFC_CONNECTION, AUTH_TRACE_RESET]", backend.getUnit(id.getID()).toString());
        client.confirmUnitID(id);
    }

    @Test
    public void resetCancelAndAbort() throws Exception
    {
        final ClientConnection client = connect();
        client.setStateful(true);
        long handle = client.getConnectionHandle();
        client.reset();
        assertTrue(client.isAlive());
        // reset keeps the connection alive but gives it a new handle.
        assertTrue(handle != client.getConnectionHandle()); // a new context at the backend

        final JCoFunction wait = Backend.getFunction("RFC_PING_AND_WAIT");
        ((DefaultParameterList)wait.getImportParameterList()).setValue("SECONDS", 30);
        // The list is synchronized because the worker thread adds to it while the test thread
        // reads it.
        final List<Exception> failed = Collections.synchronizedList(new ArrayList<Exception>());
        final CountDownLatch done = new CountDownLatch(1);
        new Thread() {
            public void run()
            {
                try {
                    client.execute(wait, null);
                }
                catch (JCoException e) {
                    failed.add(e);
                }
                done.countDown();
            }
        }.start();
        long deadline = System.currentTimeMillis() + 5000;
        while ((client.getState() & 4) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        // cancel makes the waiting execute throw, so failed holds exactly one exception, and it
        // leaves the connection dead.
        client.cancel();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, failed.size());
        assertFalse(client.isAlive());

        ClientConnection other = connect();
        other.abort("going away");
        // After abort the connection is invalid, not merely disconnected.
        assertFalse(other.isValid());
    }

    @Test
    public void authorizationTracing() throws Exception
    {
        // The flag is global to the runtime, so it is switched off again in finally.
        JCoRuntime.authorizationTracingEnabled = true;
        try {
            backend.setAuthorizationTracing(true);
            ClientConnection client = connect();
            assertTrue(client.isAuthorizationTracingEnabled());
            // Starting a trace hands its ID to the backend as well, and ending it clears the ID on
            // both sides.
            client.startAuthorizationTracing("TRACE-1", "SVC");
            assertEquals("TRACE-1", client.getAuthorizationTraceID());
            assertEquals("TRACE-1", backend.getAuthorizationTraceID());
            client.endAuthorizationTracing();
            assertNull(client.getAuthorizationTraceID());
            assertNull(backend.getAuthorizationTraceID());
        }
        finally {
            JCoRuntime.authorizationTracingEnabled = false;
        }
    }

    @Test
    public void withoutLogonCheckTheFirstCallChecksTheLogon() throws Exception
    {
        Properties wrong = destination("guess");
        // With lcheck 0, connect() does not check the logon, so the wrong password is only
        // rejected by the first call, here the ping, with group 103.
        wrong.setProperty("jco.client.lcheck", "0");
        ClientConnection client = new ClientConnection(wrong);
        client.connect();
        try {
            client.ping();
            fail();
        }
        catch (JCoException e) {
            assertEquals(103, e.getGroup());
        }
        Properties right = destination("secret");
        right.setProperty("jco.client.lcheck", "0");
        client = new ClientConnection(right);
        clients.add(client);
        // The ping succeeds even though connect() was never called on this client.
        client.ping();
    }

    @Test
    public void changeBackendPassword() throws Exception
    {
        ClientConnection client = connect();
        client.changeBackendPassword("SMITH", "secret", "better");
        // The backend now holds the new password, so connect() with the old one is refused with
        // group 103.
        assertEquals("better", backend.getPassword("SMITH"));
        try {
            connect();
            fail();
        }
        catch (JCoException e) {
            assertEquals(103, e.getGroup());
        }
    }

    @Test
    public void storeRestoreCloneHideAndHashKey() throws Exception
    {
        ClientConnection client = connect();
        long handle = client.getConnectionHandle();
        // store writes the connection into a ClientConnectionState; a ClientConnection built from
        // that state takes over the same handle and can execute on it.
        ClientConnection restored = new ClientConnection(client.store(new ClientConnectionState()));
        assertEquals(handle, restored.getConnectionHandle());
        restored.execute(stfc("restored"), null);

        ClientConnection copy = client.clone();
        assertFalse(copy.isValid());
        // A clone shares the properties object but is not connected itself.
        assertSame(client.properties, copy.properties);
        // hide moves the live connection to a new object: the original is no longer alive, and the
        // returned object holds the old handle.
        ClientConnection hidden = client.hide();
        assertFalse(client.isAlive());
        assertEquals(handle, hidden.getConnectionHandle());

        // With only client 100 and user SMITH the key is "100|SMITH|". With no user but ashost and
        // sysnr, the user field stays empty and the key ends in "AS=[host|00]".
        assertEquals("100|SMITH|", new ClientConnection(props("client=100", "user=SMITH")).getHashKey(true));
        assertEquals("100||AS=[host|00]", new ClientConnection(props("client=100", "ashost=host", "sysnr=00")).getHashKey(false));
    }

    /**
     * Splits the entries as destination does, but adds no defaults.
     */
    private static Properties props(String... kvs)
    {
        Properties p = new Properties();
        for (String kv : kvs) {
            p.setProperty("jco.client." + kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return p;
    }

    @Test
    public void pooledClientsGoBackToTheirPool() throws Exception
    {
        // The destination file goes where jco.properties_path points (the working directory when
        // it is unset), so the connection manager can find it by name; the port in the name ties
        // it to this test's backend.
        File dir = new File(JCoRuntime.properties.getProperty("jco.properties_path", "."));
        File file = new File(dir, "POOLED" + port + ".jcoDestination");
        Properties p = destination("secret");
        // A capacity of 1 means the second getClient below finds no free connection.
        p.setProperty("jco.destination.pool_capacity", "1");
        p.setProperty("jco.client.use_tls", "0");
        FileOutputStream out = new FileOutputStream(file);
        p.store(out, null);
        out.close();
        try {
            ConnectionManager manager = JCoRuntimeFactory.getRuntime().getConnectionManager();
            ClientConnection pooled = manager.getClient("POOLED" + port);
            try {
                // A pooled client cannot be disconnected directly; the attempt fails with group
                // 106, and the client goes back through releaseClient instead.
                pooled.disconnect();
                fail();
            }
            catch (JCoException e) {
                assertEquals(106, e.getGroup());
            }
            try {
                manager.getClient("POOLED" + port);
                fail();
            }
            catch (JCoException e) {
                assertEquals(106, e.getGroup()); // capacity 1
            }
            manager.releaseClient(pooled);
            ClientConnection next = manager.getClient("POOLED" + port);
            // After the release the pool hands out the very same object again.
            assertSame(pooled, next);
            next.execute(stfc("pooled"), null);
            manager.releaseClient(next);
        }
        finally {
            file.delete();
        }
    }

    @Test
    public void passportsAndMonitorsSeeTheCall() throws Exception
    {
        // The list is synchronized because the server-side passport manager adds to it while the
        // test thread reads it.
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        final DsrIPassport passport = DsrFactory.makeDsrPassport();
        // The client manager hands out the same passport for every call, and the server manager
        // records the root context ID and function name of each passport it receives, so the
        // assert shows that the passport travelled with both calls.
        RuntimeEnvironment.setClientPassportManager(new ClientPassportManager() {
            public DsrIPassport callStarted(int key, String systemId, String functionName)
            {
                return passport;
            }

            public void callFinished(int key, long sentBytes, long receivedBytes)
            {
            }
        });
        RuntimeEnvironment.setServerPassportManager(new ServerPassportManager() {
            public void requestStarted(int key, DsrIPassport received, String functionName)
            {
                seen.add(received.getRootContextIdHex() + ' ' + functionName);
            }

            public void requestFinished(int key, long sentBytes, long receivedBytes)
            {
            }
        });
        // These settings hold only for this test and are reset in finally.
        JCoRuntimeFactory.getRuntime().setPropertyValue("jco.internal_mode", "3");
        Middleware.setProperty("jco.middleware.monitoring", "1");
        try {
            ClientConnection client = connect();
            client.execute(stfc("one"), null);
            client.execute(stfc("two"), null);
            // callCounter counts the two execute calls.
            assertEquals(2, client.callCounter);
            assertEquals("[" + passport.getRootContextIdHex() + " STFC_CONNECTION, " + passport.getRootContextIdHex()
                + " STFC_CONNECTION]", seen.toString());
            Jarm.RequestMonitor jarm = null;
            // Keeps the last ended request monitor of component com.sap.conn.jco.JCoClient.
            for (Jarm.RequestMonitor m : Jarm.getEndedRequests()) {
                jarm = "com.sap.conn.jco.JCoClient".equals(m.component) ? m : jarm;
            }
            assertEquals("SMITH", jarm.user);
            Dsr.Record record = null;
            // Keeps the last record with connectionType 0; the same loop is repeated after the
            // waiting call to pick up its newer record.
            for (Dsr.Record r : Dsr.getRecords()) {
                record = r.connectionType == 0 ? r : record;
            }
            assertEquals("STFC_CONNECTION", record.function);
            assertTrue(record.sentBytes > 0);
            JCoFunction wait = Backend.getFunction("RFC_PING_AND_WAIT");
            ((DefaultParameterList)wait.getImportParameterList()).setValue("SECONDS", 1);
            client.execute(wait, null);
            for (Dsr.Record r : Dsr.getRecords()) {
                record = r.connectionType == 0 ? r : record;
            }
            // After the wait of one second, the newest record must show a total and a transport
            // time of at least 1000 each.
            assertTrue(record.timeTotal >= 1000 && record.timeTransport >= 1000);
        }
        finally {
            RuntimeEnvironment.setClientPassportManager(null);
            RuntimeEnvironment.setServerPassportManager(null);
            JCoRuntimeFactory.getRuntime().setPropertyValue("jco.internal_mode", null);
            Middleware.setProperty("jco.middleware.monitoring", "0");
        }
    }
}
