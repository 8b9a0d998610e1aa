package proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an HTTP proxy, written from its caller in this project (the proxy tunnel of
 * WebSocketClientDriver): on a loopback port it answers "CONNECT host:port HTTP/1.1" whose
 * Proxy-Authorization header carries its user and password (Basic) with "HTTP/1.1 200 Connection
 * established" and relays the bytes both ways; any other request gets "HTTP/1.1 407 Proxy
 * Authentication Required" and is closed.
 */
public final class ConnectProxy
{
    private final ServerSocket listener;
    private final String credentials;
    private final AtomicInteger tunnels = new AtomicInteger();

    /** Listens on a free port of loopback for clients with the user and password. */
    public ConnectProxy(String user, String password) throws IOException
    {
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        credentials = Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
        daemon(new Runnable() {
            public void run()
            {
                try {
                    while (true) {
                        final Socket client = listener.accept();
                        daemon(new Runnable() {
                            public void run()
                            {
                                serve(client);
                            }
                        });
                    }
                }
                catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public int getPort()
    {
        return listener.getLocalPort();
    }

    /** @return the number of tunnels opened so far */
    public int getTunnels()
    {
        return tunnels.get();
    }

    public void close() throws IOException
    {
        listener.close();
    }

    private void serve(final Socket client)
    {
        try {
            String[] lines = readHead(client.getInputStream()).split("\r\n");
            String[] request = lines[0].split(" ");
            boolean authorized = false;
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Proxy-Authorization")) {
                    authorized = lines[i].substring(colon + 1).trim().equals("Basic " + credentials);
                }
            }
            OutputStream out = client.getOutputStream();
            if (request.length != 3 || !request[0].equals("CONNECT") || !authorized) {
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                client.close();
                return;
            }
            int colon = request[1].lastIndexOf(':');
            final Socket server = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)));
            tunnels.incrementAndGet();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            daemon(new Runnable() {
                public void run()
                {
                    relay(client, server);
                }
            });
            relay(server, client);
        }
        catch (IOException | RuntimeException e) {
            close(client);
        }
    }

    /** the request line and headers, up to the empty line */
    private static String readHead(InputStream in) throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            if (b == '\n' && head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString("ISO-8859-1");
    }

    private static void relay(Socket from, Socket to)
    {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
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

    private static void close(Socket socket)
    {
        try {
            socket.close();
        }
        catch (IOException e) {
            // closed anyway
        }
    }

    private static void daemon(Runnable task)
    {
        Thread thread = new Thread(task, "ConnectProxy");
        thread.setDaemon(true);
        thread.start();
    }
}
