/*
 * Runs an echo server over TLS WebSocket and calls it through destination files, checking the host
 * check, logon by client certificate and tunnelling through an authenticating HTTP proxy.
 * createKeys builds two PKCS12 stores once for the class and makes each trust the other's
 * certificate. Each test calls start for a new server on a free port, then open writes a
 * destination file and connects with RfcApi. Exceptions the server reports are collected in log.
 * tearDown stops and releases the server and deletes the written files, and deleteKeys removes the
 * key directory after the last test.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerAuthenticationData;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import proxy.ConnectProxy;

/**
 * A TLS WebSocket server from a p12 file, called by clients of destination files: TLS with the host
 * check, client-certificate logon, and the way through an HTTP proxy.
 */
public class TlsAndProxyTest
{
    /**
     * Temporary directory holding both p12 files, emptied and removed by deleteKeys.
     */
    static File keys;
    static String serverP12;
    static String clientP12;
    /**
     * Kept so a test can compare it with the Base64 certificate the server's security handler
     * receives.
     */
    static Certificate clientCert;

    /**
     * Filled from server threads while the test thread reads it, hence the synchronized list.
     */
    final List<Object> log = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Destination files written by open, deleted in tearDown.
     */
    final List<File> files = new ArrayList<File>();
    AbstractServer server;
    int port;

    /** the server's key is for localhost, the client's for SMITH; each trusts the other */
    @BeforeClass
    public static void createKeys() throws Exception
    {
        keys = Files.createTempDirectory("tls").toFile();
        serverP12 = new File(keys, "server.p12").getPath();
        clientP12 = new File(keys, "client.p12").getPath();
        PropertyFileDataProviderTLSTest.keyStore(new File(serverP12), "localhost");
        PropertyFileDataProviderTLSTest.keyStore(new File(clientP12), "SMITH");
        // Order matters: the server's certificate is read first and added to the client store, and
        // that call returns the client certificate, which is then added to the server store.
        Certificate serverCert = trust(serverP12, null);
        clientCert = trust(clientP12, serverCert);
        trust(serverP12, clientCert);
    }

    /** adds the certificate, unless null, to the trusted ones of the p12 file; its own certificate */
    static Certificate trust(String p12, Certificate cert) throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(p12);
        // Both stores are loaded and saved with the same password the tests pass as
        // tls_p12_passwd.
        store.load(in, "secret".toCharArray());
        in.close();
        // Read before any entry is added, so the result is the store's own certificate under alias
        // key.
        Certificate own = store.getCertificate("key");
        if (cert != null) {
            // The file is rewritten only when a peer certificate is given; with null it stays
            // untouched.
            store.setCertificateEntry("peer", cert);
            FileOutputStream out = new FileOutputStream(p12);
            store.store(out, "secret".toCharArray());
            out.close();
        }
        return own;
    }

    @AfterClass
    public static void deleteKeys()
    {
        for (File f : keys.listFiles()) {
            f.delete();
        }
        keys.delete();
    }

    void start() throws Exception
    {
        // Port 0 lets the system choose a free port, which is released at once so the server can
        // bind it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        Properties props = new Properties();
        props.setProperty("jco.server.wsport", String.valueOf(port));
        // The name carries the port, so servers of different tests get different names.
        props.setProperty("jco.server.name", "TLS" + port);
        props.setProperty("jco.server.tls_p12_file", serverP12);
        props.setProperty("jco.server.tls_p12_passwd", "secret");
        server = (AbstractServer)JCoRuntimeFactory.getRuntime().getServerManager().getServer(props, true);
        // The handler answers the echo template's TEXT with ECHO set to "echo " plus the text, so
        // sending safe returns echo safe.
        server.addFunctionTemplate(ServerTest.Z_ECHO);
        server.setCallHandler(new JCoServerFunctionHandler() {
            public void handleRequest(JCoServerContext ctx, JCoFunction function)
            {
                String text = ((DefaultParameterList)function.getImportParameterList()).getString("TEXT");
                ((DefaultParameterList)function.getExportParameterList()).setValue("ECHO", "echo " + text);
            }
        });
        // Server-side failures are recorded so a test can inspect the last one.
        server.addServerExceptionListener(new JCoServerExceptionListener() {
            public void serverExceptionOccurred(String connectionId, Exception exception)
            {
                log.add(exception);
            }
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        // Null when start did not get as far as creating the server.
        if (server != null) {
            server.stop();
            JCoRuntimeFactory.getRuntime().getServerManager().releaseServer(server);
        }
        for (File f : files) {
            f.delete();
        }
    }

    /**
     * Writes the destination file of a W destination on the server's port with the jco.client.
     * properties, reads it with the runtime and opens it.
     */
    RfcIoOpenCntl open(String name, String... keyValues) throws Exception
    {
        // The port prefix keeps destination names of different servers apart.
        name = "TlsTest" + port + name;
        Properties p = new Properties();
        p.setProperty("jco.client.type", "W");
        p.setProperty("jco.client.wshost", "localhost");
        p.setProperty("jco.client.wsport", String.valueOf(port));
        p.setProperty("jco.client.client", "001");
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty("jco.client." + keyValues[i], keyValues[i + 1]);
        }
        // Written to jco.properties_path, or the working directory when it is unset, so that the
        // runtime's lookup by destination name finds it.
        File file = new File(JCoRuntime.properties.getProperty("jco.properties_path", "."), name + ".jcoDestination");
        files.add(file);
        FileOutputStream out = new FileOutputStream(file);
        p.store(out, null);
        out.close();
        RfcOptions options = new RfcOptions();
        // The runtime reads the destination by name, the options keep its jco.client. keys, and
        // checkParameters validates them before RfcOpen connects.
        options.setProperties(JCoRuntimeFactory.getRuntime().getDestinationProperties(name), "jco.client.");
        options.checkParameters();
        return RfcApi.RfcOpen(options);
    }

    @Test
    public void callsOverTlsCheckTheServerCertificateAgainstTheHost() throws Exception
    {
        start();
        String[] tls = {"user", "u", "passwd", "p", "tls_p12_file", clientP12, "tls_p12_passwd", "secret"};
        // With wshost localhost the host matches the server certificate, so the call goes through.
        assertEquals("echo safe", ServerTest.echo(open("TLS", tls), "safe"));
        // the server's certificate is for localhost, not for 127.0.0.1
        String[] byAddress = {"user", "u", "passwd", "p", "wshost", "127.0.0.1", "tls_p12_file", clientP12, "tls_p12_passwd", "secret"};
        try {
            // Connecting by address must fail during connection setup with the runtime's TLS
            // message.
            open("ADDRESS", byAddress);
            fail();
        }
        catch (RfcException e) {
            assertEquals("TLS failure or hostname verification failed, please check the trace.", e.getMessage());
        }
        // With tls_trust_all set, the same address is accepted.
        assertEquals("echo any", ServerTest.echo(open("TRUSTALL", "user", "u", "passwd", "p", "wshost", "127.0.0.1", "tls_trust_all", "1"), "any"));
    }

    @Test
    public void aClientCertificateLogonRunsAsTheUserOfTheCertificate() throws Exception
    {
        start();
        // Records every authentication data item and authorizes every function, so only the logon
        // path is checked.
        final List<JCoServerAuthenticationData> seen = Collections.synchronizedList(new ArrayList<JCoServerAuthenticationData>());
        server.setSecurityHandler(new JCoServerSecurityHandler() {
            public void checkAuthentication(JCoServerContext ctx, JCoServerAuthenticationData[] data)
            {
                Collections.addAll(seen, data);
            }

            public boolean checkAuthorization(JCoServerContext ctx, String functionName, JCoServerAuthenticationData data)
            {
                return true;
            }
        });
        // Internal mode and middleware monitoring are switched on for this call only and reset in
        // finally; the test expects a new ended Jarm request afterwards.
        JCoRuntimeFactory.getRuntime().setPropertyValue("jco.internal_mode", "1");
        Middleware.setProperty("jco.middleware.monitoring", "1");
        try {
            // Counted before the call, so the loop below can wait for one more ended request.
            int ended = Jarm.getEndedRequests().size();
            String[] certLogon = {"tls_p12_file", clientP12, "tls_p12_passwd", "secret", "tls_client_certificate_logon", "1"};
            assertEquals("echo by cert", ServerTest.echo(open("CERT", certLogon), "by cert"));
            assertEquals(1, seen.size());
            assertEquals(JCoServerAuthenticationData.AuthenticationMode.X509, seen.get(0).getAuthenticationMode());
            assertEquals(Codecs.Base64.encode(clientCert.getEncoded()), seen.get(0).getX509Certificate());
            long deadline = System.currentTimeMillis() + 10000;
            // The request can end after the reply reaches the client, so this polls for up to ten
            // seconds.
            while (Jarm.getEndedRequests().size() == ended && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // The newest ended request must name the server component and the user of the client
            // certificate made in createKeys.
            Jarm.RequestMonitor jarm = Jarm.getEndedRequests().get(Jarm.getEndedRequests().size() - 1);
            assertEquals("com.sap.conn.jco.JCoServer SMITH", jarm.component + ' ' + jarm.user);
        }
        finally {
            JCoRuntimeFactory.getRuntime().setPropertyValue("jco.internal_mode", null);
            Middleware.setProperty("jco.middleware.monitoring", "0");
        }
        // a certificate logon over TLS without a key sends no certificate
        try {
            ServerTest.echo(open("NOCERT", "tls_trust_all", "1", "x509cert", "none"), "x");
            fail();
        }
        catch (RfcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No client X.509 certificate sent"));
        }
        // The refused logon also reaches the server's exception listener, and the last logged
        // exception must carry that group.
        assertEquals(107, ((JCoException)log.get(log.size() - 1)).getGroup());
    }

    @Test
    public void callsGoThroughTheProxyWithItsUserAndPassword() throws Exception
    {
        start();
        // A local CONNECT proxy that accepts only this user and password.
        ConnectProxy proxy = new ConnectProxy("puser", "ppass");
        try {
            String via = String.valueOf(proxy.getPort());
            assertEquals("echo proxied", ServerTest.echo(open("PROXY", "user", "u", "passwd", "p", "tls_trust_all", "1", "proxy_host",
                "127.0.0.1", "proxy_port", via, "proxy_user", "puser", "proxy_passwd", "ppass"), "proxied"));
            // The successful call opened exactly one tunnel.
            assertEquals(1, proxy.getTunnels());
            try {
                // A wrong proxy password must fail in the proxy handshake with HTTP status 407.
                open("WRONG", "user", "u", "passwd", "p", "tls_trust_all", "1", "proxy_host", "127.0.0.1", "proxy_port", via,
                    "proxy_user", "puser", "proxy_passwd", "wrong");
                fail();
            }
            catch (RfcException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(
                    "Proxy-Handshake failed: response does not return a 2xx value: HTTP/1.1 407"));
            }
        }
        finally {
            // Closed in finally so the proxy's port is freed even when an assertion fails.
            proxy.close();
        }
    }
}
