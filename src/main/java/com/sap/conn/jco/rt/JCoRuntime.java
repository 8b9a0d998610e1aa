package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.driver.WebSocketClientDriver;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcTraceWriter;

import java.io.FileNotFoundException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * The runtime of the process: its configuration and the parts it creates and holds. Created by
 * JCoRuntimeFactory.
 */
public class JCoRuntime
{
    private static final String VERSION = "1.0.0";

    public static final String CRLF = System.getProperty("line.separator");

    /**
     * The runtime configuration: the jco.*, jrfc.* and cpic.* system properties at start, and
     * what setPropertyValue sets later.
     */
    public static final Properties properties = new Properties();

    /** whether clients ask their partners for authorization tracing: the system property jco.authorization_tracing */
    static boolean authorizationTracingEnabled = toBoolean(System.getProperty("jco.authorization_tracing"));

    static boolean nativeLibraryLoadFailure = false;
    static String nativeLibraryVersionInfo = null;
    static String nativeLibraryPath = null;

    private final RfcTraceWriter rfcTraceWriter = new RfcTraceWriter();

    /** the files of the destinations and servers, in the directory of jco.properties_path */
    private PropertyFileDataProviderTLS destinationProvider;
    private PropertyFileDataProviderTLS serverProvider;

    private final AutoJobRunner autoJobRunner = new AutoJobRunner();
    private TenantContextManager tenantContextManager;
    private DefaultSessionManager sessionManager;
    private final GenericServerManager serverManager = new GenericServerManager();
    private final JCoMiddleware middleware = new JavaRfc();
    private final ConnectionManager connectionManager = new ConnectionManager();
    /** checks the pools of load-balanced destinations against their logon groups, once there is one */
    LGChecker lgChecker;
    /** the names of the threads that run a task, while it runs */
    private final ThreadLocal<String> taskThreadName = new ThreadLocal<String>();

    JCoRuntime()
    {
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            String key = String.valueOf(e.getKey());
            if (key.startsWith("jco.") || key.startsWith("jrfc.") || key.startsWith("cpic.")) {
                properties.put(key, e.getValue());
            }
        }
    }

    /**
     * Creates the parts the runtime holds; runs once, after the factory has stored the runtime.
     */
    void start()
    {
        Trace.setJCoTrace(0); // the API trace at its floor, jco.trace_level
        rfcTraceWriter.setTrace(toBoolean(properties.getProperty("jrfc.trace")));
        // the keep-alive of WebSocket connections whose destination or server sets none, in seconds
        WebSocketClientDriver.setDefaultPingCheckInterval(Integer.parseInt(properties.getProperty("jco.ws_ping_check_interval", "60")));
        RfcWebSocketAcceptInfo.setDefaultWSPingPongParams(Integer.parseInt(properties.getProperty("jco.ws_ping_period", "60")),
            Integer.parseInt(properties.getProperty("jco.ws_pong_timeout", "20")));
        String dir = properties.getProperty("jco.properties_path", ".");
        try {
            destinationProvider = new PropertyFileDataProviderTLS(dir, ".jcoDestination", "jco.client.type",
                "jco.client.tls_p12_file", "jco.client.tls_p12_passwd", "jco.client.wshost", "jco.client.use_tls",
                "jco.client.tls_trust_all", "jco.client.tls_client_certificate_logon");
            serverProvider = new PropertyFileDataProviderTLS(dir, ".jcoServer", "jco.server.type",
                "jco.server.tls_p12_file", "jco.server.tls_p12_passwd", "jco.server.wsport", "jco.server.use_tls");
        }
        catch (FileNotFoundException e) {
            throw new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION", e.getMessage(), e);
        }
        for (String key : properties.stringPropertyNames()) {
            if (isMiddlewareProperty(key)) {
                Middleware.setProperty(key, properties.getProperty(key));
            }
        }
        // last, so that a refused start leaves no thread behind
        autoJobRunner.start();
        tenantContextManager = new TenantContextManager();
        sessionManager = new DefaultSessionManager(new ConcurrentHashMap<String, Context>());
        sessionManager.startTimeoutChecker(this);
    }

    /** @return whether the middleware takes the property: jco.middleware.* and jco.delta_management */
    private static boolean isMiddlewareProperty(String key)
    {
        return key.startsWith("jco.middleware.") || key.equals("jco.delta_management");
    }

    /**
     * The destination is named jco.client.destination, the file's name when it gives none. When the
     * file sets up TLS, the socket factory of its SSL context becomes the destination's; when it asks
     * for client-certificate logon, the certificate of its p12 file is its jco.client.x509cert.
     *
     * @return the properties of the destination, from the file name.jcoDestination; null when there
     *         is none
     */
    public Properties getDestinationProperties(String name)
    {
        Properties properties = destinationProvider.getDecodedProperties(name);
        if (properties == null) {
            return null;
        }
        if (properties.getProperty("jco.client.destination") == null) {
            properties.setProperty("jco.client.destination", name);
        }
        SSLContext context = destinationProvider.getSSLContextFromFile(name);
        if (context != null) {
            WebSocketClientDriver.setSSLSocketFactory(properties.getProperty("jco.client.destination"), context.getSocketFactory());
            X509Certificate certificate = destinationProvider.getClientCertFromFile(name);
            if (certificate != null) {
                try {
                    properties.setProperty("jco.client.x509cert", Codecs.Base64.encode(certificate.getEncoded()));
                }
                catch (CertificateEncodingException e) {
                    throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION,
                        "Client certificate of destination " + name + " cannot be encoded", e);
                }
            }
        }
        return properties;
    }

    /**
     * @return the properties of the server, from the file name.jcoServer; null when there is none
     */
    public Properties getServerProperties(String name)
    {
        return serverProvider.getDecodedProperties(name);
    }

    /**
     * Runs the job periodically in the runtime's daemon thread.
     */
    void startAutoJob(AutoJobRunner.AutoJob job)
    {
        autoJobRunner.addJob(job);
    }

    TenantContextManager getTenantContextManager()
    {
        return tenantContextManager;
    }

    /**
     * @return the context of the current tenant, which GenericServerManager's getServerIDs and
     *         getServerMonitor take
     */
    public TenantContext getTenantContext()
    {
        return tenantContextManager.getTenantContext();
    }

    /**
     * @return the connection manager of the runtime, which hands out the clients of the destinations
     */
    public ConnectionManager getConnectionManager()
    {
        return connectionManager;
    }

    /**
     * A pool of a load-balanced destination is checked against its logon group every
     * jco.lg_check_period ms (60000).
     */
    synchronized void poolCreated(PoolingFactory pool)
    {
        if (pool.master.logonParams.getType() == 'B') {
            if (lgChecker == null) {
                lgChecker = new LGChecker(Long.parseLong(properties.getProperty("jco.lg_check_period", "60000")));
                startAutoJob(lgChecker);
            }
            lgChecker.addPool(pool);
        }
    }

    JCoMiddleware getMiddlewareInstance()
    {
        return middleware;
    }

    /** @return whether a thread running a task carries its description as its name: jco.task_monitor */
    boolean isTaskMonitorOn()
    {
        return toBoolean(properties.getProperty("jco.task_monitor"));
    }

    /** Names the current thread after the task it runs. */
    void startTask(String description)
    {
        Thread thread = Thread.currentThread();
        taskThreadName.set(thread.getName());
        thread.setName(description);
    }

    /** The current thread gets its name back. */
    void endTask()
    {
        String name = taskThreadName.get();
        if (name != null) {
            Thread.currentThread().setName(name);
            taskThreadName.remove();
        }
    }

    /** @return the property of the properties, or else of the runtime */
    static String findProperty(String key, Properties props)
    {
        String value = props == null ? null : props.getProperty(key);
        return value != null ? value : properties.getProperty(key);
    }

    /** @return the manager of the servers */
    public GenericServerManager getServerManager()
    {
        return serverManager;
    }

    /**
     * @return the internal mode, the runtime property jco.internal_mode: bit 0x01 JARM and 0x02 DSR
     *         monitoring, 0x10 passport failures only traced
     */
    public int getInternalMode()
    {
        return Integer.parseInt(properties.getProperty("jco.internal_mode", "0"));
    }

    AbstractSessionManager getSessionManager()
    {
        return sessionManager;
    }

    public String getVersion()
    {
        return VERSION;
    }

    public static String getRuntimeVersion()
    {
        return VERSION;
    }

    public String getMiddlewarePropertyValue(String key)
    {
        return Middleware.getProperty(key);
    }

    /**
     * @return the gateway registrations of the server program the handle belongs to, null when it
     *         is not registered at a gateway
     */
    public GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl cntl)
    {
        return cntl.gatewayRegInfo;
    }

    public RfcTraceWriter getRfcTraceWriter()
    {
        return rfcTraceWriter;
    }

    /**
     * Sets a runtime property; a null value removes it. jrfc.trace switches the RFC trace; the
     * middleware's properties go to the middleware first, which refuses a wrong value.
     */
    public void setPropertyValue(String key, String value)
    {
        if (isMiddlewareProperty(key)) {
            Middleware.setProperty(key, value);
        }
        if (value == null) {
            properties.remove(key);
        }
        else {
            properties.put(key, value);
        }
        if ("jrfc.trace".equals(key)) {
            rfcTraceWriter.setTrace(toBoolean(value));
        }
    }

    /**
     * @return a parameter of the instance profile; standalone, the profile is the process
     *         environment, so null where it does not hold the name
     */
    public static String getProfileParameter(String name)
    {
        return System.getenv(name);
    }

    /**
     * @return true for "1", "true" and "yes" (any case, trimmed), false for anything else and for null
     */
    public static boolean toBoolean(String value)
    {
        if (value == null) {
            return false;
        }
        value = value.trim();
        return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }
}
