package network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the network of a backend system, written from its callers in this project
 * (CpicDriver, RfcTypeRegisterCpic, LG): a gateway and a message server on loopback ports, each
 * with a line protocol of its own.
 * <p>
 * Gateway: "REGISTER progid" registers a server connection ("OK"); "CONNECT progid
 * [sncname]", or "CONNECT_AS host sysnr [sncname]" for an application server mapped to a program
 * id, pairs a client with a waiting registration ("OK", or "ERROR text"), tells the server
 * "CALLER waiting total [sncname]", and relays the bytes both ways; "COUNT progid" answers
 * "waiting total". A registration ends when its connection closes.
 * <p>
 * Message server: "GROUP name" answers "AS asname hname sysnr hadrstr" for each application
 * server of the logon group, then "END"; an unknown group "ERROR text".
 * <p>
 * Start it alone with: java network.NetworkStandIn gatewayPort messageServerPort
 * [host:sysnr=PROGID ...] [group=asname@host:sysnr ...]
 */
public final class NetworkStandIn
{
    /** a registered server connection, and its caller once paired */
    private static final class Registration
    {
        final Socket socket;
        volatile Socket caller;

        Registration(Socket socket)
        {
            this.socket = socket;
        }
    }

    private final ServerSocket gateway;
    private final ServerSocket messageServer;
    private final Map<String, LinkedList<Registration>> waiting = new HashMap<String, LinkedList<Registration>>();
    private final Map<String, Integer> busy = new HashMap<String, Integer>();
    private final Map<String, String> programIds = new HashMap<String, String>();
    private final Map<String, List<String>> groups = new HashMap<String, List<String>>();

    /** Listens on the ports of loopback; 0 chooses a free one. */
    public NetworkStandIn(int gatewayPort, int messageServerPort) throws IOException
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        gateway = new ServerSocket(gatewayPort, 50, loopback);
        messageServer = new ServerSocket(messageServerPort, 50, loopback);
        acceptLoop(gateway, true);
        acceptLoop(messageServer, false);
    }

    public int getGatewayPort()
    {
        return gateway.getLocalPort();
    }

    public int getMessageServerPort()
    {
        return messageServer.getLocalPort();
    }

    /** A client of the application server host and sysnr reaches the program id. */
    public synchronized void mapApplicationServer(String host, String sysnr, String programId)
    {
        programIds.put(host + ' ' + sysnr, programId);
    }

    /** The message server lists the application server in the logon group; its gateway is this one. */
    public synchronized void addToGroup(String group, String asname, String host, String sysnr)
    {
        List<String> servers = groups.get(group);
        if (servers == null) {
            groups.put(group, servers = new ArrayList<String>());
        }
        servers.add("AS " + asname + ' ' + host + ' ' + sysnr + ' ' + gateway.getInetAddress().getHostAddress() + ':' + getGatewayPort());
    }

    /** The message server no longer lists the application server in any group. */
    public synchronized void removeFromGroups(String asname)
    {
        for (List<String> servers : groups.values()) {
            for (int i = servers.size() - 1; i >= 0; i--) {
                if (servers.get(i).startsWith("AS " + asname + ' ')) {
                    servers.remove(i);
                }
            }
        }
    }

    public void close() throws IOException
    {
        gateway.close();
        messageServer.close();
        synchronized (this) {
            for (LinkedList<Registration> registrations : waiting.values()) {
                for (Registration r : registrations) {
                    r.socket.close();
                }
            }
        }
    }

    private void acceptLoop(final ServerSocket listener, final boolean isGateway)
    {
        daemon(new Runnable() {
            public void run()
            {
                while (!listener.isClosed()) {
                    try {
                        final Socket socket = listener.accept();
                        daemon(new Runnable() {
                            public void run()
                            {
                                try {
                                    if (isGateway) {
                                        serveGateway(socket);
                                    }
                                    else {
                                        serveMessageServer(socket);
                                    }
                                }
                                catch (IOException e) {
                                    close(socket);
                                }
                            }
                        });
                    }
                    catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void daemon(Runnable task)
    {
        Thread thread = new Thread(task, "NetworkStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Socket socket)
    {
        try {
            socket.close();
        }
        catch (IOException e) {
            // closed anyway
        }
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("closed");
            }
            line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void writeLine(Socket socket, String line) throws IOException
    {
        OutputStream out = socket.getOutputStream();
        out.write((line + '\n').getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void serveGateway(Socket socket) throws IOException
    {
        String line = readLine(socket.getInputStream());
        String[] request = line.split(" ");
        if (request[0].equals("REGISTER")) {
            final Registration registration = new Registration(socket);
            synchronized (this) {
                registrations(request[1]).add(registration);
            }
            writeLine(socket, "OK");
            serveRegistration(registration, request[1]);
            return;
        }
        if (request[0].equals("COUNT")) {
            synchronized (this) {
                int free = registrations(request[1]).size();
                writeLine(socket, free + " " + (free + count(request[1])));
            }
            close(socket);
            return;
        }
        String programId;
        String sncName;
        synchronized (this) {
            programId = request[0].equals("CONNECT_AS") ? programIds.get(request[1] + ' ' + request[2]) : request[1];
            int words = request[0].equals("CONNECT_AS") ? 3 : 2;
            // the SNC name is the rest of the line: it may hold blanks
            sncName = request.length > words ? line.split(" ", words + 1)[words] : null;
        }
        if (programId == null) {
            writeLine(socket, "ERROR no program id for application server " + request[1] + ' ' + request[2]);
            close(socket);
            return;
        }
        Registration server;
        int free;
        synchronized (this) {
            LinkedList<Registration> registrations = registrations(programId);
            server = registrations.poll();
            free = registrations.size();
            if (server != null) {
                busy.put(programId, count(programId) + 1);
            }
        }
        if (server == null) {
            writeLine(socket, "ERROR program " + programId + " is not registered");
            close(socket);
            return;
        }
        server.caller = socket;
        writeLine(server.socket, "CALLER " + free + ' ' + (free + count(programId)) + (sncName == null ? "" : " " + sncName));
        writeLine(socket, "OK");
        copy(socket, server.socket);
    }

    private LinkedList<Registration> registrations(String programId)
    {
        LinkedList<Registration> registrations = waiting.get(programId);
        if (registrations == null) {
            waiting.put(programId, registrations = new LinkedList<Registration>());
        }
        return registrations;
    }

    private int count(String programId)
    {
        Integer n = busy.get(programId);
        return n == null ? 0 : n.intValue();
    }

    /**
     * Waits on a registered connection: before it is paired, its end ends the registration; once
     * paired, its bytes go to the caller.
     */
    private void serveRegistration(Registration registration, String programId)
    {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = registration.socket.getInputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                OutputStream out = registration.caller.getOutputStream();
                out.write(buffer, 0, n);
                out.flush();
            }
        }
        catch (IOException e) {
            // one side closed
        }
        synchronized (this) {
            if (!registrations(programId).remove(registration)) {
                busy.put(programId, count(programId) - 1);
            }
        }
        close(registration.socket);
        if (registration.caller != null) {
            close(registration.caller);
        }
    }

    private static void copy(Socket from, Socket to)
    {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        }
        catch (IOException e) {
            // one side closed
        }
        close(from);
        close(to);
    }

    private void serveMessageServer(Socket socket) throws IOException
    {
        String[] request = readLine(socket.getInputStream()).split(" ");
        StringBuilder answer = new StringBuilder();
        synchronized (this) {
            List<String> servers = request[0].equals("GROUP") ? groups.get(request[1]) : null;
            if (servers == null || servers.isEmpty()) {
                answer.append("ERROR unknown logon group ").append(request.length > 1 ? request[1] : "");
            }
            else {
                for (String server : servers) {
                    answer.append(server).append('\n');
                }
                answer.append("END");
            }
        }
        writeLine(socket, answer.toString());
        close(socket);
    }

    public static void main(String[] args) throws IOException, InterruptedException
    {
        NetworkStandIn network = new NetworkStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if (kv[1].contains("@")) {
                String[] server = kv[1].split("[@:]");
                network.addToGroup(kv[0], server[0], server[1], server[2]);
            }
            else {
                String[] as = kv[0].split(":");
                network.mapApplicationServer(as[0], as[1], kv[1]);
            }
        }
        System.out.println("Gateway on port " + network.getGatewayPort() + ", message server on port " + network.getMessageServerPort());
        // serves until the process is stopped
        Thread.currentThread().join();
    }
}
