package com.sap.jdsr.writer;

/**
 * Stand-in for the jDSR passport library, written from its callers in this project (the client
 * and server connections and the passport managers they hand passports to); no code of that
 * library is used.
 * <p>
 * A passport travels with a call from client to server: the id of the root context that the call
 * belongs to, the id of the connection that carries it and the number of the call on that
 * connection. It is written to bytes with getNetPassport and read from them with
 * setByNetPassport.
 */
public interface DsrIPassport
{
    /**
     * Reads the passport from the bytes of getNetPassport.
     *
     * @return false, leaving the passport as it was, when the bytes are not a passport
     */
    boolean setByNetPassport(byte[] netPassport);

    /**
     * @return the passport written to bytes
     */
    byte[] getNetPassport();

    /**
     * @return whether the passport can be written to bytes: its connection id is of 16 bytes, like
     *         its root context id
     */
    boolean isValid();

    byte[] getRootContextIdBytes();

    /**
     * @return the root context id as 32 upper case hex digits
     */
    String getRootContextIdHex();

    byte[] getConnectionIdBytes();

    /**
     * @return the connection id as upper case hex digits
     */
    String getConnectionIdHex();

    /**
     * Sets the connection id; the array is kept as passed, not copied.
     */
    void setConnectionIdBytes(byte[] connectionId);

    /**
     * Sets the number of the call on its connection.
     */
    void setConnectionCounter(int counter);
}
