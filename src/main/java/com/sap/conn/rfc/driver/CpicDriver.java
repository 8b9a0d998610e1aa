package com.sap.conn.rfc.driver;

import com.sap.conn.jco.JCoException;
import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import snc.SncLibrary;

/**
 * The driver of connections through a gateway (CPIC). The gateway speaks a line protocol: a
 * server registers with "REGISTER progid", a client connects with "CONNECT progid
 * [sncname]" or "CONNECT_AS host sysnr [sncname]" and gets "OK" or "ERROR text"; once the gateway
 * pairs them the server gets "CALLER waiting total [sncname]", and from then on the gateway relays
 * the bytes: each message a 4 byte length and its bytes. "COUNT progid" answers "waiting total".
 * A type B client first asks the message server of its group for an application server (LG).
 */
public class CpicDriver extends RfcDriver
{
    private static final int PACKET_SIZE = 28000;

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    /** a registered server waits for the CALLER line before the first message */
    private boolean paired;
    private boolean sncMode;
    private String sncPartnerName;

    public CpicDriver(RfcIoOpenCntl cntl)
    {
        super(cntl);
    }

    /** @return the port of a gateway service: a number, or sapgwNN for 3300 + NN */
    static int gatewayPort(String gwserv)
    {
        if (gwserv.startsWith("sapgw")) {
            return 3300 + Integer.parseInt(gwserv.substring(5, 7));
        }
        return Integer.parseInt(gwserv);
    }

    /**
     * Connects to the gateway and sends the line of the handshake.
     *
     * @return the gateway's answer
     */
    private String handshake(String host, int port, String line) throws IOException
    {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), RfcIoOpenCntl.getClientConnectTimeout() * 1000);
        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());
        out.write((line + '\n').getBytes(StandardCharsets.UTF_8));
        out.flush();
        return readLine(in);
    }

    static String readLine(java.io.InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException("Connection closed by the gateway");
            }
            line.append((char)c);
        }
        return line.toString();
    }

    @Override
    public int open(RfcOptions options) throws RfcException
    {
        String snc = options.getSnc_mode() == 1 ? ' ' + options.getSnc_myname() : "";
        String ashost = options.getAshost();
        String sysnr = options.getSysnr();
        String gwhost = options.getGwhost();
        String gwserv = options.getGwserv();
        if (options.getType() == 'B') {
            String[][][][] servers = new String[1][][][];
            int rc = LG.nativeGetAsForLG(options.getMshost(), options.getMsserv(), options.getGroup(), servers);
            if (rc != 0) {
                throw new RfcException(1, LG.createErrorMessage(rc, options.getMshost(), options.getGroup()), 102, 0, true);
            }
            ashost = LG.value(servers[0][0], "hname");
            sysnr = LG.value(servers[0][0], "sysnr");
            String address = LG.value(servers[0][0], "hadrstr");
            gwhost = address.substring(0, address.lastIndexOf(':'));
            gwserv = address.substring(address.lastIndexOf(':') + 1);
        }
        if (gwhost == null) {
            gwhost = ashost;
        }
        if (gwserv == null) {
            gwserv = "sapgw" + sysnr;
        }
        String answer;
        try {
            answer = handshake(gwhost, gatewayPort(gwserv), "CONNECT_AS " + ashost + ' ' + sysnr + snc);
        }
        catch (IOException | RuntimeException e) {
            close();
            throw new RfcException(1, "Connect to gateway " + gwhost + ':' + gwserv + " failed: " + e, 102, 0, true);
        }
        if (!answer.equals("OK")) {
            close();
            throw new RfcException(1, "Gateway " + gwhost + ':' + gwserv + " refused the connection: " + answer, 102, 0, true);
        }
        act_cntl.target = ashost;
        paired = true;
        return 0;
    }

    @Override
    public int accept(RfcAcceptInfo acceptInfo)
    {
        RfcRegisterInfo info = (RfcRegisterInfo)acceptInfo;
        sncMode = info.isSncMode();
        try {
            String answer = handshake(info.getGwhost(), gatewayPort(info.getGwserv()), "REGISTER " + info.getProgid());
            if (!answer.equals("OK")) {
                setMessage("Gateway refused the registration of " + info.getProgid() + ": " + answer);
                close();
                return 102;
            }
            act_cntl.destination = info.getProgid();
            return 0;
        }
        catch (IOException | RuntimeException e) {
            setMessage("Registration at gateway " + info.getGwhost() + ':' + info.getGwserv() + " failed: " + e);
            close();
            return 102;
        }
    }

    @Override
    public int write(byte[] buffer, int len, boolean last)
    {
        try {
            out.writeInt(len);
            out.write(buffer, 0, len);
            out.flush();
            return 0;
        }
        catch (IOException | NullPointerException e) {
            setMessage("write: " + e);
            return 14;
        }
    }

    @Override
    public int read(byte[] buffer, int buffersize, int[] bytes_read)
    {
        try {
            if (!paired) {
                // a registered server: the gateway names the caller first
                String[] caller = readLine(in).split(" ", 4);
                act_cntl.gatewayRegInfo = new GatewayRegInfo(Integer.parseInt(caller[1]), Integer.parseInt(caller[2]));
                sncPartnerName = caller.length > 3 ? caller[3] : null;
                paired = true;
            }
            int len = in.readInt();
            in.readFully(buffer, 0, len);
            bytes_read[0] += len;
            return 0;
        }
        catch (EOFException e) {
            setMessage("Connection closed by the partner");
            return 10;
        }
        catch (IOException | NullPointerException e) {
            setMessage("read: " + e);
            return 14;
        }
    }

    @Override
    public int listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout)
    {
        return read(buffer, buffersize, bytes_read);
    }

    @Override
    public void close()
    {
        try {
            if (socket != null) {
                socket.close();
            }
        }
        catch (IOException e) {
            // closed anyway
        }
    }

    @Override
    public void abort()
    {
        close();
    }

    @Override
    public boolean isPartnerReachable()
    {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void info(byte[] info)
    {
    }

    @Override
    public int rflush()
    {
        return 0;
    }

    @Override
    public int wflush()
    {
        return 0;
    }

    @Override
    public int getPacketSize()
    {
        return PACKET_SIZE;
    }

    @Override
    public boolean isSncMode()
    {
        return sncMode;
    }

    @Override
    public byte[] getSncPartnerAclKey()
    {
        if (sncPartnerName == null) {
            return null;
        }
        try {
            return getSncKeyFromSncName(sncPartnerName, null, new byte[1024]);
        }
        catch (JCoException e) {
            return null;
        }
    }

    @Override
    public String getSncPartnerName()
    {
        return sncPartnerName;
    }

    @Override
    public int adjustProtocolVersion(int set_get_command, int protocolVersionMask)
    {
        return protocolVersionMask;
    }

    @Override
    public RfcDriverState getRfcDriverState()
    {
        return null;
    }

    @Override
    public void restoreState(RfcDriverState driverState)
    {
    }

    /**
     * @return the number of connections registered at the gateway under the program id
     */
    static int count(RfcRegisterInfo info) throws IOException
    {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(info.getGwhost(), gatewayPort(info.getGwserv())),
                RfcIoOpenCntl.getClientConnectTimeout() * 1000);
            OutputStream out = socket.getOutputStream();
            out.write(("COUNT " + info.getProgid() + '\n').getBytes(StandardCharsets.UTF_8));
            out.flush();
            return Integer.parseInt(readLine(socket.getInputStream()).split(" ")[1]);
        }
        finally {
            socket.close();
        }
    }

    /**
     * Converts an SNC name into its ACL key with the SNC library. The one SNC library of this
     * build serves every sncLib.
     *
     * @param scratch the buffer the library writes the key into
     * @return a new array of the key's length
     * @throws JCoException (101) when the name is not an SNC name
     */
    public static byte[] getSncKeyFromSncName(String sncName, String sncLib, byte[] scratch) throws JCoException
    {
        int length = SncLibrary.nameToAclKey(sncName, scratch);
        if (length < 0) {
            throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
                "SNC library " + sncLib + " cannot convert the SNC name [" + sncName + "] into an ACL key");
        }
        return Arrays.copyOf(scratch, length);
    }
}
