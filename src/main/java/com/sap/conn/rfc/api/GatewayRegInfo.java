package com.sap.conn.rfc.api;

/**
 * The registrations of a server program at a gateway: how many wait for a request, and how many
 * there are.
 */
public class GatewayRegInfo
{
    private final int waiting;
    private final int total;

    public GatewayRegInfo(int waiting, int total)
    {
        this.waiting = waiting;
        this.total = total;
    }

    public int getWaiting()
    {
        return waiting;
    }

    public int getTotal()
    {
        return total;
    }
}
