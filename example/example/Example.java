/*
 * Runs a full round trip in one process. It starts a network object with a gateway and a backend,
 * one listening over WebSocket and one registered at the gateway as EXAMPLE. It then writes two
 * destination files into the temporary directory named in jco.properties_path. For each
 * destination it gets a client connection, pings it, executes STFC_CONNECTION, prints the echoed
 * texts and disconnects. Both ports must be known before the files are written, because the files
 * carry them.
 */
package example;

import backend.Backend;
import network.NetworkStandIn;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.rt.ClientConnection;
import com.sap.conn.jco.rt.ConnectionManager;
import com.sap.conn.jco.rt.DefaultParameterList;
import com.sap.conn.jco.rt.JCoRuntimeFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts the network stand-in and the backend stand-in, a server whose handler serves the
 * backend's functions over WebSocket and registered at the gateway; then a client pings it and
 * calls STFC_CONNECTION over WebSocket and through the gateway, and prints what comes back.
 */
public final class Example
{
    public static void main(String[] args) throws Exception
    {
        File dir = Files.createTempDirectory("destinations").toFile();
        // Set before any destination is looked up, so that the lookups in the loop read the files
        // that write puts in this directory.
        System.setProperty("jco.properties_path", dir.getPath());

        NetworkStandIn network = new NetworkStandIn(0, 0);
        // Ties host localhost and system number 00, the values the GATEWAY destination names, to
        // EXAMPLE, the name the backend registers under below.
        network.mapApplicationServer("localhost", "00", "EXAMPLE");
        // Port 0 lets the system choose a free port; the socket is closed at once so that the
        // backend can open its WebSocket listener on that number.
        ServerSocket free = new ServerSocket(0);
        int wsport = free.getLocalPort();
        free.close();
        Backend backend = new Backend("EXA");
        backend.addUser("DEMO", "welcome");
        backend.startWebSocket(wsport);
        backend.startRegistered("127.0.0.1", network.getGatewayPort(), "EXAMPLE");

        write(dir, "WEBSOCKET", "type=W", "wshost=localhost", "wsport=" + wsport, "use_tls=0");
        write(dir, "GATEWAY", "type=A", "ashost=localhost", "sysnr=00", "gwhost=127.0.0.1", "gwserv=" + network.getGatewayPort());
        ConnectionManager connections = JCoRuntimeFactory.getRuntime().getConnectionManager();
        for (String destination : new String[] {"WEBSOCKET", "GATEWAY"}) {
            ClientConnection client = connections.getClient(destination);
            client.ping();
            JCoFunction function = Backend.getFunction("STFC_CONNECTION");
            ((DefaultParameterList)function.getImportParameterList()).setValue("REQUTEXT", "Hello through " + destination);
            client.execute(function, null);
            DefaultParameterList exports = (DefaultParameterList)function.getExportParameterList();
            System.out.println(destination + ": ping answered; ECHOTEXT=" + exports.getString("ECHOTEXT") + "; RESPTEXT="
                + exports.getString("RESPTEXT"));
            client.disconnect();
        }
        backend.stop();
        network.close();
    }

    /**
     * Stores each key=value argument as jco.client.key=value in the file name.jcoDestination, and
     * adds client 100 and the demo logon to every file.
     */
    private static void write(File dir, String name, String... keyValues) throws Exception
    {
        Properties p = new Properties();
        for (String kv : keyValues) {
            // Splits at the first '=', so a value may itself contain '='; for example
            // "gwserv=3300" becomes jco.client.gwserv with value 3300. An argument without '='
            // makes indexOf return -1, and substring(0, -1) then throws.
            p.setProperty("jco.client." + kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        p.setProperty("jco.client.client", "100");
        p.setProperty("jco.client.user", "demo");
        p.setProperty("jco.client.passwd", "welcome");
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".jcoDestination"));
        p.store(out, null);
        out.close();
    }
}
