package com.sap.conn.rfc.engine;

/**
 * The control block of one RFC connection: what the engine knows of the connection and its
 * partner.
 */
public class RfcIoOpenCntl
{
    /** the handle of the connection */
    public long hrfc;
    /** 'C' for the client side of a connection, 'S' for the server side */
    public char rfc_role;
    /** connection type code, an index of Trc's type names */
    public int type;
    /** name of the connection, as the trace shows it */
    public String name;
    /** system id of the partner, null while unknown */
    public String sysid;
    /** the partner of a client connection, e.g. host:port */
    public String target;
    /** the destination (program id or server name) of a server connection */
    public String destination;
    /** per-connection trace */
    public boolean trace;

    public final Object access_counter_mutex = new Object();
    public long access_counter;

    protected String conversationID;

    /**
     * @return the id of the connection's conversation, null before the connection is open
     */
    public String getCPICConversationID()
    {
        return conversationID;
    }
}
