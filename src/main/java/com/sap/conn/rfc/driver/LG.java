package com.sap.conn.rfc.driver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * Queries a message server for the application servers of a logon group. The message server
 * speaks a line protocol: "GROUP name" answers a line "AS asname hname sysnr hadrstr" for each
 * application server of the group, then "END"; or "ERROR text".
 */
public final class LG
{
    /** the query failed: the message server could not be reached or did not answer */
    public static final int RC_NO_ANSWER = -14;
    /** the message server does not know the group */
    static final int RC_UNKNOWN_GROUP = -1;

    private LG()
    {
    }

    /**
     * Fills result[0] with the application servers of the group, each an array of {key, value}
     * pairs with the keys asname, hname, sysnr and hadrstr (the address of its gateway, host:port).
     *
     * @return 0, RC_UNKNOWN_GROUP, or RC_NO_ANSWER
     */
    public static int nativeGetAsForLG(String mshost, String msserv, String group, String[][][][] result)
    {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mshost, Integer.parseInt(msserv)), RfcIoOpenCntl.getClientConnectTimeout() * 1000);
            OutputStream out = socket.getOutputStream();
            out.write(("GROUP " + group + '\n').getBytes(StandardCharsets.UTF_8));
            out.flush();
            List<String[][]> servers = new ArrayList<String[][]>();
            String line;
            while (!(line = CpicDriver.readLine(socket.getInputStream())).equals("END")) {
                String[] fields = line.split(" ");
                if (!fields[0].equals("AS")) {
                    return RC_UNKNOWN_GROUP;
                }
                servers.add(new String[][] {{"asname", fields[1]}, {"hname", fields[2]}, {"sysnr", fields[3]}, {"hadrstr", fields[4]}});
            }
            result[0] = servers.toArray(new String[servers.size()][][]);
            return 0;
        }
        catch (IOException | RuntimeException e) {
            return RC_NO_ANSWER;
        }
        finally {
            try {
                socket.close();
            }
            catch (IOException e) {
                // closed anyway
            }
        }
    }

    /** @return the text of a failed query */
    public static String createErrorMessage(int rc, String mshost, String group)
    {
        if (rc == RC_UNKNOWN_GROUP) {
            return "Message server " + mshost + " does not know the logon group " + group;
        }
        return "Message server " + mshost + " gave no answer about the logon group " + group + " (rc " + rc + ')';
    }

    /** @return the value of the key in the pairs of an application server */
    static String value(String[][] server, String key)
    {
        for (String[] pair : server) {
            if (pair[0].equals(key)) {
                return pair[1];
            }
        }
        return null;
    }
}
