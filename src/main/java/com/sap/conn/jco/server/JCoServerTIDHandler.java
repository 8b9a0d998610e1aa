package com.sap.conn.jco.server;

/**
 * Keeps the transactions (tRFC LUWs) of a server, so that each runs once.
 */
public interface JCoServerTIDHandler
{
    /** @return false when the LUW of the TID ran already and must not run again */
    boolean checkTID(JCoServerContext serverCtx, String tid);

    void commit(JCoServerContext serverCtx, String tid);

    void rollback(JCoServerContext serverCtx, String tid);

    /** The partner knows the LUW ran: the TID may be forgotten. */
    void confirmTID(JCoServerContext serverCtx, String tid);
}
