package com.sap.conn.rfc.engine;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * System information of this host, as the engine reports it to partners.
 */
public final class AbSysInfo
{
    /** version of the engine's protocol, RfcProtocol */
    public static final String proto = "1";
    /** the codepage of character data: UTF-8 */
    public static final String charset = "4110";
    /** byte order of integers on the wire */
    public static final String rfcinttype = "BIG";
    /** floating point format: IEEE */
    public static final String rfcflotyp = "IE3";
    /** name of the local host */
    public static final String host;
    public static final String ipAddress;
    /** an IPv6 address of the host, null when it has none */
    public static final String ipv6Address;

    static {
        String name = "localhost";
        String address = "127.0.0.1";
        String address6 = null;
        try {
            InetAddress local = InetAddress.getLocalHost();
            name = local.getHostName();
            address = local.getHostAddress();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet6Address && !a.isLoopbackAddress() && address6 == null) {
                        address6 = a.getHostAddress();
                    }
                }
            }
        }
        catch (Exception e) {
            // the host keeps the loopback names
        }
        host = name;
        ipAddress = address;
        ipv6Address = address6;
    }

    private AbSysInfo()
    {
    }
}
