/*
 * Tests the WebSocket client and server drivers over loopback. accept() runs a
 * WebSocketServerDriver on a pool thread behind an asynchronous acceptor bound to a free port,
 * while open() connects a WebSocketClientDriver with checked client options. Raw socket helpers
 * stand in for a partner that misbehaves on either side, so the tests can check the upgrade
 * handshake, the framing of small and large messages both ways, ping/pong keep-alive and the
 * return codes for refused or unanswered upgrades. The acceptor, server and info fields are set by
 * accept() and read by port(), nextEvent() and the tests, so accept() comes first wherever those
 * are used; tearDown stops the pool threads and closes the acceptor.
 */
package com.sap.conn.rfc.driver;

import static org.junit.Assert.*;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;

public class WebSocketDriverTest
{
    /**
     * A complete upgrade request ending in the blank line; refusedUpgrades builds refused variants
     * by replacing its path, its method or its Upgrade header.
     */
    private static final String REQUEST = "GET /sap/bc/rfc HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
            + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n";

    /**
     * A cached pool, so blocking accepts, raw servers and reads each get a thread of their own at
     * the same time.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private AsynchronousServerSocketChannel acceptor;
    private WebSocketServerDriver server;
    private RfcWebSocketAcceptInfo info;

    @After
    public void tearDown() throws Exception
    {
        pool.shutdownNow();
        if (acceptor != null) {
            acceptor.close();
        }
    }

    /** accepts one connection with a WebSocketServerDriver; the result is accept's rc */
    private Future<Integer> accept() throws Exception
    {
        // Port 0 picks a free port, which port() reads back for the client.
        acceptor = AsynchronousServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        server = new WebSocketServerDriver(new RfcIoOpenCntl('S'));
        return pool.submit(() -> {
            info = new RfcWebSocketAcceptInfo(acceptor.accept().get());
            Properties props = new Properties();
            // A short ping period and pong timeout, so keepAlive sees the server's wait time out
            // and an unanswered ping fail within its 5-second waits.
            props.setProperty("jco.server.ws_ping_period", "1");
            props.setProperty("jco.server.ws_pong_timeout", "1");
            info.setProperties(props);
            // Handshake reading starts before server.accept(info), whose rc becomes the future's
            // result: 0 after a completed upgrade, 102 after the refused ones in refusedUpgrades.
            info.startReadingHandshake();
            return server.accept(info);
        });
    }

    private int port() throws Exception
    {
        return ((InetSocketAddress) acceptor.getLocalAddress()).getPort();
    }

    private static WebSocketClientDriver open(int port) throws RfcException
    {
        Properties props = new Properties();
        props.setProperty("jco.client.type", "W");
        props.setProperty("jco.client.wshost", "localhost");
        props.setProperty("jco.client.wsport", String.valueOf(port));
        props.setProperty("jco.client.client", "001");
        props.setProperty("jco.client.user", "U");
        props.setProperty("jco.client.passwd", "P");
        props.setProperty("jco.client.ws_ping_check_interval", "60");
        RfcOptions options = new RfcOptions();
        options.setProperties(props, "jco.client.");
        options.checkParameters();
        WebSocketClientDriver client = new WebSocketClientDriver(new RfcIoOpenCntl('C'));
        // open returns 0 once the upgrade completed; a refused or unanswered upgrade surfaces
        // instead as the RfcException that refusedUpgrades catches.
        assertEquals(0, client.open(options));
        return client;
    }

    /** a server that answers the upgrade request with the reply, then stays silent or closes after a refusal; its port */
    private int rawServer(String reply) throws Exception
    {
        // Backlog 1 on loopback, as a single connection is served.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        pool.submit(() -> {
            Socket s = ss.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line, key = null;
            // Reads header lines up to the blank line and keeps the value after the 19-character
            // "Sec-WebSocket-Key: " prefix.
            while (!(line = in.readLine()).isEmpty()) {
                key = line.startsWith("Sec-WebSocket-Key: ") ? line.substring(19) : key;
            }
            // "KEY" in the reply is replaced with the accept value computed from the client's key,
            // so a 101 reply passes the client's check.
            s.getOutputStream().write(reply.replace("KEY", WebSocketHelper.generateSecWebSocketAccept(key)).getBytes("UTF-8"));
            // A 101 reply leaves the socket open but silent, so it answers no ping; any other
            // status closes it at once.
            if (!reply.contains(" 101 ")) {
                s.close();
            }
            return s;
        });
        return ss.getLocalPort();
    }

    /** sends the request as raw client, returns the status line of the reply */
    private String rawRequest(String request) throws Exception
    {
        Socket s = new Socket("127.0.0.1", port());
        // The 5000 ms read timeout keeps the test from hanging if the server never replies.
        s.setSoTimeout(5000);
        s.getOutputStream().write(request.getBytes("UTF-8"));
        // Only the status line is read; refusedUpgrades compares its second space-separated field,
        // for example 404.
        return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
    }

    /** waits as the server connection does for its next request: the bytes that came, or the failure */
    private Object nextEvent() throws Exception
    {
        CompletableFuture<Object> event = new CompletableFuture<>();
        // Completes the future with either the byte count or the Throwable, so the caller tells
        // them apart with instanceof; get waits at most 5 seconds.
        info.getInputStream().startReadingAsync(new CompletionHandler<Integer, Object>() {
            public void completed(Integer n, Object attachment)
            {
                event.complete(n);
            }

            public void failed(Throwable th, Object attachment)
            {
                event.complete(th);
            }
        }, null);
        return event.get(5, TimeUnit.SECONDS);
    }

    private static void checkRead(RfcDriver driver, byte[] expected) throws Exception
    {
        // 100000 bytes holds the 70000-byte message in one read; n[0] receives the count of bytes
        // read.
        byte[] buf = new byte[100000];
        int[] n = { 0 };
        assertEquals(0, driver.read(buf, buf.length, n));
        assertArrayEquals(expected, Arrays.copyOf(buf, n[0]));
    }

    @Test
    public void upgradeThenDataBothWays() throws Exception
    {
        Future<Integer> accepted = accept();
        WebSocketClientDriver client = open(port());
        assertEquals(0, accepted.get(5, TimeUnit.SECONDS).intValue());
        byte[] small = "hello".getBytes("UTF-8");
        // 70000 exceeds 65535, so this frame needs the 64-bit payload length form of the WebSocket
        // standard, while "hello" fits the shortest form.
        byte[] big = new byte[70000];
        for (int i = 0; i < big.length; i++) {
            // i * 31 cast to byte gives a changing pattern, so lost or reordered bytes show in the
            // comparison.
            big[i] = (byte) (i * 31);
        }
        // The client writes copies, so small and big stay intact for the comparisons that follow.
        assertEquals(0, client.write(small.clone(), small.length, true));
        assertEquals(0, client.write(big.clone(), big.length, true));
        // Each write arrives as one read, in the order written, the large message included.
        checkRead(server, small);
        checkRead(server, big);
        assertEquals(0, server.write(big, big.length, true));
        assertEquals(0, server.write(small, small.length, true));
        checkRead(client, big);
        checkRead(client, small);
        client.close();
    }

    @Test
    public void keepAlive() throws Exception
    {
        Future<Integer> accepted = accept();
        WebSocketClientDriver client = open(port());
        assertEquals(0, accepted.get(5, TimeUnit.SECONDS).intValue());
        // the server connection's wait for the next request: a timeout, which makes it ping, then the data
        assertTrue(nextEvent() instanceof TimeoutException);
        assertEquals(0, client.write(new byte[] { 7 }, 1, true));
        assertTrue(nextEvent() instanceof Integer);
        checkRead(server, new byte[] { 7 });
        // The server read blocks on a pool thread while the client pings and then closes; rc 10 is
        // what that read returns once the client closed.
        Future<Integer> serverRead = pool.submit(() -> server.read(new byte[100], 100, new int[1]));
        // Asked twice, so a second ping round trip on the same connection succeeds as well.
        assertTrue(client.isPartnerReachable());
        assertTrue(client.isPartnerReachable());
        client.close();
        assertEquals(10, serverRead.get(5, TimeUnit.SECONDS).intValue());

        // a server that completed the upgrade and answers no ping
        assertFalse(open(rawServer("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Accept: KEY\r\n\r\n")).isPartnerReachable());

        // a client that completed the upgrade and answers no ping: the server's read pings, then gives up
        accepted = accept();
        assertTrue(rawRequest(REQUEST).startsWith("HTTP/1.1 101"));
        assertEquals(0, accepted.get(5, TimeUnit.SECONDS).intValue());
        // The raw client never answers a ping; rc 14 is the server read's result once it gives up.
        assertEquals(14, server.read(new byte[100], 100, new int[1]));
    }

    @Test
    public void refusedUpgrades() throws Exception
    {
        // Each row is a faulty request and the status code expected: a wrong path gives 404, no
        // Upgrade header 426, and POST 405.
        String[][] cases = { { REQUEST.replace("/sap/bc/rfc", "/sap/bc/xyz"), "404" },
                { REQUEST.replace("Upgrade: websocket\r\n", ""), "426" }, { REQUEST.replace("GET", "POST"), "405" } };
        for (String[] c : cases) {
            Future<Integer> accepted = accept();
            assertEquals(c[1], rawRequest(c[0]).split(" ")[1]);
            // Each refused upgrade makes server.accept return 102.
            assertEquals(102, accepted.get(5, TimeUnit.SECONDS).intValue());
            // Closes this round's acceptor; the next accept() binds a new one.
            acceptor.close();
        }
        try {
            open(rawServer("HTTP/1.1 403 Forbidden\r\nContent-Type: text/plain\r\nContent-Length: 0\r\n"
                    + "Server: test server refusing every upgrade of a connection\r\n\r\n"));
            fail();
        } catch (RfcException e) {
            // The client's exception carries the server's status line in the message of its cause.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("403 Forbidden"));
        }
        // a server that never answers the upgrade: the client gives up after its connect timeout and closes the socket
        JCoRuntime.properties.setProperty("jrfc.client_connect_timeout", "1");
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Future<Integer> requestBytes = pool.submit(() -> {
            Socket s = silent.accept();
            s.setSoTimeout(5000);
            int n = 0;
            // Counts the request bytes until the client closes the socket and read returns -1; the
            // 5000 ms timeout caps the wait.
            while (s.getInputStream().read() != -1) {
                n++;
            }
            return n;
        });
        try {
            open(silent.getLocalPort());
            fail();
        } catch (RfcException e) {
            // rc 23 is what open reports after its connect timeout.
            assertEquals(23, e.getRc());
        }
        // More than zero bytes shows that the request went out before the client gave up and
        // closed the socket.
        assertTrue(requestBytes.get(5, TimeUnit.SECONDS) > 0);
    }
}
