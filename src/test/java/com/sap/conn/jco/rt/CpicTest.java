/*
 * The Backend registers as a type R server at the gateway of a NetworkStandIn on loopback, and
 * ClientConnections reach it either as type A, through an application server and the gateway, or
 * as type B, through the message server and a logon group. setUp maps application server
 * localhost/00 to program ID BACKEND, lists it in group PUBLIC and fills in the server properties.
 * Most tests then call start(), which starts the backend and waits until the server manager counts
 * the expected registered connections. Other tests cover retried registration while the gateway is
 * down, LGChecker dropping pooled connections, and SNC partner checks.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import backend.Backend;
import network.NetworkStandIn;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.rfc.api.RfcOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Registered servers, type A and B clients, load balancing and SNC through the network stand-in on loopback. */
public class CpicTest
{
    private NetworkStandIn network;
    private Backend backend;
    private final Properties server = new Properties();

    @Before
    public void setUp() throws Exception
    {
        network = new NetworkStandIn(0, 0);
        // BACKEND is the progid the server registers with, so type A clients of localhost/00 reach
        // the backend.
        network.mapApplicationServer("localhost", "00", "BACKEND");
        // Group PUBLIC lists localhost/00, so typeB("PUBLIC") resolves to target localhost, as the
        // test checks.
        network.addToGroup("PUBLIC", "localhost_GWB_00", "localhost", "00");
        backend = new Backend("GWB");
        backend.addUser("SMITH", "secret");
        for (String kv : new String[] {"type=R", "gwhost=127.0.0.1", "gwserv=" + network.getGatewayPort(), "progid=BACKEND"}) {
            server.setProperty("jco.server." + kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
    }

    @After
    public void tearDown() throws Exception
    {
        backend.stop();
        network.close();
    }

    private Properties client(String... kvs)
    {
        Properties p = new Properties();
        p.setProperty("jco.client.client", "100");
        p.setProperty("jco.client.user", "smith");
        p.setProperty("jco.client.passwd", "secret");
        for (String kv : kvs) {
            p.setProperty("jco.client." + kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return p;
    }

    /**
     * The type A entries come first and the extras after them, so an extra that repeats a key
     * replaces the default, since setProperty overwrites.
     */
    private Properties typeA(String... more)
    {
        String[] kvs = {"type=A", "ashost=localhost", "sysnr=00", "gwhost=127.0.0.1", "gwserv=" + network.getGatewayPort()};
        String[] all = new String[kvs.length + more.length];
        System.arraycopy(kvs, 0, all, 0, kvs.length);
        System.arraycopy(more, 0, all, kvs.length, more.length);
        return client(all);
    }

    private Properties typeB(String group)
    {
        return client("type=B", "mshost=127.0.0.1", "msserv=" + network.getMessageServerPort(), "r3name=GWB", "group=" + group);
    }

    private static String call(ClientConnection client) throws JCoException
    {
        // The call executes and then pings, so that both kinds of request pass through the
        // gateway.
        JCoFunction f = ClientConnectionTest.stfc("through the gateway");
        client.execute(f, null);
        client.ping();
        return ClientConnectionTest.echo(f);
    }

    private int registered() throws JCoException
    {
        return JCoRuntimeFactory.getRuntime().getServerManager().getNumServerConnections(server);
    }

    /** starts the backend with the properties and waits until its connections (2 by default) are registered */
    private void start() throws Exception
    {
        backend.start(server);
        // Without jco.server.connection_count, 2 connections are expected; the server manager is
        // polled every 20 ms for at most 10 seconds.
        int count = Integer.parseInt(server.getProperty("jco.server.connection_count", "2"));
        long deadline = System.currentTimeMillis() + 10000;
        while (registered() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(count, registered());
    }

    @Test
    public void aRegisteredServerServesTypeAAndTypeBClients() throws Exception
    {
        start();

        ClientConnection a = new ClientConnection(typeA());
        a.connect();
        assertEquals("through the gateway", call(a));
        assertEquals("GWB", a.getAttributes().getSystemID());
        a.disconnect();
        ClientConnection b = new ClientConnection(typeB("PUBLIC"));
        b.connect();
        assertEquals("through the gateway", call(b));
        assertEquals("localhost", b.rfcHandle.target);
        b.disconnect();
        try {
            // An unknown group already fails in connect, with a message that names the group and
            // the message server.
            new ClientConnection(typeB("NOGROUP")).connect();
            fail();
        }
        catch (JCoException e) {
            assertEquals("Message server 127.0.0.1 does not know the logon group NOGROUP", e.getMessage());
        }

        backend.stop();
        long deadline = System.currentTimeMillis() + 10000;
        // Once the backend stops, its registrations must disappear within 10 seconds.
        while (registered() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(0, registered());
    }

    @Test
    public void aServerWhoseGatewayIsDownTriesAgainAfterAPauseAndRegistersOnceItIsUp() throws Exception
    {
        int port = network.getGatewayPort();
        // The gateway is closed before the server starts, so every registration attempt fails
        // until it is reopened on the same port.
        network.close();
        final CountDownLatch failures = new CountDownLatch(3);
        AbstractServer down = (AbstractServer)JCoRuntimeFactory.getRuntime().getServerManager().getServer(server, true);
        down.addServerExceptionListener(new JCoServerExceptionListener() {
            public void serverExceptionOccurred(String connectionId, Exception exception)
            {
                failures.countDown();
            }
        });
        long started = System.currentTimeMillis();
        down.start();
        try {
            // both connections fail at once, and again after a pause
            assertTrue(failures.await(10, TimeUnit.SECONDS));
            // Two connections can fail only twice at once, so the third failure is a retry, and it
            // must come at least 900 ms after the start.
            assertTrue(System.currentTimeMillis() - started >= 900);
            // The gateway comes back on its old port, and the server registers both connections
            // without being restarted.
            network = new NetworkStandIn(port, 0);
            long deadline = System.currentTimeMillis() + 10000;
            while (registered() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(2, registered());
        }
        finally {
            // The server is stopped and released even when an assert fails, so it does not keep
            // retrying in later tests.
            down.stop();
            JCoRuntimeFactory.getRuntime().getServerManager().releaseServer(down);
        }
    }

    /** a pool of two connected clients, idle, of a load-balanced destination from a file */
    private PoolingFactory idlePool(String name) throws Exception
    {
        Properties destination = typeB("PUBLIC");
        destination.setProperty("jco.destination.pool_capacity", "2");
        File file = new File(JCoRuntime.properties.getProperty("jco.properties_path", "."), name + ".jcoDestination");
        FileOutputStream out = new FileOutputStream(file);
        destination.store(out, null);
        out.close();
        try {
            ConnectionManager manager = JCoRuntimeFactory.getRuntime().getConnectionManager();
            ClientConnection first = manager.getClient(name);
            // The second client is taken while the first is still held, so it is a second
            // connection; freeing both leaves two idle connections in the pool.
            manager.getClient(name).free();
            first.free();
            // The pool outlives the destination file, which is deleted in finally.
            return manager.getFactoryByDestinationID(first.context, name);
        }
        finally {
            file.delete();
        }
    }

    @Test
    public void lgCheckerDropsIdleConnectionsOfServersNoLongerInTheGroup() throws Exception
    {
        // Four registered connections serve the two pools of two clients each that this test
        // opens.
        server.setProperty("jco.server.connection_count", "4");
        start();
        PoolingFactory pool = idlePool("LB" + network.getGatewayPort());
        LGChecker checker = JCoRuntimeFactory.getRuntime().lgChecker;
        checker.execute();
        assertEquals(2, pool.available.size()); // listed: they stay

        // a failed query keeps the connections, unless the group was listed before
        PoolingFactory other = idlePool("LOST" + network.getGatewayPort());
        RfcOptions listed = other.master.logonParams;
        // The first check with the unknown group GONE keeps both connections. The check with the
        // restored PUBLIC group then sees the group listed, so the next failed check with GONE
        // drops both.
        other.master.logonParams = options(typeB("GONE"));
        checker.execute();
        assertEquals(2, other.available.size());
        other.master.logonParams = listed;
        checker.execute();
        other.master.logonParams = options(typeB("GONE"));
        checker.execute();
        assertEquals(0, other.available.size());

        network.addToGroup("PUBLIC", "other_GWB_01", "otherhost", "01");
        // With localhost removed, group PUBLIC lists only otherhost, so the idle connections to
        // localhost are dropped.
        network.removeFromGroups("localhost_GWB_00");
        checker.execute();
        assertEquals(0, pool.available.size());
    }

    private static RfcOptions options(Properties p) throws Exception
    {
        // Reads the jco.client. properties and checks them, as a pool's master logon parameters
        // need.
        RfcOptions options = new RfcOptions();
        options.setProperties(p, "jco.client.");
        options.checkParameters();
        return options;
    }

    @Test
    public void sncPartnersAreCheckedByTheirKey() throws Exception
    {
        server.setProperty("jco.server.snc_mode", "1");
        // Allowed partner names are separated by '|'.
        server.setProperty("jco.server.allowed_snc_partner_names", "p:CN=ALICE, O=ACME|p:CN=BOB, O=ACME");
        server.setProperty("jco.server.connection_count", "3");
        start();
        // This name has no blank after the comma, while the allowed entry has one; the connect
        // still succeeds, so names are not compared as written.
        ClientConnection alice = new ClientConnection(typeA("snc_mode=1", "snc_myname=p:CN=ALICE,O=ACME", "snc_partnername=p:CN=GWB"));
        alice.connect();
        assertEquals("through the gateway", call(alice));
        ClientConnection bob = new ClientConnection(typeA("snc_mode=1", "snc_myname=p:CN=BOB, O=ACME", "snc_partnername=p:CN=GWB"));
        bob.connect();
        assertEquals("through the gateway", call(bob));
        try {
            // A name that is not in the allowed list is refused at connect, and the error quotes
            // the name.
            new ClientConnection(typeA("snc_mode=1", "snc_myname=p:CN=MALLORY", "snc_partnername=p:CN=GWB")).connect();
            fail();
        }
        catch (JCoException e) {
            assertEquals("JCO_ERROR_SERVER_ACCESS_DENIED: Access denied for SNC partner \"p:CN=MALLORY\"", e.getMessage());
        }
    }
}
