/*
 * Tests a destination provider that reads NAME.jcoDestination property files from a directory,
 * keeps clear passwords out of those files, and builds TLS contexts and client certificates from
 * the p12 files that destinations name. write creates destination files in a temporary directory
 * of the test instance, and provider opens a provider over that directory. keyStore creates key
 * stores by running the JDK keytool. handshake checks two contexts by a real TLS handshake over
 * loopback, with one acting as server and the other as client.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.conn.jco.ext.DataProviderException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class PropertyFileDataProviderTLSTest
{
    /**
     * JUnit creates one instance per test method, so each test gets its own directory and sees
     * only its own destinations.
     */
    private final File dir = newDir();

    private static File newDir()
    {
        try {
            return Files.createTempDirectory("dest").toFile();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private PropertyFileDataProviderTLS provider() throws FileNotFoundException
    {
        // Passes the file extension and the property keys the provider is to read for type, p12
        // file, p12 password, WebSocket host, TLS use, trust-all and certificate logon.
        return new PropertyFileDataProviderTLS(dir.getPath(), ".jcoDestination", "jco.client.type", "jco.client.tls_p12_file",
            "jco.client.tls_p12_passwd", "jco.client.wshost", "jco.client.use_tls", "jco.client.tls_trust_all",
            "jco.client.tls_client_certificate_logon");
    }

    private void write(String name, String... keyValues) throws Exception
    {
        Properties p = new Properties();
        // keyValues alternates key and value, so an odd count fails on the missing last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".jcoDestination"));
        p.store(out, null);
        out.close();
    }

    /** a p12 file with one key pair for the common name */
    static void keyStore(File file, String commonName) throws Exception
    {
        // The old file is deleted so that each call leaves a store holding only the newly
        // generated key pair.
        file.delete();
        // The store and the key both use the password secret, which destinations give as
        // tls_p12_passwd, and the certificate is valid for two days.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "key",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + commonName, "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A non-zero keytool exit fails the test here rather than later on a missing or stale
        // store.
        assertEquals(0, p.waitFor());
    }

    @Test
    public void destinationsAreReadByNameAndClearPasswordsObfuscated() throws Exception
    {
        write("ABC", "jco.client.ashost", "host", "jco.client.passwd", "clear text");
        PropertyFileDataProviderTLS provider = provider();
        // Reading a destination returns the clear password while rewriting its file so that the
        // clear text no longer appears there.
        Properties first = provider.getDecodedProperties("ABC");
        assertEquals("host", first.getProperty("jco.client.ashost"));
        assertEquals("clear text", first.getProperty("jco.client.passwd"));
        String file = new String(Files.readAllBytes(new File(dir, "ABC.jcoDestination").toPath()), "ISO-8859-1");
        assertFalse(file, file.contains("clear text"));
        // A second provider reads the rewritten file back to the same clear password.
        assertEquals("clear text", provider().getDecodedProperties("ABC").getProperty("jco.client.passwd"));
        // A name without a file yields null, not an exception.
        assertNull(provider.getDecodedProperties("NONE"));
        // a later key that only begins with the password's key is another property
        Files.write(new File(dir, "LONGER.jcoDestination").toPath(),
            "jco.client.passwd=clear text\njco.client.passwd_hint=kept\n".getBytes("ISO-8859-1"));
        Properties longer = provider.getDecodedProperties("LONGER");
        assertEquals("clear text", longer.getProperty("jco.client.passwd"));
        assertEquals("kept", longer.getProperty("jco.client.passwd_hint"));
        file = new String(Files.readAllBytes(new File(dir, "LONGER.jcoDestination").toPath()), "ISO-8859-1");
        assertFalse(file, file.contains("clear text"));
        try {
            // A directory that does not exist is rejected already by the constructor, here the
            // shorter one without the certificate-logon key.
            new PropertyFileDataProviderTLS(new File(dir, "missing").getPath(), ".x", "t", "f", "p", "w", "u");
            fail();
        }
        catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void tlsContextsFromP12Files() throws Exception
    {
        File p12 = new File(dir, "client.p12");
        keyStore(p12, "first");
        write("KEYS", "jco.client.type", "W", "jco.client.tls_p12_file", p12.getPath(), "jco.client.tls_p12_passwd", "secret",
            "jco.client.tls_client_certificate_logon", "1");
        write("TRUSTALL", "jco.client.type", "W", "jco.client.tls_trust_all", "1");
        write("NOPASSWD", "jco.client.type", "W", "jco.client.tls_p12_file", p12.getPath());
        PropertyFileDataProviderTLS provider = provider();
        // Both destinations are loaded into the provider before their TLS contexts are requested.
        provider.getDecodedProperties("KEYS");
        provider.getDecodedProperties("TRUSTALL");
        // a server with the key and certificate of the p12 file, and a client that trusts any server
        X509Certificate seen = handshake(provider.getSSLContextFromFile("KEYS"), provider.getSSLContextFromFile("TRUSTALL"));
        assertEquals(provider.getClientCertFromFile("KEYS"), seen);
        assertTrue(seen.getSubjectX500Principal().getName().contains("CN=first"));
        try {
            // A p12 file given without its password makes the destination an
            // INVALID_CONFIGURATION.
            provider.getDecodedProperties("NOPASSWD");
            fail();
        }
        catch (DataProviderException e) {
            assertEquals(DataProviderException.Reason.INVALID_CONFIGURATION, e.getReason());
        }
        long loaded = p12.lastModified();
        keyStore(p12, "second");
        // The new store gets a modification time at least two seconds after the old one, e.g.
        // 10000 becomes 12000 if the regenerated file kept 10000, so the change is visible even
        // with coarse file times. The provider then returns the new certificate, CN=second.
        p12.setLastModified(Math.max(p12.lastModified(), loaded + 2000));
        assertTrue(provider.getClientCertFromFile("KEYS").getSubjectX500Principal().getName().contains("CN=second"));
    }

    private static X509Certificate handshake(SSLContext server, SSLContext client) throws Exception
    {
        // Port 0 takes any free port, a backlog of 1 suffices for the single client, and the
        // socket is bound to loopback only.
        final SSLServerSocket listener = (SSLServerSocket)server.getServerSocketFactory().createServerSocket(0, 1,
            java.net.InetAddress.getLoopbackAddress());
        Thread accepting = new Thread() {
            public void run()
            {
                try {
                    // The server side completes its handshake and then writes one byte.
                    SSLSocket s = (SSLSocket)listener.accept();
                    s.startHandshake();
                    s.getOutputStream().write(1);
                    s.close();
                }
                catch (Exception ignored) {
                }
            }
        };
        accepting.start();
        SSLSocket socket = (SSLSocket)client.getSocketFactory().createSocket(listener.getInetAddress(), listener.getLocalPort());
        // The ten-second read timeout keeps a failed server side from hanging the test on the read
        // below.
        socket.setSoTimeout(10000);
        socket.startHandshake();
        // The first entry of the peer chain is the server's own certificate.
        X509Certificate cert = (X509Certificate)socket.getSession().getPeerCertificates()[0];
        // Waiting for the server's byte makes sure both sides finished the handshake before the
        // sockets close.
        socket.getInputStream().read();
        socket.close();
        listener.close();
        accepting.join(10000);
        return cert;
    }
}
